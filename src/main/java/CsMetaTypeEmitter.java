import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import evdatix.DataObject;
import evdatix.ManagedObject;

/**
 * Emit the MetaTypes file.
 */
public class CsMetaTypeEmitter extends EvdatixEmitter
{
   static public final String METHODNAME_TYPENAME = "MethodName";
   static public final String PROPPATH_TYPENAME = "PropertyPath";
   static public final String DAO_UID_PROP_VMODLNAME = "key";

   static enum ArrayTypenameFlag { False, True }

   //
   // Constants--------------------------------------------------------------
   //
   private final String ARRAY_LEN_PROPNAME = "length";
   /** The root namespace. */
   static public final String METATYPE_NS = "VmomiSupport.MetaTypes";
   /** The path to the root of the meta type namespaces. */
   private final String METATYPE_NS_PREFIX = METATYPE_NS + ".";
   /** The prefix for meta type namespace aliases. */
   private final String STUB_NS_ALIAS_PREFIX = "Stub";
   /** Base meta type name. */
   private final String BASE_METATYPE_NAME = "PropertyContainer";
   private final String INT_ARRAY_TYPENAME = "IntArray";
   private final String STRING_ARRAY_TYPENAME = "StringArray";
   private final String MANAGED_OBJECT_ARRAY_TYPENAME = "ManagedObjectArray";
   private final String FILENAME_SEPARATOR = System.getProperty("file.separator");

   //
   // Member variables-------------------------------------------------------
   //
   /** Name of the stubs file. */
   private String _stubsFilename;
   /** Directory where generated code is written. */
   private String _outputDirPath = "";
   /** Name of the generated cs file. */
   private String _filename;
   /** The current namespace. */
   private String _currentNamespace = null;
   /** If true, emit the definitions for the primitive evdatix types. */
   private boolean _emitPrimitives = false;
   /** Definition context (used for qualifying types). */
   private LinkedList<EvdatixType.Object> _classesBeingEmitted = new LinkedList<EvdatixType.Object>();
   /** Cache DataObject key properties. */
   private HashMap<EvdatixType.DataObject, EvdatixType.Property> _keyProperties = new HashMap<EvdatixType.DataObject, EvdatixType.Property>();

   //
   // Constructor------------------------------------------------------------
   //
   CsMetaTypeEmitter(EvdatixApf apf, String stubsFilename)
   {
      super(apf);
      _stubsFilename = stubsFilename;
   }

   //
   //------------------------------------------------------------------------
   // EvdatixEmitter implementation
   //------------------------------------------------------------------------
   //
   // Process the emitter options
   public void processOptions()
   {
      Iterator<Map.Entry<String,String>> opt =
         _emitterOptions.entrySet().iterator();
      while (opt.hasNext()) {
         Map.Entry<String,String> option = opt.next();
         String key = option.getKey();
         String value = option.getValue();
         if (key.equals("primitives")) {
            _emitPrimitives = true;
         } else if (key.equals("type-support-dir")) {
            _outputDirPath = value;
            if (_outputDirPath.length() > 0) _outputDirPath += FILENAME_SEPARATOR;
         }
      }
   }

