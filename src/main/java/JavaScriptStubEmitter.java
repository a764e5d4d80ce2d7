import java.util.ArrayList;

public class JavaScriptStubEmitter extends EvdatixEmitter {
   // Filename of the emitted stub.
   private String _filename;

   JavaScriptStubEmitter(EvdatixApf apf, String filename) {
      super(apf);
      _filename = filename;
   }

   // This is a binding emitter, it emits Javascript stub.
   public boolean isBindingEmitter() {
      return true;
   }

   /**
    * Emit a Javascript stub for EVDATIX declarations.
    */
   public void emitObjects(ArrayList<EvdatixType.Object> objects) {
      beginFile(_filename);
      emitLine("// ******* WARNING - AUTO GENERATED CODE - DO NOT EDIT *******");
      emitLine();

      // The built-in roots have no base object: the runtime defines them.
      for (EvdatixType.Object object : objects) {
         if (!isBuiltin(object)) {
            emitObject(object);
         }
      }

      emitLine();

      for (Version version : VersionUtil.getVersions()) {
         emitLine("ServerProxy.AddVersion(" + qq(version.getName()) + ", " +
                  qq(version.getWsdlName()) + ")");
      }

      for (Version version : VersionUtil.getVersions()) {
         for (Version knownVersion : VersionUtil.getVersions()) {
            if (VersionUtil.isAncestor(version, knownVersion)) {
               emitLine("ServerProxy.AddVersionParent(" + qq(version.getName()) + ", " +
                        qq(knownVersion.getName()) + ")");
            }
         }
      }

      endFile();
   }

   /**
    * Emit an object of any EVDATIX type.
    */
   private void emitObject(EvdatixType.Object object) {
      if (object instanceof EvdatixType.ManagedObject) {
         emitManagedObject((EvdatixType.ManagedObject)object);
      } else if (object instanceof EvdatixType.DataObject) {
         emitDataObject((EvdatixType.DataObject)object);
      } else if (object instanceof EvdatixType.Enum) {
         emitEnum((EvdatixType.Enum)object);
      } else {
         throw new RuntimeException("Unexpected object type");
      }

      for (EvdatixType.Object nested : object.getNestedList()) {
         emitObject(nested);
      }
   }

   /**
    * Emit a managed object.
    */
   private void emitManagedObject(EvdatixType.ManagedObject object) {
      String line = "ServerProxy.CreateManagedType(\n\t" +
                       qq(object.getQualifiedEvdatixType()) + ", ";
      line += qq(object.getWsdlName()) + ", ";
      line += qq(object.getBaseObject().getQualifiedEvdatixType()) + ", ";
      line += qq(object.getVersion().getName()) + ", ";
      ArrayList<String> props = new ArrayList<String>();
      ArrayList<String> methods = new ArrayList<String>();

      for (EvdatixType.Property prop : object.getPropertyList()) {
         props.add("\n\t{ name : " + qq(prop.getName()) +
                   ", type : " + qq(wsdlName(prop.getType())) +
                   ", version : " + qq(prop.getVersion().getName()) +
                   ", flags: " + fieldFlags(prop.getType()) + "}");
      }
      for (EvdatixType.Method method : object.getMethodList()) {
         String methodLine =
            "\n\t{ name : " + qq(method.getName()) +
            ", wsdlName : " + qq(method.getWsdlName()) +
            ", version : " + qq(method.getVersion().getName()) +
            ", \n\t\tparams : [";
         ArrayList<String> params = new ArrayList<String>();

         for (EvdatixType.Parameter param : method.getParameterList()) {
            params.add("{ name : " + qq(param.getName()) +
                       ", type : " + qq(wsdlName(param.getType())) +
                       ", version : " + qq(param.getVersion().getName()) +
                       ", flags : " + fieldFlags(param.getType()) + "}");
         }
         methodLine += join(params, ", \n\t\t\t") + "], " +
                       "\n\t\tresult : ";
         EvdatixType returnType = method.getReturnType();

         if (method.isTask() && (EvdatixType.Method.taskReturnType() != null)) {
            returnType = EvdatixType.Method.taskReturnType();
         }
         methodLine += qq(wsdlName(returnType)) + "}";
         methods.add(methodLine);
      }
      line += "[" + join(props, ", ") + "], ";
      line += "[" + join(methods, ", ") + "]";
      line += ");";
      emitLine(line);
   }

