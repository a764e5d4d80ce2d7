/*
 * Generates Java source, AspectJ inter-type files, a properties file and an XML operation list
 * from a model of managed objects, data objects and enums gathered by an annotation processor.
 * emitObjects drives a run: an optional Privilege class, the built-in core types and annotation
 * types first, then for each model object its interface, an aspect mapping its getters and setters
 * onto ADB xget/xset accessors, and for managed objects an Impl class that calls a service stub.
 * The per-object pass fills the type-name, enum and operation maps that the final steps turn into
 * mapping classes and operations.xml, so those steps must run last. processOptions must run before
 * emitObjects because it can move every output path from the public to the internal subtree. Each
 * type, member and parameter is kept or dropped by the shouldGenerateFor overloads, which consult
 * the processor environment's declarations and the target version.
 */
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import evdatix.DataObject;
import evdatix.localizable;
import evdatix.managed;
import evdatix.readonly;
import evdatix.silent;

/**
 * Emit java code for evdatix model objects.
 */
public class ViJavaStubEmitter extends EvdatixEmitter {
   /**
    * Root of all generated output; the interface, util and aspectj paths below are derived from it
    * by string concatenation. The constructor and processOptions both rebuild all four together,
    * because the derived strings do not follow later changes to this one.
    */
   private String _javaVmomiPath;
   private String _interfacePath;
   private String _utilPath;
   private String _aspectjPath;
   /**
    * Path of the privilege XML taken from the "priv-xml" option; while it stays null, emitObjects
    * writes no Privilege class.
    */
   private String _privXml = null;

   // mo wsdl name -> {wsdl op name -> java class#method}
   private HashMap<String, HashMap<String, String>> methods =
      new HashMap<String, HashMap<String, String>>();
   /**
    * Uncapitalized method names of every emitted managed-object method, with no "_Task" suffix;
    * the sorted set drops duplicates and gives emitOperations a stable alphabetical order.
    */
   private TreeSet<String> evdatixOps = new TreeSet<String>();
   /**
    * Base output directory given to the constructor, kept so processOptions can rebuild the paths
    * under "/internal/".
    */
   private String filename;
   /**
    * Helper that makes the declaration-level visibility decision; shouldGenerateFor(Declaration,
    * TypeDeclaration) delegates to it, and processOptions flips its _hideInternalDecls flag.
    */
   private Utilities utils;
   /**
    * WSDL type name to Java binary class name for managed objects and non-fault data objects,
    * filled while interfaces are emitted and read by emitTypenameMapping; the TreeMap keeps the
    * output sorted by WSDL name.
    */
   private TreeMap<String, String> typenameMapping = new TreeMap<String, String>();
   /**
    * WSDL enum name to Java class name, filled by emitEnumInterface (nested enums included) and
    * written out by emitConstant2EnumMapping.
    */
   private TreeMap<String, String> constant2EnumMapping = new TreeMap<String, String>();

   /**
    * Regex pattern to match {@link ...} and @see references
    */
   private Pattern linkPattern = Pattern.compile("\\{@link(.|[\\r\\n])*?\\}|@see\\s+[\\r\\n]*[^\\s\\r\\n]+");

   /**
    * Regex pattern to match @task
    */
   private Pattern taskPattern = Pattern.compile("@task(.|[\\r\\n])*?(@(?!link)|$)");

   /**
    * Count of managed-object interfaces actually emitted, nested ones included, because the
    * increment comes after the shouldGenerateFor check; emitTypenameMapping uses it to choose
    * between writing the properties file and building the Java mapping class.
    */
   private int moNum = 0;

   /**
    * Concrete subclass of BaseXMLGenerator created only so its generation filter and option
    * handling can be reused here; process has to be implemented because it is abstract, and does
    * nothing since this class never runs the XML generation.
    */
   private class Utilities extends BaseXMLGenerator {
      public Utilities(
         AnnotationProcessorEnvironment env, EvdatixApf info)
         throws BaseXMLGenerator.InvalidOptionValueException {
         super(env, info);
      }

      // must implement abstract methods of the base class
      @Override
      public void process() {}
   }

   /**
    * Sets the default public output layout; for example, filename "out" gives "out/public/",
    * "out/public/interface/", "out/public/util/" and "out/public/aspectj/".
    */
   ViJavaStubEmitter(EvdatixApf evdatixApf, String filename) {
      super(evdatixApf);
      this.filename = filename;
      _javaVmomiPath = filename + "/public/";
      _interfacePath = _javaVmomiPath + "interface/";
      _utilPath = _javaVmomiPath + "util/";
      _aspectjPath = _javaVmomiPath + "aspectj/";
      // A rejected option value is only printed here, and construction continues, leaving utils
      // unset.
      try {
         utils = new Utilities(_env, evdatixApf);
      } catch (BaseXMLGenerator.InvalidOptionValueException e) {
         e.printStackTrace();
      }
   }