   //
   // Run the emitter.
   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      // Initialize the emitter state.
      String[] delimiters = new String[] { FILENAME_SEPARATOR, "/" };
      String stubsBaseName = EmitterUtils.lastWord(_stubsFilename, delimiters);
      _filename = _outputDirPath + EmitterUtils.removeLastWord(stubsBaseName, ".") + ".MetaTypes.cs";
      beginFile(_filename);
      // Emit the file header.
      emitFileHeader(objects);
      // Emit the objects.
      Iterator<EvdatixType.Object> i = objects.iterator();
      while (i.hasNext()) {
         EvdatixType.Object obj = i.next();
         String objectNamespace = CsStubEmitter.csharpNamespaced(obj.getNamespace());
         if (!objectNamespace.equals(_currentNamespace)) {
            emitEndNamespace();
            _currentNamespace = objectNamespace;
            emitBeginNamespace();
         }
         emitObject(obj);
      }
      // Emit the file trailer
      emitEndNamespace();
      endFile();
   }

   //------------------------------------------------------------------------
   // Namespace helpers
   //------------------------------------------------------------------------
   //
   // Return the name of the top namespace for the specified object.
   static private String getTopNamespace(EvdatixType.Object obj)
   {
      String namespace = CsStubEmitter.csharpNamespaced(obj.getNamespace());
      return EmitterUtils.firstWord(namespace, ".");
   }

   //
   // Return a list of all of the top level namespaces used. In the case of
   // nested objects, this method recurses.
   static private Collection<String> getTopNamespaces(Collection<EvdatixType.Object> objects)
   {
      HashSet<String> namespaces = new HashSet<String>();
      if (objects == null) return namespaces;
      Iterator<EvdatixType.Object> i = objects.iterator();
      while (i.hasNext()) {
         EvdatixType.Object obj = i.next();
         namespaces.add(getTopNamespace(obj));
         // Add namespaces for all properties of type object.
         Iterator<EvdatixType.Property> j = obj.getPropertyList().iterator();
         while (j.hasNext()) {
            EvdatixType.Property property = j.next();
            if (CsStubEmitter.systemTypeName(property.getType(), false) == null &&
                property.getType().getObject() != null) {
               namespaces.add(getTopNamespace(property.getType().getObject()));
            }
         }
         Iterator<String> k = getTopNamespaces(obj.getNestedList()).iterator();
         while (k.hasNext()) {
            namespaces.add(k.next());
         }
      }
      return namespaces;
   }

   //------------------------------------------------------------------------
   // File header and trailer
   //------------------------------------------------------------------------
   //
   // Emit the file header.
   private void emitFileHeader(ArrayList<EvdatixType.Object> objects)
   {
      // Emit the standard file header.
      Collection<String> namespaces = getTopNamespaces(objects);
      emitLine("/******** WARNING - AUTO GENERATED CODE - DO NOT EDIT ********/");
      emitLine();
      emitLine("using System;");
      emitLine("using VirtualInfrastructure;");
      Iterator<String> i = namespaces.iterator();
      while (i.hasNext()) {
         String s = i.next();
         emitLine("using " + STUB_NS_ALIAS_PREFIX + s, " = ", s, ";");
      }
      emitLine();
      // Emit definitions for primitive evdatix types.
      if (_emitPrimitives) emitPrimitives();
   }

   private void emitBeginNamespace()
   {
      emitLine("namespace " + METATYPE_NS_PREFIX + _currentNamespace, " {");
      emitLine();
   }

   private void emitEndNamespace()
   {
      if (_currentNamespace != null) {
         emitLine();
         emitLine("} // namespace " + METATYPE_NS_PREFIX + _currentNamespace);
      }
   }

   //------------------------------------------------------------------------
   // Private methods
   //------------------------------------------------------------------------
   //
   // Emit a EVDATIX object. The object can be top level or nested.
   private void emitObject(EvdatixType.Object obj)
   {
      if (obj instanceof EvdatixType.ManagedObject) {
         emitManagedObject((EvdatixType.ManagedObject) obj);
      } else if (obj instanceof EvdatixType.DataObject) {
         emitDataObject((EvdatixType.DataObject) obj);
      }
   }

   //
   // Emit a ManagedObject definition
   private void emitManagedObject(EvdatixType.ManagedObject mobj)
   {
      // 1. block for static method initialization
      emitBeginClass(mobj);
      emitLine();
      String myTypeName = CsStubEmitter.csharpTypeName(mobj, CsStubEmitter.NameQualification.Unqualified);
      emitLine("static ", myTypeName, "() {");
      indent();
      emitMethodNameInitializers(mobj);
      unindent();
      emitLine("}");
      emitLine();
      // 2. static method declarations
      emitMethodNames(mobj, "");
      emitLine();
      // 3. property implementation
      emitProperties(mobj);
      // Emit the end part of the class
      emitEndClass(mobj);
   }

   private void emitProperties(EvdatixType.Object vobj)
   {
      Iterator<EvdatixType.Property> i = vobj.getPropertyList().iterator();
      while (i.hasNext()) {
         EvdatixType.Property prop = i.next();
         emitProperty(vobj, prop);
      }
   }

   private void emitMethodNames(EvdatixType.ManagedObject mobj, String modifiers)
   {
      EvdatixType.Object baseObj = mobj.getBaseObject();
      if (baseObj instanceof EvdatixType.ManagedObject) {
         // NB: Base object methods should be qualified if the method identifiers are the same.
         emitMethodNames((EvdatixType.ManagedObject) baseObj, "new ");
      }
      Iterator<EvdatixType.Method> j = mobj.getMethodList().iterator();
      while (j.hasNext()) {
         EvdatixType.Method meth = j.next();
         emitMethod(meth.getName(), meth.getWsdlName(), modifiers);
      }
      Iterator<EvdatixType.Property> k = mobj.getPropertyList().iterator();
      while (k.hasNext()) {
         EvdatixType.ManagedProperty prop = (EvdatixType.ManagedProperty) k.next();
         // The accessor.
         emitMethod(prop.getAccessor().getName(), null, modifiers);
         // And the mutator.
         if (!prop.isReadonly()) emitMethod(prop.getMutator().getName(), null, modifiers);
      }
   }

   private void emitDataObject(EvdatixType.DataObject dobj)
   {
      emitBeginClass(dobj);
      emitProperties(dobj);
      emitEndClass(dobj);
   }

   //
   // Emit the beginning part of the class.
   private void emitBeginClass(EvdatixType.Object obj)
   {
      _classesBeingEmitted.addLast(obj);
      String myTypeName = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Unqualified);
      String myTypeModifier = "";
      String derivedTypeModifier = "";
      String baseTypeName = (obj.getBaseObject() == null) ? BASE_METATYPE_NAME : typeName(obj.getBaseObject(), BASE_METATYPE_NAME, ArrayTypenameFlag.False);
      if (!baseTypeName.equals(BASE_METATYPE_NAME)) myTypeModifier = "new ";
      if (EmitterUtils.conflictingContainerNestedType(obj) != null) derivedTypeModifier += "new ";
      emitLine("public " + derivedTypeModifier + "class ", myTypeName, " : ", baseTypeName);
      emitLine("{");
      indent();
      emitLine("public ", myTypeName, "(Type pt, string pp) : base(pt, pp) {}");
      if ((obj instanceof EvdatixType.ManagedObject) ||
          (obj instanceof EvdatixType.DataObject)) {
         String qualTypeName = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Qualified);
         emitLine("private static Type MirroredType = typeof(Stub" + qualTypeName + ");");
         emitLine("protected override Type GetMyType() { return MirroredType; }");
         emitLine("public static ", myTypeModifier, myTypeName, " PropertyPath { get { return new ",
                  myTypeName, "(MirroredType, ", qq(""), "); } }");
         emitLine();
      }
   }

   //
   // Emit the end part of the class.
   private void emitEndClass(EvdatixType.Object obj)
   {
      Iterator<EvdatixType.Object> i = obj.getNestedList().iterator();
      while (i.hasNext()) {
         emitObject(i.next());
      }
      // Done with the object.
      unindent();
      String className = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Unqualified);
      emitLine("} // class ", className);
      _classesBeingEmitted.removeLast();
      emitArrayObject(obj);
   }

   //
   // Emit indexed array classes for primitives.
   private void emitPrimitiveArrays()
   {
      emitIndexedType(INT_ARRAY_TYPENAME, "int", PROPPATH_TYPENAME, "");
      emitIndexedType(STRING_ARRAY_TYPENAME, "string", PROPPATH_TYPENAME, "");
      emitIndexedType(MANAGED_OBJECT_ARRAY_TYPENAME, "ManagedObject", PROPPATH_TYPENAME, "");
   }

   private void emitPrimitives()
   {
      emitLine("namespace " + METATYPE_NS + " {");
      emitLine();
      emitPrimitiveArrays();
      emitLine();
      emitLine("}");
   }

   //
   // Emit an indexed array type if the object supports it.
   private void emitArrayObject(EvdatixType.Object obj) {
      String keyExpr = "";
      if (obj instanceof EvdatixType.DataObject) {
         EvdatixType.DataObject dobj = (EvdatixType.DataObject) obj;
         if (containsArrayKeyableProperty(dobj)) {
            keyExpr = CsStubEmitter.propertyIdentifier(obj, arrayKeyableProperty(dobj));
         } else {
            return;  // The dao is not array-keyable.
         }
      } else if (!(obj instanceof EvdatixType.ManagedObject)) {
         return;
      }
      String unqualTypeName = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Unqualified);
      String qualTypeName = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Qualified);
      if (!"MethodDescription".equals(unqualTypeName)) {
         emitIndexedType(unqualTypeName+"Array", "Stub" + qualTypeName, unqualTypeName, keyExpr);
      }
   }

   //
   // Emit an array type
   private void emitIndexedType(String myTypeName, String keyTypeName, String valueTypeName, String keyExpr)
   {
      emitLine("public class ", myTypeName, " : ", BASE_METATYPE_NAME);
      emitLine("{");
      indent();
      emitLine("public ", myTypeName, "(Type pt, string pp) : base(pt, pp) {}");
      String k = DAO_UID_PROP_VMODLNAME;
      if (keyExpr.length() > 0) k += "." + keyExpr;
      emitLine(String.format("public %s this[%s %s] { get { return new %s(_Provider, _Path + QK(%s)); } }",
                             valueTypeName, keyTypeName, DAO_UID_PROP_VMODLNAME, valueTypeName, k));
      emitLine("public ", PROPPATH_TYPENAME, " Length { get { return new ", PROPPATH_TYPENAME,
               "(_Provider, _Path + _Resolver + ", qq(ARRAY_LEN_PROPNAME), "); } }");
      unindent();
      emitLine("} // class ", myTypeName);
   }

   //
   // Emit initialization code for the methods used at static initialization
   // time. These methods may be inherited, in which case emit the name provider initialization
   // and methods of the base class.
   private void emitMethodNameInitializers(EvdatixType.ManagedObject mobj)
   {
      emitLine("MethodNameProvider provider = new MethodNameProvider(MirroredType);");
      Iterator<EvdatixType.Method> j = mobj.getFullMethodList().iterator();
      while (j.hasNext()) {
         EvdatixType.Method meth = j.next();
         emitMethodInit(meth);
      }
      Iterator<EvdatixType.Property> k = mobj.getFullPropertyList().iterator();
      while (k.hasNext()) {
         EvdatixType.ManagedProperty prop = (EvdatixType.ManagedProperty) k.next();
         // The accessor.
         emitMethodInit(prop.getAccessor());
         // And the mutator...
         if (!prop.isReadonly()) emitMethodInit(prop.getMutator());
      }
      emitLine();
   }

   //
   // Emit the static initialization code for a method
   private void emitMethodInit(EvdatixType.Method meth)
   {
      String methodNameStr = meth.getName();
      String methodNameId = CsStubEmitter.csharpMethodIdentifier(methodNameStr);
      emitLine(methodNameId, " = provider[", qq(methodNameId), ",", qq(methodNameStr), "];");
   }

   //
   // Emit a method. The modifiers parameter is normally empty, except when this method
   // name is inherited from a base class, in which case you include "new".
   private void emitMethod(String methodName, String wsdlName, String modifiers)
   {
      String methodNameId = CsStubEmitter.csharpMethodIdentifier(methodName);
      emitLine("public static readonly ", modifiers, METHODNAME_TYPENAME, " ", methodNameId, " = null;");
   }

   //
   // Emit the definition for a property.
   private void emitProperty(EvdatixType.Object vobj, EvdatixType.Property prop)
   {
      String propName = CsStubEmitter.propertyIdentifier(vobj, prop);
      String evdatixName = prop.getName();
      String typeName = typeName(prop.getType(), PROPPATH_TYPENAME);
      String typeUsage = "";
      if (PROPPATH_TYPENAME.equals(typeName)) {
         String fullTypeName = CsStubEmitter.getCsharpTypeName(prop.getType(), CsStubEmitter.ArrayTypenameFlag.True, CsStubEmitter.ReflectedTypenameFlag.False);
         if (CsStubEmitter.systemTypeName(prop.getType(), false) == null) {
            fullTypeName = STUB_NS_ALIAS_PREFIX+fullTypeName;
         }
         typeUsage = ", typeof(" + fullTypeName + ")";
      }
      emitLine("public ", typeName, " ", propName, " { get { return new " + typeName,
               "(_Provider, _Path + _Resolver + ", qq(evdatixName), typeUsage, "); } }");
   }

   //
   // Return the full name of the meta type of the field, if it's an object
   // type (DataObject or ManagedObject). Otherwise, return the alternative type name.
   private String typeName(EvdatixType type, String altType)
   {
      EvdatixType.Object obj = type.getObject();
      if (type.isPrimitive() || obj == null) {
         if (type.isArray()) {
            switch (type.getTypeId()) {
               case INT:
                  return INT_ARRAY_TYPENAME;
               case STRING:
                  return STRING_ARRAY_TYPENAME;
               case MANAGED:
                  return MANAGED_OBJECT_ARRAY_TYPENAME;
            }
         }
         return altType;
      }
      return typeName(obj, altType, type.isArray() ? ArrayTypenameFlag.True : ArrayTypenameFlag.False);
   }

   //
   // Return the full name of the meta type of the field, if it's an object
   // type (DataObject or ManagedObject). Otherwise, return the alternative type name.
   private String typeName(EvdatixType.Object obj, String altType, ArrayTypenameFlag arrayTypenameFlag)
   {
      String evdatixType = obj.getQualifiedEvdatixType();
      if (evdatixType.equals(ManagedObject.class.getName()) ||
          evdatixType.equals(DataObject.class.getName())) return altType;
      // EVDATIX built-ins are an exception case.
      if (isBuiltin(obj)) {
         return obj.getClassName();
      }
      String typeName = altType;
      if ((arrayTypenameFlag == ArrayTypenameFlag.False) ||
          (obj instanceof EvdatixType.ManagedObject) ||
          (containsArrayKeyableProperty((EvdatixType.DataObject) obj))) {
         typeName = relativelyQualifiedTypename(obj);
         if (arrayTypenameFlag == ArrayTypenameFlag.True) typeName += "Array";
      }
      return typeName;
   }

   //
   // Return the relatively-qualified typename.
   private String relativelyQualifiedTypename(EvdatixType.Object obj)
   {
      // Build a relatively-qualified type name. This is necessary in order to handle the
      // case where a nested type has the same name as a type defined at an outer scope.
      String qualTypeName = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Qualified);
      EvdatixType.Object definingObject = (_classesBeingEmitted.size() > 0) ? _classesBeingEmitted.getLast() : null;
      return CsStubEmitter.qualifyOnlyAsNecessary(qualTypeName, obj, _currentNamespace, definingObject);
   }

   //
   // Return true if this DataObject contains an array-keyable property.
   private boolean containsArrayKeyableProperty(EvdatixType.DataObject dobj)
   {
      return arrayKeyableProperty(dobj) != null;
   }

   //
   // Return the array-keyable property (i.e. evdatix.DataObject.key) of the
   // specified DataObject. Return null if the object is not array-keyable.
   private EvdatixType.Property arrayKeyableProperty(EvdatixType.DataObject dobj)
   {
      EvdatixType.Property uidProp;
      if (_keyProperties.containsKey(dobj)) {
         uidProp = _keyProperties.get(dobj);
      } else {
         uidProp = EmitterUtils.propertyByName(dobj, DAO_UID_PROP_VMODLNAME);
         _keyProperties.put(dobj, uidProp);
      }
      if ((uidProp != null) &&
          ((uidProp.getType().getTypeId() == EvdatixType.TypeId.TYPENAME) ||
           (uidProp.getType().getTypeId() == EvdatixType.TypeId.METHODNAME))) {
         return null;
      }
      if ((uidProp != null) &&
          ((uidProp.getType().getTypeId() != EvdatixType.TypeId.STRING) &&
           (uidProp.getType().getTypeId() != EvdatixType.TypeId.INT) &&
           (uidProp.getType().getTypeId() != EvdatixType.TypeId.MANAGED))) {
         return null;
      }
      return uidProp;
   }
}
