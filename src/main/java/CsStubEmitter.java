import java.util.ArrayList;

import evdatix.ManagedObject;

/**
 * Emit the C# stubs file: data objects as classes (faults derive from System.Exception), managed
 * objects as interfaces, enums as enums, each in the C# namespace of its package. The meta types
 * (CsMetaTypeEmitter) name these types through the static methods below.
 */
public class CsStubEmitter extends EvdatixEmitter
{
   static enum NameQualification { Unqualified, Qualified }
   static enum ArrayTypenameFlag { False, True }
   static enum ReflectedTypenameFlag { False, True }

   //
   // Member variables-------------------------------------------------------
   //
   /** Name of the stubs file. */
   private String _stubsFilename;
   /** The current namespace. */
   private String _currentNamespace = null;

   //
   // Constructor------------------------------------------------------------
   //
   CsStubEmitter(EvdatixApf apf, String stubsFilename)
   {
      super(apf);
      _stubsFilename = stubsFilename;
   }

   //
   //------------------------------------------------------------------------
   // EvdatixEmitter implementation
   //------------------------------------------------------------------------
   //
   // Run the emitter. No -Acs-* option concerns the stubs, so processOptions is not overridden.
   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      beginFile(_stubsFilename);
      emitLine("/******** WARNING - AUTO GENERATED CODE - DO NOT EDIT ********/");
      emitLine();
      _currentNamespace = null;
      for (EvdatixType.Object obj : objects) {
         String objectNamespace = csharpNamespaced(obj.getNamespace());
         if (!objectNamespace.equals(_currentNamespace)) {
            emitEndNamespace();
            _currentNamespace = objectNamespace;
            emitLine("namespace " + _currentNamespace, " {");
         }
         emitObject(obj);
      }
      emitEndNamespace();
      endFile();
   }

   //------------------------------------------------------------------------
   // C# names (also used by CsMetaTypeEmitter)
   //------------------------------------------------------------------------
   //
   // Return the C# namespace of an object's namespace, which EvdatixApf.namespace() has already
   // mapped; C# takes it as it is.
   static String csharpNamespaced(String evdatixNamespace)
   {
      return evdatixNamespace;
   }

   //
   // Return the simple name of the object, or its name qualified from the top namespace.
   static String csharpTypeName(EvdatixType.Object obj, NameQualification qualification)
   {
      if (qualification == NameQualification.Unqualified) return obj.getClassName();
      return csharpNamespaced(obj.getNamespace()) + "." + obj.getFullClassName();
   }

   //
   // Return the C# name of the element type if it is not a stub type, else null. Callers pass
   // false; true gives the name reflection reports.
   static String systemTypeName(EvdatixType type, boolean reflected)
   {
      // A link holds the key of the object it refers to.
      if (type.isLink()) return reflected ? "System.String" : "string";
      switch (type.getTypeId()) {
         case VOID:     return reflected ? "System.Void" : "void";
         case BOOLEAN:  return reflected ? "System.Boolean" : "bool";
         case BYTE:     return reflected ? "System.SByte" : "sbyte";
         case SHORT:    return reflected ? "System.Int16" : "short";
         case INT:      return reflected ? "System.Int32" : "int";
         case LONG:     return reflected ? "System.Int64" : "long";
         case FLOAT:    return reflected ? "System.Single" : "float";
         case DOUBLE:   return reflected ? "System.Double" : "double";
         case STRING:
         case TYPENAME:
         case METHODNAME:
         case PROPPATH: return reflected ? "System.String" : "string";
         case DATETIME: return reflected ? "System.DateTime" : "global::System.DateTime";
         case URI:      return reflected ? "System.Uri" : "global::System.Uri";
         case BINARY:   return reflected ? "System.Byte[]" : "byte[]";
         case ANY:      return reflected ? "System.Object" : "object";
         default:       return null;
      }
   }

   //
   // Return the full C# name of the type: the system type, or the stub type qualified from the
   // top namespace, with "[]" if arrayTypenameFlag is True and the type is an array.
   static String getCsharpTypeName(EvdatixType type, ArrayTypenameFlag arrayTypenameFlag,
                                   ReflectedTypenameFlag reflectedTypenameFlag)
   {
      boolean reflected = (reflectedTypenameFlag == ReflectedTypenameFlag.True);
      EvdatixType.Object obj = type.getObject();
      String typeName = systemTypeName(type, reflected);
      if (typeName == null && obj == null) {
         // A managed type without object is a reference to any managed object.
         typeName = csharpNamespaced(EvdatixApf.namespace(ManagedObject.class.getPackage().getName())) +
                    "." + ManagedObject.class.getSimpleName();
      } else if (typeName == null && !reflected) {
         typeName = csharpTypeName(obj, NameQualification.Qualified);
      } else if (typeName == null) {
         // Reflection joins nested type names with '+'.
         typeName = csharpNamespaced(obj.getNamespace()) + "." + obj.getFullClassName().replace('.', '+');
      }
      if (arrayTypenameFlag == ArrayTypenameFlag.True && type.isArray()) typeName += "[]";
      return typeName;
   }

   //
   // Return the C# identifier of the property in its owner. A member may not share the name of
   // its class, nor (own or inherited) nested type.
   static String propertyIdentifier(EvdatixType.Object owner, EvdatixType.Property prop)
   {
      String id = capitalize(prop.getName());
      if (id.equals(owner.getClassName()) || EmitterUtils.containsNestedTypeOfName(owner, id)) {
         id += "_";
      }
      return id;
   }

   //
   // Return the C# identifier of a method.
   static String csharpMethodIdentifier(String evdatixMethodName)
   {
      return capitalize(evdatixMethodName);
   }

   //
   // Return the shortest form of the qualified name of obj that resolves to obj from inside the
   // definingObject (null: directly in the namespace) in the current namespace.
   static String qualifyOnlyAsNecessary(String qualifiedName, EvdatixType.Object obj,
                                        String currentNamespace, EvdatixType.Object definingObject)
   {
      String name = EmitterUtils.relativePath(currentNamespace, qualifiedName, ".");
      String suffix = null;
      for (EvdatixType.Object scope = obj; scope != null; scope = scope.getContainer()) {
         suffix = (suffix == null) ? scope.getClassName() : scope.getClassName() + "." + suffix;
         EvdatixType.Object found = enclosingNestedType(scope.getClassName(), definingObject);
         // A top level type is found in its namespace if no enclosing class has that name.
         if (found == scope || (found == null && scope.getContainer() == null && name.equals(suffix))) {
            return suffix;
         }
      }
      if (enclosingNestedType(EmitterUtils.firstWord(name, "."), definingObject) == null) return name;
      return qualifiedName;
   }

   //
   // Return the nested type that the simple name finds from inside the object (searching it,
   // then its containers, each with its bases), or null.
   private static EvdatixType.Object enclosingNestedType(String simpleName, EvdatixType.Object obj)
   {
      for (EvdatixType.Object scope = obj; scope != null; scope = scope.getContainer()) {
         EvdatixType.Object nested = EmitterUtils.nestedTypeByName(scope, simpleName);
         if (nested != null) return nested;
      }
      return null;
   }

   //------------------------------------------------------------------------
   // Private methods
   //------------------------------------------------------------------------
   //
   // Emit an object, top level or nested.
   private void emitObject(EvdatixType.Object obj)
   {
      emitGap();
      String name = csharpTypeName(obj, NameQualification.Unqualified);
      if (obj instanceof EvdatixType.Enum) {
         emitLine("public enum ", name);
         emitLine("{");
         indent();
         for (String value : ((EvdatixType.Enum) obj).getValueList()) {
            emitLine(identifier(value), ",");
         }
         unindent();
         emitLine("} // enum ", name);
         return;
      }
      String kind = (obj instanceof EvdatixType.ManagedObject) ? "interface" : "class";
      EvdatixType.Object baseObj = obj.getBaseObject();
      String base = "";
      if (baseObj != null) {
         base = " : " + typeReference(baseObj, obj);
      } else if (obj.isFault()) {
         base = " : global::System.Exception";
      }
      emitLine("public ", kind, " ", name, base);
      emitLine("{");
      indent();
      if (obj instanceof EvdatixType.ManagedObject) {
         for (EvdatixType.Method method : ((EvdatixType.ManagedObject) obj).getMethodList()) {
            emitMethod(obj, method);
         }
         // Properties are read through their accessor methods, as the meta types name them.
         for (EvdatixType.Property prop : obj.getPropertyList()) {
            emitMethod(obj, prop.getAccessor());
            if (!prop.isReadonly()) emitMethod(obj, prop.getMutator());
         }
      } else {
         for (EvdatixType.Property prop : obj.getPropertyList()) {
            emitLine("public ", memberTypeName(prop.getType(), obj), " ", propertyIdentifier(obj, prop),
                     " { get; set; }");
         }
      }
      for (EvdatixType.Object nested : obj.getNestedList()) {
         emitObject(nested);
      }
      unindent();
      emitLine("} // ", kind, " ", name);
   }

   //
   // Emit a managed method declaration, its faults as exception doc comments.
   private void emitMethod(EvdatixType.Object obj, EvdatixType.Method method)
   {
      for (EvdatixType.DataObject fault : method.getFaultList()) {
         emitLine("/// <exception cref=\"", typeReference(fault, obj), "\"/>");
      }
      ArrayList<String> params = new ArrayList<String>();
      for (EvdatixType.Parameter param : method.getParameterList()) {
         params.add(memberTypeName(param.getType(), obj) + " " + identifier(param.getName()));
      }
      EvdatixType returnType = method.isTask() ? EvdatixType.Method.taskReturnType() : method.getReturnType();
      emitLine(memberTypeName(returnType, obj), " ", csharpMethodIdentifier(method.getName()), "(",
               join(params), ");");
   }

   //
   // Return the C# type of a member of the defining object, stub types qualified only as
   // necessary.
   private String memberTypeName(EvdatixType type, EvdatixType.Object definingObject)
   {
      String typeName;
      if (type.getObject() == null || systemTypeName(type, false) != null) {
         typeName = getCsharpTypeName(type, ArrayTypenameFlag.False, ReflectedTypenameFlag.False);
      } else {
         typeName = typeReference(type.getObject(), definingObject);
      }
      return type.isArray() ? typeName + "[]" : typeName;
   }

   //
   // Return the name of a stub type as written inside the defining object.
   private String typeReference(EvdatixType.Object obj, EvdatixType.Object definingObject)
   {
      return qualifyOnlyAsNecessary(csharpTypeName(obj, NameQualification.Qualified), obj,
                                    _currentNamespace, definingObject);
   }

   //
   // Return a model name as a verbatim C# identifier, so that C# keywords may be used.
   private static String identifier(String name)
   {
      return "@" + name;
   }

   private void emitEndNamespace()
   {
      if (_currentNamespace != null) {
         emitGap();
         emitLine("} // namespace " + _currentNamespace);
         emitLine();
      }
   }
}
