import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PythonStubEmitter extends EvdatixEmitter {

   private String _filename;

   PythonStubEmitter(EvdatixApf apf, String filename, boolean sdkBuild) {
      super(apf);
      _filename = filename;
      setHideInternalDecls(sdkBuild);
      setHideUndocumentedDecls(sdkBuild);
   }

   public boolean isBindingEmitter() { return true; }

   private String privqq(String priv) {
      return priv == null ? "None" : qq(priv);
   }

   public void emitObjects(ArrayList<EvdatixType.Object> objects) {

      beginFile(_filename);

      emitLine("# ******* WARNING - AUTO GENERATED CODE - DO NOT EDIT *******");
      emitLine("from .VmomiSupport import CreateDataType, CreateManagedType");
      emitLine("from .VmomiSupport import CreateEnumType");
      emitLine("from .VmomiSupport import AddVersion, AddVersionParent");
      emitLine("from .VmomiSupport import AddBreakingChangesInfo");
      emitLine("from .VmomiSupport import F_LINK, F_LINKABLE");
      emitLine("from .VmomiSupport import F_OPTIONAL, F_SECRET");
      emitLine("from .VmomiSupport import newestVersions, stableVersions");
      emitLine("from .VmomiSupport import publicVersions, oldestVersions");
      emitLine();

      MetaVersion mv = VersionUtil.getMetaVersion( VersionUtil.getEvdatixNamespace() );
      if ( mv != null ) {
         for ( Map.Entry<String, ?> x : mv.getBreakingChanges() ) {
            emitLine( "AddBreakingChangesInfo(" +
               qq( x.getKey() ) + ", " +
               qq( VersionUtil.getEvdatixNamespace() ) + ", " +
               x.getValue() + ")");
         }
       }
      for (Version version : VersionUtil.getVersions()) {

         if (!shouldEmitVersion(version)) {
            continue;
         }

         String versionId = version.getVersionId();
         emitLine("AddVersion(" +
                  qq(version.getName()) + ", "  +
                  qq(version.getWsdlName()) + ", "  +
                  qq(versionId == null ? "" : versionId) + ", "  +
                  (VersionUtil.isDefault(version) ? "1" : "0") + ", " +
                  qq(_serviceUtil.schemaNamespaceId(version)) + ")");
      }

      for (Version version : VersionUtil.getVersions()) {

         if (!shouldEmitVersion(version)) {
            continue;
         }
         for (Version version1 : VersionUtil.getVersions()) {
            if (VersionUtil.isAncestor(version, version1)) {
               emitLine("AddVersionParent(" +
                        qq(version.getName()) + ", "  +
                        qq(version1.getName()) + ")");
            }
         }
      }

      VersionUtil.VersionsPack pack = VersionUtil.getVersionsPack();

      emitLine();

      for (VersionUtil.VersionsPack.Pair pair : pack) {
         emitLine(pair.label.toLowerCase() + "Versions.Add(" +  qq(pair.version.getName()) + ")");
      }

      emitLine();

      // The built-in roots have no base object: the runtime defines them.
      for (EvdatixType.Object obj : objects) {
         if (!isBuiltin(obj)) {
            emitObject(obj);
         }
      }

      endFile();
   }

   private void emitObject(EvdatixType.Object evdatixObj) {
      switch (evdatixObj.getKind()) {
         case DataObject:
            emitDataObject((EvdatixType.DataObject)evdatixObj);
            break;
         case Enum:
            emitEnum((EvdatixType.Enum)evdatixObj);
            break;
         case ManagedObject:
            emitManagedObject((EvdatixType.ManagedObject)evdatixObj);
            break;
         default:
            throw new RuntimeException("Unexpected object type");
      }

      Iterable<EvdatixType.Object> innerObjects = evdatixObj.getNestedList();
      for (EvdatixType.Object inner : innerObjects) {
         emitObject(inner);
      }
   }

   private void emitManagedObject(EvdatixType.ManagedObject moObj) {

      if (!shouldGenerateFor(moObj)) {
         return;
      }

      String wsobj = "CreateManagedType(" + qq(moObj.getQualifiedEvdatixType()) + ", ";

      wsobj += qq(moObj.getWsdlName()) + ", ";
      wsobj += qq(moObj.getBaseObject().getQualifiedEvdatixType()) + ", ";
      wsobj += qq(moObj.getVersion().getName()) + ", ";

      ArrayList<String> props = new ArrayList<String>();
      ArrayList<String> methods = new ArrayList<String>();

      for (EvdatixType.Property prop : moObj.getPropertyList()) {
         if (!shouldGenerateFor(moObj, prop))
            continue;

         props.add("(" + qq(prop.getName()) + ", "
                       + qq(EmitterUtils.evdatixTypeName(prop.getType())) + ", "
                       + qq(prop.getVersion().getName()) + ", "
                       + fieldFlags(prop.getType()) + ", "
                       + privqq(prop.getPrivilegeId()) + ")");
      }

      for (EvdatixType.Method meth : moObj.getMethodList()) {
         if (!shouldGenerateFor(moObj, meth))
            continue;

         String x = "(" + qq(meth.getName()) + ", ";
         x += qq(meth.getWsdlName()) + ", ";
         x += qq(meth.getVersion().getName()) + ", ";
         x += "(";
         for (EvdatixType.Parameter param : meth.getParameterList()) {
            if (!shouldGenerateFor(param))
               continue;
            x += "("    +
               qq(param.getName()) + ", " +
               qq(EmitterUtils.evdatixTypeName(param.getType())) + ", " +
               qq(param.getVersion().getName()) + ", " +
               fieldFlags(param.getType()) + ", " +
               privqq(param.getPrivilegeId()) + "),";
         }
         x += "), ";
         EvdatixType type = meth.getReturnType();
         EvdatixType tt = meth.isTask() && EvdatixType.Method.taskReturnType() != null
            ? EvdatixType.Method.taskReturnType() : type;
         x += "(" + fieldFlags(type) + ", "
                  + qq(EmitterUtils.evdatixTypeName(tt)) + ", "
                  + qq(EmitterUtils.evdatixTypeName(type))
                  + "), ";

         x += privqq(meth.getPrivilegeId()) + ", ";
         List<EvdatixType.DataObject> faults = meth.getFaultList();
         if (faults != null && faults.size() > 0) {
            x += "[";
            for (EvdatixType.DataObject fault : faults) {
               x += qq(fault.getQualifiedEvdatixType()) + ", ";
            }
            x += "]";
         } else {
            x += "None";
         }

         x += ")";
         methods.add(x);
      }

      if (props.size() > 0) {
         wsobj += "[" + join(props, ", ") + "]";
      } else {
         wsobj += "None";
      }
      wsobj += ", ";

      if (methods.size() > 0) {
         wsobj += "[" + join(methods, ", ") + "]";
      } else {
         wsobj += "None";
      }

      wsobj += ")";

      emitLine(wsobj);
   }

   private void emitDataObject(EvdatixType.DataObject dataObj) {

      if (!shouldGenerateFor(dataObj)) {
         return;
      }

      String wsobj = "CreateDataType(" + qq(dataObj.getQualifiedEvdatixType()) + ", ";

      wsobj += qq(dataObj.getWsdlName()) + ", ";
      wsobj += qq(dataObj.getBaseObject().getQualifiedEvdatixType()) + ", ";
      wsobj += qq(dataObj.getVersion().getName()) + ", ";

      ArrayList<String> fields = new ArrayList<String>();

      for (EvdatixType.Property field : dataObj.getPropertyList()) {
         if (!shouldGenerateFor(dataObj, field))
            continue;

         EvdatixType ft = field.getType();

         fields.add("(" + qq(field.getName()) + ", "
                        + qq(EmitterUtils.evdatixTypeName(ft)) + ", "
                        + qq(field.getVersion().getName()) + ", "
                        + fieldFlags(ft) + ")");
      }

      if (fields.size() > 0) {
         wsobj += "[" + join(fields, ", ") + "]";
      } else {
         wsobj += "None";
      }

      wsobj += ")";

      emitLine(wsobj);
   }

   private String fieldFlags(EvdatixType fieldType) {
      ArrayList<String> flags = new ArrayList<String>();
      if (fieldType.isLink()) {
         flags.add("F_LINK");
      }
      if (fieldType.isLinkable()) {
         flags.add("F_LINKABLE");
      }
      if (fieldType.isOptional()) {
         flags.add("F_OPTIONAL");
      }
      if (fieldType.isSecret()) {
         flags.add("F_SECRET");
      }
      String flag = join(flags, " | ");
      if (flag.isEmpty()) {
          return "0";
      }
      return flag;
   }

   private void emitEnum(EvdatixType.Enum enumObj) {

      if (!shouldGenerateFor(enumObj)) {
         return;
      }

      String wsobj = "CreateEnumType(" + qq(enumObj.getQualifiedEvdatixType()) + ", ";

      wsobj += qq(enumObj.getWsdlName()) + ", ";
      wsobj += qq(enumObj.getVersion().getName()) + ", ";

      ArrayList<String> values = new ArrayList<String>();

      for (String value : enumObj.getValueList()) {
         values.add(qq(value));
      }

      wsobj += "[" + join(values, ", ") + "]" + ")";

      emitLine(wsobj);
   }

   private String wsdlName(EvdatixType type) {
      String name;
      switch (type.getTypeId()) {
         case BOOLEAN:    name = "boolean"; break;
         case BYTE:       name = "byte"; break;
         case SHORT:      name = "short"; break;
         case INT:        name = "int"; break;
         case LONG:       name = "long"; break;
         case FLOAT:      name = "float"; break;
         case DOUBLE:     name = "double"; break;
         case STRING:     name = "string"; break;
         case DATETIME:   name = "dateTime"; break;
         case TYPENAME:   name = "TypeName"; break;
         case METHODNAME:   name = "MethodName"; break;
         case PROPPATH:   name = "PropertyPath"; break;
         case URI:        name = "anyURI"; break;
         case BINARY:     name = "binary"; break;
         case ANY:        name = "anyType"; break;
         case VOID:       name = "void"; break;
         case ENUM:
         case MANAGED:
         case DATA:
            EvdatixType.Object evdatixObject = type.getObject();
            if (evdatixObject != null) {
               name = evdatixObject.getWsdlName();
            } else {
               // no object attached: fall back to the generic base type name
               if (type.isData()) {
                  name = "DataObject";
               } else {
                  name = "ManagedObject";
               }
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

   private boolean shouldEmitVersion(Version version) {
      Version tv = VersionUtil.getTargetVersion();
      if (tv == null) {
         return true;
      } else {
         return VersionUtil.isAncestor(tv, version);
      }
   }
}
