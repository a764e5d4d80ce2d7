/*
 * Generates Java binding sources for the server side from model objects: an interface or class per
 * data object, enum and managed object, Impl classes for them, one annotation type per version, a
 * versions class, and two bean context XML files. processOptions must run first, because it fills
 * the root context, MO form, persistence and compatibility fields that every emit method reads.
 * emitObjects then writes version files, then the interface and Impl output for each object of the
 * target service. While this runs, the type list, version list and default-impl map are collected,
 * and the context files are written last from them. Nested objects have no file of their own and
 * are written inside their container's open file at an extra indent level.
 */
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import evdatix.DataObject;
import evdatix.DynamicData;
import evdatix.ManagedObject;
import evdatix.internal;
import evdatix.localizable;
import evdatix.service;
import evdatix.silent;

public class JavaServerEmitter extends EvdatixEmitter {

   /**
    * Option keys looked up in _emitterOptions by processOptions; DO_TYPE_STRUCT is the only
    * "do-type" value that switches data objects from interfaces to concrete classes.
    */
   private static String DO_TYPE_OPTION = "do-type";
   private static String DO_TYPE_STRUCT = "struct";
   private static String MO_TYPE_OPTION = "mo-type";
   private static String HIDE_MOREF_OPTION = "hide-moref";
   private static String DO_PERSISTENCE_OPTION = "do-persistence";
   /**
    * Internal version files are suppressed only when this option equals the literal in
    * HIDE_INTENRAL_VERSIONS_TRUE exactly; absence or any other value keeps them.
    */
   public static String HIDE_INTERNAL_VERSIONS = "hide-internal-versions";
   private static String BACKWARD_COMPAT = "backward-compat";

   private static String HIDE_MOREF_TRUE = "true";
   private static String HIDE_INTENRAL_VERSIONS_TRUE = "true";

   /**
    * Package prefix for built-in types: names starting with "evdatix" are placed under it instead
    * of under _packagePrefix, and "impl." is inserted after it for Impl classes.
    */
   private static final String CORE_BINDING_PACKAGE_NAME =
            "com.vmware.vim.binding.";

   /**
    * Text the generated toString prints in place of a secret primitive property whose value is
    * non-null; a null value still prints "null".
    */
   private static String SECRET_FIELD_VALUE = "(not shown)";

   private static final String KEY_PROP_NAME = "key";

   /**
    * Output roots set in the constructor: interface files go under "java/interface/" and Impl
    * files under "java/impl/", followed by the package path.
    */
   private String _javaVmomiPath;
   private String _interfacePath;
   private String _implPath;

   private String _packagePrefix;

   /**
    * Taken from the required "root-context" option; its dots become directories, e.g. "a.b" puts
    * the context files under "java/interface/a/b/".
    */
   private String _rootContext;
   /**
    * When true, data objects become concrete classes with public fields, and emitDataObjectImpl
    * and emitManagedObjectImpl return without writing anything.
    */
   private boolean _structDataObjects;
   /**
    * Selects which forms managed properties and methods get: async ones that take a Future
    * completion argument, sync ones that return the value, or both.
    */
   private MoTypeOption _moType;
   private PersistOption _persistence;
   private boolean _hideMoRef;
   /**
    * True from the constructor; processOptions recomputes it, and when false neither emitVersion
    * nor emitVersionInfo writes the ".internal" variants.
    */
   private boolean _emitInternalVersions;

   private String _filename;

   /**
    * Matching ignores case, and a missing option means ASYNC; e.g. "Both" yields BOTH, while
    * "none" throws IllegalArgumentException naming the three lower-case accepted values.
    */
   private enum MoTypeOption {
      SYNC, ASYNC, BOTH;

      public static MoTypeOption parse(String option) {
         if (option == null) {
            return ASYNC;
         }

         if (SYNC.name().equalsIgnoreCase(option)) {
            return SYNC;
         }

         if (ASYNC.name().equalsIgnoreCase(option)) {
            return ASYNC;
         }

         if (BOTH.name().equalsIgnoreCase(option)) {
            return BOTH;
         }

         throw new IllegalArgumentException(
                  String.format(
                           "For java-%1$s acceptable values are %2$s, %3$s and %4$s",
                           MO_TYPE_OPTION,
                           SYNC.name().toLowerCase(),
                           ASYNC.name().toLowerCase(),
                           BOTH.name().toLowerCase()));
      }
   }

   /**
    * A missing option means SERIALIZE; EXTERNALIZE adds java.io.Externalizable to DynamicData
    * subclasses and makes every generated class get readExternal, writeExternal and readResolve.
    */
   private enum PersistOption {
      EXTERNALIZE, SERIALIZE;
      public static PersistOption parse(String option) {
         if (option == null) {
            return SERIALIZE;
         }
         if (EXTERNALIZE.name().equalsIgnoreCase(option)) {
            return EXTERNALIZE;
         }
         if (SERIALIZE.name().equalsIgnoreCase(option)) {
            return SERIALIZE;
         }

         throw new IllegalArgumentException(
                  String.format(
                           "For java-%1$s acceptable values are %2$s and %3$s",
                           DO_PERSISTENCE_OPTION,
                           EXTERNALIZE.name().toLowerCase(),
                           SERIALIZE.name().toLowerCase()));
      }
   }

   /**
    * The suffix picks the context file name, "context.xml" for V1 and "context_v2.xml" for V2;
    * emitXmlConfigFile writes a sorted type list for V1 and a wsdl-name map for V2.
    */
   private enum ContextVersion {
      V1(""),
      V2("_v2");

      private final String _suffix;

      ContextVersion(final String suffix) {
         _suffix = suffix;
      }

      public String getSuffix() {
         return _suffix;
      }
   }

   /**
    * Shared accumulators: emitEnumType, emitManagedObject and emitDataObject add top-level type
    * names and emitVersion adds version type names; emitXmlConfigFile sorts them in place, so all
    * emission must finish first.
    */
   private ArrayList<String> _vmodltypes = new ArrayList<String>();
   private ArrayList<String> _vmodlversions = new ArrayList<String>();

   /**
    * Maps each data object's '$'-joined class name to its default implementation, the class itself
    * in struct mode or its Impl class otherwise; HashMap order means the XML entries come out in
    * no fixed order.
    */
   private Map<String, String> _dataObjectDefaultImpl =
            new HashMap<String, String>();

   /**
    * Enabled just by the option key being present; the name is resolved to a Version in
    * emitObjects, and only a non-null result produces extra overloads and constructors.
    */
   private boolean _backwardCompatible = false;
   private Version _backwardCompatVersion = null;
   private String _backwardCompatVersionName;

   private APIAudit _apiAuditingType;

   /**
    * Namespace upper-cased with dots turned to underscores, e.g. "a.b" becomes "A_B", giving
    * constants such as "A_B_VERSION_<label>" and the list "A_B_VERSIONS_LIST".
    */
   private String _servicePrefix;

   /**
    * Instantiates a new JAVA Vmomi Server Emitter.
    *
    * @param packagePrefix
    *           package prefix of the generated classes
    */
   JavaServerEmitter(EvdatixApf apf, String packagePrefix) {
      super(apf);
      _packagePrefix = packagePrefix;
      // Interface and Impl roots both derive from this one base, so the two trees always sit side
      // by side under "java/".
      _filename = "java/";
      _javaVmomiPath = _filename;
      _interfacePath = _javaVmomiPath + "interface/";
      _implPath = _javaVmomiPath + "impl/";
      _structDataObjects = false;
      _emitInternalVersions = true;
      setHideInternalDecls(false);

      // A missing APIAUDIT property passes null to initAPIAuditing, which then decides the default
      // mode.
      _apiAuditingType = APIAudit.initAPIAuditing(System.getProperty("APIAUDIT", null));
   }

   @Override
   public boolean isBindingEmitter() {
      return true;
   }

   @Override
   public void processOptions() {
      // The root context is checked before any other option is parsed, so a missing value stops
      // processing with a RuntimeException.
      _rootContext = _emitterOptions.get("root-context");
      if (_rootContext == null) {
         throw new RuntimeException("root-context option required");
      }

      // Only an exact, case-sensitive "struct" enables struct mode; unlike the MO type and
      // persistence options, unknown values are silently treated as off.
      _structDataObjects =
                ((DO_TYPE_STRUCT.equals(_emitterOptions.get(DO_TYPE_OPTION))));
      _moType =
               MoTypeOption.parse(_emitterOptions.get(MO_TYPE_OPTION));
      // Like struct mode, hiding managed object references needs the exact string "true"; it
      // changes managed-typed fields to object interfaces, makes them transient and adds custom
      // serialization.
      _hideMoRef =
               ((HIDE_MOREF_TRUE.equals(_emitterOptions.get(HIDE_MOREF_OPTION))));
      _persistence =
               PersistOption.parse(_emitterOptions.get(DO_PERSISTENCE_OPTION));
      _emitInternalVersions =
               !HIDE_INTENRAL_VERSIONS_TRUE.equals(_emitterOptions.get(HIDE_INTERNAL_VERSIONS));

      // An empty value still enables compatibility mode; if VersionUtil.getVersion gives null for
      // the name, the ancestor check and all compatibility overloads are skipped.
      if (_emitterOptions.containsKey(BACKWARD_COMPAT)) {
         _backwardCompatible = true;
         _backwardCompatVersionName = _emitterOptions.get(BACKWARD_COMPAT);
      }

      _servicePrefix =
               VersionUtil.getEvdatixNamespace().toUpperCase().replace('.', '_');
   }

   /**
    * Returns true only when the target service equals the literal on the next line and the owner
    * package is "vim" or starts with "vim."; e.g. "vim.host" passes, "vimx" and a null package
    * give false.
    */
   private boolean showMercyToVsan(EvdatixType.Object object) {
      if ("vsan".equals(_serviceUtil.getTargetService())) {
         String ownerPkg = object.getPackage();
         return "vim".equals(ownerPkg) || ownerPkg != null
                  && ownerPkg.startsWith("vim.");
      }
      return false;
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects) {
      // The compatibility version must be an ancestor of the target; isAncestor takes the later
      // version first throughout this class, so a compatibility version newer than the target
      // throws.
      if (_backwardCompatible) {
         _backwardCompatVersion = VersionUtil.getVersion(_backwardCompatVersionName);
      }
      if (_backwardCompatVersion != null) {
         if (!VersionUtil.isAncestor(VersionUtil.getTargetVersion(),
                  _backwardCompatVersion)) {
            throw new RuntimeException("Backward compatibility version is greater than target version");
         }
      }

      // Versions come first because emitVersion fills _vmodlversions, which both context files
      // list; emitVersionInfo(false) and (true) write the public and internal versions classes.
      emitVersions();
      emitVersionInfo(false);
      if (_emitInternalVersions) {
         emitVersionInfo(true);
      }

      for (EvdatixType.Object object : objects) {
         // evdatix objects and objects from other services are skipped unless showMercyToVsan
         // accepts them.
         if (object.getPackage().equals("evdatix")
                  || !_serviceUtil.isObjectFromTargetService(object)) {
            if (!showMercyToVsan(object)) {
               continue;
            }
         }
         // Each accepted object gets its interface-side output and then its Impl output; both
         // calls filter further with shouldGenerateFor, so acceptance here does not guarantee a
         // file.
         emitObject(object);
         emitObjectImpl(object);
      }

      // Context files come last because they read the type list and default-impl map filled by the
      // emit calls above; both files reuse the same collected data.
      emitXmlConfigFile(objects, ContextVersion.V1);
      emitXmlConfigFile(objects, ContextVersion.V2);
   }

   private boolean emitDeprecatedOrAPIAuditingAnnotation(final Declaration obj) {
      final StringBuilder sb = new StringBuilder();
      boolean rc = false;
      // INTERNAL auditing marks evdatix-internal declarations as deprecated; every other mode
      // follows Java @Deprecated.
      switch (_apiAuditingType) {
         case INTERNAL:
            if (obj.getAnnotation(
                     evdatix.internal.class) != null) {
               sb.append("@Deprecated");
            }
            break;
         default:
            if (obj.getAnnotation(Deprecated.class) != null) {
               sb.append("@Deprecated");
            }
            break;
      }

      if (sb.length() > 0) {
         emitLine(sb.toString());
         rc = true;
      }
      return rc;
   }