   @Override
   public void processOptions() {
      // Every emitter option is visited; keys other than "priv-xml" and "internal" are ignored.
      Iterator<Map.Entry<String, String>> it = _emitterOptions.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry<String, String> entry = it.next();
         String key = entry.getKey();
         String value = entry.getValue();
         if (key.equals("priv-xml")) {
            _privXml = value;
         }
         // The mere presence of "internal" matters, its value is never read; it shows internal
         // declarations and re-roots all four output paths under "/internal/".
         if (key.equals("internal")) {
            utils._hideInternalDecls = false;
            _javaVmomiPath = filename + "/internal/";
            _interfacePath = _javaVmomiPath + "interface/";
            _utilPath = _javaVmomiPath + "util/";
            _aspectjPath = _javaVmomiPath + "aspectj/";
         }
      }
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects) {
      // The Privilege class is written first and only when a privilege XML path was supplied.
      if (_privXml != null) {
         emitPrivileges();
      }

      // Built-ins, the reference aspect and annotation types are written before the model objects,
      // which reference them.
      emitEvdatixDefaults();
      emitDefaultDataObjectAspectj();
      emitAnnotationTypes();

      // Per object, emitObject writes the interface or enum and records its mappings,
      // emitDataObjectAspectj writes the aspect files for it and its nested objects, and managed
      // objects also get an Impl class.
      for (EvdatixType.Object obj : objects) {
         // The built-ins have no base and are written by emitEvdatixDefaults.
         if (isBuiltin(obj)) {
            continue;
         }
         emitObject(obj);
         emitDataObjectAspectj(obj);
         if (obj instanceof EvdatixType.ManagedObject) {
            emitManagedObjectImpl((EvdatixType.ManagedObject) obj);
         }
      }

      // These three steps read the maps filled during the loop above, so they have to come after
      // it; emitOperationsXml also adds the hard-coded property collector operations.
      emitTypenameMapping();
      emitConstant2EnumMapping();
      emitOperationsXml();
   }

   /**
    * Emits equals() and hashCode() for the ADB ManagedObjectReference class.
    */
   private void emitDefaultDataObjectAspectj() {
      // super.beginFile is called directly, skipping the "DO NOT modify" header that this class's
      // beginFile override adds, so the aspect file starts with the "implements:" marker line.
      super.beginFile(_aspectjPath + "/ManagedObjectReference.aj");
      emitLine("implements:");
      emitLine("public boolean equals(Object obj) {");
      indent();
      emitLine("if (this == obj)  return true;");
      emitLine("if (obj == null) return false;");
      emitLine("if (getClass() != obj.getClass())  return false;");
      emitLine("ManagedObjectReference mor = (ManagedObjectReference) obj;");
      // Two references are equal when both their string value and their type are equal; hashCode
      // below folds in the same two fields, keeping equal references at equal hashes.
      emitLine("return (xgetString().equals(mor.xgetString())" +
                       " && xgetType().equals(mor.xgetType()));");
      unindent();
      emitLine("}");

      emitLine("public int hashCode() {");
      indent();
      // Standard 31-multiplier combination seeded with 1: hash = (31 + type hash) * 31 + string
      // hash.
      emitLine("int hash = 1;");
      emitLine("hash = hash * 31 + xgetType().hashCode();");
      emitLine("hash = hash * 31 + xgetString().hashCode();");
      emitLine("return hash;");
      unindent();
      emitLine("}");
      
      endFile();
   }

   /**
    * Generate adb aspectj file for the DataObject's getter/setter bodies,
    * recursing into nested objects.
    */
   private void emitDataObjectAspectj(EvdatixType.Object obj) {
      // A filtered object is skipped together with all its nested objects, since the recursion at
      // the end is never reached.
      if (!shouldGenerateFor(obj)) return;
      // Only data objects get an aspect file; managed objects and enums fall through to the nested
      // loop, so a data object nested inside a managed object still gets its own file.
      if (obj instanceof EvdatixType.DataObject) {
         EvdatixType.DataObject dataObj = (EvdatixType.DataObject)obj;
         String suffix = "";
         // Fault aspects add "Fault" to the file name and to the ADB accessor, so a fault with
         // WSDL name "NotFound" gets "NotFoundFault.aj" and reads xgetNotFoundFault().
         if (dataObj.isFault()) {
            suffix = "Fault";
         }
         // Generate the file header.
         super.beginFile(_aspectjPath + "/" + dataObj.getWsdlName() + suffix + ".aj");
         // javaClass is the package-mapped model type used for the thrown exception, while
         // wsdlClass is the bare WSDL name used as the ADB class literal.
         String javaClass = wrapPackageName(dataObj.getQualifiedEvdatixType());
         String wsdlClass = dataObj.getWsdlName();

         // If it is a Fault generate the asException() method definition
         if (dataObj.isFault()) {
            emitLine("implements:");
            emitLine("public " + javaClass + " " + "asException(String message, ManagedObjectFactory factory) {");
            indent();
            emitLine(javaClass + " _ex_ = new " + javaClass + "(message);");
            emitLine("Wsdl2EvdatixMappingUtil.convertFault(xget" + dataObj.getWsdlName() + "Fault(), " + wsdlClass +
                  ".class, _ex_, " + javaClass + ".class, factory);");
            emitLine("return _ex_;");
            unindent();
            emitLine("}");
         } else {
            // For ordinary data objects the marker line names the Java interface the ADB class is
            // made to implement, and one getter and one setter are generated per kept property.
            emitLine("implements:" + javaClass);
            for (EvdatixType.Property prop : dataObj.getPropertyList()) {
               if (!shouldGenerateFor(dataObj, prop)) {
                  continue;
               }
               EvdatixType evdatixType = prop.getType();
               boolean isArray = evdatixType.isArray();
               boolean isManagedOrEnum = evdatixType.isManaged() || evdatixType.isEnum();
               // Links are excluded from isData because evdatixTypeName maps every link to String,
               // whatever object it points at.
               boolean isData = evdatixType.getObject() instanceof EvdatixType.DataObject && !evdatixType.isLink();
               boolean isAny = evdatixType.isAny();
               boolean isTypeName = evdatixType.getTypeId() == EvdatixType.TypeId.TYPENAME;
               boolean isMethodName = evdatixType.getTypeId() == EvdatixType.TypeId.METHODNAME;
               String accessor = null;
               // A property counts as optional when declared optional or when its version differs
               // from its object's version and VersionUtil.isAncestor(property version, object
               // version) holds.
               boolean optional = isOptional(evdatixType, prop.getVersion(), obj.getVersion());
               // Optional non-array primitives use their wrapper type
               String javaTypeName;
               // Optional scalar primitives use the wrapper type so the generated getter can
               // return null; for example an optional INT property is typed Integer, a required
               // one int.
               if (optional && evdatixType.isPrimitive() && !evdatixType.isArray()) {
                  javaTypeName = getPrimitiveParam(evdatixType);
               } else {
                  javaTypeName = evdatixTypeName(evdatixType);
               }
               // ADB-side type of the same property; it differs from javaTypeName for TypeName,
               // MethodName, enums, data objects and the root fault, which the branches below
               // convert between.
               String wsdlTypeName = evdatixTypeWsdlName(evdatixType);
               accessor = getAccessorPrefix(prop, optional);
               String propertyName = prop.getName();

               // Managed and enum properties get a cache field named _<property>_; the array
               // getters and managed scalar getters return it once set, and the setters refresh
               // it.
               if (isManagedOrEnum) {
                  emitLine("private ", javaTypeName, " ", "_", propertyName, "_;");
               }
               // The getter is "get" plus capitalize(name), while the ADB accessor uses
               // capitalizeADBWsdlName; for "x509val" the getter is getX509val() but it reads
               // xgetX509Val().
               emitLine("public ", javaTypeName, " ", EmitterUtils.uncapitalize(accessor), capitalize(propertyName), "() {");
               indent();
               // Array branches are tried in a fixed order: TypeName, MethodName, managed or enum,
               // Exception[], data, primitives whose two names differ, then a direct return.
               if (isArray) {
                  if (isTypeName) {
                     // ADB keeps TypeName values as strings; each is mapped back through the
                     // generated TypeNameMapping, and a null array stays null instead of becoming
                     // empty.
                     emitLine("String[] _names_ = xget" + capitalizeADBWsdlName(propertyName) + "();");
                     emitLine("if(_names_ == null) { return null; }");
                     emitLine("int length = _names_.length;");
                     emitLine(javaTypeName, " _array_ = new com.vmware.core.TypeName[length];");
                     emitLine("for(int i=0; i<length; i++) {");
                     indent();
                     emitLine("_array_[i] = com.vmware.ws.util.TypeNameMapping.getTypeName(_names_[i]);");
                     unindent();
                     emitLine("}");
                     emitLine("return _array_;");
                  } else if (isMethodName) {
                     emitLine("String[] _names_ = xget" + capitalizeADBWsdlName(propertyName) + "();");
                     emitLine("if(_names_ == null) { return null; }");
                     emitLine("int length = _names_.length;");
                     emitLine(javaTypeName, " _array_ = new com.vmware.core.MethodName[length];");
                     emitLine("for(int i=0; i<length; i++) {");
                     indent();
                     emitLine("_array_[i] = com.vmware.ws.util.MethodNameMapping.getMethodName(_names_[i]);");
                     unindent();
                     emitLine("}");
                     emitLine("return _array_;");
                  } else if (isManagedOrEnum) {
                     emitLine("if(_" + propertyName + "_ != null) {");
                     indent();
                     emitLine("return _" + propertyName + "_;");
                     unindent();
                     emitLine("} else {");
                     indent();
                     if (evdatixType.isManaged()) {
                        // The element class for getMoArray is javaTypeName without its final two
                        // characters "[]"; for example "a.b.Host[]" gives "a.b.Host.class".
                        emitLine("ManagedObjectReference[] _moRefs_ = xget", capitalizeADBWsdlName(propertyName), "();");
                        emitLine(javaTypeName, " _mos_ = Wsdl2EvdatixMappingUtil.getMoArray(_moRefs_, _factory_, ",
                              javaTypeName.substring(0, javaTypeName.length() - 2), ".class);");
                        emitLine("_", propertyName, "_ = ", "_mos_;");
                        emitLine("return _mos_;");
                     } else {
                        // Enum elements are converted by value: valueOf(getValue()) only works
                        // when each Java constant name equals its WSDL value string.
                        emitLine(wsdlTypeName, " _enums_ = xget", capitalizeADBWsdlName(propertyName), "();");
                        emitLine("if(_enums_ == null) { return null; }");
                        emitLine("int length = _enums_.length;");
                        emitLine(javaTypeName, " _array_ = new ", javaTypeName.substring(0,
                              javaTypeName.length() - 2), "[length];");
                        emitLine("for(int i=0; i<length; i++) {");
                        indent();
                        emitLine("_array_[i] = ",
                              javaTypeName.substring(0, javaTypeName.length() - 2),
                              ".valueOf(_enums_[i].getValue());");
                        unindent();
                        emitLine("}");
                        emitLine("_", propertyName, "_ = ", "_array_;");
                        emitLine("return _array_;");
                     }
                     unindent();
                     emitLine("}");
                  } else if (javaTypeName.equals("Exception[]")) {
                     emitLine(wsdlTypeName, " _faults_ = xget" + capitalizeADBWsdlName(propertyName), "();");
                     emitLine("if (_faults_ == null) return null;");
                     emitLine("int length = _faults_.length;");
                     emitLine("Exception[] exs = new Exception[length];");
                     emitLine("for(int i=0; i<length; i++) {");
                     indent();
                     emitLine("LocalizedMethodFault _fault_ = _faults_[i];");
                     emitLine("exs[i]=" + " Wsdl2EvdatixMappingUtil.getExceptionFromFault(" +
                           "_fault_.xgetFault(), _fault_" + ".xgetLocalizedMessage(), " +
                           "_fault_.xgetFault().getClass(), _factory_);");
                     unindent();
                     emitLine("}");
                     emitLine("return exs;");
                  } else if (isData) {
                     emitLine(wsdlTypeName, " array = xget" + capitalizeADBWsdlName(propertyName), "();");
                     emitLine("if(array != null) {");
                     indent();
                     emitLine("for(", wsdlTypeName.substring(0, wsdlTypeName.length() - 2), " data : array) {");
                     indent();
                     emitLine("data._factory_ = _factory_;");
                     unindent();
                     emitLine("}");
                     unindent();
                     emitLine("}");
                     emitLine("return (", javaTypeName, ") array;");
                  } else if (evdatixType.isPrimitive() && !javaTypeName.equals(wsdlTypeName)) {
                     emitLine("return Wsdl2EvdatixMappingUtil.convertArray(xget", capitalizeADBWsdlName(propertyName),
                           "(), ", javaTypeName, ".class);");
                  } else {
                     emitLine("return xget" + capitalizeADBWsdlName(propertyName), "();");
                  }
               } else if (isTypeName) {
                  // Scalar TypeName and MethodName values are stored as strings in ADB and mapped
                  // through the generated mapping classes, which accept null.
                  emitLine("String _name_ = xget" + capitalizeADBWsdlName(propertyName), "();");
                  emitLine("return com.vmware.ws.util.TypeNameMapping.getTypeName(_name_);");
               } else if (isMethodName) {
                  emitLine("String _name_ = xget" + capitalizeADBWsdlName(propertyName), "();");
                  emitLine("return com.vmware.ws.util.MethodNameMapping.getMethodName(_name_);");
               } else if (isManagedOrEnum) {
                  // A managed scalar is resolved from its reference through the factory only on
                  // first access and then cached; the setter below updates the cache.
                  if (evdatixType.isManaged()) {
                     emitLine("if(_" + propertyName + "_ != null) {");
                     indent();
                     emitLine("return ", "_", propertyName, "_;");
                     unindent();
                     emitLine("} else {");
                     indent();
                     emitLine("ManagedObjectReference _moRef_ = xget", capitalizeADBWsdlName(propertyName), "();");
                     emitLine(javaTypeName, " _mo_ = Wsdl2EvdatixMappingUtil.getMo(_moRef_, _factory_, ",
                           javaTypeName, ".class);");
                     emitLine("_", propertyName, "_ = ", "_mo_;");
                     emitLine("return ", "_mo_;");
                     unindent();
                     emitLine("}");
                  } else {
                     // Scalar enums are not cached: each call converts the ADB value again, and a
                     // null ADB value yields null.
                     emitLine(wsdlTypeName, " _enum_ = xget", capitalizeADBWsdlName(propertyName), "();");
                     emitLine("if (_enum_ == null) return null;");
                     emitLine("return ", javaTypeName, ".valueOf(", "_enum_.getValue());");
                  }
               } else if (javaTypeName.equals("Exception")) {
                  emitLine(wsdlTypeName, " _fault_ = xget" + capitalizeADBWsdlName(propertyName), "();");
                  emitLine("if (_fault_ == null) return null;");
                  emitLine("return Wsdl2EvdatixMappingUtil.getExceptionFromFault(_fault_.xgetFault(), _fault_" +
                        ".xgetLocalizedMessage(), _fault_.xgetFault().getClass(), _factory_);");
               } else if (isData) {
                  emitLine(wsdlTypeName, " _data_ = xget" + capitalizeADBWsdlName(propertyName), "();");
                  emitLine("if (_data_ == null) return null;");
                  emitLine("_data_._factory_ = _factory_;");
                  emitLine("return _data_;");
               } else if (isAny) {
                  emitLine("Object _val_ = xget", capitalizeADBWsdlName(propertyName), "();");
                  emitLine("return ", " Wsdl2EvdatixMappingUtil.convertAny(_val_, _factory_);");
               } else {
                  emitLine("return xget" + capitalizeADBWsdlName(propertyName), "();");
               }
               unindent();
               emitLine("}");

               // The setter mirrors the getter branches in reverse, converting the Java value to
               // its ADB form before calling xset.
               emitLine("public void ", "set" + capitalize(propertyName),
                     "(" + javaTypeName + " " + propertyName + ") {");
               indent();
               if (isArray) {
                  if (isTypeName) {
                     // A null array is passed through as null; otherwise each element is converted
                     // into a fresh String array.
                     emitLine("if (", propertyName, " == null) { ", "xset",
                           capitalizeADBWsdlName(propertyName), "(null); }");
                     emitLine("else {");
                     indent();
                     emitLine("int length = ", propertyName, ".length;");
                     emitLine("String[] _array_ = new String[length];");
                     emitLine("for(int i=0; i<length; i++) {");
                     indent();
                     emitLine("_array_[i] = com.vmware.ws.util.TypeNameMapping.getWsdlName(",
                           propertyName, "[i]);");
                     unindent();
                     emitLine("}");
                     emitLine("xset", capitalizeADBWsdlName(propertyName), "(_array_);");
                     unindent();
                     emitLine("}");
                  } else if (isMethodName) {
                     emitLine("if (", propertyName, " == null) { ", "xset",
                           capitalizeADBWsdlName(propertyName), "(null); }");
                     emitLine("else {");
                     indent();
                     emitLine("int length = ", propertyName, ".length;");
                     emitLine("String[] _array_ = new String[length];");
                     emitLine("for(int i=0; i<length; i++) {");
                     indent();
                     emitLine("_array_[i] = com.vmware.ws.util.MethodNameMapping.getWsdlMethodName(",
                           propertyName, "[i]);");
                     unindent();
                     emitLine("}");
                     emitLine("xset", capitalizeADBWsdlName(propertyName), "(_array_);");
                     unindent();
                     emitLine("}");
                  } else if (isManagedOrEnum) {
                     // The cache is assigned before conversion, so a following getter call returns
                     // this same array instance without reading ADB.
                     emitLine("_", propertyName, "_ = ", propertyName, ";");
                     if (evdatixType.isManaged()) {
                        emitLine("xset", capitalizeADBWsdlName(propertyName), "(Wsdl2EvdatixMappingUtil" +
                              ".getMoRefArray(", propertyName, "));");
                     } else {
                        // Enum arrays are converted with the ADB Factory.fromValue on each
                        // element's toString(), so the Java constant's string form must equal the
                        // WSDL value; a null input array becomes a null ADB array.
                        emitLine(wsdlTypeName, " _array_ = null;");
                        emitLine("if(", propertyName, " != null) {");
                        indent();
                        emitLine("int length = ", propertyName, ".length;");
                        emitLine("_array_ = new ", wsdlTypeName.substring(0, wsdlTypeName.length() - 2),
                              "[length];");
                        emitLine("for(int i=0; i<length; i++) {");
                        indent();
                        emitLine("_array_[i] = ", wsdlTypeName.substring(0, wsdlTypeName.length() - 2),
                              ".Factory.fromValue(", propertyName, "[i].toString());");
                        unindent();
                        emitLine("}");
                        unindent();
                        emitLine("}");
                        emitLine("xset", capitalizeADBWsdlName(propertyName), "(_array_);");
                     }
                  } else if (javaTypeName.equals("Exception[]")) {
                     // Java exceptions are converted one by one into LocalizedMethodFault; a null
                     // input leaves faults null.
                     emitLine("LocalizedMethodFault[] faults = null;");
                     emitLine("if (", propertyName, " != null) {");
                     indent();
                     emitLine("int length = ", propertyName, ".length;");
                     emitLine("faults = new LocalizedMethodFault[length];");
                     emitLine("for(int i=0; i<length; i++) {");
                     indent();
                     emitLine("faults[i]= Wsdl2EvdatixMappingUtil.convertException(",
                           propertyName, "[i]);");
                     unindent();
                     emitLine("}");
                     unindent();
                     emitLine("}");
                     emitLine("xset", capitalizeADBWsdlName(propertyName), "(faults);");
                  } else if (javaTypeName.equals(wsdlTypeName)) {
                     emitLine("xset", capitalizeADBWsdlName(propertyName), "(", propertyName, ");");
                  } else {
                     emitLine("xset", capitalizeADBWsdlName(propertyName),
                           "(Wsdl2EvdatixMappingUtil.convertArray(", propertyName, ", ", wsdlTypeName, ".class));");
                  }
               } else if (isTypeName) {
                  emitLine("xset", capitalizeADBWsdlName(propertyName),
                        "(com.vmware.ws.util.TypeNameMapping.getWsdlName(", propertyName, "));");
               } else if (isMethodName) {
                  emitLine("xset", capitalizeADBWsdlName(propertyName),
                        "(com.vmware.ws.util.MethodNameMapping.getWsdlMethodName(", propertyName, "));");
               } else if (isManagedOrEnum) {
                  if (evdatixType.isManaged()) {
                     emitLine("_" + propertyName + "_ = " + propertyName + ";");
                     emitLine("xset", capitalizeADBWsdlName(propertyName), "(Wsdl2EvdatixMappingUtil",
                           ".getMoRef(", propertyName, "));");
                  } else {
                     emitLine("xset", capitalizeADBWsdlName(propertyName),
                           "(", wsdlTypeName, ".Factory.fromValue(", propertyName, ".toString()));");
                  }
               } else if (evdatixType.isPrimitive()) {
                  emitLine("xset", capitalizeADBWsdlName(propertyName), "(", propertyName, ");");
               } else if (javaTypeName.equals("Exception")) {
                  emitLine("xset", capitalizeADBWsdlName(propertyName),
                        "(Wsdl2EvdatixMappingUtil.convertException(", propertyName, "));");
               } else {
                  // Remaining types, such as data-object interfaces, are cast to their ADB class
                  // before xset.
                  emitLine("xset", capitalizeADBWsdlName(propertyName), "((", wsdlTypeName, ")", propertyName, ");");
               }
               unindent();
               emitLine("}");
            }
            emitLine();
         }
         // Only data objects whose class name is one of these three get the transient _factory_
         // field in their aspect; transient keeps it out of Java serialization.
         if (dataObj.getClassName().equals("DynamicData")
               || dataObj.getClassName().equals("DynamicProperty")
               || dataObj.getClassName().equals("DynamicArray")) {
            emitLine("public transient com.vmware.ws.util.ManagedObjectFactory _factory_;");
         }
         endFile();
      }
      // Recursion runs for every kind of object, after the file is closed, so each nested data
      // object gets a separate aspect file.
      for (EvdatixType.Object nestedObject : obj.getNestedList()) {
         emitDataObjectAspectj(nestedObject);
      }
   }

   /**
    * Capitalizes the first letter and every character that follows a digit,
    * matching the accessor names of ADB generated java files.
    *
    * e.g.
    * abc --> Abc
    * powerOn_Task --> PowerOn_Task
    * x509val --> X509Val
    */
   private String capitalizeADBWsdlName(String propertyName) {
      // An empty name is not accepted: substring(0, 1) throws.
      char[] cs = (propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1)).toCharArray();
      boolean upper = false;
      for (int i=0; i<cs.length; i++) {
         if (upper) {
            cs[i] = Character.toUpperCase(cs[i]);
         }
         // The flag is cleared on every character, so only the character immediately after a digit
         // is raised; in "a12b" the '2' stays as it is and 'b' becomes 'B', giving "A12B".
         upper = false;
         if (cs[i] >= '0' && cs[i] <= '9') {
            upper = true;
         }
      }
      return new String(cs);
   }

   private void emitVersions() {
      Collection<Version> versions = VersionUtil.getVersions();
      Version targetVersion = VersionUtil.getTargetVersion();
      for (Version version : versions) {
         if (!VersionUtil.isAncestor(targetVersion, version)) continue;
         String packageDir = wrapPackageName(version.getPackage().replace('.', '/'));
         beginFile(_interfacePath + packageDir + "/" + version.getSimpleName() + ".java");

         emitLine("package ", wrapPackageName(version.getPackage()), ";");
         emitLine("import java.lang.annotation.Documented;");
         emitLine("import com.vmware.core.*;");
         emitLine();

         if (version.getVersionId() != null) {
            emitLine("@versionId(\"", version.getVersionId(), "\")");
         }
         if (version.getDisplayName() != null) {
            emitLine("@displayName(\"", version.getDisplayName(), "\")");
         }
         // A wsdlName annotation is written only for a non-null, non-empty WSDL name.
         if (version.getWsdlName() != null && version.getWsdlName().length() > 0) {
            emitLine("@wsdlName(\"", version.getWsdlName(), "\")");
         }

         if (VersionUtil.getDirectParents(version) != null) {
            Set<Version> superVersions = VersionUtil.getDirectParents(version);
            int size = superVersions.size();
            // Parents are joined with ", " and no trailing separator; parents A and B give
            // "@compatible({A.class, B.class})", and an empty parent set writes no annotation at
            // all.
            if (size > 0) {
               emitPartial("@compatible({");
               Object[] superVersionsArray = superVersions.toArray();
               for (int i = 0; i < size; ++i) {
                  Version superVersion = (Version)superVersionsArray[i];
                  emitPartial(wrapPackageName(superVersion.getName()), ".class");
                  if (i < size-1) {
                     emitPartial(", ");
                  }
               }
               emitLine("})");
            }
         }

         emitLine();
         emitLine("public @interface ", version.getSimpleName(), " {}");
         this.endFile();
      }
   }


   /**
    * Emit EVDATIX default definitions.
    */
   private void emitEvdatixDefaults() {

      // Writes the six fixed core types that the object loop skips as built-ins: ManagedObject,
      // TypeName, MethodName, DataObject, MethodFault and RuntimeFault.
      beginFile(_interfacePath + "com/vmware/core/" + "ManagedObject.java");
      emitLine("package com.vmware.core;");
      emitLine("/**");
      emitLine(" *  This is the built-in base interface implemented by all");
      emitLine(" *  managed objects.");
      emitLine(" */");
      emitLine("public interface ManagedObject {");
      emitLine("}");
      endFile();
      beginFile(_interfacePath + "com/vmware/core/" + "TypeName.java");
      emitLine("package com.vmware.core;");
      emitLine("/**");
      emitLine(" *  TypeName is the builtin type for data that specifies the fully-qualified name");
      emitLine(" *  of an object model type.");
      emitLine(" */");
      // The generated TypeName holds a fully qualified class name; getClassType resolves it with
      // Class.forName and returns null on any exception, so unknown names never throw.
      emitLine("public class TypeName {");
      indent();
      emitLine("private final String name;");
      emitLine("public TypeName(String name) { this.name = name;}");
      emitLine("public static TypeName forClass(Class clz) { return new TypeName(clz.getName());}");
      emitLine("public String getName() { return name;}");
      emitLine("/**");
      emitLine(" *  @return null if no matching class type for the name.");
      emitLine(" */");
      emitLine("public Class getClassType() {");
      indent();
      emitLine("try {");
      indent();
      emitLine("return Class.forName(name);");
      unindent();
      emitLine("} catch (Exception e) {}");
      emitLine("return null;");
      unindent();
      emitLine("}");
      emitLine("public String toString() { return name; }");
      unindent();
      emitLine("}");
      endFile();

      beginFile(_interfacePath + "com/vmware/core/" + "MethodName.java");
      emitLine("package com.vmware.core;");
      emitLine("import java.lang.reflect.Method;");
      emitLine("/**");
      emitLine(" *  MethodName is the builtin type for data that specifies the fully-qualified name");
      emitLine(" *  of a object model method. MethodName is functionally equivalent to String.");
      emitLine(" */");
      // The generated MethodName keeps the class and method name apart; toString joins them with
      // '#', the same separator the generated MethodNameMapping splits on.
      emitLine("public class MethodName {");
      indent();
      emitLine("private final String clzName;");
      emitLine("private final String methodName;");
      emitLine("public MethodName(String clzName, String methodName) {");
      indent();
      emitLine("this.clzName = clzName;");
      emitLine("this.methodName = methodName;");
      unindent();
      emitLine("}");
      emitLine("public static MethodName forMethod(Method method) { " +
            "return new MethodName(method.getDeclaringClass().toString(), method.getName());}");
      emitLine("public String getClassName() { return clzName;}");
      emitLine("public String getMethodName() { return methodName;}");
      emitLine("/**");
      emitLine(" *  @return null if no method.");
      emitLine(" */");
      // getMethod returns the first public method with a matching name, so overloads are not told
      // apart, and any lookup failure gives null.
      emitLine("public Method getMethod() {");
      indent();
      emitLine("try {");
      indent();
      emitLine("Class clz = Class.forName(clzName);");
      emitLine("Method[] methods = clz.getMethods();");
      emitLine("for (Method method : methods) {");
      indent();
      emitLine("if (method.getName().equals(methodName)) {return method;}");
      unindent();
      emitLine("}");
      unindent();
      emitLine("} catch (Exception e) {}");
      emitLine("return null;");
      unindent();
      emitLine("}");
      emitLine("public String toString() { return clzName + \"#\" + methodName; }");
      unindent();
      emitLine("}");
      endFile();

      beginFile(_interfacePath + "com/vmware/core/" + "DataObject.java");
      emitLine("package com.vmware.core;");
      emitLine("/**");
      emitLine(" *  This is the built-in base interface implemented by all");
      emitLine(" *  data objects.");
      emitLine(" */");
      emitLine("public interface DataObject {}");
      endFile();

      beginFile(_interfacePath + "com/vmware/core/" + "MethodFault.java");
      emitLine("package com.vmware.core;");
      emitLine("/**");
      emitLine(" * The base data object type for all the object model faults");
      emitLine(" * that an application might handle.");
      emitLine(" */");
      // MethodFault is generated as a checked exception and RuntimeFault as an unchecked one; both
      // carry a faultMessage array that has a getter but no setter.
      emitLine("public class MethodFault extends Exception {");
      indent();
      emitLine("public MethodFault() {}");
      emitLine("public MethodFault(String msg) {super(msg);}");
      emitLine("public MethodFault(String msg, Throwable t) {super(msg, t);}");
      emitLine("public MethodFault(Throwable t) {super(t);}");
      emitLine("private LocalizableMessage[] faultMessage;");
      emitLine("public LocalizableMessage[] getFaultMessage() { return faultMessage;}");
      unindent();
      emitLine("}");
      endFile();

      beginFile(_interfacePath + "com/vmware/core/" + "RuntimeFault.java");
      emitLine("package com.vmware.core;");
      emitLine("/**");
      emitLine(" * The base data object type for all runtime faults that can be");
      emitLine(" * thrown by a method.");
      emitLine(" */");
      emitLine("public class RuntimeFault extends RuntimeException {");
      indent();
      emitLine("public RuntimeFault() {}");
      emitLine("public RuntimeFault(String msg) {super(msg);}");
      emitLine("public RuntimeFault(String msg, Throwable t) {super(msg, t);}");
      emitLine("public RuntimeFault(Throwable t) {super(t);}");
      emitLine("private LocalizableMessage[] faultMessage;");
      emitLine("@optional public LocalizableMessage[] getFaultMessage() { return faultMessage;}");
      unindent();
      emitLine("}");
      endFile();
   }

   // some property collector ops are hard coded
   private void emitOperationsXml() {
      // Fixed WSDL-to-Java mappings for the property collector operations; putting them into
      // methods replaces any "PropertyCollector" or "PropertyFilter" entries recorded from the
      // model.
      HashMap<String, String> collectorOps = new HashMap<String, String>();
      collectorOps.put(
         "CreateFilter",
         "com.vmware.core.query.PropertyCollector#createFilter"
      );
      collectorOps.put(
         "RetrieveProperties",
         "com.vmware.core.query.PropertyCollector#retrieveContents"
      );
      collectorOps.put(
         "CheckForUpdates",
         "com.vmware.core.query.PropertyCollector#checkForUpdates"
      );
      collectorOps.put(
         "WaitForUpdates",
         "com.vmware.core.query.PropertyCollector#waitForUpdates"
      );
      collectorOps.put(
         "CancelWaitForUpdates",
         "com.vmware.core.query.PropertyCollector#cancelWaitForUpdates"
      );
      collectorOps.put(
         "RetrievePropertiesEx",
         "com.vmware.core.query.PropertyCollector#retrievePropertiesEx"
      );
      collectorOps.put(
         "ContinueRetrievePropertiesEx",
         "com.vmware.core.query.PropertyCollector#continueRetrievePropertiesEx"
      );
      collectorOps.put(
         "CancelRetrievePropertiesEx",
         "com.vmware.core.query.PropertyCollector#cancelRetrievePropertiesEx"
      );
      collectorOps.put(
         "CreatePropertyCollector",
         "com.vmware.core.query.PropertyCollector#createPropertyCollector"
      );
      collectorOps.put(
         "DestroyPropertyCollector",
         "com.vmware.core.query.PropertyCollector#destroy"
      );
      collectorOps.put(
            "WaitForUpdatesEx",
            "com.vmware.core.query.PropertyCollector#waitForUpdatesEx"
         );
      methods.put("PropertyCollector", collectorOps);

      HashMap<String, String> filterOps = new HashMap<String, String>();
      filterOps.put(
         "DestroyPropertyFilter",
         "com.vmware.core.query.PropertyCollector$Filter#destroy"
      );
      methods.put("PropertyFilter", filterOps);

      // operations.xml lists, per managed-object WSDL name, the WSDL names of its operations;
      // objects with no operations are left out, and the order follows HashMap iteration.
      super.beginFile(_javaVmomiPath + "operations.xml");
      emitLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      emitLine("<ops>");
      indent();
      Iterator<Map.Entry<String, HashMap<String, String>>> methodIter =
         methods.entrySet().iterator();
      for (; methodIter.hasNext();) {
         Map.Entry<String, HashMap<String, String>> entry = methodIter.next();
         String moName = entry.getKey();
         Set<String> ops = entry.getValue().keySet();
         if (ops.size() > 0) {
            emitLine("<mo name=\"" + moName + "\">");
            indent();
            Iterator<String> opIter = ops.iterator();
            for (; opIter.hasNext();) {
               String op = opIter.next();
               emitLine("<op name=\"", op, "\" />");
            }
            unindent();
            emitLine("</mo>");
         }
      }
      unindent();
      emitLine("</ops>");
      endFile();

      // The generated MethodNameMapping uses a Commons Collections BidiMap from WSDL operation
      // name to "class#method"; in a BidiMap each value maps back to one key, so a second key with
      // the same value replaces the first pair.
      beginFile(_utilPath + "com/vmware/ws/util/MethodNameMapping.java");
      emitLine("package com.vmware.ws.util;");
      emitLine();
      emitLine("import com.vmware.core.MethodName;");
      emitLine();
      emitLine("public class MethodNameMapping {");
      indent();
      emitLine("private static org.apache.commons.collections.BidiMap map = " +
            "new org.apache.commons.collections.bidimap.DualHashBidiMap();");
      emitLine();

      emitLine("public static String getWsdlMethodName(MethodName methodName) {");
      indent();
      // getWsdlMethodName looks up MethodName.toString() in the inverse map and falls back to that
      // string itself when no WSDL name is known.
      emitLine("if (methodName == null) return null;");
      emitLine("String apiName = methodName.toString();");
      emitLine("String wsdlName  = (String) map.inverseBidiMap().get(apiName);");
      emitLine("return (wsdlName == null) ? apiName : wsdlName;");
      unindent();
      emitLine("}");
      emitLine();

      emitLine("public static MethodName getMethodName(String wsdlname) {");
      indent();
      emitLine("if (wsdlname == null) return null;");
      emitLine("String className  = null;");
      emitLine("String methodName  = wsdlname;");
      // getMethodName splits the mapped value at '#', for example
      // "pkg.PropertyCollector#createFilter" gives class "pkg.PropertyCollector" and method
      // "createFilter"; an unmapped name gives a null class name and the WSDL name as method name.
      emitLine("String apiName  = (String) map.get(wsdlname);");
      emitLine("if(apiName != null) {");
      indent();
      emitLine("int pos = apiName.indexOf('#');");
      emitLine("if(pos > 0) {");
      indent();
      emitLine("className = apiName.substring(0, pos);");
      emitLine("methodName = apiName.substring(pos + 1);");
      unindent();
      emitLine("}");
      unindent();
      emitLine("}");
      emitLine("return new MethodName(className, methodName);");
      unindent();
      emitLine("}");
      emitLine();

      emitLine("static {");
      indent();

      // The static block registers every operation of every managed object, so the mapping is
      // complete as soon as the class loads; names are written into string literals without
      // escaping.
      methodIter = methods.entrySet().iterator();
      for (; methodIter.hasNext();) {
         Iterator<Map.Entry<String, String>> opIter =
            methodIter.next().getValue().entrySet().iterator();
         for (; opIter.hasNext();) {
            Map.Entry<String, String> entry = opIter.next();
            String wsdlName = entry.getKey();
            String apiName = entry.getValue();
            emitLine("map.put(\"" + wsdlName + "\",\"", apiName + "\");");
         }
      }
      unindent();
      emitLine("}");
      emitLine();
      unindent();
      emitLine("}");
      endFile();
   }

   /**
    * Writes an enum with one constant per collected operation name, each followed by a comma; Java
    * allows the trailing comma before the closing brace.
    */
   private void emitOperations() {
      beginFile(_utilPath + "com/vmware/ws/util/Operation.java");
      emitLine("package com.vmware.ws.util;");
      emitLine();
      emitLine("public enum Operation {");
      indent();
      indent();
      for (Iterator<String> iter = evdatixOps.iterator(); iter.hasNext();) {
         String item = iter.next();
         emitLine(item, ",");
      }
      unindent();
      emitLine("}");
      endFile();
   }

   //-----------------------------------------------------------------------
   //  internal utility methods
   //-----------------------------------------------------------------------
   private void emitAnnotations(EvdatixType type) {
      if (type.isLink()) {
      }
      if (type.isLinkable()) {
      }
      if (type.isOptional()) {
      }
   }

   private void emitAnnotations(EvdatixType.Object obj) {
      if (!obj.getVersion().getSimpleName().equals("version1") &&
          !obj.getVersion().getSimpleName().equals("version0")) {
      }
      // For class "FooBar", WSDL "foobar" writes nothing while WSDL "FooBarSpec" writes
      // @wsdlName("FooBarSpec").
      if (!obj.getWsdlName().equalsIgnoreCase(obj.getClassName())) {
          emitLine("@wsdlName(\"", obj.getWsdlName(), "\")");
      }
      String qualifiedType = obj.getQualifiedEvdatixType();
      TypeDeclaration decl = _env.getTypeDeclaration(qualifiedType);
      if (decl != null) {
          if (decl.getAnnotation(Deprecated.class) != null) {
              emitLine("@Deprecated");
          }
      }
   }

   /**
    * A parameter annotation is emitted inline with emitPartial so it lands on the same line, right
    * before the parameter type.
    */
   private void emitAnnotations(EvdatixType.Parameter parm) {
      if (!parm.getVersion().getSimpleName().equals("version1") &&
          !parm.getVersion().getSimpleName().equals("version0")) {
      }
      if (parm.getType().isOptional()) {
         emitPartial("@optional ");
      }
   }

   private void emitAnnotations(EvdatixType.ManagedObject  mo) {
      emitAnnotations((EvdatixType.Object) mo);
      if (mo.isSessionSpecific()) {
      }
   }

   private void emitAnnotations(EvdatixType.Object obj, EvdatixType.Property prop) {
      emitAnnotations(prop.getType());
      if (!prop.getVersion().getSimpleName().equals("version1") &&
          !prop.getVersion().getSimpleName().equals("version0")) {
      }
      if (!prop.getWsdlName().equalsIgnoreCase(prop.getName())) {
          emitLine("@wsdlName(\"", prop.getWsdlName(), "\")"); 
      }
      if (prop.getPrivilegeId() != null) {
          emitLine("@privilege(\"", prop.getPrivilegeId(), "\") ");
      }
      try {
         String qualifiedName = wrapPackageName(obj.getQualifiedEvdatixType());
         TypeDeclaration decl = _env.getTypeDeclaration(qualifiedName);
         if (decl != null) {
            for (FieldDeclaration field : decl.getFields()) {
               if (field.getSimpleName().equals(prop.getName())) {
                  if (field.getAnnotation(silent.class) != null) {
                  }
                  if (field.getAnnotation(localizable.class) != null) {
                  }
                  if (field.getAnnotation(Deprecated.class) != null) {
                      emitLine("@Deprecated");
                  }
                  break;
               }
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Privilege annotation precedence: an explicit privilege id, otherwise "dynamic", otherwise the
    * per-subclass list from emitSubprivilege.
    */
   private void emitAnnotations(EvdatixType.Object obj, EvdatixType.Method method) {
      if (!method.getVersion().getSimpleName().equals("version1") &&
          !method.getVersion().getSimpleName().equals("version0")) {
      }
      if (!method.getWsdlName().equalsIgnoreCase(method.getName())) {
          emitLine("@wsdlName(\"", method.getWsdlName(), "\")"); 
      }
      if (method.getPrivilegeId() != null) {
          emitLine("@privilege(\"", method.getPrivilegeId(), "\") ");
      } else if (method.isDynamicPrivs()) {
          emitLine("@privilege(\"dynamic\")");
      } else {
          emitSubprivilege(method);
      }

      if (method.isTask()) {
      }
      if (method.isInternal()) {
      }
      // @Deprecated is taken from the first declared method with the same simple name, so
      // overloads share that decision; lookup exceptions are swallowed.
      try {
         String qualifiedType = obj.getQualifiedEvdatixType();
         TypeDeclaration decl = _env.getTypeDeclaration(qualifiedType);
         if (decl != null) {
             for (MethodDeclaration declMethod : decl.getMethods()) {
                 if (declMethod.getSimpleName().equals(method.getName())) {
                     if (declMethod.getAnnotation(Deprecated.class) != null) {
                         emitLine("@Deprecated");
                     }
                     break;
                 }
             }
         }
      } catch (Exception e) {
      }
   }

   //-----------------------------------------------------------------------
   //  actual emit methods
   //-----------------------------------------------------------------------

   private void emitPrivileges() {
      // Privileges from the XML are listed first, then every system-defined one; each system id is
      // split at its first '.', so every such id must contain a dot.
      PrivilegeDefinitionBuilder priv = new PrivilegeDefinitionBuilder();

      // Gather privileges from custom xml and system-defined privileges
      Set<String> systemDefinedPrivileges = new HashSet<String>();
      systemDefinedPrivileges.addAll(priv.systemDefinedPrivileges());
      ArrayList<Privilege> privileges = priv.loadPrivileges(_privXml);
      for (String fullName : systemDefinedPrivileges) {
         int index = fullName.indexOf('.');
         privileges.add(new Privilege(fullName, fullName.substring(0, index), false));
      }

      beginFile(_interfacePath + "com/vmware/vi/Privilege.java");
      emitLine("package com.vmware.vi;");
      emitLine("import java.util.*;");
      emitLine();
      // Each generated Privilege registers itself in the static map from its constructor, which is
      // how getPrivilege finds the constants below.
      emitLine("public class Privilege {");
      indent();
      emitLine("public Privilege(String id, boolean onParent) {");
      indent();
      emitLine("_id = id;");
      emitLine("_onParent = onParent;");
      emitLine("_map.put(_id, this);");
      unindent();
      emitLine("}");
      emitLine("public String getId() { return _id; }");
      emitLine("public boolean isOnParent() { return _onParent; }");
      emitLine("public String toString() { return _id; }");
      emitLine();
      emitLine("public static Privilege getPrivilege(String id) {");
      indent();
      emitLine("return _map.get(id);");
      unindent();
      emitLine("}");
      emitLine();
      emitLine("private String _id;");
      emitLine("private boolean _onParent;");
      // The static map is written before the constants because static initializers run in textual
      // order; the constants' constructors put into it, so it must already exist.
      emitLine("private static HashMap<String, Privilege> _map = " +
                            "new HashMap<String, Privilege>();");
      emitLine();

      Iterator<Privilege> it = privileges.iterator();
      for ( ; it.hasNext(); ) {
         Privilege privilege = it.next();
         emitPartial("public static final Privilege ");
         // The constant name is the id with dots turned into underscores and upper-cased, for
         // example "System.View" becomes SYSTEM_VIEW.
         emitPartial(privilege.GetId().replace('.', '_').toUpperCase(), " = ");
         emitLine("new Privilege(\"", privilege.GetId(), "\", ",
            String.valueOf(privilege.IsOnParent()), ");");
      }
      unindent();
      emitLine("}");
      endFile();
   }

   /**
    * Dispatches on the model kind; objects of any other kind produce no interface.
    */
   private void emitObject(EvdatixType.Object obj) {
      if (obj instanceof EvdatixType.ManagedObject) {
         emitManagedObjectInterface((EvdatixType.ManagedObject)obj);
      } else if (obj instanceof EvdatixType.DataObject) {
         emitDataObjectinterface((EvdatixType.DataObject)obj);
      } else if (obj instanceof EvdatixType.Enum) {
         emitEnumInterface((EvdatixType.Enum)obj);
      }
   }

   /**
    * Qualified names starting with "vim" are moved under com.vmware.vi and those starting with
    * "evdatix" under com.vmware.core. For example, "vim.vm.Foo" becomes "com.vmware.vi.vm.Foo" and
    * "evdatix.query.Bar" becomes "com.vmware.core.query.Bar". Any other name is returned unchanged.
    * The test is on the leading letters only, with no dot required.
    */
   private String wrapPackageName(String packageName) {
      if (!packageName.startsWith("vim")) {
         if (packageName.startsWith("evdatix")) {
            return "com.vmware.core" + packageName.substring("evdatix".length());
         } else {
            return packageName;
         }
      } else {
         return "com.vmware.vi" + packageName.substring(3);
      }
   }

   /**
    * Builds the binary name that Class.forName accepts: top-level types use the mapped qualified
    * type, nested types join their containers with '$', so package "vim.vm", containers [Outer,
    * Mid] and class Inner give "com.vmware.vi.vm.Outer$Mid$Inner".
    */
   private String getJavaClassForName(EvdatixType.Object obj) {
      String javaClassName = null;
      EvdatixType.Object container = obj.getContainer();
      if (container == null) {
        javaClassName = wrapPackageName(obj.getQualifiedEvdatixType());
      } else {
        String pkg = wrapPackageName(obj.getPackage());
        String containerName = join(obj.getContainerNameList(), "$");
        javaClassName = pkg + "." + containerName + "$" + obj.getClassName();
      }
      return javaClassName;
   }

   /**
    * A top-level managed object opens its own file; a nested one is written inline inside its
    * container's body with one extra indent level, which the end of this method removes again.
    */
   private void emitManagedObjectInterface(EvdatixType.ManagedObject obj) {
      if (!shouldGenerateFor(obj)) return;
      moNum ++;
      EvdatixType.Object container = obj.getContainer();
      String javaClassName = getJavaClassForName(obj);
      if (container == null) {
        String packageDir = wrapPackageName(obj.getPackage()).replace('.', '/');
        beginFile(_interfacePath + packageDir + "/" + obj.getClassName() + ".java");
        emitLine("package ", wrapPackageName(obj.getPackage()), ";");
        emitLine("import com.vmware.core.*;");
        // The vi and fault imports are only needed, and only written, for model packages starting
        // with "vim".
        if (obj.getPackage().startsWith("vim")) {
           emitLine("import com.vmware.vi.*;");
           emitLine("import com.vmware.vi.fault.*;");
        }
        emitLine();
      } else {
        indent();
        emitLine();
      }
      // Registered before the body is written, so nested objects, emitted later, come after their
      // container in the map's insertion but the TreeMap still sorts the output.
      typenameMapping.put(obj.getWsdlName(), javaClassName);

      emitComment(obj);

      emitAnnotations(obj);
      emitPartial("public interface ", obj.getClassName());
      boolean is_task = false;
      // Task gets a type parameter T, and below its "info" getter is typed with <T> so the task
      // result type flows through TaskInfo<T>.
      if (obj.getClassName().equals("Task")) {
         is_task = true;
         emitPartial("<T>");
      }
      // emitLine ends the declaration line here, so the opening brace lands on the next line when
      // there is a base interface.
      if (obj.getBaseObject() != null) {
         String type = wrapPackageName(obj.getBaseObject().getQualifiedEvdatixType());
         emitLine(" extends ", type);
      }
      emitLine(" {");
      indent();

     for (EvdatixType.Object nestedObj : obj.getNestedList()) {
        emitObject(nestedObj);
        emitLine();
     }

     // Managed-object properties become getters only, and getPrimitiveParam always uses wrapper
     // types for primitives, so an int property is declared as Integer here whether optional or
     // not.
     for (EvdatixType.Property prop : obj.getPropertyList()) {
         EvdatixType evdatixType = prop.getType();
         if (!shouldGenerateFor(obj, prop)) {
             continue;
         }
         emitComment(obj, prop);
         emitAnnotations(obj, prop);

         String javaTypeName = getPrimitiveParam(evdatixType);
         String accessor = getAccessorPrefix(prop, true);
         String propertyName = prop.getName();
         if (is_task && propertyName.equals("info")) {
            javaTypeName = javaTypeName + "<T>";
         }

         emitLine("public ", javaTypeName, " ", EmitterUtils.uncapitalize(accessor), capitalize(propertyName), "();");
         emitLine(); // empty line for readability
      }
      emitLine();

      // WSDL operation name to "class#method" for this object only; stored into methods under the
      // object's WSDL name once all methods are written.
      HashMap<String, String> moOps = new HashMap<String, String>();
      for (EvdatixType.Method method : obj.getMethodList()) {
          if (!shouldGenerateFor(obj, method)) {
             continue;
          }

          String wsdlMethSig = method.getWsdlName();
          // for a task, emit the synchronous version first, then the _Task version
          String taskReturnWithinComment = null;
          String comment = method.getComment();
          // Task methods get two declarations: first a synchronous one returning the plain result,
          // then the "_Task" one returning a Task; the synchronous one is mapped under the WSDL
          // name minus its last five characters, so "PowerOn_Task" maps "PowerOn".
          if (method.isTask()) {
             // Pulls the "@task" block out of the method comment so it can become the @return of
             // the "_Task" variant; a missing comment is matched as an empty string and yields no
             // block.
             Matcher m = taskPattern.matcher(comment == null ? "" : comment);
             if (m.find()) {
                int s = m.start(), e = m.end();
                String task = comment.substring(s, e);
                // When the block ends at a following tag, that '@' stays in the comment:
                // "Runs.\n@task the result\n@param x y" leaves "Runs.\n@param x y" and takes
                // "@task the result\n"; when it runs to the end, the whole tail is cut off.
                if (task.endsWith("@")) {
                   // keep the '@' that starts the next tag
                   e--;
                   taskReturnWithinComment = task.substring(0, task.length() - 1);
                   comment = comment.substring(0, s) + comment.substring(e);
                } else {
                   taskReturnWithinComment = task.trim();
                   comment = comment.substring(0, s);
                }
             }
             emitComment(obj, method, comment);
             emitAnnotations(obj, method);

             emitPartial("public ");
             // The synchronous variant returns the model return type directly.
             emitPartial(evdatixTypeName(method.getReturnType()));

            String javaMethSig = uncapitalize(method.getName());
            moOps.put(
               wsdlMethSig.substring(0, wsdlMethSig.length() - 5),
               getJavaClassForName(obj) + "#" + javaMethSig
            );
            emitPartial(" ", javaMethSig, "(");

            List<EvdatixType.Parameter> params = method.getParameterList();
            int numParams = params.size();
            // Each kept parameter after the first is preceded by the separator.
            String sep = "";
            // Only parameters kept by shouldGenerateFor appear, and the separator is written only
            // before the second and later ones, so dropped parameters never leave stray commas.
            for (int i = 0; i < numParams; i++) {
               EvdatixType.Parameter param = params.get(i);
               if (shouldGenerateFor(param)) {
                  emitPartial(sep);
                  sep = ", ";
                  emitAnnotations(param);
                  EvdatixType type = param.getType();
                  // Optional non-array primitives use their wrapper type
                  if (isOptional(type, param.getVersion(), method.getVersion()) && type.isPrimitive()
                          && !type.isArray()) {
                     emitPartial(getPrimitiveParam(type));
                  } else {
                     emitPartial(evdatixTypeName(type));
                  }
                  emitPartial(" ");
                  emitPartial((param.getName()));
               }
            }

            emitLine(")");
            List<EvdatixType.DataObject> faults = method.getFaultList();
            if (faults != null && faults.size() > 0) {
               emitPartial("throws ");
               int size = faults.size();
               for (int i = 0; i < size; i++) {
                  emitPartial(wrapPackageName(faults.get(i).getQualifiedEvdatixType()));
                  if (i < size-1) {
                     emitPartial(", ");
                  }
               }
            }
            emitLine(";");
            emitLine();
         }
         // For a task this builds the second declaration with a hand-written javadoc; for any
         // other method it is the only declaration, with the normal comment.
         String taskReturn = evdatixTypeName(method.getReturnType());
         if (method.isTask()) {
            emitLine("/**");
            if (taskReturnWithinComment != null) {
               // The extracted block is relabelled from @task to @return and its links resolved
               // the same way as other comments.
               taskReturnWithinComment = taskReturnWithinComment.replace("@task", "@return");
               emitLine(" * " + resolveComment(taskReturnWithinComment, obj));
            }
            emitLine(" * @see #" + uncapitalize(method.getName()));
            emitLine("*/");
            emitAnnotations(obj, method);
            String start = "";
            // A void task returns Task<Void>, since a generic type argument cannot be void.
            if (method.getReturnType().isVoid()) {
               start = "com.vmware.vi.Task<Void>";
            } else {
               start = "com.vmware.vi.Task<" + taskReturn + '>';
            }
            emitPartial("public ", start);
         } else {
            emitComment(obj, method);
            emitAnnotations(obj, method);
            emitPartial("public ", taskReturn);
         }

         String javaMethSig = uncapitalize(method.getName());
         // The operation set receives the name before any "_Task" suffix is added.
         evdatixOps.add(javaMethSig);
         // The task variant's Java name gets "_Task" and is mapped under the full WSDL name, so
         // "PowerOn_Task" maps to "Class#powerOn_Task".
         if (method.isTask()) javaMethSig += "_Task";
         moOps.put(
             wsdlMethSig,
             getJavaClassForName(obj) + "#" + javaMethSig
         );
         emitPartial(" ", javaMethSig);
         emitLine("(");
         List<EvdatixType.Parameter> params = method.getParameterList();
         int numParams = params.size();
         // Each kept parameter after the first is preceded by the separator.
         String sep = "";
         for (int i = 0; i < numParams; i++) {
            EvdatixType.Parameter param = params.get(i);
            if (shouldGenerateFor(param)) {
               emitPartial(sep);
               sep = ", ";
               emitAnnotations(param);
               EvdatixType type = param.getType();

               // Optional non-array primitives use their wrapper type
               if (isOptional(type, param.getVersion(), method.getVersion()) && type.isPrimitive()
                     && !type.isArray()) {
                  emitPartial(getPrimitiveParam(type));
               } else {
                  emitPartial(evdatixTypeName(type));
               }
               emitPartial(" ");
               emitPartial((param.getName()));
            }
         }
         emitLine(")");

         List<EvdatixType.DataObject> faults = method.getFaultList();
         if (faults != null && faults.size() > 0) {
            emitPartial("throws ");
            int size = faults.size();
            for (int i = 0; i < size; i++) {
               emitPartial(wrapPackageName(faults.get(i).getQualifiedEvdatixType()));
               if (i < size-1) {
                  emitPartial(", ");
               }
            }
         }
         emitLine(";");
         emitLine();
     }
     unindent();
     emitLine("}");
      // Each managed object, nested ones included, gets its own entry keyed by its WSDL name.
      methods.put(obj.getWsdlName(), moOps);
      // Nested objects undo the extra indent taken at the start instead of closing a file.
      if (container == null)
        endFile();
      else {
        unindent();
        emitLine();
      }
   }

   private void emitEnumInterface(EvdatixType.Enum enm) {
      if (!shouldGenerateFor(enm)) {
         return;
      }
      EvdatixType.Object container = enm.getContainer();
      String javaClassName = getJavaClassForName(enm);
      // Recorded before the constants are written, for nested enums as well as top-level ones.
      constant2EnumMapping.put(enm.getWsdlName(), javaClassName);

      String staticModifier = "";
      if (container == null) {
         String pkgDir = wrapPackageName(enm.getPackage()).replace('.', '/');
         beginFile(_interfacePath + pkgDir + "/" + enm.getClassName() + ".java");
         emitLine("package ", wrapPackageName(enm.getPackage()), ";");
         emitLine("import com.vmware.core.*;");
         emitLine("import com.vmware.vi.*;");
         emitLine("import com.vmware.vi.fault.*;");
      } else {
         // Nested enums are marked static, which Java allows for member enums.
         staticModifier = " static";

         indent();
         emitLine();
      }

      emitComment(enm);
      emitAnnotations(enm);
      emitPartial("public" + staticModifier + " enum ", enm.getClassName());

      if (enm.getBaseObject() != null) {
         String type = wrapPackageName(enm.getBaseObject().getQualifiedEvdatixType());
         emitLine(" extends ", type);
      }
      emitLine(" {");
      indent();

      String evdatixTypeName = enm.getQualifiedEvdatixType();
      // The cast requires the processor to return an EnumDeclaration for the model's qualified
      // enum type.
      EnumDeclaration decl =
         (EnumDeclaration) _env.getTypeDeclaration(evdatixTypeName);
      Collection<EnumConstantDeclaration> constants = decl.getEnumConstants();
      for (EnumConstantDeclaration constant : constants) {
         if (!shouldGenerateFor(constant, decl)) {
            continue;
         }
         String comment = constant.getDocComment();
         if (comment != null) {
            comment = resolveComment(comment, enm);
            String sinceVersion = getDisplayName(constant, decl);
            if (sinceVersion != null) {
               comment += "\n@since " + sinceVersion; 
            }
            emitComment(comment);
         }
         // Every constant is followed by a comma, which Java accepts before the closing brace when
         // no members follow.
         emitLine(constant.getSimpleName(), ",");
      }

      unindent();
      emitLine("}");
      emitLine();

      if (container == null)
        endFile();
      else {
        unindent();
        emitLine();
      }
   }

   /**
    * Returns the display name of the version the processor assigns to the declaration, or null
    * when it has no version.
    */
   private String getDisplayName(Declaration decl, TypeDeclaration containingClass) {
      Version version = _evdatixApf.getDeclarationVersion(decl, containingClass);
      return version != null ? version.getDisplayName() : null; 
   }

   /**
    * Explicitly optional types are optional; otherwise a member is optional only when its version
    * is a different instance from the context version (compared by identity) and
    * isAncestor(typeVersion, contextVersion) holds.
    */
   private boolean isOptional(EvdatixType type, Version typeVersion, Version contextVersion) {
      if (type.isOptional()) return true;
      if (typeVersion == contextVersion) return false; 
      if (VersionUtil.isAncestor(typeVersion, contextVersion)) {
         return true;
      }
      return false;
   }

   /**
    * Faults become classes with fields and method bodies, other data objects become interfaces
    * with abstract getter and setter pairs; faults are left out of the type-name mapping.
    */
   private void emitDataObjectinterface(EvdatixType.DataObject obj) {
      if (!shouldGenerateFor(obj)) {
         return;
      }
      EvdatixType.Object container = obj.getContainer();
      String javaClassName = getJavaClassForName(obj);
      if (container == null) {
         String packageDir = wrapPackageName(obj.getPackage()).replace('.', '/');
         beginFile(_interfacePath + packageDir + "/" + obj.getClassName() + ".java");
         emitLine("package ", wrapPackageName(obj.getPackage()), ";");
         emitLine("import com.vmware.core.*;");
         emitLine("import com.vmware.vi.*;");
         emitLine("import com.vmware.vi.fault.*;");
         emitLine();
      } else {
         indent();
         emitLine();
      }
      if (!obj.isFault()) {
         typenameMapping.put(obj.getWsdlName(), javaClassName);
      }

      emitComment(obj);

      emitAnnotations(obj);
      String type = null;
      if (obj.isFault()) {
         type = "public class ";
      } else {
         type = "public interface ";
      }
      emitPartial(type, obj.getClassName());
      boolean is_task_info = false;
      // TaskInfo gets a type parameter T: its "task" property becomes Task<T> and its "result"
      // property becomes T, linking it to Task<T>.
      if (obj.getClassName().equals("TaskInfo")) {
         is_task_info = true;
         emitPartial("<T>");
      }
      if (obj.getBaseObject() != null) {
          String baseType = wrapPackageName(obj.getBaseObject().getQualifiedEvdatixType());
          emitLine(" extends ", baseType);
      }
      emitLine("{");

      indent();
      // The four fault constructors mirror those of the built-in MethodFault and RuntimeFault and
      // pass straight to super.
      if (obj.isFault()) {
         emitLine("public ", obj.getClassName(), "() {}");
         emitLine("public ", obj.getClassName(), "(String msg) {super(msg);}");
         emitLine("public ", obj.getClassName(), "(String msg, Throwable t) {super(msg, t);}");
         emitLine("public ", obj.getClassName(), "(Throwable t) {super(t);}");
      }
     for (EvdatixType.Object nestedObj : obj.getNestedList()) {
        emitObject(nestedObj);
        emitLine();
     }

      for (EvdatixType.Property prop : obj.getPropertyList()) {

        if (!shouldGenerateFor(obj, prop)) {
           continue;
         }
         EvdatixType evdatixType = prop.getType();

         emitComment(obj, prop);
         emitAnnotations(obj, prop);

         boolean isOptional = isOptional(evdatixType, prop.getVersion(), obj.getVersion());
         // Optional non-array primitives use their wrapper type
         String javaTypeName;
         if (isOptional && evdatixType.isPrimitive() && !evdatixType.isArray()) {
            javaTypeName = getPrimitiveParam(evdatixType);
         } else {
            javaTypeName = evdatixTypeName(evdatixType);
         }

         String accessor = getAccessorPrefix(prop, isOptional);
         String propertyName = prop.getName();

         String methodImpl = null;
         String varImpl = null;
         String methodPrefix = "";
         // If the object is a fault, generate methods and private variables for the property
         if (obj.isFault()) {
            emitLine("private ", javaTypeName, " ", propertyName, ";");
            methodImpl = " {return " + propertyName + "; }";
            varImpl = "{this." + propertyName + " = " + propertyName + "; }";
            methodPrefix = "public ";
         } else {
            methodImpl = ";";
            varImpl = ";";
         }
         if (is_task_info && propertyName.equals("task")) {
            javaTypeName = javaTypeName + "<T>";
         }

         if (is_task_info && propertyName.equals("result")) {
            javaTypeName = "T";
         }

         emitLine(methodPrefix, javaTypeName, " ", EmitterUtils.uncapitalize(accessor), capitalize(propertyName), "()", methodImpl);
         emitLine(); // empty line for readability

         // Each setter gets a javadoc linking to its getter and repeats the property annotations.
         emitLine("/**");
         emitLine(" * set value for property {@link #", EmitterUtils.uncapitalize(accessor), capitalize(propertyName),
                 "() " + propertyName + "}");
         emitLine("*/");
         emitAnnotations(obj, prop);
         emitLine("void set" + capitalize(propertyName), "(" + javaTypeName, " " + propertyName + ")", varImpl);
         emitLine(); // empty line for readability
      }
     emitLine();
     unindent();
     emitLine("}");
     emitLine();

     if (container == null)
       endFile();
     else {
       unindent();
       emitLine();
     }
   }

   /**
    * Maps a model type to its Java source name; every link becomes String regardless of the linked
    * object, arrays get "[]" appended, and an unknown type id throws.
    */
   private String evdatixTypeName(EvdatixType evdatixType) {
      String typeName = null;
      if (evdatixType.isLink()) {
         typeName = "String";
      } else {
         switch (evdatixType.getTypeId()) {
            case BOOLEAN:
               typeName = "boolean";
               break;
            case BYTE:
               typeName = "byte";
               break;
            case SHORT:
               typeName = "short";
               break;
            case INT:
               typeName = "int";
               break;
            case LONG:
               typeName = "long";
               break;
            case FLOAT:
               typeName = "float";
               break;
            case DOUBLE:
               typeName = "double";
               break;
            case STRING:
               typeName = "String";
               break;
            case DATETIME:
               typeName = "java.util.Calendar";
               break;
            case TYPENAME:
               typeName = "com.vmware.core.TypeName";
               break;
            case METHODNAME:
               typeName = "com.vmware.core.MethodName";
               break;
            case PROPPATH:
               typeName = "String";
               break;
            case ANY:
               typeName = "java.lang.Object";
               break;
            case VOID:
               typeName = "void";
               break;
            case ENUM:
              EvdatixType.Object enm = evdatixType.getObject();
              typeName = wrapPackageName(enm.getQualifiedEvdatixType());
               break;
            case MANAGED:
               EvdatixType.Object obj = evdatixType.getObject();
               if (obj != null) {
                    typeName = wrapPackageName(obj.getQualifiedEvdatixType());
               } else {
                  typeName = "com.vmware.core.ManagedObject";
               }
               break;
            case DATA:
               obj = evdatixType.getObject();
               if (obj != null) {
                  // Only the root type evdatix.MethodFault maps to java.lang.Exception. Subclasses
                  // keep their own wrapped class names.
                  if (obj.isFault() && obj.getQualifiedEvdatixType().equals("evdatix.MethodFault")) {
                     typeName = "Exception";
                  } else {
                     typeName = wrapPackageName(obj.getQualifiedEvdatixType());
                  }
               } else {
                  // Data types without a model object fall back to the simple name of the
                  // DataObject annotation class.
                  typeName = DataObject.class.getSimpleName();
               }
               break;
            default:
               throw new RuntimeException("Unexpected object type : " + evdatixType.getTypeId());
         }
      }
      return evdatixType.isArray() ? typeName + "[]" : typeName;
   }

   /**
    * Maps a model type to its ADB name: TypeName, MethodName and property paths are strings, the
    * root MethodFault becomes LocalizedMethodFault, and enums and data use their bare WSDL names.
    */
   private String evdatixTypeWsdlName(EvdatixType evdatixType) {
      String typeName = null;
      if (evdatixType.isLink()) {
         typeName = "String";
      } else {
         switch (evdatixType.getTypeId()) {
            case BOOLEAN:
               typeName = "boolean";
               break;
            case BYTE:
               typeName = "byte";
               break;
            case SHORT:
               typeName = "short";
               break;
            case INT:
               typeName = "int";
               break;
            case LONG:
               typeName = "long";
               break;
            case FLOAT:
               typeName = "float";
               break;
            case DOUBLE:
               typeName = "double";
               break;
            case STRING:
               typeName = "String";
               break;
            case DATETIME:
               typeName = "java.util.Calendar";
               break;
            case TYPENAME:
               typeName = "String";
               break;
            case METHODNAME:
               typeName = "String";
               break;
            case PROPPATH:
               typeName = "String";
               break;
            case ANY:
               typeName = "Object";
               break;
            case VOID:
               typeName = "void";
               break;
            case ENUM:
               typeName = evdatixType.getObject().getWsdlName();
               break;
            case MANAGED:
               EvdatixType.Object obj = evdatixType.getObject();
               if (obj != null) {
                  typeName = obj.getWsdlName();
               } else {
                  typeName = "ManagedObject";
               }
               break;
            case DATA:
               obj = evdatixType.getObject();
               if (obj != null) {
                  if (obj.isFault() && obj.getQualifiedEvdatixType().equals("evdatix.MethodFault")) {
                     typeName = "LocalizedMethodFault";
                  } else {
                     typeName = obj.getWsdlName();
                  }
               } else {
                  typeName = DataObject.class.getSimpleName();
               }
               break;
            default:
               throw new RuntimeException("Unexpected object type : " + evdatixType.getTypeId());
         }
      }
      // "[]" is added before the stub package prefix, so a data array "Foo" becomes
      // "com.vmware.ws.stub.Foo[]"; managed types and links never get the prefix.
      typeName = evdatixType.isArray() ? typeName + "[]" : typeName;
      // classes wrapped by ADB follow package name com.vmware.ws.stub
      if ((evdatixType.isData() || evdatixType.isEnum()) && !evdatixType.isLink()) {
         typeName = "com.vmware.ws.stub." + typeName;
      }
      return typeName;
   }

   /**
    * Returns the wrapper type name for primitive types, otherwise the java type name.
    */
   private String getPrimitiveParam(EvdatixType type) {
      String primitiveType;
      switch (type.getTypeId()) {
         case BOOLEAN:
            primitiveType = "Boolean";
            break;
         case BYTE:
            primitiveType = "Byte";
            break;
         case SHORT:
            primitiveType = "Short";
            break;
         case INT:
            primitiveType = "Integer";
            break;
         case LONG:
            primitiveType = "Long";
            break;
         case FLOAT:
            primitiveType = "Float";
            break;
         case DOUBLE:
            primitiveType = "Double";
            break;
         default:
            // Non-primitive types return evdatixTypeName directly. That name already carries "[]"
            // for arrays, so the array suffix below must not be added again.
            primitiveType = evdatixTypeName(type);
            return primitiveType;
      }
      // For example an INT array gives "Integer[]" while a STRING array gives "String[]" from the
      // default branch.
      return type.isArray() ? primitiveType + "[]" : primitiveType;
   }

   /**
    * Resolve {@link ...} and @see references in comments to java names.
    * Package prefixes vim. and evdatix. are mapped to com.vmware.vi. and
    * com.vmware.core., and links to properties are turned into getter calls.
    */
   private String resolveComment(String comment, EvdatixType.Object obj) {
      // Copies the text between links unchanged and rewrites each link target; in AboutInfo,
      // "{@link #vendor}" yields link "#vendor", the field is found, and the output is "{@link
      // #getVendor()}".
      Matcher matcher = linkPattern.matcher(comment);
      StringBuilder sb = new StringBuilder();
      int endIndex = 0;
      String evdatixTypeName = null;
      while (matcher.find()) {
         EvdatixType.Object context = obj;
         int startIndex = matcher.start();
         sb.append(comment.substring(endIndex, startIndex));

         // matched string, for example: "{@link Object#equals(Object)}"
         String m = comment.substring(startIndex, matcher.end());

         String linkEnd = "";
         String linkBegin = "";
         // The opening is taken from the match itself; "@see" links have no closing brace, so
         // linkEnd stays empty.
         if (m.charAt(0) == '{') {
             linkBegin = "{@link ";
             linkEnd = "}";
         } else {
             linkBegin = "@see ";
         }

         int index = m.indexOf(' ');
         // A match without a space cannot be split into tag and target, so it is reported and
         // copied back verbatim.
         if (index == -1) {
            System.out.println("bad link: " + m);
         } else {
            String link = m.substring(index).trim();

            // Only the first word after the tag is kept; in "{@link Foo#bar the bar}" the target
            // is "Foo#bar" and the label text is not carried into the output.
            int indexOfLink = link.indexOf(' ');
            if (indexOfLink != -1) {
               link = link.substring(0, indexOfLink).trim();
            } else if (link.endsWith("}")) {
               link = link.substring(0, link.length() - 1);
            }
            int hashIndex = link.indexOf('#');
            // Links without '#' name a type only and receive just the package mapping below.
            if (hashIndex != -1) {
               boolean isGetter = true;
               boolean isEnum = false;
               String fieldOrMethod = link.substring(hashIndex + 1);
               if (fieldOrMethod.indexOf("(") == -1) {
                  // not method. it could be a property or enum constant
                  if (link.charAt(0) == '#') {
                     evdatixTypeName = context.getQualifiedEvdatixType();
                     fieldOrMethod = link.substring(1);
                  } else {
                     evdatixTypeName = link.substring(0, hashIndex);
                     // An unqualified type is resolved in order: in the context's package, then
                     // nested in the context, then nested in the context's container, in which
                     // case the container becomes the context; "Spec#name" in "vim.vm.Config"
                     // tries "vim.vm.Spec" and then "vim.vm.Config.Spec".
                     if (!evdatixTypeName.startsWith("evdatix.")
                           && !evdatixTypeName.startsWith("vim.")) {
                        // the type has no package name. query for the context's package name
                        String argTypeName = evdatixTypeName;
                        evdatixTypeName = context.getPackage() + "." + evdatixTypeName;
                        if (_env.getTypeDeclaration(evdatixTypeName) == null) {
                           // try in containing class
                           evdatixTypeName =
                              context.getQualifiedEvdatixType() + "." + argTypeName;
                           try {
                              if (context.getContainer() != null
                                 && _env.getTypeDeclaration(evdatixTypeName) == null) {
                                 evdatixTypeName =
                                    context.getContainer().getQualifiedEvdatixType()
                                    + "." + argTypeName;
                                 context = context.getContainer();
                              }
                           } catch (Exception e) {
                              System.out.println("Error on comment: " + evdatixTypeName +
                                  e.getMessage());
                           }
                        }
                     }
                     fieldOrMethod = link.substring(hashIndex + 1);
                  }
                  TypeDeclaration type =
                     _env.getTypeDeclaration(evdatixTypeName);
                  if (type != null) {
                     boolean found = false;
                     // Searches the resolved type: enum constants for enums, methods for managed
                     // types and interfaces, fields otherwise; when nothing matches, the search
                     // moves to the context's container until none is left.
                     outer:
                     for ( ; ; ) {
                        // look for fieldOrMethod in current type
                        if (type instanceof EnumDeclaration) {
                           EnumDeclaration enumType = (EnumDeclaration) type;
                           Collection<EnumConstantDeclaration> constants =
                              enumType.getEnumConstants();
                           for (EnumConstantDeclaration constant : constants) {
                              if (constant.getSimpleName().equals(fieldOrMethod)) {
                                 found = true;
                                 isEnum = true;
                                 break outer;
                              }
                           }
                        } else if (type.getAnnotation(managed.class) != null
                                   || type instanceof InterfaceDeclaration) {
                           Collection<? extends MethodDeclaration> methods = type.getMethods();
                           for (MethodDeclaration method : methods) {
                              if (method.getSimpleName().equals(fieldOrMethod)) {
                                 found = true;
                                 // A method without @readonly is linked as a method, while a
                                 // @readonly one is treated as a property and rewritten into its
                                 // getter form.
                                 if (method.getAnnotation(readonly.class) == null)
                                    isGetter = false;
                                 break outer;
                              }
                           }
                        } else {
                           Collection<FieldDeclaration> fields = type.getFields();
                           for (FieldDeclaration field : fields) {
                              if (field.getSimpleName().equals(fieldOrMethod)) {
                                 found = true;
                                 break outer;
                              }
                           }
                        }
                        // not in current type. try the containing type of the context if it exists
                        if (!found && context != null && context.getContainer() != null) {
                           context = context.getContainer();
                           evdatixTypeName = context.getQualifiedEvdatixType();
                           type = _env.getTypeDeclaration(evdatixTypeName);
                        } else {
                           break;
                        }
                     }
                     // A member that is never found is only reported; the link is still rewritten
                     // in getter form below.
                     if (!found) {
                        System.out.println("object : " + context.getQualifiedEvdatixType());
                        System.out.println("property or method  not found : " + link);
                     }
                  } else {
                     System.out.println("bad type: " + link);
                  }
               }
               // a link to a property refers to its getter, as properties
               // are accessed through getters. For example: AboutInfo#vendor
               // becomes AboutInfo#getVendor()
               if (isGetter && !isEnum) {
                  fieldOrMethod = "get" + capitalize(fieldOrMethod) + "()";
               }
               link = link.substring(0, hashIndex + 1) + fieldOrMethod;
            }
            // Package prefixes are mapped only after the member rewrite. Every occurrence of
            // "vim." or "evdatix." anywhere in the target is replaced.
            link = link.replace("vim.", "com.vmware.vi.");
            link = link.replace("evdatix.", "com.vmware.core.");
            m = link;
         }

         // The link is rebuilt with its original opening and closing, so "{@link ...}" and "@see
         // ..." keep their form.
         sb.append(linkBegin + m + linkEnd);
         endIndex = matcher.end();
      }
      // Text after the last match is appended, so a comment without links is returned unchanged.
      sb.append(comment.subSequence(endIndex, comment.length()));
      return sb.toString();
   }

   /**
    * Emit comment
    * @param comment
    */
   private void emitComment(String comment) {
      // Each source line becomes one " * " line; CRLF, lone CR and LF all count as line breaks,
      // and a null comment writes nothing.
      if (comment == null) return;
      // split line
      Pattern p = Pattern.compile("\\r\\n?|\\n");
      String[] lines = p.split(comment);
      emitLine("/**");
      for (String line : lines) {
         emitLine(" * " + line);
      }
      emitLine(" */");

   }

   private void emitComment(EvdatixType.Object obj) {
      String comment = obj.getComment();
      if (comment != null) {
         comment = resolveComment(comment, obj);
         TypeDeclaration decl = _env.getTypeDeclaration(obj.getQualifiedEvdatixType());
         String sinceVersion = getDisplayName(decl, decl);
         if (sinceVersion != null) {
            comment += "\n@since " + sinceVersion; 
         }
         emitComment(comment);
      }
   }

   private void emitComment(EvdatixType.Object obj, EvdatixType.Property prop) {
      String comment = prop.getComment();
      if (comment != null) {
         comment = resolveComment(comment, obj);
         // A property gets @since only when its version is a different instance from its object's
         // version, so members introduced with their type carry no extra tag.
         if (prop.getVersion() != obj.getVersion()) {
            String sinceVersion = prop.getVersion().getDisplayName();
            if (sinceVersion != null) {
               comment += "\n@since " + sinceVersion; 
            }
         }
         emitComment(comment);
      }
   }

   private void emitComment(EvdatixType.Object obj, EvdatixType.Method meth, String comment) {
      if (comment != null) {
         comment = resolveComment(comment, obj);
         if (meth.getVersion() != obj.getVersion()) {
            String sinceVersion = meth.getVersion().getDisplayName();
            if (sinceVersion != null) {
               comment += "\n@since " + sinceVersion; 
            }
         }
         for (EvdatixType.Parameter param : meth.getParameterList()) {
            // Parameters added after their method get their version in their own @param line, not
            // in an @since; a version without a display name adds nothing.
            if (meth.getVersion() != param.getVersion() && param.getVersion().getDisplayName() != null) {
               comment = appendVersionToParam(comment, param);
            }
         }
         emitComment(comment);
      }
   }
   private String appendVersionToParam(String comment, EvdatixType.Parameter param) {
      StringBuilder sb = new StringBuilder();
      Matcher matcher = Pattern.compile("@param([\\s\\r\\n])*" + param.getName() + "(.|[\\r\\n])*?(@|$)").matcher(comment);
      if (matcher.find()) {
         int start = matcher.start();
         int end = matcher.end();
         String paramComment = comment.substring(start, end).replaceAll("[\\r\\n]*", "").trim();
         if ((paramComment.charAt(paramComment.length() - 1) == '@') ||
             (paramComment.charAt(paramComment.length() - 1) == '.')) {
            end--;
            paramComment = paramComment.substring(0, paramComment.length() - 1);
         }
         String sinceVersion = param.getVersion().getDisplayName();

         sb.append(comment.substring(0, start));
         sb.append(paramComment);
         sb.append(". Since ");
         sb.append(sinceVersion);
         sb.append('\n');
         sb.append(comment.substring(end));
         return sb.toString();
      }
      // Without a matching @param block the comment is returned unchanged.
      return comment;
   }

   private void emitComment(EvdatixType.Object obj, EvdatixType.Method meth) {
      emitComment(obj, meth, meth.getComment());
   }

   @Override
   public boolean shouldGenerateFor(EvdatixType.Object obj, EvdatixType.Method method) {
      // A null object, a missing declaration, no matching method or any exception all give false.
      if (obj != null) {
         try {
            String evdatixTypeName = obj.getQualifiedEvdatixType();
            TypeDeclaration decl = _env.getTypeDeclaration(evdatixTypeName);
            if (decl != null) {
               for (MethodDeclaration m : decl.getMethods()) {
                  if (m.getSimpleName().equals(method.getName())) {
                     // Overloads are told apart only by name and parameter count, and the first
                     // match decides. A method with no matching declaration is never generated.
                     // The model holds only the parameters of the target version, so only those
                     // declared parameters are counted.
                     if (countModelParameters(m, decl) == method.getParameterList().size()) {
                        return shouldGenerateFor(m, decl);
                     }
                  }
               }
            }
         } catch (Exception e) {
         }
      }
      return false;
   }

   @Override
   public boolean shouldGenerateFor(EvdatixType.Object obj, EvdatixType.Property prop) {
      try {
         String evdatixTypeName = obj.getQualifiedEvdatixType();
         TypeDeclaration decl = _env.getTypeDeclaration(evdatixTypeName);

         // Managed-object properties are matched against zero-parameter declared methods,
         // data-object properties against declared fields, and the first name match decides.
         if (decl != null) {
            if (obj instanceof EvdatixType.ManagedObject) {
                // We look at only zero-parameter methods
                for (MethodDeclaration m : decl.getMethods()) {
                    if (m.getParameters().size() == 0 && m.getSimpleName().equals(prop.getName())) {
                        return shouldGenerateFor(m, decl);
                    }
                }
            } else {
                for (FieldDeclaration field : decl.getFields()) {
                   if (field.getSimpleName().equals(prop.getName())) {
                      return shouldGenerateFor(field, decl);
                   }
                }
            }
         }
      } catch (Exception e) {
      }
      // When no declaration or no matching member exists, the owning object's own decision is
      // used.
      return shouldGenerateFor(obj); // If no decl found, or property is not listed in decl. Look at obj
   }

   @Override
   public boolean shouldGenerateFor(EvdatixType.Parameter param) {
       if (param.getVersion() == null) return true; // params without a version are always generated
       // Otherwise a parameter is kept when isAncestor(target version, parameter version) holds.
       return VersionUtil.isAncestor(VersionUtil.getTargetVersion(), param.getVersion());
   }

   @Override
   public boolean shouldGenerateFor(EvdatixType.Object obj) {
      try {
         String evdatixTypeName = obj.getQualifiedEvdatixType();
         TypeDeclaration decl = _env.getTypeDeclaration(evdatixTypeName);
         // Any exception during lookup or filtering, such as a missing declaration, excludes the
         // object.
         return shouldGenerateFor(decl, decl);
      } catch (Exception e) {
         return false;
      }
   }

   public boolean shouldGenerateFor(Declaration declaration, TypeDeclaration containingClass) {
      return utils.shouldGenerateFor(declaration, containingClass);
   }
   private void emitSubprivilege(EvdatixType.Method method) {
       Map<String, String> subprivileges = method.getSubclassPrivileges();
       if (subprivileges != null) {
           emitLine("@subprivileges({");
           indent();
           Set<Map.Entry<String, String>> items = subprivileges.entrySet();
           Iterator<Map.Entry<String, String>> it = items.iterator();
           int size = items.size();
           for (int i = 0; i < size; i++) {
                Map.Entry<String, String> item = it.next();
                String className = wrapPackageName(item.getKey());
                String value = item.getValue();
                emitLine("@subprivilege (");
                indent();
                emitLine("className = \"", className, "\",");
                emitLine("privilegeId = \"", value, "\"");
                unindent();
                if (i < size-1) {
                   emitLine("),");
                } else {
                   emitLine(")");
                }
           }
           unindent();
           emitLine("})");
       }
   }

   /**
    * Every file opened through this override starts with the "DO NOT modify" line; the aspect,
    * operations.xml and properties files call super.beginFile instead and do not get it.
    */
   @Override
   protected void beginFile(String fileName) {
      super.beginFile(fileName);
      emitLine("// DO NOT modify, this class is auto-generated");
   }

   /**
    * Names whose first two characters are both uppercase are kept as they are, so "XMLData" stays
    * while "PowerOn" is passed to EmitterUtils.uncapitalize; a one-character name starting
    * uppercase throws at charAt(1).
    */
   protected String uncapitalize(String arg) {
      if ('A' <= arg.charAt(0) && arg.charAt(0) <= 'Z'
            && 'A' <= arg.charAt(1) && arg.charAt(1) <= 'Z') {
         return arg;
      }
      else {
         return EmitterUtils.uncapitalize(arg);
      }
   }

   /**
    * Writes one annotation type in the core package: an optional comment, each meta-annotation on
    * its own line, then the element declarations, if any, inside the body.
    */
   private void emitAnnotationType(String name, String[] annotations,
                                   String comment,  String[] decls) {
      beginFile(_interfacePath + "com/vmware/core/" + name + ".java");
      emitLine("package com.vmware.core;");
      emitLine("import java.lang.annotation.*;");
      emitLine();
      if (comment != null) {
         emitComment(comment);
      }
      if (annotations != null) {
         for (String anno : annotations) {
            emitLine(anno);
         }
      }
      emitLine("public @interface " + name + " {");
      if (decls != null) {
         indent();
         for (String decl : decls) {
            emitLine(decl);
         }
         unindent();
      }
      emitLine("}");
      endFile();
   }

   private void emitAnnotationTypes() {
      // optional has no @Retention, so it gets Java's default CLASS retention and is not visible
      // through reflection at run time, unlike privilege, subprivilege, subprivileges and
      // wsdlName.
      emitAnnotationType("optional",
                         new String[] { "@Documented" },
                         null,
                         null);
      emitAnnotationType("privilege",
                         new String[] { "@Documented", "@Retention(RetentionPolicy.RUNTIME)" },
                         null,
                         new String[] { "String value();" } );
      emitAnnotationType("subprivilege",
                         new String[] { "@Documented", "@Retention(RetentionPolicy.RUNTIME)" },
                         "Indicates the privilege ID required to invoke the\n" +
                         "annotated method on the named subclass of the object.",
                         new String[] { "String className();", "String privilegeId();" });
      emitAnnotationType("subprivileges",
                         new String[] { "@Target(ElementType.METHOD)", "@Documented", "@Retention(RetentionPolicy.RUNTIME)" },
                         "Indicates a list of privileges required to invoke the\n" +
                         "annotated method on the named subclass of the object.",
                         new String[] { "subprivilege[] value();" } );
      emitAnnotationType("wsdlName",
                         new String[] { "@Retention(RetentionPolicy.RUNTIME)" },
                         null,
                         new String[] { "String value();" } );
   }

   // determines the accessor prefix for property
   private String getAccessorPrefix(EvdatixType.Property prop, Boolean isOptional) {
       // Always "get", whatever the property or optional flag, so boolean properties also use get
       // rather than is.
       return "get";
   }

   private void emitTypenameMapping() {
      // With fewer than ten emitted managed-object interfaces the mapping is only written to
      // typeNameMapping.properties; with ten or more, that file is read back from the same path
      // and the Java mapping class is generated.
      if (moNum < 10) {
         // super.beginFile is used so the properties file gets no Java-style header line.
         super.beginFile(_javaVmomiPath + "typeNameMapping.properties");
         Iterator<Map.Entry<String, String>> it = typenameMapping.entrySet().iterator();
         String wsdlTypeName, javaTypeName;
         while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            wsdlTypeName = entry.getKey();
            javaTypeName = entry.getValue();
            emitLine(wsdlTypeName, "=", javaTypeName);
         }
         endFile();
         return;
      }
      Properties typenameProp = new Properties();
      // Entries from the file are put after the current ones, so a name present in both takes the
      // file's class; a missing or unreadable file is only printed, and the current entries are
      // still written.
      try (FileInputStream in = new FileInputStream(_javaVmomiPath + "typeNameMapping.properties")) {
          typenameProp.load(in);
          Iterator<Map.Entry<Object, Object>> it = typenameProp.entrySet().iterator();
          while (it.hasNext()) {
             Map.Entry<Object, Object> entry = it.next();
             typenameMapping.put(entry.getKey().toString(), entry.getValue().toString());
          }
      } catch (FileNotFoundException e) {
          e.printStackTrace();

      } catch (IOException e) {
          e.printStackTrace();
      }

      beginFile(_utilPath + "com/vmware/ws/util/TypeNameMapping.java");
      emitLine("package com.vmware.ws.util;");
      emitLine("import com.vmware.core.TypeName;");
      emitLine();
      emitLine("public class TypeNameMapping {");
      indent();
      // getWsdlName falls back to the class name and getTypeName falls back to the WSDL name, so
      // an unmapped name passes through both directions unchanged.
      emitLine("private static org.apache.commons.collections.BidiMap map = new org.apache.commons.collections.bidimap.DualHashBidiMap();");
      emitLine();
     emitLine("public static String getWsdlName(TypeName typename) {");
     indent();
     emitLine("if (typename == null) return null;");
     emitLine("String classname = typename.getName();");
     emitLine("String wsdlname  = (String) map.inverseBidiMap().get(classname);");
     emitLine("return (wsdlname == null) ? classname : wsdlname;");
     unindent();
     emitLine("}");
     emitLine();

     emitLine("public static TypeName getTypeName(String wsdlname) {");
     indent();
     emitLine("if (wsdlname == null) return null;");
     emitLine("String classname  = (String) map.get(wsdlname);");
     emitLine("if(classname == null) { classname = wsdlname; }");
     emitLine("return new TypeName(classname);");
     unindent();
     emitLine("}");
     emitLine();


     emitLine("static {");
     indent();
      Iterator<Map.Entry<String, String>> it = typenameMapping.entrySet().iterator();
      String wsdlTypeName, javaTypeName;
      while (it.hasNext()) {
          Map.Entry<String, String> entry = it.next();
          wsdlTypeName = entry.getKey();
          javaTypeName = entry.getValue();
         emitLine("map.put(\"" + wsdlTypeName + "\",\"", javaTypeName + "\");");
      }
      unindent();
      emitLine("}");
      emitLine();
      unindent();
      emitLine("}");
      endFile();
   }

   //Keep a map of enum constants in java class format
   private void emitConstant2EnumMapping() {
      // Writes a lookup class from enum WSDL name to Java class name backed by a plain HashMap, so
      // an unknown name returns null.
      beginFile(_utilPath + "com/vmware/ws/util/Constant2EnumMapping.java");
      emitLine("package com.vmware.ws.util;");
      emitLine();
      emitLine("public class Constant2EnumMapping {");
      indent();
      emitLine("private static java.util.HashMap<String, String> map = new java.util.HashMap<String, String>();");
      emitLine("static {");
      indent();
      Iterator<Map.Entry<String, String>> it = constant2EnumMapping.entrySet().iterator();
      String wsdlEnumValue, javaEnum;
      while (it.hasNext()) {
          Map.Entry<String, String> entry = it.next();
          wsdlEnumValue = entry.getKey();
          javaEnum = entry.getValue();
         emitLine("map.put(\"" + wsdlEnumValue + "\",\"", javaEnum + "\");");
      }
      unindent();
      emitLine("}");
      emitLine();

      emitLine("public static String getEnumClassType(String wsdlName) {");
      indent();
      emitLine("return map.get(wsdlName);");
      unindent();
      emitLine("}");

      unindent();
      emitLine("}");
      endFile();
   }

   /**
    * Writes a class named <class>Impl that extends the base object's Impl and implements the
    * interface; the base object is dereferenced unguarded, so every managed object reaching here
    * must have one.
    */
   private void emitManagedObjectImpl(EvdatixType.ManagedObject mo) {
      if (!shouldGenerateFor(mo)) {
         return;
      }
      String packageDir = wrapPackageName(mo.getPackage()).replace('.', '/');
      beginFile(_javaVmomiPath + "moImpl/" + packageDir + "/" + mo.getClassName() + "Impl.java");
      emitLine("package ", wrapPackageName(mo.getPackage()), ";");
      emitLine("import com.vmware.core.*;");
      emitLine("import com.vmware.ws.util.*;");
      emitLine("import com.vmware.vi.fault.*;");
      emitLine("import com.vmware.ws.stub.*;");
      emitLine("import com.vmware.ws.service.*;");
      emitLine("import org.apache.axis2.AxisFault;");
      emitLine();

      String base = null;
      String className = mo.getClassName();
      emitPartial("public class ", className, "Impl");
      base = wrapPackageName(mo.getBaseObject().getQualifiedEvdatixType())
             + "Impl ";
      emitPartial(" extends ", base);
      emitPartial(" implements ", wrapPackageName(mo.getQualifiedEvdatixType()));
      emitLine(" {");
      indent();

      String serviceName = mo.getWsdlName() + "ServiceStub";
     // The stub field and its lazy getter are written only when the model lists methods, counting
     // filtered methods too.
     if (mo.getMethodList().size() > 0) {
        emitLine("private ", serviceName, " service;");
     }
     emitLine();

      emitPartial("public ", mo.getClassName(), "Impl(ManagedObjectFactory factory,");
      emitPartial("PropertyManager propertyManager, TaskMonitor taskMonitor,");
      emitPartial("com.vmware.ws.stub.ManagedObjectReference moRef,");
      emitLine("BaseServiceStub baseStub) {");
        indent();
        emitLine("super(factory, propertyManager, taskMonitor,  moRef, baseStub);");
      unindent();
      emitLine("}");
     emitLine();

     if (mo.getMethodList().size() > 0) {
        emitLine("/**");
        emitLine(" * lazying loading stub");
        emitLine("*/");
        emitLine("private ", serviceName, " getServiceStub() {");
        indent();
        emitLine("if(service == null) {");
        indent();
        emitLine("try {");
        indent();
        // The stub is fetched once from the base stub and cached in the field; an AxisFault while
        // fetching is rethrown unchecked.
        emitLine(serviceName, " stub  = _baseStub.getService(", serviceName, ".class);");
        emitLine("service = stub;");
        emitLine("return stub;");
        unindent();
        emitLine("} catch (AxisFault e) {");
        indent();
        emitLine("throw new RuntimeException(e);");
        unindent();
        emitLine("}");
        unindent();
        emitLine("}");
        emitLine("return service;");
        unindent();
        emitLine("}");
     }

      // Property getters read from the property manager by property name and convert the result
      // much like the aspect getters, with wrapper types for every primitive.
      for (EvdatixType.Property prop : mo.getPropertyList()) {
         if (!shouldGenerateFor(mo, prop)) {
            continue;
         }
         EvdatixType evdatixType = prop.getType();

         boolean isArray = evdatixType.isArray();
         boolean isManagedOrEnum = evdatixType.isManaged() || evdatixType.isEnum();
         boolean isData = evdatixType.getObject() instanceof EvdatixType.DataObject && !evdatixType.isLink();
         boolean isAny = evdatixType.isAny();
         boolean isTypeName = evdatixType.getTypeId() == EvdatixType.TypeId.TYPENAME;
         boolean isMethodName = evdatixType.getTypeId() == EvdatixType.TypeId.METHODNAME;

         String javaTypeName = getPrimitiveParam(evdatixType);
         String wsdlTypeName = evdatixTypeWsdlName(evdatixType);
         String accessor = getAccessorPrefix(prop, true);
         String propertyName = prop.getName();

         emitLine("public ", javaTypeName, " ", EmitterUtils.uncapitalize(accessor), capitalize(propertyName), "() {");
         indent();
         if (isArray) {
            if (isTypeName) {
               emitLine("String[] _names_ = (String[])_propertyManager.getProperty(this, \"", propertyName, "\");");
               emitLine("if(_names_ == null) { return null; }");
               emitLine("int length = _names_.length;");
               emitLine(javaTypeName, " _array_ = new TypeName[length];");
               emitLine("for(int i=0; i<length; i++) {");
               indent();
               emitLine("_array_[i] = com.vmware.ws.util.TypeNameMapping.getTypeName(_names_[i]);");
               unindent();
               emitLine("}");
               emitLine("return _array_;");
            } else if (isMethodName) {
               emitLine("String[] _names_ = (String[])_propertyManager.getProperty(this, \"", propertyName, "\");");
               emitLine("if(_names_ == null) { return null; }");
               emitLine("int length = _names_.length;");
               emitLine(javaTypeName, " _array_ = new MethodName[length];");
               emitLine("for(int i=0; i<length; i++) {");
               indent();
               emitLine("_array_[i] = com.vmware.ws.util.MethodNameMapping.getMethodName(_names_[i]);");
               unindent();
               emitLine("}");
               emitLine("return _array_;");
            } else if (isManagedOrEnum) {
               if (evdatixType.isManaged()) {
                  // The stored managed objects are turned into references and back through the
                  // factory, so the returned array has the concrete element class.
                  emitLine("ManagedObject[] _mos_ = ", "(ManagedObject[]) _propertyManager.getProperty(this, \"",
                          propertyName, "\");");
                  emitLine("com.vmware.ws.stub.ManagedObjectReference[] _moRefs_ = Wsdl2EvdatixMappingUtil.getMoRefArray(_mos_);");
                  emitLine("return Wsdl2EvdatixMappingUtil.getMoArray(_moRefs_, _factory, ",
                          javaTypeName.substring(0, javaTypeName.length() - 2), ".class);");
               } else {
                  emitLine(wsdlTypeName, " _enums_ = (", wsdlTypeName, ") _propertyManager.getProperty(this, \"", propertyName, "\");");
                  emitLine("if(_enums_ == null) { return null; }");
                  emitLine("int length = _enums_.length;");
                  emitLine(javaTypeName, " _array_ = new ", javaTypeName.substring(0,
                          javaTypeName.length() - 2), "[length];");
                  emitLine("for(int i=0; i<length; i++) {");
                  indent();
                  emitLine("_array_[i] = ",
                          javaTypeName.substring(0, javaTypeName.length() - 2),
                          ".valueOf(_enums_[i].getValue());");
                  unindent();
                  emitLine("}");
                  emitLine("return _array_;");
               }
            } else if (isData) {
               emitLine(wsdlTypeName, " _array_ = (", wsdlTypeName,
                       ") _propertyManager.getProperty(this, \"", propertyName, "\");");
               emitLine("if(_array_ != null) {");
               indent();
               emitLine("for(", wsdlTypeName.substring(0, wsdlTypeName.length() - 2), " data : _array_) {");
               indent();
               // Unlike the aspect getters, null elements are skipped when setting the factory.
               emitLine("if(data != null) { data._factory_ = _factory; }");
               unindent();
               emitLine("}");
               unindent();
               emitLine("}");
               emitLine("return (", javaTypeName, ") _array_;");
            } else {
               emitLine("return (", javaTypeName, ")_propertyManager.getProperty(this, \"", propertyName, "\");");
            }
         } else if (isTypeName) {
            emitLine("String _name_ = (String)_propertyManager.getProperty(this, \"", propertyName, "\");");
            emitLine("if (_name_ == null) return null;");
            emitLine("return com.vmware.ws.util.TypeNameMapping.getTypeName(_name_);");
         } else if (isMethodName) {
            emitLine("String _name_ = (String)_propertyManager.getProperty(this, \"", propertyName, "\");");
            emitLine("if (_name_ == null) return null;");
            emitLine("return com.vmware.ws.util.MethodNameMapping.getMethodName(_name_);");
         } else if (isManagedOrEnum) {
            if (evdatixType.isManaged()) {
               emitLine("ManagedObject _mo_ = (ManagedObject)", "_propertyManager.getProperty(this, \"",
                       propertyName, "\");");
               emitLine("com.vmware.ws.stub.ManagedObjectReference _moRef_ = Wsdl2EvdatixMappingUtil.getMoRef(_mo_);");
               emitLine("return Wsdl2EvdatixMappingUtil.getMo(_moRef_, _factory, ", javaTypeName, ".class);");
            } else {
               emitLine(wsdlTypeName, " _enum_ = (", wsdlTypeName, ")_propertyManager.getProperty(this, \"", propertyName, "\");");
               emitLine("if (_enum_ == null) return null;");
               emitLine("return ", javaTypeName, ".valueOf(", "_enum_.getValue());");
            }
         } else if (javaTypeName.equals("Exception")) {
            emitLine(wsdlTypeName, " _fault_ = (", wsdlTypeName, ")_propertyManager.getProperty(this, \"", propertyName, "\");");
            emitLine("if (_fault_ == null) return null;");
            emitLine("return Wsdl2EvdatixMappingUtil.getExceptionFromFault(_fault_.xgetFault(), _fault_" +
                    ".xgetLocalizedMessage(), _fault_.xgetFault().getClass(), _factory);");
         } else if (isData) {
            emitLine(wsdlTypeName, " data = (", wsdlTypeName, ")_propertyManager.getProperty(this, \"", propertyName, "\");");
            emitLine("if(data != null) { data._factory_ = _factory; }");
            emitLine("return data;");
         } else if (isAny) {
            emitLine("Object val = ", "_propertyManager.getProperty(this, \"", propertyName, "\");");
            emitLine("return Wsdl2EvdatixMappingUtil.convertAny(val, _factory);");
         } else {
            emitLine("return (", javaTypeName, ")_propertyManager.getProperty(this, \"", propertyName, "\");");
         }
         unindent();
         emitLine("}");
      }
      emitLine();
      for (EvdatixType.Method method : mo.getMethodList()) {
         if (shouldGenerateFor(mo, method)) {
            // A task method first gets a synchronous wrapper that starts the "_Task" variant and
            // waits for it through the task monitor.
            if (method.isTask()) {
               emitPartial("public ");
               String javaMethSig = uncapitalize(method.getName());
               String javaTypeName = evdatixTypeName(method.getReturnType());
               emitPartial(javaTypeName);
               emitPartial(" ", javaMethSig, "(");
               List<EvdatixType.Parameter> params = method.getParameterList();
               int numParams = params.size();
               // Each kept parameter after the first is preceded by the separator.
               String sep = "";
               for (int i = 0; i < numParams; i++) {
                  EvdatixType.Parameter param = params.get(i);
                  if (shouldGenerateFor(param)) {
                  emitPartial(sep);
                  sep = ", ";
                  EvdatixType type = param.getType();
                  if (isOptional(type, param.getVersion(), method.getVersion()) && type.isPrimitive() && !type.isArray()) {
                     emitPartial(getPrimitiveParam(type));
                  } else {
                     emitPartial(evdatixTypeName(type));
                  }
                  emitPartial(" ");
                  emitPartial((param.getName()));
                  }
               }

               emitLine(")");
               List<EvdatixType.DataObject> faults = method.getFaultList();
               if (faults != null && faults.size() > 0) {
                  emitPartial("throws ");
                  int size = faults.size();
                  for (int i = 0; i < size; i++) {
                     emitPartial(wrapPackageName(faults.get(i).getQualifiedEvdatixType()));
                     if (i < size-1) {
                        emitPartial(", ");
                     }
                  }
               }

               // body
               emitLine(" {");
               indent();
               emitLine("try {");
               indent();

               // The wrapper forwards exactly the parameters kept by shouldGenerateFor, in
               // declared order.
               emitPartial("com.vmware.vi.Task _task_ = ", javaMethSig, "_Task(");
               sep = "";
               for (int i = 0; i < numParams; i++) {
                  if (shouldGenerateFor(params.get(i))) {
                     emitPartial(sep, params.get(i).getName());
                     sep = ", ";
                  }
               }
               emitLine(");");
               // For void methods the monitorTask result is discarded; otherwise it is cast to the
               // declared return type.
               if (!method.getReturnType().isVoid()) {
                  emitPartial("return (", javaTypeName, ")");
               }
               emitLine("_taskMonitor.monitorTask(_task_);");

               unindent();
               // The task failure's cause is rethrown as the first declared fault type it matches,
               // then as RuntimeFault, and otherwise wrapped in a RuntimeException.
               emitLine("} catch (TaskFailedException e) {");
               indent();
               emitLine("Exception ex = (Exception) e.getCause();");
               if (faults != null && faults.size() > 0) {
                  int size = faults.size();
                  for (int i = 0; i < size; i++) {
                     String exName = wrapPackageName(faults.get(i).getQualifiedEvdatixType());
                     emitLine("if (ex instanceof ", exName, ") {");
                     indent();
                     emitLine("throw (", exName, ") ex;");
                     unindent();
                     emitLine("}");
                  }
               }
               emitLine("if (ex instanceof com.vmware.core.RuntimeFault) {");
               indent();
               emitLine("throw (com.vmware.core.RuntimeFault) ex;");
               unindent();
               emitLine("}");
               emitLine("throw new RuntimeException(ex);");
               unindent();
               emitLine("}\t");
               unindent();
               emitLine("}");
               emitLine();
            }
            emitPartial("public ");

            EvdatixType returnType = method.getReturnType();
            String javaTypeName = evdatixTypeName(returnType);
            String wsdlTypeName = evdatixTypeWsdlName(returnType);
            boolean isTypeName = returnType.getTypeId() == EvdatixType.TypeId.TYPENAME;
            boolean isMethodName = returnType.getTypeId() == EvdatixType.TypeId.METHODNAME;

            // start holds the Task<T> return type; for task methods it is both the declared return
            // type and, wrapped in parentheses, the cast in the return statement.
            String start = "";
            if (returnType.isVoid()) {
                start = "com.vmware.vi.Task<Void>";
            } else {
                start = "com.vmware.vi.Task<" + javaTypeName + '>';
            }

            if (method.isTask()) {
               emitPartial(start);
               start = "(" + start + ")";
               // For task methods the stub returns a reference to the task, so the raw Task class
               // is what getMo resolves it into.
               javaTypeName = "com.vmware.vi.Task";
               wsdlTypeName = "com.vmware.ws.stub.ManagedObjectReference";
            } else {
               emitPartial(javaTypeName);
            }

            String javaMethSig = uncapitalize(method.getName());
            emitPartial(" ", javaMethSig);
            if (method.isTask()) {
               emitPartial("_Task ");
            }
            emitLine("(");
            List<EvdatixType.Parameter> params = method.getParameterList();
            int numParams = params.size();
            // Each kept parameter after the first is preceded by the separator.
            String sep = "";
            for (int i = 0; i < numParams; i++) {
               EvdatixType.Parameter param = params.get(i);
               if (shouldGenerateFor(param)) {
               emitPartial(sep);
               sep = ", ";
               EvdatixType type = param.getType();
               if (isOptional(type, param.getVersion(), method.getVersion()) && type.isPrimitive() && !type.isArray()) {
                  emitPartial(getPrimitiveParam(type));
               } else {
                  emitPartial(evdatixTypeName(type));
               }
               emitPartial(" ");
               emitPartial((param.getName()));
               }
            }

            emitLine(")");
            List<EvdatixType.DataObject> faults = method.getFaultList();
            if (faults != null && faults.size() > 0) {
               emitPartial("throws ");
               int size = faults.size();
               for (int i = 0; i < size; i++) {
                  emitPartial(wrapPackageName(faults.get(i).getQualifiedEvdatixType()));
                  if (i < size-1) {
                     emitPartial(", ");
                  }
               }
            }

            // body
            emitLine(" {");
            indent();
            emitLine("try {");
            indent();

            // The call's first argument is always this object's reference, each kept parameter
            // follows in converted form, and preparation collects statements declaring converted
            // locals named _<param>_ that are emitted before the call.
            StringBuffer body = new StringBuffer();
            body.append("getServiceStub()." + method.getWsdlName()
                  + "((com.vmware.ws.stub.ManagedObjectReference)get_moRef()");
            ArrayList<String> preparation = new ArrayList<String>();
            for (int i = 0; i < numParams; i++) {
               EvdatixType.Parameter param = params.get(i);
               if (shouldGenerateFor(param)) {
                  EvdatixType type = param.getType();
                  boolean isTypeNameArg = type.getTypeId() == EvdatixType.TypeId.TYPENAME;
                  boolean isArray = type.isArray();
                  boolean isManaged = type.isManaged();
                  boolean isEnum = type.isEnum();
                  String name = param.getName();
                  String wsdlType = evdatixTypeWsdlName(type);
                  String javaType = evdatixTypeName(type);
                  String prepStatement = "_" + name + "_";

                  // The comma always comes first because the reference argument is already in
                  // place.
                  body.append(", ");
                  if (isArray) {
                     if (isTypeNameArg) {
                        preparation.add("String[] " + prepStatement + " = null;");
                        preparation.add("if(" + name + " != null) {");
                        preparation.add("int length = " + name + ".length;");
                        preparation.add(prepStatement + " = new String[length];");
                        preparation.add("for(int i=0; i<length; i++) {");
                        preparation.add(prepStatement + "[i] = com.vmware.ws.util.TypeNameMapping.getWsdlName(" + name + "[i]);");
                        preparation.add("}");
                        preparation.add("}");
                        body.append(prepStatement);
                     } else if (isManaged) {
                        // For a managed array "hosts" this gives a statement declaring _hosts_
                        // from getMoRefArray(hosts) and passes _hosts_ to the stub.
                        preparation.add("com.vmware.ws.stub.ManagedObjectReference[] " + prepStatement +
                                " = Wsdl2EvdatixMappingUtil.getMoRefArray(" + name + ");");
                        body.append(prepStatement);
                     } else if (isEnum) {
                        preparation.add(wsdlType + " " + prepStatement + " = null;");
                        preparation.add("if(" + name + " != null) {");
                        preparation.add("int length = " + name + ".length;");
                        preparation.add(prepStatement + " = new " + wsdlType.substring(0, wsdlType.length() - 2) +
                                "[length];");
                        preparation.add("for(int i=0; i<length; i++) {");
                        preparation.add(prepStatement + "[i] = " +
                                wsdlType.substring(0, wsdlType.length() - 2) + ".Factory.fromValue(" +
                                name + "[i].toString());");
                        preparation.add("}");
                        preparation.add("}");
                        body.append(prepStatement);
                     } else if (type.isData()) {
                        preparation.add(wsdlType + " " + prepStatement + " = Wsdl2EvdatixMappingUtil.convertArray(" +
                                name + ", " + wsdlType + ".class);");
                        body.append(prepStatement);
                     } else if (type.isPrimitive() && !javaType.equals(wsdlType)) {
                        preparation.add(wsdlType + " " + prepStatement + " = Wsdl2EvdatixMappingUtil.convertArray(" +
                                name + ", " + wsdlType + ".class);");
                        body.append(prepStatement);
                     } else if (javaType.equals(wsdlType)){
                        body.append(name);
                     } else {
                        body.append("(" + wsdlType + ")" + name);
                     }
                  } else if (isTypeNameArg) {
                     preparation.add("String " + prepStatement + " = null;");
                     preparation.add(prepStatement
                             + " = com.vmware.ws.util.TypeNameMapping.getWsdlName(" + name + ");");
                     body.append(prepStatement);
                  } else if (isManaged) {
                     preparation.add("com.vmware.ws.stub.ManagedObjectReference " + prepStatement +
                             " = Wsdl2EvdatixMappingUtil.getMoRef(" + name + ");");
                     body.append(prepStatement);
                  } else if (isEnum) {
                     preparation.add(wsdlType + " " + prepStatement + " = " +
                             wsdlType + ".Factory.fromValue(" + name + ".toString());");
                     body.append(prepStatement);
                  } else if (javaType.equals("Exception")) {
                     body.append("Wsdl2EvdatixMappingUtil.convertException(" + name + ")");
                  } else if (javaType.equals(wsdlType)){
                     body.append(name);
                  } else {
                     body.append("(" + wsdlType + ")" + name);
                  }
               }
            }
            body.append(");");

            // Preparation statements are written in parameter order, all before the single stub
            // call.
            for (String stmt : preparation) {
               emitLine(stmt);
            }

            // For a task the stub returns the task reference, which getMo turns into a Task and
            // the start prefix casts to Task<T>.
            if (method.isTask()) {
               emitLine("com.vmware.ws.stub.ManagedObjectReference _moRef_ = ", body.toString());
               emitLine("return ", start, "Wsdl2EvdatixMappingUtil.getMo(_moRef_, _factory, ", javaTypeName,
                       ".class);");
            } else if (returnType.isVoid()) {
               emitLine(body.toString());
            } else if (returnType.isArray()) {
               if (isTypeName) {
                  emitLine("String[] _names_ = ", body.toString());
                  emitLine("if(_names_ == null) { return null; }");
                  emitLine("int length = _names_.length;");
                  emitLine("TypeName[] _array_ = new TypeName[length];");
                  emitLine("for(int i=0; i<length; i++) {");
                  indent();
                  emitLine("_array_[i] = com.vmware.ws.util.TypeNameMapping.getTypeName(_names_[i]);");
                  unindent();
                  emitLine("}");
                  emitLine("return _array_;");
               } else if (isMethodName) {
                  emitLine("String[] _names_ = ", body.toString());
                  emitLine("if(_names_ == null) { return null; }");
                  emitLine("int length = _names_.length;");
                  emitLine("MethodName[] _array_ = new MethodName[length];");
                  emitLine("for(int i=0; i<length; i++) {");
                  indent();
                  emitLine("_array_[i] = com.vmware.ws.util.MethodNameMapping.getMethodName(_names_[i]);");
                  unindent();
                  emitLine("}");
                  emitLine("return _array_;");
               } else if (returnType.isManaged()) {
                  emitLine("com.vmware.ws.stub.ManagedObjectReference[] _moRefs_ = ",
                          body.toString());
                  emitLine("return Wsdl2EvdatixMappingUtil.getMoArray(_moRefs_, _factory, ",
                          javaTypeName.substring(0, javaTypeName.length() - 2), ".class);");
               } else if (returnType.isEnum()) {
                  emitLine(wsdlTypeName, " _enums_ = ", body.toString());
                  emitLine("if(_enums_ == null) { return null; }");
                  emitLine("int length = _enums_.length;");
                  emitLine(javaTypeName, " _array_ = new ",
                          javaTypeName.substring(0, javaTypeName.length() - 2), "[length];");
                  emitLine("for(int i=0; i<length; i++) {");
                  indent();
                  emitLine("_array_[i] = ",
                          javaTypeName.substring(0, javaTypeName.length() - 2),
                          ".valueOf(_enums_[i].getValue());");
                  unindent();
                  emitLine("}");
                  emitLine("return _array_;");
               } else if (javaTypeName.equals("Exception[]")) {
                  emitLine(wsdlTypeName, " _faults_ = ", body.toString());
                  emitLine("if (_faults_ == null) return null;");
                  emitLine("int length = _faults_.length;");
                  emitLine("Exception[] exs = new Exception[length];");
                  emitLine("for(int i=0; i<length; i++) {");
                  indent();
                  emitLine("LocalizedMethodFault _fault_ = _faults_[i];");
                  emitLine("exs[i]=" + " Wsdl2EvdatixMappingUtil.getExceptionFromFault(" +
                          "_fault_.xgetFault(), _fault_" + ".xgetLocalizedMessage(), " +
                          "_fault_.xgetFault().getClass(), _factory);");
                  unindent();
                  emitLine("}");
                  emitLine("return exs;");
               } else if (returnType.isData()) {
                  emitLine(wsdlTypeName, " _array_ = ", body.toString());
                  emitLine("if(_array_ != null) {");
                  indent();
                  emitLine("for(", wsdlTypeName.substring(0, wsdlTypeName.length() - 2), " data : _array_) {");
                  indent();
                  emitLine("if(data != null) { data._factory_ = _factory; }");
                  unindent();
                  emitLine("}");
                  unindent();
                  emitLine("}");
                  emitLine("return (", javaTypeName, ") _array_;");
               } else if (returnType.isPrimitive() && !javaTypeName.equals(wsdlTypeName)) {
                  emitLine("return Wsdl2EvdatixMappingUtil.convertArray(", body.toString(),
                          ", ", javaTypeName, ".class);");
               } else {
                  emitLine("return ", body.toString());
               }
            } else if (isTypeName) {
               emitLine("String _name_ = ", body.toString());
               emitLine("return com.vmware.ws.util.TypeNameMapping.getTypeName(_name_);");
            }  else if (isMethodName) {
               emitLine("String _name_ = ", body.toString());
               emitLine("return com.vmware.ws.util.MethodNameMapping.getMethodName(_name_);");
            }else if (returnType.isManaged()) {
               emitLine("com.vmware.ws.stub.ManagedObjectReference _moRef_ = ", body.toString());
               emitLine("return Wsdl2EvdatixMappingUtil.getMo(_moRef_, _factory, ", javaTypeName, ".class);");
            } else if (returnType.isEnum()) {
               emitLine(wsdlTypeName, " _enum_ = ", body.toString());
               emitLine("if (_enum_ == null) return null;");
               emitLine("return ", javaTypeName, ".valueOf(", "_enum_.getValue());");
            } else if (javaTypeName.equals("Exception")) {
               emitLine(wsdlTypeName, " _fault_ = ", body.toString());
               emitLine("if (_fault_ == null) return null;");
               emitLine("return Wsdl2EvdatixMappingUtil.getExceptionFromFault(_fault_.xgetFault(), _fault_" +
                       ".xgetLocalizedMessage(), _fault_.xgetFault().getClass(), _factory);");
            } else if (returnType.isData()) {
               emitLine(wsdlTypeName, " data = ", body.toString());
               emitLine("if(data != null) { data._factory_ = _factory; }");
               emitLine("return data;");
            } else if (returnType.isAny()) {
               emitLine("Object val = ", body.toString());
               emitLine("return Wsdl2EvdatixMappingUtil.convertAny(val, _factory);");
            } else {
               emitLine("return ", body.toString());
            }
            unindent();
            // A SOAP fault is resolved into an exception and rethrown as the first matching
            // declared fault, then as RuntimeFault, otherwise wrapped in AxisFaultException; other
            // remote errors are wrapped in the util RemoteException.
            emitLine("} catch (AxisFault e) {");
            indent();
            emitLine("Exception ex = Wsdl2EvdatixMappingUtil.resolveFault(e, _factory);");
            if (faults != null && faults.size() > 0) {
               int size = faults.size();
               for (int i = 0; i < size; i++) {
                  String exName = wrapPackageName(faults.get(i).getQualifiedEvdatixType());
                  emitLine("if (ex instanceof ", exName, ") {");
                  indent();
                  emitLine("throw (", exName, ") ex;");
                  unindent();
                  emitLine("}");
               }
            }
            emitLine("if (ex instanceof com.vmware.core.RuntimeFault) {");
            indent();
            emitLine("throw (com.vmware.core.RuntimeFault) ex;");
            unindent();
            emitLine("}");
            emitLine("throw new AxisFaultException(e);");
            unindent();
            emitLine("} catch (java.rmi.RemoteException e) {");
            indent();
            emitLine("throw new com.vmware.ws.util.RemoteException(e);");
            unindent();
        emitLine("}");
            unindent();
            emitLine("}");
            emitLine();
         }
      }
      unindent();
      emitLine("}");
      endFile();

      // Only nested managed objects get Impl classes, each written as a separate file after the
      // container's file is closed.
      for (EvdatixType.Object nested : mo.getNestedList()) {
        if (nested instanceof EvdatixType.ManagedObject) {
          emitManagedObjectImpl((EvdatixType.ManagedObject) nested);
        }
      }
   }
}