   /**
    * Emit a data object.
    */
   private void emitDataObject(EvdatixType.DataObject object) {
      String line = "ServerProxy.CreateDataType(\n\t" +
                       qq(object.getQualifiedEvdatixType()) + ", ";
      line += qq(object.getWsdlName()) + ", ";
      line += qq(object.getBaseObject().getQualifiedEvdatixType()) + ", ";
      line += qq(object.getVersion().getName()) + ", \n\t";
      ArrayList<String> props = new ArrayList<String>();

      for (EvdatixType.Property prop : object.getPropertyList()) {
         EvdatixType type = prop.getType();
         props.add("{ name : " + qq(prop.getName()) +
                   ", type : " + qq(wsdlName(type)) +
                   ", version : " + qq(prop.getVersion().getName()) +
                   ", flags : " + fieldFlags(type) + "}");
      }
      line += "[" + join(props, ", \n\t\t") + "]);";
      emitLine(line);
   }

   /**
    * Return the appropriate flags depending on type's field properties.
    */
   private String fieldFlags(EvdatixType type) {
      ArrayList<String> flags = new ArrayList<String>();

      if (type.isLink()) {
         flags.add("ServerProxy.F_LINK");
      }
      if (type.isLinkable()) {
         flags.add("ServerProxy.F_LINKABLE");
      }
      if (type.isOptional()) {
         flags.add("ServerProxy.F_OPTIONAL");
      }
      String flagStr = join(flags, " | ");
      if (flagStr.isEmpty()) {
         flagStr = "0";
      }
      return flagStr;
   }

   /**
    * Emit an enum.
    */
   private void emitEnum(EvdatixType.Enum enumerator) {
      String line = "ServerProxy.CreateEnumType(" +
                       qq(enumerator.getQualifiedEvdatixType()) + ", ";
      line += qq(enumerator.getWsdlName()) + ", ";
      line += qq(enumerator.getVersion().getName()) + ", ";
      ArrayList<String> values = new ArrayList<String>();

      for (String value : enumerator.getValueList()) {
         values.add(qq(value));
      }
      line += "[" + join(values, ", ") + "]";
      line += ");";
      emitLine(line);
   }

   /**
    * Return the WSDL name of a EVDATIX type, adding "ArrayOf" for
    * array types.
    */
   private String wsdlName(EvdatixType type) {
      String name;

      switch (type.getTypeId()) {
      case BOOLEAN:
         name = "boolean";
         break;
      case BYTE:
         name = "byte";
         break;
      case SHORT:
         name = "short";
         break;
      case INT:
         name = "int";
         break;
      case LONG:
         name = "long";
         break;
      case FLOAT:
         name = "float";
         break;
      case DOUBLE:
         name = "double";
         break;
      case STRING:
         name = "string";
         break;
      case DATETIME:
         name = "dateTime";
         break;
      case TYPENAME:
         name = "TypeName";
         break;
      case METHODNAME:
         name = "MethodName";
         break;
      case PROPPATH:
         name = "PropertyPath";
         break;
      case URI:
         name = "anyURI";
         break;
      case BINARY:
         name = "binary";
         break;
      case ANY:
         name = "anyType";
         break;
      case VOID:
         name = "void";
         break;
      case ENUM:  // fall through
      case MANAGED:
      case DATA:
         EvdatixType.Object object = type.getObject();

         if (object != null) {
            name = object.getWsdlName();
         } else if (type.isData()) {
            name = "DataObject";
         } else {
            name = "ManagedObject";
         }
         break;
      default:
         throw new RuntimeException("Unexpected object type");
      }
      if (type.isArray()) {
         name = "ArrayOf" + capitalize(name);
      }
      return name;
   }
}