   /**
    * Emits deprecated or API auditing annotations for a method declaration
    *
    * @param type object type
    * @param evdatixMethod method to emit annotations for
    */
   private void emitDeprecatedOrAPIAuditingAnnotation(final EvdatixType.Object type,
            final EvdatixType.Method evdatixMethod) {
      // If the owning type is deprecated, @Deprecated is emitted here and the member scan is
      // skipped; otherwise only the first method whose simple name matches is checked. Any
      // exception is printed to stderr and emission continues unannotated.
      try {
         final String typeName = type.getQualifiedEvdatixType();
         final TypeDeclaration typeDecl = _env.getTypeDeclaration(typeName);
         if (typeDecl != null && !emitDeprecatedOrAPIAuditingAnnotation(
                  typeDecl)) {
            for (final MethodDeclaration method : typeDecl.getMethods()) {
               if (method.getSimpleName().equals(evdatixMethod.getName())) {
                  emitDeprecatedOrAPIAuditingAnnotation(method);
                  return;
               }
            }
         }
      } catch (final Exception ex) {
         System.err.println("Failed to emit depreated or API auditing annotation: "
                  + ex.getMessage());
      }
   }

   /**
    * Emits deprecated or API auditing annotations for a managed property, declared as a
    * parameterless method
    *
    * @param type object type
    * @param evdatixField property to emit annotations for
    */
   private void emitDeprecatedOrAPIAuditingAnnotation(final EvdatixType.Object type,
            final EvdatixType.ManagedProperty evdatixField) {
      // Only parameterless methods match, so a property is not mixed up with a same-named
      // operation that takes arguments; otherwise this works like the method overload above.
      try {
         final String typeName = type.getQualifiedEvdatixType();
         final TypeDeclaration typeDecl = _env.getTypeDeclaration(typeName);
         if (typeDecl != null && !emitDeprecatedOrAPIAuditingAnnotation(
                  typeDecl)) {
            for (final MethodDeclaration method : typeDecl.getMethods()) {
               if (method.getParameters().size() == 0
                     && method.getSimpleName().equals(evdatixField.getName())) {
                  emitDeprecatedOrAPIAuditingAnnotation(method);
                  return;
               }
            }
         }
      } catch (final Exception ex) {
         System.err.println("Failed to emit depreated or API auditing annotation: "
                  + ex.getMessage());
      }
   }

   private void emitImport(String importName) {
      emitLine("import " + importName + ";");
   }

   private void emitImportEvdatix() {
      emitImport(CORE_BINDING_PACKAGE_NAME + "evdatix.*");
   }

   private void emitXmlConfigFile(final ArrayList<EvdatixType.Object> objects,
            final ContextVersion contextVersion) {
      super.beginFile(_interfacePath
               + _rootContext.replace('.', '/')
               + "/context" + contextVersion.getSuffix() + ".xml");
      emitLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      emitLine("<beans xmlns=\"http://www.springframework.org/schema/beans\"");
      indent();
      emitLine("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
      emitLine("xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-2.0.xsd\">");
      unindent();
      emitLine("<bean name=\"context\" class=\"com.vmware.vim.vmomi.core.types.impl.EvdatixContextLoader\">");
      indent();

      // The hideMoRef bean property is written only when the option is on; when it is off the
      // property is left out entirely rather than set to false.
      if (_hideMoRef) {
         emitLine("<property name=\"hideMoRef\" value=\"true\" />");
      }

      if (contextVersion == ContextVersion.V1) {
         // Default V1 context
         emitLine("<property name=\"evdatixTypeContext\">");
         indent();
         emitLine("<list>");
         indent();
         // Sorting makes the list independent of emission order, and it sorts the shared field in
         // place before writing.
         Collections.sort(_vmodltypes);
         for (String evdatixType : _vmodltypes) {
            emitLine("<value>" + evdatixType + "</value>");
         }
         unindent();
         emitLine("</list>");
         unindent();
         emitLine("</property>");
      } else {
         // V2 context
         emitLine("<property name=\"wsdlNameContext\">");
         indent();
         emitLine("<map>");
         indent();
         // Uses the same target-service filter as emitObjects, so the V2 map covers the same
         // top-level objects, each with its whole nesting tree.
         for (EvdatixType.Object object : objects) {
            if (object.getPackage().equals("evdatix")
                     || !_serviceUtil.isObjectFromTargetService(object)) {
               if (!showMercyToVsan(object)) {
                  continue;
               }
            }
            // The object is passed as both root and parent so every nested entry points at the
            // top-level class that owns it.
            emitXmlNestedObjects(object, object);
         }
         unindent();
         emitLine("</map>");
         unindent();
         emitLine("</property>");
      }

      emitLine("<property name=\"evdatixDataObjects\">");
      indent();
      emitLine("<map>");
      indent();
      // Iterates a HashMap, so unlike the sorted type and version lists, the order of these
      // entries is not fixed between runs.
      for (String dataObjectName : _dataObjectDefaultImpl.keySet()) {
         emitLine("<entry key=\"" + dataObjectName + "\" value=\""
                  + _dataObjectDefaultImpl.get(dataObjectName) + "\"/>");
      }
      unindent();
      emitLine("</map>");
      unindent();
      emitLine("</property>");

      emitLine("<property name=\"evdatixVersionContext\">");
      indent();
      emitLine("<list>");
      indent();

      Collections.sort(_vmodlversions);

      for (String evdatixVersion : _vmodlversions) {
         emitLine("<value>" + evdatixVersion + "</value>");
      }

      unindent();
      emitLine("</list>");
      unindent();
      emitLine("</property>");

      unindent();
      emitLine("</bean>");
      emitLine("</beans>");
      endFile();
   }

   /**
    * Writes one map entry per wsdl name in an object's nesting tree, always mapped to the root's
    * class; e.g. B nested in A in package p yields entries for A and B, both valued
    * "<prefix>.p.A".
    */
   private void emitXmlNestedObjects(EvdatixType.Object root, EvdatixType.Object parent) {

      emitLine("<entry key=\"" + parent.getWsdlName() + "\" value=\""
               + _packagePrefix + "." + root.getPackage() + "."
               + root.getClassName() + "\"/>");

      for (EvdatixType.Object nested : parent.getNestedList()) {
         emitXmlNestedObjects(root, nested);
      }
   }

   private void emitVersion(Version version, boolean internal) {
      String packageName = version.getPackage();
      String wsdlName = version.getWsdlName();
      service svcAnnot = null;

      // Do not fail if there is no service annotation
      try { svcAnnot = _serviceUtil.getService(version); } catch (Exception e) {}

      if (internal) {
         packageName += ".internal";
      }

      // A service namespace that differs from a non-empty version wsdlName only prints a warning,
      // and generation continues.
      if (svcAnnot != null
               && !version.getWsdlName().isEmpty()
               && !svcAnnot.namespace().equals(wsdlName)) {
         System.out.println(String.format(
                  "WARNING: Inconsistent version @wsdlName with the service namespace for %1$s.%2$s",
                  packageName, version.getSimpleName()));
      }

      String packagePath =
               wrapPackageName(packageName).replace('.', '/');

      // Records the qualified annotation type name so the context files list it under
      // evdatixVersionContext.
      _vmodlversions.add(wrapPackageName(packageName)
               + "."
               + version.getSimpleName());

      beginFile(_interfacePath + packagePath + "/" + version.getSimpleName()
               + ".java");
      emitLine("package " + wrapPackageName(packageName) + ";");
      emitLine("import java.lang.annotation.*;");
      emitImportEvdatix();
      emitLine();

      if (version.getVersionId() != null) {
         emitLine("@versionId(\"" + version.getVersionId() + "\")");
      }
      if (version.getDisplayName() != null) {
         emitLine("@displayName(\"" + version.getDisplayName() + "\")");
      }
      // The "internal" prefix is applied only when a wsdlName exists, e.g. "v1" becomes
      // "internalv1"; versions without one get no @wsdlName line, even when internal.
      if (wsdlName != null && wsdlName.length() > 0) {
        if (internal) {
           wsdlName = "internal" + wsdlName;
        }
        emitLine("@wsdlName(\"" + wsdlName + "\")");
      }
      if (internal) {
         emitLine("@internal");
      }
      if (VersionUtil.getDirectParents(version) != null) {
         // The HashSet removes duplicate parents but has no fixed order, so the classes inside
         // @compatible may appear in any order. A countdown puts commas only between entries, e.g.
         // three give "A.class, B.class, C.class".
         HashSet<Version> compatVersions = new HashSet<Version>(VersionUtil.getDirectParents(version));
         if (internal) {
            compatVersions.add(version);
         }

         int size = compatVersions.size();
         if (size > 0) {
            emitPartial("@compatible({");
            for (Version compatVersion : compatVersions) {
               emitPartial(wrapPackageName(compatVersion.getName()), ".class");
               size--;
               if (size > 0) {
                  emitPartial(", ");
               }
            }
            emitLine("})");
         }
      }

      // The @service annotation depends on the earlier lookup having succeeded; when that lookup
      // threw, the version file is written without it.
      if (svcAnnot != null) {
         emitPartial("@service(name=\"");
         emitPartial(svcAnnot.name());
         emitPartial("\", namespace=\"");
         emitPartial(svcAnnot.namespace());
         emitLine("\")");
      }

      emitLine("@Documented");
      emitLine("@Retention(value=RetentionPolicy.RUNTIME)");
      emitLine("public " + "@interface " + version.getSimpleName() + " {}");
      endFile();
   }

   /**
    * Only versions that the target has as ancestor and whose package belongs to the target service
    * are emitted, each as a public and optionally an internal annotation type.
    */
   private void emitVersions() {
      Collection<Version> versions = VersionUtil.getVersions();
      Version targetVersion = VersionUtil.getTargetVersion();
      for (Version version : versions) {
         if (VersionUtil.isAncestor(targetVersion, version)) {
            if (_serviceUtil.isPackageFromTargetService(version.getPackage())) {
               emitVersion(version, false);
               if (_emitInternalVersions) {
                  emitVersion(version, true);
               }
            }
         }
      }
   }

   private void emitAnnotations(EvdatixType type) {

      if (type.isLink()) {
         emitLine("@link");
         emitLine("@linkType(\"", resolveClass(type.getObject(), '$'), "\")");
      }

      if (type.isLinkable()) {
         emitLine("@linkable");
      }

      if (type.isManaged()) {
         emitLine("@managedObjectType(\"", resolveManagedObjectType(type), "\")");
      }

      if (type.isSecret()) {
         emitLine("@secret");
      }

      emitCollectionAnnotations(type, false);
   }

   private void emitAnnotations(EvdatixType.Object object) {
      emitLine("@versionClass(", wrapPackageName(object.getVersion().getName()), ".class)");
      emitLine("@wsdlName(\"", object.getWsdlName(), "\")");

      final String typeName = object.getQualifiedEvdatixType();
      final TypeDeclaration typeDecl = _env.getTypeDeclaration(typeName);
      if (typeDecl != null) {
         emitDeprecatedOrAPIAuditingAnnotation(typeDecl);
      }
   }

   private void emitAnnotations(EvdatixType.Object object, EvdatixType.ManagedProperty property) {

      emitLine("@readonly ");
      emitLine("@name(\"", property.getName(), "\")");
      if (property.getPrivilegeId() != null) {
         emitLine("@privilege(\"", property.getPrivilegeId(), "\") ");
      }
      emitLine("@versionClass(", wrapPackageName(property.getVersion().getName()), ".class)");
      if (property.getType().isOptional()) {
         emitLine("@optional ");
      }
      if (property.getType().isManaged()) {
         emitLine("@managedObjectType(\"",
                  resolveManagedObjectType(property.getType()), "\") ");
      }
      emitCollectionAnnotations(property.getType(), false);
      emitDeprecatedOrAPIAuditingAnnotation(object, property);
   }

   /**
    * Parameter annotations; unlike properties, optionality comes only from the type's own flag,
    * with no version comparison.
    */
   private void emitAnnotations(EvdatixType.Parameter parameter) {

      emitLine("@name(\"", parameter.getName(), "\") ");
      if (parameter.getResourceName() != null) {
         emitLine("@resource(\"" + parameter.getResourceName() + "\")");
      }
      emitLine("@versionClass(", wrapPackageName(parameter.getVersion().getName()), ".class)");
      if (parameter.getType().isOptional()) {
         emitLine("@optional ");
      }
      if (parameter.getType().isManaged()) {
         emitLine("@managedObjectType(\"",
                  resolveManagedObjectType(parameter.getType()), "\") ");
      }

      if (parameter.getPrivilegeId() != null) {
         emitLine("@privilege(\"", parameter.getPrivilegeId(), "\")");
      }

      if (parameter.getType().isSecret()) {
         emitLine("@secret");
      }

      emitCollectionAnnotations(parameter.getType(), false);
   }

   private void emitAnnotations(EvdatixType.ManagedObject object) {
      emitAnnotations((EvdatixType.Object) object);
      if (object.isSessionSpecific()) {
         emitLine("@sessionSpecific");
      }
   }

   private void emitAnnotations(EvdatixType.Object parent, EvdatixType.Property property) {
      emitAnnotations(property.getType());
      if (property.getResourceName() != null) {
         emitLine("@resource(\"" + property.getResourceName() + "\")");
      }

      // A property counts as optional when its type says so or when it was added in a later
      // version than its parent object, as isOptionalProperty decides.
      if (isOptionalProperty(property.getType(), parent.getVersion(),
               property.getVersion()))
         emitLine("@optional");

      emitLine("@versionClass(", wrapPackageName(property.getVersion().getName()), ".class)");
      if (property.getPrivilegeId() != null) {
         emitLine("@privilege(\"", property.getPrivilegeId(), "\") ");
      }

      try {
         final String typeName = parent.getQualifiedEvdatixType();
         final TypeDeclaration typeDecl = _env.getTypeDeclaration(typeName);
         if (typeDecl != null) {
            final Collection<FieldDeclaration> fields = typeDecl.getFields();
            final boolean classDeprecated = emitDeprecatedOrAPIAuditingAnnotation(
                     typeDecl);
            for (final FieldDeclaration field : fields) {
               if (field.getSimpleName().equals(property.getName())) {
                  if (field.getAnnotation(silent.class) != null) {
                     emitLine("@silent");
                  }
                  if (field.getAnnotation(evdatix.localizable.class) != null) {
                     emitLine("@localizable");
                  }
                  if (!classDeprecated) {
                     emitDeprecatedOrAPIAuditingAnnotation(field);
                  }
                  break;
               }
            }
         }
      } catch (final Exception ex) {
         // Dont emit any if error was encountered
      }
   }

   /**
    * Privilege annotations take this order: an explicit privilege id, then "dynamic" for dynamic
    * privileges, and only otherwise the per-subclass privileges map.
    */
   private void emitAnnotations(EvdatixType.Object parent, EvdatixType.Method method) {
      emitLine("@versionClass(", wrapPackageName(method.getVersion().getName()), ".class)");
      emitLine("@wsdlName(\"", method.getWsdlName(), "\")");

      if (method.getResourceName() != null) {
         emitLine("@resource(\"" + method.getResourceName() + "\")");
      }
      if (method.getPrivilegeId() != null) {
         emitLine("@privilege(\"", method.getPrivilegeId(), "\") ");
      } else if (method.isDynamicPrivs() == true) {
         emitLine("@privilege(\"dynamic\")");
      } else {
         emitSubprivilege(method);
      }
      if (method.isTask() == true) {
         emitLine("@task");
      }
      if (method.isInternal() == true) {
         emitLine("@internal");
      }
      if (method.isMultibody() == true) {
         emitLine("@multibody");
      }

      // The collection annotation here describes the method's declared return type, not the task
      // return type used in the emitted signature.
      emitCollectionAnnotations(method.getReturnType(), false);

      // Faults are listed by wsdl name in declaration order, e.g. two faults give @faults({"A",
      // "B"}); an empty or null list emits nothing.
      List<EvdatixType.DataObject> faultList = method.getFaultList();
      if (faultList != null && faultList.size() > 0) {
         boolean isFirstElement = true;
         emitPartial("@faults({");
         for (EvdatixType.DataObject fault : faultList) {
            if (isFirstElement == false) {
               emitPartial(", ");
            } else {
               isFirstElement = false;
            }
            emitPartial("\"", fault.getWsdlName(), "\"");
         }
         emitLine("})");
      }

      emitDeprecatedOrAPIAuditingAnnotation(parent, method);
   }

   /**
    * Untyped managed references fall back to the core ManagedObject name; typed ones use the
    * '$'-joined binary name, e.g. B nested in A in package p gives "<prefix>.p.A$B".
    */
   private String resolveManagedObjectType(final EvdatixType type) {
      if (type.getObject() == null) {
         return wrapPackageName("evdatix.ManagedObject");
      } else {
         return resolveClass(type.getObject(), '$');
      }
   }

   /**
    * Dispatch on the object's kind; kinds other than data object, enum and managed object produce
    * no output.
    */
   private void emitObject(EvdatixType.Object object) {
      if (object instanceof EvdatixType.DataObject) {
         emitDataObject((EvdatixType.DataObject) object);
      } else if (object instanceof EvdatixType.Enum) {
         emitEnumType((EvdatixType.Enum) object);
      } else if (object instanceof EvdatixType.ManagedObject) {
         emitManagedObject((EvdatixType.ManagedObject) object);
      }
   }

   /**
    * Enums have no Impl side, so only data objects and managed objects are dispatched here.
    */
   private void emitObjectImpl(EvdatixType.Object object) {
      if (object instanceof EvdatixType.DataObject) {
         emitDataObjectImpl((EvdatixType.DataObject) object);
      } else if (object instanceof EvdatixType.ManagedObject) {
         emitManagedObjectImpl((EvdatixType.ManagedObject) object);
      }
   }

   /**
    * Names under "evdatix." map to the core binding package; everything else goes under the
    * configured prefix.
    */
   private String wrapPackageName(String packageName) {

      // E.g. "evdatix.Foo" becomes the core prefix plus "evdatix.Foo", while "vim.Foo" becomes
      // _packagePrefix + ".vim.Foo"; a bare "evdatix" lacks the dot and goes under _packagePrefix.
      if (isBuiltInEvdatixType(packageName)) {
         return getBuiltInClassName(packageName);
      }

      return _packagePrefix + "." + packageName;
   }

   private String wrapImplPackageName(String packageName) {

      // Unlike wrapPackageName this matches "evdatix" with no dot, so the evdatix package itself also
      // maps to the core impl package.
      if (packageName.startsWith("evdatix")) {
         // E.g. "evdatix.x" becomes the core prefix + "impl.evdatix.x", and "vim" becomes
         // _packagePrefix + ".impl.vim".
         return CORE_BINDING_PACKAGE_NAME + "impl." + packageName;
      }

      return _packagePrefix + ".impl." + packageName;
   }

   /**
    * True only for names with the "evdatix." prefix, dot included; this decides which naming rules
    * the wrap and built-in helpers apply.
    */
   private boolean isBuiltInEvdatixType(String packageName) {
      if (packageName.startsWith("evdatix.")) {
         return true;
      } else {
         return false;
      }
   }

   private String getBuiltInClassName(String packageName) {
      if (isBuiltInEvdatixType(packageName)) {
         return CORE_BINDING_PACKAGE_NAME + packageName;
      } else {
         return packageName;
      }
   }

   /**
    * Get the Impl class name corresponding to a particular java evdatix class
    */
   private String getBuiltInClassImpl(String packageName) {
      if (isBuiltInEvdatixType(packageName)) {
         return CORE_BINDING_PACKAGE_NAME + "impl." + packageName + "Impl";
      } else {
         return packageName;
      }
   }

   /**
    * Top-level enums get their own file and are registered in the type list; nested enums are
    * written into the container's open file as static members, with an indent that is undone at
    * the end.
    */
   private void emitEnumType(EvdatixType.Enum evdatixEnum) {
      if (!shouldGenerateFor(evdatixEnum)) {
         return;
      }

      EvdatixType.Object container = evdatixEnum.getContainer();
      String staticModifier = "";
      if (container == null) {
         String packagePath =
                  wrapPackageName(evdatixEnum.getPackage()).replace('.', '/');
         String fileName =
                  _interfacePath + packagePath + "/" + evdatixEnum.getClassName()
                           + ".java";

         _vmodltypes.add(wrapPackageName(evdatixEnum.getPackage()) + "."
                  + evdatixEnum.getClassName());

         beginFile(fileName);
         emitLine("package ", wrapPackageName(evdatixEnum.getPackage()), ";");
         emitImportEvdatix();
      } else {
         indent();
         emitLine();
         staticModifier = " static";
      }

      emitComments(evdatixEnum.getComment());
      emitAnnotations(evdatixEnum);
      // The declaration line is left open so the optional extends clause and then " {" can finish
      // it.
      emitPartial("public" + staticModifier + " enum ", evdatixEnum.getClassName());

      if (evdatixEnum.getBaseObject() != null) {
         String superName =
                  wrapPackageName(evdatixEnum.getBaseObject().getQualifiedEvdatixType());
         emitLine(" extends ", superName);
      }

      emitLine(" {");
      indent();
      List<String> valueList = evdatixEnum.getValueList();
      // Each value is emitted followed by a comma, including the last, which Java accepts before
      // the closing brace; per-value comments go above each one.
      for (String value : valueList) {
         emitComments(evdatixEnum.getComment(value));
         emitLine(value + ",");
      }
      unindent();
      emitLine("}");

      emitLine();

      if (container == null) {
         endFile();
      } else {
         unindent();
         emitLine();
      }
   }

   /**
    * Builds the Future type for async completion arguments, e.g. void gives Future<Void>, a scalar
    * int gives Future<Integer>, and an int array keeps int[] through evdatixTypeName, since type
    * arguments must be reference types.
    */
   private String getCompletionType(EvdatixType type) {
      StringBuilder sb = new StringBuilder();
      sb.append("com.vmware.vim.vmomi.core.Future<");
      if (type.isVoid()) {
         sb.append("Void");
      } else if (type.isPrimitive() && !type.isArray()) {
         sb.append(getPrimitiveParam(type));
      } else {
         sb.append(evdatixTypeName(type));
      }
      return sb.append('>').toString();
   }

   /**
    * The async getter returns void and takes the Future completion argument named _f; it is
    * emitted in every mode except SYNC. The sync getter returns the value directly.
    */
   private void emitManagedProperty(EvdatixType.ManagedObject parent,
            EvdatixType.ManagedProperty property) {
      EvdatixType type = property.getType();

      String accessorPrefix = getAccessorPrefix(property, type.isOptional());

      // async getter
      if (_moType != MoTypeOption.SYNC) {
         emitAnnotations(parent, property);
         emitPartial("public void ");
         emitPartial(accessorPrefix, capitalize(property.getName()), "(");
         if (type.isOptional()) {
            emitPartial("@optional ");
         }

         if (type.isManaged()) {
            emitPartial("@managedObjectType(\"",
                     resolveManagedObjectType(type),
                     "\") ");
         }

         if (type.isSecret()) {
            emitPartial("@secret ");
         }
         emitPartial(getCompletionType(type));
         emitLine(" _f);");
      }

      if (_moType == MoTypeOption.SYNC || _moType == MoTypeOption.BOTH) {
         // sync getters
         emitLine();
         // In BOTH mode the async getter already carries the full annotation set, so the sync
         // getter gets only @name.
         if (_moType == MoTypeOption.SYNC) {
            emitAnnotations(parent, property);
         } else {
            emitLine("@name(\"", property.getName(), "\")");
         }

         emitPartial("public ");
         // Optional scalar primitives are boxed so that null can mean absent, e.g. an optional
         // long becomes Long; arrays and non-optional primitives keep the plain name.
         if (type.isOptional() && type.isPrimitive() && !type.isArray()) {
            emitPartial(getPrimitiveParam(type));
         } else {
            emitPartial(evdatixTypeName(type));
         }
         emitPartial(" ", accessorPrefix, capitalize(property.getName()));
         emitLine("();");
      }
   }

   /**
    * After the full-signature forms, compatibility mode adds one overload per computed version
    * whose parameter list differs from the full declaration, in whichever async and sync forms the
    * MO type selects.
    */
   private void emitManagedMethod(EvdatixType.ManagedObject parent,
            EvdatixType.Method methodDecl) {

      if (!shouldGenerateFor(parent, methodDecl)) {
         return;
      }

      // async method
      if (_moType == MoTypeOption.ASYNC || _moType == MoTypeOption.BOTH) {
         emitAsyncMethod(parent, methodDecl, methodDecl.getParameterList(), true);
      }
      if (_moType == MoTypeOption.SYNC || _moType == MoTypeOption.BOTH) {
         emitSyncMethod(parent, methodDecl, methodDecl.getParameterList(), true);
      }

      if (_backwardCompatible) {
         // E.g. a method at v1 with parameters a (v1) and b (v3), compatibility version v2: the
         // versions become v2 and v3, giving lists [a] and [a, b]; only [a] differs, so one
         // shorter overload is emitted.
         ArrayList<Version> versions = buildVersionList(methodDecl);
         List<List<EvdatixType.Parameter>> parameterLists = buildParameterList(methodDecl, versions);

         for (int i = 0; i < versions.size(); i++) {
            List<EvdatixType.Parameter> parameters = parameterLists.get(i);
            // List equality compares element by element, so a version that sees every declared
            // parameter produces no overload, because the full form already exists.
            if (!parameters.equals(methodDecl.getParameterList())) {
               if (_moType == MoTypeOption.ASYNC || _moType == MoTypeOption.BOTH) {
                  emitAsyncMethod(parent, methodDecl, parameters, false);
               }
               if (_moType == MoTypeOption.SYNC || _moType == MoTypeOption.BOTH) {
                  emitSyncMethod(parent, methodDecl, parameters, false);
               }
            }
         }
      }
   }

   /**
    * Every parameter line ends with ", " because the completion argument _f always comes last.
    * Overloads (includeComments false) get the backward-compatibility marker instead of javadoc,
    * and their parameters and return type carry no annotations.
    */
   private void emitAsyncMethod(EvdatixType.ManagedObject parent, EvdatixType.Method methodDecl, List<EvdatixType.Parameter> parameters, boolean includeComments) {
      if (includeComments) {
         emitComments(methodDecl.getComment());
         emitAnnotations(parent, methodDecl);
      } else {
         emitBackwardsCompatibility(parameters);
      }
      emitPartial("public void");

      emitLine(" ", methodDecl.getName(), "(");

      indent();

      int paramSize = parameters.size();
      for (int i = 0; i < paramSize; i++) {
         EvdatixType.Parameter param = parameters.get(i);
         // Parameters rejected by shouldGenerateFor are left out of the signature entirely, not
         // just left unannotated.
         if (shouldGenerateFor(param)) {
            if (includeComments) {
               emitAnnotations(param);
            }

            EvdatixType paramType = param.getType();

            if (paramType.isOptional() && paramType.isPrimitive()
                     && !paramType.isArray()) {
               emitPartial(getPrimitiveParam(paramType));
            } else {
               emitPartial(evdatixTypeName(paramType));
            }

            emitPartial(" ");
            emitPartial(param.getName());
            emitLine(", ");
         }
      }

      // Task methods report through the shared task return type instead of their declared return
      // type; the sync form uses the same rule.
      EvdatixType returnType =
               methodDecl.isTask() ? EvdatixType.Method.taskReturnType()
                        : methodDecl.getReturnType();

      if (includeComments) {
         if (returnType.isOptional()) {
            emitPartial("@optional ");
         }

         if (returnType.isManaged()) {
            emitPartial("@managedObjectType(\"",
                     resolveManagedObjectType(returnType),
                     "\") ");
         }

         if (returnType.isSecret()) {
            emitPartial("@secret ");
         }

         emitCollectionAnnotations(returnType, false);
      }

      emitPartial(getCompletionType(returnType));
      emitLine(" _f);");

      unindent();
      emitLine();
   }

   private void emitSyncMethod(EvdatixType.ManagedObject parent, EvdatixType.Method methodDecl, List<EvdatixType.Parameter> parameters, boolean includeComments) {
      if (includeComments) {
         if (_moType == MoTypeOption.SYNC) {
            emitComments(methodDecl.getComment());
            emitAnnotations(parent, methodDecl);
         } else {
            emitLine("@wsdlName(\"", methodDecl.getWsdlName(), "\")");

            // Get deprecation info
            if (_apiAuditingType != null) {
               emitDeprecatedOrAPIAuditingAnnotation(parent, methodDecl);
            }
         }
      } else {
         emitBackwardsCompatibility(parameters);
      }

      EvdatixType returnType =
               methodDecl.isTask() ? EvdatixType.Method.taskReturnType()
                        : methodDecl.getReturnType();

      if (includeComments) {
         if (returnType.isOptional()) {
            emitLine("@optional");
         }

         if (returnType.isSecret()) {
            emitLine("@secret");
         }

         if (returnType.isManaged()) {
            emitLine("@managedObjectType(\"",
                     resolveManagedObjectType(returnType), "\")");
         }
      }

      emitPartial("public ");
      if (returnType.isOptional() && returnType.isPrimitive()
               && !returnType.isArray()) {
         emitPartial(getPrimitiveParam(returnType));
      } else {
         emitPartial(evdatixTypeName(returnType));
      }
      emitPartial(" ", methodDecl.getName(), "(");

      // The firstParam flag puts commas only between parameters that pass shouldGenerateFor, so
      // skipped parameters leave no stray separator.
      boolean firstParam = true;
      int paramSize = parameters.size();
      for (int i = 0; i < paramSize; i++) {
         EvdatixType.Parameter param = parameters.get(i);
         if (shouldGenerateFor(param)) {
            if (firstParam == true) {
               firstParam = false;
            } else {
               emitPartial(", ");
            }

            // Parameter annotations appear in the sync signature only in pure SYNC mode and only
            // on the full-signature form.
            if (_moType == MoTypeOption.SYNC && includeComments) {
               emitAnnotations(param);
            }
            EvdatixType paramType = param.getType();

            if (paramType.isOptional() && paramType.isPrimitive()
                     && !paramType.isArray()) {
               emitPartial(getPrimitiveParam(paramType));
            } else {
               emitPartial(evdatixTypeName(paramType));
            }

            emitPartial(" ");
            emitPartial(param.getName());
         }
      }

      emitPartial(")");

      // Faults are listed by qualified class name on an indented continuation line, e.g. "throws
      // <prefix>.p.A, <prefix>.p.B;"; with no faults the signature simply ends with ";".
      List<EvdatixType.DataObject> faultList = methodDecl.getFaultList();
      if (faultList != null && faultList.size() > 0) {
         emitLine();
         indent();
         boolean isFirstElement = true;
         emitPartial("throws ");
         for (EvdatixType.DataObject fault : faultList) {
            if (isFirstElement == false) {
               emitPartial(", ");
            } else {
               isFirstElement = false;
            }
            emitPartial(wrapPackageName(fault.getQualifiedEvdatixType()));
         }
         emitLine(";");
         unindent();
      } else {
         emitLine(";");
      }

      emitLine();
   }

   /**
    * Starts with the method's version when the compatibility version is its ancestor, otherwise
    * with the compatibility version itself. Each parameter version newer than the compatibility
    * version is then handed to insertVersion.
    */
   private ArrayList<Version> buildVersionList(EvdatixType.Method methodDecl) {
      ArrayList<Version> versions = new ArrayList<Version>();

      if (VersionUtil.isAncestor(methodDecl.getVersion(), _backwardCompatVersion)) {
         versions.add(methodDecl.getVersion());
      } else {
         versions.add(_backwardCompatVersion);
      }

      for (EvdatixType.Parameter param : methodDecl.getParameterList()) {
         Version paramVersion = param.getVersion();
         if (VersionUtil.isAncestor(paramVersion, _backwardCompatVersion)) {
            insertVersion(versions, paramVersion);
         }
      }

      return versions;
   }

   /**
    * Same construction as the method overload, using the data object's own property versions
    * instead of parameter versions.
    */
   private ArrayList<Version> buildVersionList(EvdatixType.DataObject object) {
      ArrayList<Version> versions = new ArrayList<Version>();

      if (VersionUtil.isAncestor(object.getVersion(), _backwardCompatVersion)) {
         versions.add(object.getVersion());
      } else {
         versions.add(_backwardCompatVersion);
      }

      for (EvdatixType.Property property : object.getPropertyList()) {
         Version propVersion = property.getVersion();
         if (VersionUtil.isAncestor(propVersion, _backwardCompatVersion)) {
            insertVersion(versions, propVersion);
         }
      }

      return versions;
   }

   /**
    * Returns one list per entry of versions, at the same index; each holds, in declaration order,
    * the parameters whose version is an ancestor of or equal to that entry, i.e. those present at
    * it.
    */
   private List<List<EvdatixType.Parameter>> buildParameterList(EvdatixType.Method methodDecl, ArrayList<Version> versions) {
      List<List<EvdatixType.Parameter>> parameterLists = new ArrayList<List<EvdatixType.Parameter>>();
      for (int i = 0; i < versions.size(); i++) {
         parameterLists.add(new ArrayList<EvdatixType.Parameter>());
      }

      List<EvdatixType.Parameter> declaredParams = methodDecl.getParameterList();
      for (int i = 0; i < declaredParams.size(); i++) {
         EvdatixType.Parameter declaredParam = declaredParams.get(i);
         Version declaredParamVersion = declaredParam.getVersion();
         for (int j = 0; j < versions.size(); j++) {
            if (VersionUtil.isAncestor(versions.get(j), declaredParamVersion)) {
               parameterLists.get(j).add(declaredParam);
            }
         }
      }

      return parameterLists;
   }

   /**
    * Parallel to buildParameterList: index i holds the object's own properties present at
    * versions[i], in declaration order; inherited properties are not considered.
    */
   private List<List<EvdatixType.Property>> buildPropertyList(EvdatixType.DataObject dataObj, ArrayList<Version> versions) {
      List<List<EvdatixType.Property>> propertyLists = new ArrayList<List<EvdatixType.Property>>();
      for (int i = 0; i < versions.size(); i++) {
         propertyLists.add(new ArrayList<EvdatixType.Property>());
      }

      for (EvdatixType.Property declaredProperty : dataObj.getPropertyList()) {
         Version declaredPropertyVersion = declaredProperty.getVersion();
         for (int i = 0; i < versions.size(); i++) {
            if (VersionUtil.isAncestor(versions.get(i), declaredPropertyVersion)) {
               propertyLists.get(i).add(declaredProperty);
            }
         }
      }

      return propertyLists;
   }

   private void emitManagedObject(EvdatixType.ManagedObject evdatixManagedObject) {

      if (!shouldGenerateFor(evdatixManagedObject)) {
         return;
      }

      EvdatixType.Object container = evdatixManagedObject.getContainer();

      if (container == null) {
         String packageName =
                  wrapPackageName(evdatixManagedObject.getPackage());

         String packagePath = packageName.replace('.', '/');
         String fileName =
                  _interfacePath + packagePath + "/"
                           + evdatixManagedObject.getClassName() + ".java";

         _vmodltypes.add(wrapPackageName(evdatixManagedObject.getPackage())
                  + "."
                  + evdatixManagedObject.getClassName());

         beginFile(fileName);
         emitLine("package ", wrapPackageName(evdatixManagedObject.getPackage()), ";");
         emitImportEvdatix();
         emitLine();
      } else {
         indent();
         emitLine();
      }

      emitComments(evdatixManagedObject.getComment());
      emitLine("@managed");

      // Service objects additionally get @serviceObject with their resource name and @serviceId
      // with the qualified model type name.
      if (evdatixManagedObject instanceof EvdatixType.ServiceObject) {
         EvdatixType.ServiceObject serviceObject = (EvdatixType.ServiceObject) evdatixManagedObject;
         String resourceName = serviceObject.getResourceName();
         emitLine("@serviceObject(resource=\"" + resourceName + "\")");
         emitLine("@serviceId(\"" + evdatixManagedObject.getQualifiedEvdatixType()
                  + "\")");
      }

      emitAnnotations(evdatixManagedObject);

      emitPartial("public interface ", evdatixManagedObject.getClassName());

      if (evdatixManagedObject.getBaseObject() != null) {
         String superName =
                  wrapPackageName(evdatixManagedObject.getBaseObject()
                           .getQualifiedEvdatixType());
         emitLine(" extends ", superName);
      }

      emitLine("{");
      indent();

      for (EvdatixType.Object nested : evdatixManagedObject.getNestedList()) {
         emitObject(nested);
         emitLine();
      }

      for (EvdatixType.Property property : evdatixManagedObject.getPropertyList()) {
         emitManagedProperty(evdatixManagedObject, (EvdatixType.ManagedProperty) property);
         emitLine();
      }

      for (EvdatixType.Method methodDecl : evdatixManagedObject.getMethodList()) {
         emitManagedMethod(evdatixManagedObject, methodDecl);
      }

      unindent();
      emitLine("}");

      if (container == null) {
         endFile();
      } else {
         unindent();
         emitLine();
      }
   }

   /**
    * Only for managed objects with nested types outside struct mode: writes a holder class
    * "Name_Impl" containing the nested Impl classes, matching the name resolveImplClass builds for
    * members of managed containers.
    */
   private void emitManagedObjectImpl(EvdatixType.ManagedObject evdatixManagedObject) {
      if (!shouldGenerateFor(evdatixManagedObject)) {
         return;
      }

      // We don't generate anything here if data-objects are structs
      if (_structDataObjects) {
         return;
      }

      if (evdatixManagedObject.getNestedList().isEmpty()) {
         return;
      }

      EvdatixType.Object container = evdatixManagedObject.getContainer();

      if (container == null) {
         String packageName =
                  wrapImplPackageName(evdatixManagedObject.getPackage());
         String packagePath = packageName.replace('.', '/');
         String fileName =
                  _implPath
                           + packagePath
                           + "/"
                           + evdatixManagedObject.getClassName() + "_Impl.java";

         beginFile(fileName);
         emitLine("// This class does NOT implement the ManagedObject,");
         emitLine("// only the nested types defined by the ManagedObject");
         emitLine("package ", wrapImplPackageName(evdatixManagedObject.getPackage()), ";");
         emitImportEvdatix();
         emitLine();
      } else {
         indent();
         emitLine();
      }

      emitLine("public class ", evdatixManagedObject.getClassName(), "_Impl");

      emitLine("{");
      indent();

      for (EvdatixType.Object nested : evdatixManagedObject.getNestedList()) {
         emitObjectImpl(nested);
         emitLine();
      }

      unindent();
      emitLine("}");

      if (container == null) {
         endFile();
      } else {
         unindent();
         emitLine();
      }
   }

   /**
    * Faults are already concrete classes on the interface side, so for them this writes only a
    * holder for nested Impls, or nothing when none exist. The fault test runs before
    * shouldGenerateFor.
    */
   private void emitDataObjectImpl(EvdatixType.DataObject evdatixDataObject) {

      // if evdatixDataObject is an exception and has no nested classes,
      // then we don't generate anything
      if (evdatixDataObject.isFault()
               && evdatixDataObject.getNestedList().size() == 0) {
         return;
      }

      if (!shouldGenerateFor(evdatixDataObject)) {
         return;
      }

      // We don't generate anything here if data-objects are structs
      if (_structDataObjects) {
         return;
      }

      EvdatixType.Object container = evdatixDataObject.getContainer();
      String staticModifier = "";
      if (container == null) {
         String packageName =
                  wrapImplPackageName(evdatixDataObject.getPackage());
         String packagePath = packageName.replace('.', '/');
         String fileName =
                  _implPath + packagePath + "/" + evdatixDataObject.getClassName()
                           + "Impl.java";

         beginFile(fileName);
         emitLine("package ", wrapImplPackageName(evdatixDataObject.getPackage()), ";");
         emitImportEvdatix();
         emitLine();
      } else {
         indent();
         // Nested Impl classes are made static so they can be created without an instance of the
         // enclosing class.
         staticModifier = "static ";
         emitLine();
      }

      if (evdatixDataObject.isFault()) {
         emitPartial("public ",
                  staticModifier,
                  "class ",
                  evdatixDataObject.getClassName(),
                  "Impl {");
         indent();

         for (EvdatixType.Object nested : evdatixDataObject.getNestedList()) {
            emitObjectImpl(nested);
            emitLine();
         }

         unindent();
         emitLine("}");

         if (container == null) {
            endFile();
         } else {
            unindent();
            emitLine();
         }
         return;
      }

      emitPartial("public ",
               staticModifier,
               "class ",
               evdatixDataObject.getClassName(),
               "Impl");

      if (evdatixDataObject.getBaseObject() != null) {
         // The base Impl is named with '.' separators for source use, e.g. base B nested in data
         // object A gives "<impl pkg>.AImpl.BImpl".
         String superClass = resolveImplClass(evdatixDataObject.getBaseObject(), '.');
         emitLine(" extends ", superClass);
      }

      emitLine("   implements ",
               wrapPackageName(evdatixDataObject.getQualifiedEvdatixType()));

      emitLine("{");
      indent();

      // Constructors come before the serialVersionUID and the nested Impls, matching the order
      // used for concrete classes on the interface side.
      emitDataObjectCtors(evdatixDataObject);
      emitSerialUID();

      for (EvdatixType.Object nested : evdatixDataObject.getNestedList()) {
         emitObjectImpl(nested);
         emitLine();
      }

      Map<String, EvdatixType> transientMap = new HashMap<String, EvdatixType>();

      for (EvdatixType.Property property : evdatixDataObject.getPropertyList()) {
         if (!shouldGenerateFor(evdatixDataObject, property)) {
            continue;
         }

         String valueType = resolvePropertyType(property, evdatixDataObject);

         EvdatixType propertyType = property.getType();

         String accessorPrefix = getAccessorPrefix(property, propertyType.isOptional());
         String name = property.getName();
         String transientHint = "";

         // With hidden references, managed-typed fields are made transient and recorded by name so
         // the serialization methods can write and restore them as references.
         if (_hideMoRef && propertyType.isManaged()) {
            transientHint = "transient ";
            transientMap.put(name, propertyType);
         }

         emitLine("private ", transientHint, valueType, " ", name, ";");

         String methodBodyGet = "{ return " + name + "; }";
         String methodBodyPut = "{ this." + name + " = " + name + "; }";
         String visibility = "public ";

         // The getter prefix is already lower case; a boxed Boolean property also gets a get-form
         // getter, while a plain boolean gets only the is-form.
         emitLine(visibility, valueType, " ", EmitterUtils.uncapitalize(accessorPrefix), capitalize(name),
                  "() ", methodBodyGet);
         emitLine();

         if (valueType.equals("Boolean")) {
            emitLine(visibility,
                     valueType,
                     " ",
                     EmitterUtils.uncapitalize("get"),
                     capitalize(name),
                     "() ",
                     methodBodyGet);
            emitLine();
         }

         emitLine("public void set" + capitalize(name) + "(" + valueType + " "
                  + name + ") ", methodBodyPut);
         emitLine();
      }
      emitLine();

      emitToString(evdatixDataObject);
      emitLine();

      emitPersistenceMethods(transientMap, evdatixDataObject);

      emitLine();
      unindent();
      emitLine("}");
      emitLine();

      if (container == null) {
         endFile();
      } else {
         unindent();
         emitLine();
      }
   }

   /**
    * SERIALIZE adds writeObject/readObject only when transient managed fields exist, EXTERNALIZE
    * always adds the externalization methods, and SERIALIZE without transient fields adds nothing.
    */
   private void emitPersistenceMethods(
            Map<String, EvdatixType> transientMap,
            EvdatixType.DataObject dataObject) {
      if (transientMap.size() > 0 && _persistence == PersistOption.SERIALIZE) {
         emitSerializableMethods(transientMap);
      } else if (_persistence == PersistOption.EXTERNALIZE) {
         emitExternalizableMethods(dataObject);
      }
   }

   /**
    * The generated readExternal unmarshals a whole object into tmp and readResolve returns it, so
    * deserialization yields the unmarshalled instance; tmp is typed as the class in struct or
    * fault mode and as its Impl otherwise.
    */
   private void emitExternalizableMethods(EvdatixType.DataObject dataObject) {
      String impl = "";
      if ((_structDataObjects || dataObject.isFault())) {
         impl = resolveClass(dataObject, '.');
      } else {
         impl = resolveImplClass(dataObject, '.');
      }

      emitLine("private ", impl, " tmp = null;");
      emitLine("public void readExternal(java.io.ObjectInput in)");
      emitLine("{");
      indent();
      emitLine("tmp = (",
               impl,
               ")((com.vmware.vim.vmomi.core.serialize.XmlObjectInput)in).unmarshal();");
      unindent();
      emitLine("}");
      emitLine();

      emitLine("public Object readResolve() throws java.io.ObjectStreamException");
      emitLine("{");
      indent();
      emitLine("return tmp;");
      unindent();
      emitLine("}");
      emitLine();

      emitLine("public void writeExternal(java.io.ObjectOutput out)");
      emitLine("{");
      indent();
      emitLine("((com.vmware.vim.vmomi.core.serialize.XmlObjectOutput)out).marshal(this);");
      unindent();
      emitLine("}");
   }

   /**
    * The generated writeObject writes each transient field as a reference, with arrays as
    * reference arrays that keep null elements. readObject walks the same map's keySet in the same
    * order, so reads line up with writes.
    */
   private void emitSerializableMethods(
            Map<String, EvdatixType> transientMap) {
      emitLine("private void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException");
      emitLine("{");
      indent();
      emitLine("stream.defaultWriteObject();");

      // Ensures the generated method declares its local moRefs array only once, however many
      // array-typed transient fields there are.
      boolean bDeclared = true;
      for (String transientName : transientMap.keySet()) {

         if (transientMap.get(transientName).isArray()) {
            if (bDeclared) {
               emitLine("ManagedObjectReference[] moRefs = null;");
               bDeclared = false;
            }

            emitLine("if (", transientName, " == null) {");
            indent();
            emitLine("stream.writeObject(null);");
            unindent();
            emitLine("} else {");
            indent();

            emitLine("moRefs = new ManagedObjectReference[",
                     transientName,
                     ".length];");
            emitLine("for (int i = 0; i < ", transientName, ".length; i++) {");
            indent();
            emitLine("moRefs[i] = (",
                     transientName,
                     "[i] == null)?null:",
                     transientName,
                     "[i]._getRef();");
            unindent();
            emitLine("}");
            emitLine("stream.writeObject(moRefs);");
            unindent();
            emitLine("}");
         } else {
            emitLine("stream.writeObject((",
                     transientName,
                     " == null)?null:",
                     transientName,
                     "._getRef());");
         }
      }

      unindent();
      emitLine("}");
      emitLine();

      emitLine("private void readObject(java.io.ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException");
      emitLine("{");
      indent();
      emitLine("stream.defaultReadObject();");
      emitLine("if (stream instanceof com.vmware.vim.vmomi.core.serialize.MoRefResolver) {");
      indent();

      bDeclared = true;
      // Scalar and array fields need different local variables, so each has its own once-only
      // declaration flag.
      boolean bDeclaredArray = true;
      for (String transientName : transientMap.keySet()) {
         String componentType =
                  evdatixTypeName(transientMap.get(transientName));
         if (transientMap.get(transientName).isArray()) {
            if (bDeclaredArray) {
               emitLine("ManagedObjectReference[] moRefs = null;");
               bDeclaredArray = false;
            }
            emitLine("moRefs = (ManagedObjectReference[])stream.readObject();");
            
	    emitLine("if (moRefs != null) {");
            indent();
            // Strips the trailing "[]" to get the element type, e.g. "p.Host[]" becomes "p.Host",
            // used for the new-array expression and the per-element cast.
            String arrayType =
                     componentType.substring(0, componentType.length()
                              - "[]".length());

            emitLine(transientName, " = new ", arrayType, "[moRefs.length];");
            emitLine("for (int i = 0; i < moRefs.length; i++) {");
            indent();
            emitResolve("moRefs[i]",
                     transientName + "[i]",
                     arrayType);
            unindent();
            emitLine("}");
	    unindent();
	    emitLine("}");
         } else {
            if (bDeclared) {
               emitLine("ManagedObjectReference moRef = null;");
               bDeclared = false;
            }
            emitLine("moRef = (ManagedObjectReference)stream.readObject();");
            emitResolve("moRef", transientName, componentType);
         }

      }
      unindent();
      emitLine("}");
      unindent();
      emitLine("}");
   }

   /**
    * The generated code keeps null as null and otherwise casts the resolved object; it refers to a
    * variable named stream, so it is only valid inside the generated readObject.
    */
   private void emitResolve(
            String moRef,
            String transientName,
            String componentType) {

      emitLine("if (", moRef, " == null) {");
      indent();
      emitLine(transientName, " = null;");
      unindent();
      emitLine("} else {");
      indent();
      emitLine(transientName,
               " = (",
               componentType,
               ")",
               "((com.vmware.vim.vmomi.core.serialize.MoRefResolver)stream).resolve(",
               moRef,
               ");");
      unindent();
      emitLine("}");
   }

   /**
    * True only for properties named faultCause or faultMessage when the declaring object is a
    * fault, so those two never appear as constructor arguments or assignments.
    */
   private boolean shouldSkipPropertyInCtor(
            boolean isBaseObjectAnException,
            EvdatixType.Property baseProperty) {
      // Skip "faultCause" and "faultMessage" when base object is a EVDATIX exception
      return (isBaseObjectAnException)
               && ((baseProperty.getName().equals("faultCause")) || (baseProperty.getName().equals("faultMessage")));
   }

   /**
    * Collects the chain from this object upward, stopping at DynamicData or a null base, then
    * reverses it root first; e.g. C extends B extends A extends DynamicData gives [A, B, C]. Every
    * base must be a data object for the cast.
    */
   private void emitDataObjectCtors(EvdatixType.DataObject evdatixDataObject) {
      // Create a chain listing all the parents
      List<EvdatixType.DataObject> evdatixDataObjectList = new ArrayList<EvdatixType.DataObject>();
      EvdatixType.DataObject currentEvdatixDataObject = evdatixDataObject;
      while (currentEvdatixDataObject != null
               && !currentEvdatixDataObject.getQualifiedEvdatixType().equals(
                        DynamicData.class.getName())) {
         evdatixDataObjectList.add(currentEvdatixDataObject);
         currentEvdatixDataObject =
                  (EvdatixType.DataObject) currentEvdatixDataObject.getBaseObject();
      }
      // Reverse the order of the list
      Collections.reverse(evdatixDataObjectList);

      String ctorName = "";
      if ((_structDataObjects || evdatixDataObject.isFault())) {
         ctorName = evdatixDataObject.getClassName();
      } else {
         ctorName = evdatixDataObject.getClassName() + "Impl";
      }

      // Emit empty ctor and the current version one
      emitLine("public ", ctorName, "() { }");
      emitDataObjectCtor(evdatixDataObject, ctorName, evdatixDataObjectList, VersionUtil.getTargetVersion());

      // Emit additional ctors based on versions defined in evdatix
      if (_backwardCompatible) {
         ArrayList<Version> versions = buildVersionList(evdatixDataObject);
         List<List<EvdatixType.Property>> propertyLists = buildPropertyList(evdatixDataObject, versions);

         for (int i = 0; i < versions.size(); i++) {
            List<EvdatixType.Property> properties = propertyLists.get(i);
            Version version = versions.get(i);
            // Compares only this object's own properties, so a version that differs only in
            // inherited properties gets no extra constructor.
            if (!evdatixDataObject.getPropertyList().equals(properties)) {
               emitDataObjectCtor(evdatixDataObject, ctorName, evdatixDataObjectList, version);
            }
         }
      }
   }

   /**
    * Parameters are all chain properties present at the version, root first. super receives those
    * of every element except the last, and the object's own properties are assigned. E.g. A with x
    * and C with y gives C(x, y) { super(x); this.y = y; }.
    */
   private void emitDataObjectCtor(EvdatixType.DataObject evdatixDataObject, String ctorName, List<EvdatixType.DataObject> evdatixDataObjectList, Version version) {
      boolean hasCtor = false;
      boolean isFirstCtorArg = false;

      // Check if at specified version the DataObject has properties; emit the ctor appropriately
      for (EvdatixType.DataObject baseEvdatixDataObject : evdatixDataObjectList) {
         for (EvdatixType.Property baseProperty : baseEvdatixDataObject.getPropertyList()) {
            if (shouldSkipPropertyInCtor(baseEvdatixDataObject.isFault(), baseProperty)) {
               continue;
            }
            if (VersionUtil.isAncestor(version, baseProperty.getVersion())) {
               if (!hasCtor) {
                  emitLine();
                  emitLine("public ", ctorName, "(");
                  indent();
                  hasCtor = true;
               }

               if (!isFirstCtorArg) {
                  isFirstCtorArg = true;
               } else {
                  emitLine(",");
               }

               String valueType =
                        resolvePropertyType(baseProperty, evdatixDataObject);
               emitPartial(valueType, " ", baseProperty.getName());
            }
         }
      }

      if (hasCtor) {
         emitLine(") {");
         emitLine();

         // A super call is written only when the chain has ancestors; if none of their properties
         // exist at the version, it becomes "super();".
         if (evdatixDataObjectList.size() > 1) {
            emitPartial("super(");
            boolean isFirst = true;
            for (int i = 0; i < evdatixDataObjectList.size() - 1; i++) {
               boolean isBaseObjectAnException = evdatixDataObjectList.get(i).isFault();
               for (EvdatixType.Property baseProperty : evdatixDataObjectList.get(i)
                        .getPropertyList()) {
                  if (shouldSkipPropertyInCtor(isBaseObjectAnException, baseProperty)) {
                     continue;
                  }
                  if (VersionUtil.isAncestor(version, baseProperty.getVersion())) {
                     if (isFirst) {
                        indent();
                        isFirst = false;
                     } else {
                        emitLine(",");
                     }
                     emitPartial(baseProperty.getName());
                  }
               }
            }
            emitLine(");");
            if (!isFirst) {
               unindent();
            }
         }

         for (EvdatixType.Property property : evdatixDataObject.getPropertyList()) {
            if (shouldSkipPropertyInCtor(evdatixDataObject.isFault(), property)) {
               continue;
            }

            if (VersionUtil.isAncestor(version, property.getVersion())) {
               emitLine("this.", property.getName(), " = ", property.getName(), ";");
            }
         }

         unindent();
         emitLine("}");
         emitLine();
      }
   }

   /**
    * The generated toString prints "(pkg.Class) {", then one "name = value" line per property of
    * the full list, inherited ones included, separated by ",\n", then "\n}". Its capacity guess is
    * 40 characters per property, e.g. 5 properties give 200.
    */
   private void emitToString(final EvdatixType.DataObject dataObject) {
      emitLine("public String toString() {");
      indent();

      int propertyCount = dataObject.getFullPropertyList().size();
      int stringBuilderSize = propertyCount * 40; // numberOfProperties *
                                                  // approxValueLength

      emitLine("StringBuilder objString = new StringBuilder(" + stringBuilderSize + ");");
      emitLine();
      emitLine("objString.append(\"(" + dataObject.getPackage() + "." + dataObject.getClassName() + ") {\\n\");");

      for (int i = 0; i < propertyCount; i++) {
         EvdatixType.Property property = dataObject.getFullPropertyList().get(i);

         if (!shouldGenerateFor(dataObject, property)) {
            continue;
         }

         EvdatixType propertyType = property.getType();

         String prefix = getAccessorPrefix(property, propertyType.isOptional());
         String propertyAccessor = prefix + capitalize(property.getName()) + "()";

         // Emits a runtime append of spaces into the generated string, three per level, not
         // indentation of the generated source.
         emitIndentation(false);
         emitLine("objString.append(\"" + property.getName() + " = \");");

         if (propertyType.isArray()) {
            emitLine("if (" + propertyAccessor + " == null) {");
            indent();
            emitLine("objString.append(\"null\");");
            unindent();
            emitLine("} else {");
            indent();
            if (propertyType.getObject() != null) {
               emitLine("objString.append(\"("
                        + propertyType.getObject().getPackage()
                        + "." + propertyType.getObject().getClassName()
                        + ") [\\n\");");
            } else {
               emitLine("objString.append(\"("
                        + propertyType.getTypeId()
                        + ") [\\n\");");
            }
            emitLine("for (int i = 0; i < " + propertyAccessor + ".length; i++) {");
            indent();
            emitIndentation(true);

            // Primitive array elements are appended directly; object elements go through
            // StringUtil.indent so nested output is shifted right.
            if (propertyType.isPrimitive()) {
               emitLine("objString.append(" + propertyAccessor + "[i]);");
            } else {
               emitLine("objString.append(com.vmware.vim.vmomi.core.util.StringUtil.indent(\"\"+"
                        + propertyAccessor
                        + "[i], true));");
            }

            emitLine("if (i < " + propertyAccessor + ".length - 1) {");
            indent();
            emitLine("objString.append(\",\");");
            unindent();
            emitLine("}");
            emitLine("objString.append(\"\\n\");");
            unindent();
            emitLine("}");
            emitIndentation(false);
            emitLine("objString.append(\"]\");");
            unindent();
            emitLine("}");
         } else if (propertyType.isPrimitive()) {
            // Secret primitives print the placeholder text when set and "null" when unset, so the
            // real value never reaches toString.
            if (!propertyType.isSecret()) {
               emitLine("objString.append(this." + propertyAccessor + ");");
            } else {
               emitLine("if (this." + propertyAccessor + " == null) {");
               indent();
               emitLine("objString.append(\"null\");");
               unindent();
               emitLine("} else {");
               indent();
               emitLine("objString.append(\"" + SECRET_FIELD_VALUE + "\");");
               unindent();
               emitLine("}");
            }
         } else {
            emitLine("if (this." + propertyAccessor + " == null) {");
            indent();
            emitLine("objString.append(\"null\");");
            unindent();
            emitLine("} else {");
            indent();
            emitLine("objString.append(com.vmware.vim.vmomi.core.util.StringUtil.indent(\"\"+this." + propertyAccessor + ", false));");
            unindent();
            emitLine("}");
         }

         if (i < propertyCount - 1) {
            emitLine("objString.append(\",\\n\");");
         }
      }
      emitLine("objString.append(\"\\n}\");");
      emitLine("return objString.toString();");
      unindent();
      emitLine("}");
   }

   private void emitIndentation(boolean doubleIndentation) {
      StringBuilder sb = new StringBuilder();

      int indent = 3; // 3 Spaces

      if (doubleIndentation) {
         indent *= 2; // 6 Spaces
      }

      for (int i = 0; i < indent; i++) {
         sb.append(' ');
      }

      emitLine("objString.append(\"" + sb.toString() + "\");");
   }

   /**
    * Faults become concrete classes with private fields. Struct mode gives classes with public
    * fields. Otherwise an interface with abstract accessors is written, and its Impl is recorded
    * as the default implementation.
    */
   private void emitDataObject(EvdatixType.DataObject evdatixDataObject) {

      if (!shouldGenerateFor(evdatixDataObject)) {
         return;
      }

      EvdatixType.Object container = evdatixDataObject.getContainer();

      if (container == null) {
         String packageName =
                  wrapPackageName(evdatixDataObject.getPackage());
         String packagePath = packageName.replace('.', '/');
         String fileName =
                  _interfacePath + packagePath + "/"
                           + evdatixDataObject.getClassName() + ".java";

         _vmodltypes.add(wrapPackageName(evdatixDataObject.getPackage())
                  + "."
                  + evdatixDataObject.getClassName());

         beginFile(fileName);
         emitLine("package ", wrapPackageName(evdatixDataObject.getPackage()), ";");
         emitImportEvdatix();
         emitLine();
      } else {
         indent();
         emitLine();
      }

      emitComments(evdatixDataObject.getComment());
      emitAnnotations(evdatixDataObject);

      boolean isInterface = false;
      String classOrInterface = null;

      if (evdatixDataObject.isFault()) {
         classOrInterface = "public class ";
      } else {
         if (_structDataObjects) {
            classOrInterface =
                     (container == null) ? "public class "
                              : "public static class ";

            // In struct mode the class is its own default implementation, so the key and the value
            // of the entry are the same name.
            _dataObjectDefaultImpl.put(resolveClass(evdatixDataObject, '$'),
                     resolveClass(evdatixDataObject, '$'));

            if (evdatixDataObject instanceof EvdatixType.ResourceModel) {
               String resourceName =
                        ((EvdatixType.ResourceModel) evdatixDataObject).getResourceName();
               emitLine("@model(resource=\"" + resourceName + "\")");
            } else {
               emitLine("@data");
            }
         } else {
            classOrInterface = "public interface ";
            isInterface = true;

            _dataObjectDefaultImpl.put(resolveClass(evdatixDataObject, '$'),
                     resolveImplClass(evdatixDataObject, '$'));

            if (evdatixDataObject instanceof EvdatixType.ResourceModel) {
               String resourceName =
                        ((EvdatixType.ResourceModel) evdatixDataObject).getResourceName();
               emitLine("@model(resource=\"" + resourceName + "\")");
            } else {
               emitLine("@data");
            }
         }
      }

      // @propertyOrder lists the object's own generated properties in declaration order, joined by
      // commas without spaces.
      if (evdatixDataObject.hasProperties() == true) {
         emitPartial("@propertyOrder({");
         boolean firstParamPrinted = false;

         for (EvdatixType.Property property : evdatixDataObject.getPropertyList()) {
            if (!shouldGenerateFor(evdatixDataObject, property)) {
               continue;
            }

            if (firstParamPrinted == true) {
               emitPartial(",");
            } else {
               firstParamPrinted = true;
            }
            emitPartial("\"", property.getName(), "\"");
         }
         emitLine("})");
      }

      emitPartial(classOrInterface, evdatixDataObject.getClassName());

      // Direct DynamicData subclasses get special base handling, e.g. struct mode with EXTERNALIZE
      // gives "extends <core>impl.evdatix.DynamicDataImpl implements java.io.Externalizable",
      // while interfaces append ", java.io.Externalizable" to the extends list.
      if (evdatixDataObject.getBaseObject() != null) {
         String superName = wrapPackageName(
                  evdatixDataObject.getBaseObject().getQualifiedEvdatixType());

         // Non-fault types deriving directly from DynamicData extend
         // DynamicDataImpl when data objects are structs, and add the
         // persistence interface if one is configured
         if (!evdatixDataObject.isFault() &&
                  evdatixDataObject.getBaseObject().getPackage().equals("evdatix")
                  && evdatixDataObject.getBaseObject().getClassName().equals("DynamicData")) {
            String interfaceName = getPersistenceInterface();
            String delimiter;

            if (_structDataObjects) {
               superName = CORE_BINDING_PACKAGE_NAME + "impl.evdatix.DynamicDataImpl ";
               delimiter = "implements";
            } else {
               delimiter = ",";
            }

            if (null != interfaceName) {
               superName += delimiter + interfaceName;
            }
         }
         emitPartial(" extends ", superName);
      }
      emitLine("{");
      indent();

      // Interfaces get no constructors or serialVersionUID; those are only for fault and struct
      // classes.
      if (!isInterface) {
         emitDataObjectCtors(evdatixDataObject);
         emitSerialUID();
      }

      for (EvdatixType.Object nested : evdatixDataObject.getNestedList()) {
         emitObject(nested);
         emitLine();
      }

      Map<String, EvdatixType> transientMap = new HashMap<String, EvdatixType>();
      for (EvdatixType.Property property : evdatixDataObject.getPropertyList()) {

         if (!shouldGenerateFor(evdatixDataObject, property)) {
            continue;
         }

         // For faults the property's javadoc and annotations are also placed on the private field,
         // in addition to the accessors below.
         if (evdatixDataObject.isFault()) {
            emitComments(property.getComment());
            emitAnnotations(evdatixDataObject, property);
         }

         String valueType = resolvePropertyType(property, evdatixDataObject);

         EvdatixType propertyType = property.getType();

         String accessorPrefix = getAccessorPrefix(property, propertyType.isOptional());

         String name = property.getName();
         String transientHint = "";

         // Interfaces never collect transient fields because they declare no fields and get no
         // serialization methods.
         if (_hideMoRef && propertyType.isManaged()) {
            transientHint = "transient ";
            if (!isInterface) {
               transientMap.put(name, propertyType);
            }
         }

         String methodBodyGet = ";";
         String methodBodyPut = ";";
         String visibility = "";

         if (evdatixDataObject.isFault()) {

            // fields
            emitLine("private ", transientHint, valueType, " ", name, ";");
            emitLine();

            // methods
            methodBodyGet = " {return " + name + "; }";
            methodBodyPut = " {this." + name + " = " + name + "; }";
            visibility = "public ";

         } else {

            if (_structDataObjects) {
               // fields
               emitLine("public ", transientHint, valueType, " ", name, ";");
               emitLine();

               // methods
               methodBodyGet = " { return " + name + "; }";
               methodBodyPut = "{ this." + name + " = " + name + "; }";
               visibility = "public ";
            } else {
               // Interfaces do no have implementation.
               methodBodyGet = ";";
               methodBodyPut = ";";
               visibility = "";
            }
         }

         // Boxed Boolean properties, unless the object or the property is deprecated, get both isX
         // and getX. isX gets a javadoc note pointing to getX, plus @Deprecated when auditing is
         // NOTSET.
         boolean emitGetBoolean =
                  valueType.equals("Boolean")
                           && !evdatixDataObject.isDeprecated()
                           && !isPropertyDeprecated(evdatixDataObject, property);

         // make the comments end with deprecation tags if necessary
         String comment = property.getComment();
         if (emitGetBoolean) {
            if (comment == null) {
               comment = "";
            }
            comment +=
                     "\n@deprecated Use the {@link #get"
                              + capitalize(name)
                              + "()} instead.";
         }

         emitComments(comment);
         emitAnnotations(evdatixDataObject, property);
         if (emitGetBoolean
                  && _apiAuditingType == APIAudit.NOTSET) {
            emitLine("@Deprecated");
         }

         emitLine(visibility,
                  valueType,
                  " ",
                  EmitterUtils.uncapitalize(accessorPrefix),
                  capitalize(name),
                  "()",
                  methodBodyGet);
         emitLine();

         if (emitGetBoolean) {
            emitComments(property.getComment());
            emitAnnotations(evdatixDataObject, property);

            emitLine(visibility,
                     valueType,
                     " ",
                     EmitterUtils.uncapitalize("get"),
                     capitalize(name),
                     "()",
                     methodBodyGet);
            emitLine();
         }

         emitComments(property.getComment());
         emitAnnotations(evdatixDataObject, property);
         emitLine("public void set" + capitalize(name) + "(" + valueType + " "
                  + name + ")", methodBodyPut);
         emitLine();
      }
      emitLine();

      // Serialization and externalization methods go only into concrete classes; interfaces get
      // them in their Impl instead.
      if (!isInterface) {
         emitPersistenceMethods(transientMap, evdatixDataObject);
         emitLine();
      }

      // toString is written into concrete fault and struct classes here; in interface mode the
      // Impl class gets its own.
      if (_structDataObjects || evdatixDataObject.isFault()) {
         emitToString(evdatixDataObject);
         emitLine();
      }

      unindent();
      emitLine("}");
      emitLine();

      if (container == null) {
         endFile();
      } else {
         unindent();
         emitLine();
      }
   }

   /**
    * Links become "String" or "String []". Scalar primitives are boxed when optional or added
    * later, e.g. an int added at v2 to a v1 object becomes Integer. The MethodFault class name is
    * then mapped to Exception.
    */
   private String resolvePropertyType(EvdatixType.Property evdatixProperty, EvdatixType.DataObject parent) {
      EvdatixType propertyType = evdatixProperty.getType();
      String valueType = null;

      if (propertyType.isLink()) {
         valueType = propertyType.isArray() ? "String []" : "String";
      } else {
         if (shouldBoxProperty(propertyType, parent.getVersion(), evdatixProperty.getVersion())) {
            valueType = getPrimitiveParam(propertyType);
         } else {
            valueType = evdatixTypeName(propertyType);
         }
      }

      if (valueType.equals("com.vmware.vim.binding.evdatix.MethodFault")) {
         valueType = "Exception";
      }

      return valueType;
   }

   /**
    * The spaces around the name let the result be appended directly after "implements" or a comma
    * when building the extends clause.
    */
   private String getPersistenceInterface() {
      if (_persistence == PersistOption.EXTERNALIZE) {
         return " java.io.Externalizable ";
      }
      return null;
   }

   /**
    * Joins the container chain with the separator, e.g. C nested in B nested in A in package p
    * with '$' gives "<prefix>.p.A$B$C"; '.' gives the source form.
    */
   private String resolveClass(EvdatixType.Object evdatixObject, char separator) {
      StringBuilder name = new StringBuilder();
      name.append(evdatixObject.getClassName());

      EvdatixType.Object parent = evdatixObject.getContainer();
      while (parent != null) {
         name.insert(0, separator);
         name.insert(0, parent.getClassName());
         parent = parent.getContainer();
      }

      name.insert(0, ".");
      name.insert(0, wrapPackageName(evdatixObject.getPackage()));

      return name.toString();
   }

   /**
    * Each container adds an "Impl" segment, with "_Impl" for managed containers, e.g. data object
    * D nested in managed object M gives "<impl pkg>.M_Impl.DImpl".
    */
   private String resolveImplClass(EvdatixType.Object evdatixObject, char separator) {
      StringBuilder implName = new StringBuilder();
      implName.append(evdatixObject.getClassName()).append("Impl");

      EvdatixType.Object container = evdatixObject.getContainer();
      while (container != null) {

         implName.insert(0, separator);
         implName.insert(0, "Impl");
         if (container instanceof EvdatixType.ManagedObject) {
            implName.insert(0, "_");
         }
         implName.insert(0, container.getClassName());

         container = container.getContainer();
      }


      implName.insert(0, ".");
      implName.insert(0, wrapImplPackageName(evdatixObject.getPackage()));

      return implName.toString();
   }

   /**
    * Maps the type id to a Java name. Managed types become the object's interface when references
    * are hidden, and ManagedObjectReference otherwise. Untyped data and managed fall back to
    * simple names, arrays get "[]", and any other id throws.
    */
   private String evdatixTypeName(EvdatixType evdatixObjectType) {
      String className = null;

      EvdatixType.TypeId type = evdatixObjectType.getTypeId();

      switch (type) {
         case BOOLEAN:
            className = "boolean";
            break;
         case BYTE:
            className = "byte";
            break;
         case SHORT:
            className = "short";
            break;
         case INT:
            className = "int";
            break;
         case LONG:
            className = "long";
            break;
         case FLOAT:
            className = "float";
            break;
         case DOUBLE:
            className = "double";
            break;
         case STRING:
            className = "String";
            break;
         case DATETIME:
            className = "java.util.Calendar";
            break;
         case TYPENAME:
            className = "TypeName";
            break;
         case METHODNAME:
            className = "MethodName";
            break;
         case PROPPATH:
            className = "String";
            break;
         case URI:
            className = "java.net.URI";
            break;
         case BINARY:
            className = "Binary";
            break;
         case ANY:
            className = "java.lang.Object";
            break;
         case MANAGED:
            if (_hideMoRef) {
               EvdatixType.Object obj = evdatixObjectType.getObject();
               if (obj != null) {
                  className = wrapPackageName(obj.getQualifiedEvdatixType());
               } else {
                  className = ManagedObject.class.getSimpleName();
               }
            } else {
               className =
                        wrapPackageName("evdatix.ManagedObjectReference");
            }
            break;
         case DATA:
            EvdatixType.Object obj = evdatixObjectType.getObject();
            if (obj != null) {
               className = wrapPackageName(obj.getQualifiedEvdatixType());
            } else {
               className = DataObject.class.getSimpleName();
            }
            break;
         case ENUM:
            // Unlike DATA and MANAGED, enums have no fallback, so the type must carry its enum
            // object.
            className =
                     wrapPackageName(evdatixObjectType.getObject().getQualifiedEvdatixType());
            break;
         case VOID:
            className = "void";
            break;
         default:
            throw new RuntimeException("Unexpected object type : " + type);
      }

      // The MethodFault mapping happens before the array suffix is added, so an array of it
      // becomes "Exception[]".
      if (className.equals("com.vmware.vim.binding.evdatix.MethodFault")) {
         className = "Exception";
      }

      if (evdatixObjectType.isArray()) {
         className += "[]";
      }

      return className;
   }

   /**
    * Returns boxed wrappers for primitive kinds; any other kind falls back to evdatixTypeName, which
    * keeps its own array suffix.
    */
   private String getPrimitiveParam(EvdatixType evdatixObjectType) {
      // object types are always passed by reference
      String className = null;

      EvdatixType.TypeId type = evdatixObjectType.getTypeId();
      switch (type) {
         case BOOLEAN:
            className = "Boolean";
            break;
         case BYTE:
            className = "Byte";
            break;
         case SHORT:
            className = "Short";
            break;
         case INT:
            className = "Integer";
            break;
         case LONG:
            className = "Long";
            break;
         case FLOAT:
            className = "Float";
            break;
         case DOUBLE:
            className = "Double";
            break;
         default:
            return evdatixTypeName(evdatixObjectType);
      }

      // Boxing keeps the array suffix, e.g. an int array gives "Integer[]", while every
      // non-primitive id is delegated to evdatixTypeName unchanged.
      if (evdatixObjectType.isArray()) {
         className += "[]";
      }

      return className;
   }



   /**
    * Prints comments with identation.
    */
   private void emitComments(String text) {
      // Splits on CRLF, lone CR or LF, so every source line becomes one " * " line; null or empty
      // text emits no comment block at all.
      if (text != null && !text.isEmpty()) {
         Pattern pattern = Pattern.compile("\r\n?|\n");
         emitLine("/**");
         for (String line : pattern.split(text)) {
            line = wrapLinkInComment(line);
            emitLine(" * " + line);
         }
         emitLine(" */");
      }
   }

   private String wrapLinkInComment(String comment) {
      // Rewrites short vim and evdatix references in links and see tags to full package names.
      comment = comment.replaceAll("\\{@link vim",
               "{@link " + wrapPackageName("vim"));
      comment = comment.replaceAll("\\{@link evdatix\\.",
               "{@link " + wrapPackageName("evdatix."));
      comment = comment.replaceAll("@see vim", "@see " + wrapPackageName("vim"));
      comment = comment.replaceAll("@see evdatix\\.", "@see " + wrapPackageName("evdatix."));
      return comment;
   }

   private void emitSubprivilege(EvdatixType.Method methodDecl) {
      Map<String, String> subPrivMap = methodDecl.getSubclassPrivileges();

      if (subPrivMap != null) {
         emitLine("@subprivileges({");
         indent();

         Set<Map.Entry<String, String>> subPrivs = subPrivMap.entrySet();
         Iterator<Map.Entry<String, String>> itor = subPrivs.iterator();
         int size = subPrivs.size();

         for (int i = 0; i < size; i++) {
            Map.Entry<String, String> entry = itor.next();
            String className = wrapPackageName(entry.getKey());
            String privId = entry.getValue();

            emitLine("@subprivilege (");
            indent();
            emitLine("className = \"", className, "\",");
            emitLine("privilegeId = \"", privId, "\"");
            unindent();
            if (i < size - 1) {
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
    * Returns true if a class is derived from another
    *
    * @param derivedFault:
    *           the derived class to check
    * @param baseFault:
    *           the assumed base class
    * @return: true if derivedFault extends baseFault (directly or indirectly)
    */
   private boolean isDerivedFrom(EvdatixType.Object derivedFault, EvdatixType.Object baseFault) {
      // Walks the base chain starting with the object itself and compares simple class names only,
      // so same-named classes in different packages count as a match.
      EvdatixType.Object current = derivedFault;
      do {
         if (current.getClassName().equals(baseFault.getClassName())) {
            return true;
         }
         current = current.getBaseObject();
      } while (current != null);
      return false;
   }

   /**
    * Sort VIM faults based on the class Hierarchy.
    */
   private ArrayList<EvdatixType.Object> sortByClassHierarchy(
            EvdatixType.Method methodDecl,
            ArrayList<EvdatixType.DataObject> uniqueDataObjs) {
      // Insertion ordering: each fault is inserted before the first listed fault it derives from,
      // otherwise appended; e.g. [Base, Derived] becomes [Derived, Base]. Duplicate wsdl names are
      // reported and dropped.
      int nDataObjCount = uniqueDataObjs.size();
      ArrayList<EvdatixType.Object> faultList = new ArrayList<EvdatixType.Object>();

      if (nDataObjCount == 0) {
         return faultList;
      }

      faultList.add(uniqueDataObjs.get(0));

      for (int i = 1; i < nDataObjCount; i++) {
         int j = 0;
         int nFaultSize = faultList.size();
         boolean isDuplicated = false;
         EvdatixType.Object obj = uniqueDataObjs.get(i);

         for (j = 0; j < nFaultSize; j++) {
            EvdatixType.Object currentFault = faultList.get(j);

            if (currentFault.getWsdlName().equals(obj.getWsdlName())) {
               isDuplicated = true;
               System.out.println("ERROR: duplicated fault "
                        + currentFault.getWsdlName()
                        + " in "
                        + methodDecl.getQualifiedName()
                        + "()");
            }
            // a derived fault goes before its base
            if (isDerivedFrom(obj, currentFault)) {
               break;
            }
         }

         if (!isDuplicated) {
            faultList.add(j, obj);
         }
      }

      return faultList;
   }

   @Override
   protected void beginFile(String name) {
      // Every Java file opened through this class starts with the do-not-modify line before its
      // package statement.
      super.beginFile(name);
      emitLine("// DO NOT modify, this class is auto-generated");
   }

   /**
    * Keeps strings whose first two characters are upper-case letters, e.g. "URLPath", and
    * delegates the rest to EmitterUtils. A one-character upper-case string throws on charAt(1).
    */
   protected String uncapitalize(String str) {
      if ('A' <= str.charAt(0)
               && str.charAt(0) <= 'Z'
               && 'A' <= str.charAt(1)
               && str.charAt(1) <= 'Z') {
         return str;
      }
      return EmitterUtils.uncapitalize(str);
   }

   private String getAccessorPrefix(EvdatixType.Property property, boolean isOptionalType) {
      // Only a boolean type decides the prefix, "is" for booleans and "get" otherwise; the
      // optional flag passed in has no effect.
      return property.getType().isBoolean() ? "is" : "get";
   }

   /**
    * Every generated concrete class uses the same fixed serialVersionUID of 1L.
    */
   private void emitSerialUID() {
      emitLine("private static final long serialVersionUID = 1L;");
   }

   private boolean shouldBoxProperty(
            EvdatixType propertyType,
            Version dataObjectVersion,
            Version propertyVersion) {
      // Only scalar primitives are boxed, and only when isOptionalProperty holds; arrays and
      // object types are never boxed here.
      return propertyType.isPrimitive()
               && !propertyType.isArray()
               && isOptionalProperty(
                        propertyType,
                        dataObjectVersion,
                        propertyVersion);
   }

   /**
    * E.g. an object at v1 with a property at v2 descended from v1 marks the property optional,
    * unless VersionUtil treats v2 as a default version or as having a default child.
    */
   private boolean isOptionalProperty(
            EvdatixType propertyType,
            Version dataObjectVersion,
            Version propertyVersion) {
      if (propertyType.isOptional()) {
         return true;
      }

      // Checks if the property version is introduced or not in the
      // data object version. Mark it optional if property is
      // introduced later than dataObject version.
      return !dataObjectVersion.equals(propertyVersion)
               && VersionUtil.isAncestor(propertyVersion, dataObjectVersion)
               && (!VersionUtil.isDefault(propertyVersion))
               && !VersionUtil.hasDefaultChild(propertyVersion);
   }

   private boolean isPropertyDeprecated(final EvdatixType.Object evdatixDataObject, final EvdatixType.Property evdatixProperty) {
      final String typeName = evdatixDataObject.getQualifiedEvdatixType();
      final TypeDeclaration typeDecl = _env.getTypeDeclaration(typeName);
      if (typeDecl != null) {
         for (final FieldDeclaration field : typeDecl.getFields()) {
            if (field.getSimpleName().equals(evdatixProperty.getName())) {
               return field.getAnnotation(Deprecated.class) != null;
            }
         }
      }
      return false;
   }

   private void emitCollectionAnnotations(EvdatixType type, boolean trailingSpace) {
      String annot = null;
      if (type.isList()) {
         annot = "@list";
      } else if (type.isMap()) {
         annot = "@map";
      } else if (type.isSet()) {
         annot = "@set";
      } else if (type.isArray()) {
         if (isKeyedObjectType(type)) {
            annot = "@map";
         } else {
            annot = "@list";
         }
      }

      if (annot != null) {
         if (trailingSpace) {
            emitPartial(annot + " ");
         } else {
            emitLine(annot);
         }
      }
   }

   private void emitBackwardsCompatibility(List<EvdatixType.Parameter> parameters) {
      emitLine("/**");
      emitLine(" * Backwards compatibility overload.");
      emitLine(" */");
      emitPartial("@backwardCompatibility({");
      for (int i = 0; i < parameters.size(); i++) {
         emitPartial("\"", parameters.get(i).getName(), "\"");
         if (i < parameters.size() - 1) {
            emitPartial(", ");
         }
      }
      emitLine("})");
   }

   private void emitVersionInfo(boolean internal) {
      // Find the first element of the map of versions to determine the package location
      VersionUtil.VersionsPack versionsPack = VersionUtil.getVersionsPack();
      // The package comes from the first pair's version, so the versions pack must not be empty or
      // iterator().next() throws NoSuchElementException.
      String packageName =
               _packagePrefix
               + "."
               + versionsPack.iterator().next().version.getPackage()
               + (internal ? ".internal" : "");


      String verFile = packageName.replace('.', File.separatorChar) + File.separator + "versions.java";
      beginFile(_interfacePath + verFile);
      emitLine("package " + packageName + ";");
      emitLine("import java.util.ArrayList;");
      emitLine("public class versions {");

      indent();
      // first emit statics
      for (VersionUtil.VersionsPack.Pair p : versionsPack) {
         emitLine("public final static Class<?> " + _servicePrefix + "_VERSION_" +p.label
                  + " = " + p.version.getSimpleName() + ".class;");
      }
      // emit the list
      String listName = _servicePrefix + "_VERSIONS_LIST";
      emitLine("public final static ArrayList<Class<?>> " + listName + " = new ArrayList<Class<?>>();");
      emitLine("static {");
      indent();
      // The static block fills the list in enumerateVersions order, which may differ from the
      // order of the constants above.
      for (Version v : VersionUtil.enumerateVersions()) {
         emitLine(listName + ".add(" + v.getSimpleName() + ".class);");
      }
      unindent();
      emitLine("}");
      unindent();
      emitLine("};");

      endFile();
   }

   /**
    * Checks whether the type is a simple key type, or a data object whose
    * "key" property is of such a type
    *
    * @return <code>true</code> if supported type
    */
   public boolean isKeyedObjectType(EvdatixType type) {
      EvdatixType.TypeId t = type.getTypeId();
      switch (t) {
         case INT:
         case STRING:
         case MANAGED:
            return true;
         case DATA:
            // The DATA case casts the type's object to a data object, so a DATA type must carry
            // one; a null object fails when its property list is read.
            EvdatixType.DataObject dataObject = (EvdatixType.DataObject) type.getObject();
            EvdatixType.Property key = null;
            for (EvdatixType.Property prop : dataObject.getPropertyList()) {
               if (prop.getName().equals(KEY_PROP_NAME)) {
                  key = prop;
                  break;
               }
            }
            if (key == null) {
               return false;
            }

            EvdatixType kType = key.getType();
            if (kType.getTypeId() == EvdatixType.TypeId.INT
                     || kType.getTypeId() == EvdatixType.TypeId.STRING
                     || kType.getTypeId() == EvdatixType.TypeId.MANAGED) {
               return true;
            }
      }
      return false;
   }

}
