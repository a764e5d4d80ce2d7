import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class GObjectEmitter extends EvdatixEmitter {
   protected final String _managedObjectType = "EVDATIX_TYPE_VMOMI_MANAGED_OBJECT";
   protected final String _managedObjectCast = "EVDATIX_VMOMI_MANAGED_OBJECT";
   protected final String _managedObjectInstance = "EvdatixVmomiManagedObject";
   protected final String _dataObjectCast = "EVDATIX_VMOMI_DATA_OBJECT";
   protected final String _exceptionCast = "EVDATIX_VMOMI_METHOD_FAULT";
   protected final String _managedTypeSuffix = "_managed_type";

   GObjectEmitter(EvdatixApf apf) {
      super(apf);
   }

   GObjectEmitter(EvdatixApf apf, String emitType) {
      super(apf, emitType);
   }

   /*
    * Builds a module name by capitalizing and concatenating each path
    * component of the file name that precedes the last occurrence of
    * the end token.
    */
   protected String getModuleName(String endToken) {
      String fname = getFilename();
      int endIndex = fname.lastIndexOf(endToken);
      String moduleName = "";
      int index = 0;
      while (index < endIndex) {
         int next = fname.indexOf('/', index);
         if (next < 0) {
            next = endIndex;
         }
         moduleName += capitalize(fname.substring(index, next));
         index = next + 1;
      }
      return moduleName;
   }

   protected void beginFile(String filename) {
      super.beginFile(filename);
   }

   protected void emitFileHeader() {
      emitLine("#ifdef _WIN32");
      emitLine("#pragma once");
      emitLine("#endif");
      emitLine("/******** AUTOMATICALLY GENERATED CODE - DO NOT EDIT ********/");
      emitLine();
   }

   protected String formatVirtualMethod(EvdatixType.Method method,
                                        EvdatixType.Object object) {
      ArrayList<String> args = new ArrayList<String>();
      for (Iterator i = method.getParameterList().iterator(); i.hasNext(); ) {
         EvdatixType.Parameter param = (EvdatixType.Parameter) i.next();
         String name = param.getName();
         args.add(formatDecl(getInParamString(param.getType()), name));
      }
      String vMethodPrefixName = "void (* "
                         + getUnderscoreCase(method.getName()).toLowerCase() + ") (";
      String padding = getPadding(vMethodPrefixName);
      StringBuffer buf = new StringBuffer();
      buf.append(vMethodPrefixName + getGInstanceName(object) + " *evdatixObj,\n");
      for (String arg : args) {
         buf.append(padding + arg + ",\n");
      }
      buf.append(padding + "GVmomiListener *listener);");
      return buf.toString();
   }

   protected String formatMethodDecl(EvdatixType.Method method,
                                     EvdatixType.Object object) {
      return formatMethod(method, object, true);
   }

   protected String formatMethodDef(EvdatixType.Method method,
                                    EvdatixType.Object object) {
      return formatMethod(method, object, false);
   }

   private String formatMethod(EvdatixType.Method method,
                               EvdatixType.Object object, boolean decl) {
      ArrayList<String> args = new ArrayList<String>();
      for (Iterator i = method.getParameterList().iterator(); i.hasNext(); ) {
         EvdatixType.Parameter param = (EvdatixType.Parameter) i.next();
         String name = param.getName();
         String type = getInParamString(param.getType());
         args.add(formatDecl(type, name)
                 + (param.getType().isOptional() ? " /* Optional */" : ""));
      }
      String returnName = null;
      EvdatixType returnType = method.getReturnType();
      if (returnType.isVoid()) {
         returnName = "void";
      } else if (returnType.isPrimitive() && !returnType.isArray()) {
         returnName = getReturnString(returnType);
      } else {
         returnName = getReturnString(returnType);
      }

      String methodName = getMethodName(method, object);
      String padding = getPadding(methodName + "(");
      StringBuffer buf = new StringBuffer();
      if (decl) {
         buf.append("GVMOMI_EXPORT\n");
      }
      buf.append("void\n");
      buf.append(methodName + "(" + getGInstanceName(object) + " *evdatixObj,\n");
      for (String arg : args) {
         buf.append(padding + arg + ",\n");
      }
      buf.append(padding + "GVmomiListener *listener)");
      if (decl) {
         buf.append(";");
      }
      buf.append(" /* Returns: " + returnName.replaceAll("[/*][*/]", "") + " */");
      return buf.toString();
   }

   protected String formatDecl(String typeName, String varName) {
      return (typeName + (typeName.endsWith("*") ? "" : " ") + varName);
   }

   protected String getMemberName(EvdatixType.Property property) {
      return "_" + property.getName();
   }

   protected String getFormalName(EvdatixType.Property property) {
      return property.getName() + "_";
   }

   protected String getTypeString(EvdatixType.TypeId typeId) {
      switch(typeId) {
      case ANY:
         throw new RuntimeException("C type unknown for non-primitive typeId");
      case VOID:
         return "void";
      case ENUM:
         throw new RuntimeException("C type unknown for non-primitive typeId");
      case BOOLEAN:
         return "gboolean";
      case BYTE:
         return "gint8";
      case SHORT:
         return "gint16";
      case INT:
         return "gint32";
      case LONG:
         return "gint64";
      case FLOAT:
         return "gfloat";
      case DOUBLE:
         return "gdouble";
      case STRING:
         return "gchar *";
      case DATETIME:
         return "GTimeVal *";
      case TYPENAME:
         return "gchar *";
      case METHODNAME:
         return "gchar *";
      case PROPPATH:
         return "gchar *";
      case URI:
         return "gchar *";
      case BINARY:
         return "GByteArray *";
      default:
         throw new RuntimeException("C type unknown for non-primitive typeId");
      }
   }

   protected String getTrueTypeString(EvdatixType type) {
      if (type.isData() || type.isEnum()) {
         return getGInstanceName(type.getObject());
      } else if (type.isAny()) {
         return "GValue";
      } else if (type.isManaged()) {
         if (type.getObject() != null) {
            return getGInstanceName(type.getObject());
         } else {
            return _managedObjectInstance;
         }
      } else {
         return getTypeString(type.getTypeId());
      }
   }

   protected String getTypeString(EvdatixType type) {
      String typeStr = getTrueTypeString(type);
      if (type.isArray()) {
         if (type.isAny()) {
            typeStr = "Any";
         }
         typeStr = "/* " + typeStr + " */" + " GArray";
      }
      return typeStr;
   }

   protected String getTypeDesc(EvdatixType type) {
      String typeStr = getTrueTypeString(type);
      if (type.isArray()) {
         if (type.isAny()) {
            typeStr = "Any";
         }
         typeStr = "Array of " + qq("#" + typeStr);
      }
      return typeStr;
   }

   protected String getDeclString(EvdatixType type) {
      String typeStr = getTypeString(type);
      if (type.isPrimitive() && !type.isArray()) {
         return typeStr;
      }
      if ((type.isLink() && !type.isArray()) || type.isManaged() ||
          type.isData()) {
         return typeStr + " *";
      }
      if (type.isArray()) {
         return typeStr + " *";
      }
      if (type.isAny()) {
         return typeStr;
      }
      throw new RuntimeException("Unhandled type passed to getDeclString");
   }

   protected String getPropDeclString(EvdatixType type) {
      String typeStr = getDeclString(type);
      if (type.isManaged() && !type.isArray()) {
         return "gchar *";  // moref is gchar *
      }
      return typeStr;
   }

   protected String getInParamString(EvdatixType type) {
      String declStr = getDeclString(type);
      switch (type.getTypeId()) {
      case VOID:
         break;
      case ENUM:
         break;
      case BOOLEAN:
         break;
      case BYTE:
         break;
      case SHORT:
         break;
      case INT:
         break;
      case LONG:
         break;
      case FLOAT:
         break;
      case DOUBLE:
         break;
      case STRING:
         declStr = "const " + declStr;
         break;
      case DATETIME:
         declStr = "const " + declStr;
         break;
      case TYPENAME:
         declStr = "const " + declStr;
         break;
      case METHODNAME:
         declStr = "const " + declStr;
         break;
      case PROPPATH:
         declStr = "const " + declStr;
         break;
      case URI:
         declStr = "const " + declStr;
         break;
      case BINARY:
         declStr = "const " + declStr;
         break;
      }
      /*
       * If it's an optional parameter, that's when we add the pointer.
       */
      if (type.isOptional()) {
         switch (type.getTypeId()) {
         case BOOLEAN:
         case BYTE:
         case SHORT:
         case INT:
         case LONG:
         case FLOAT:
         case DOUBLE:
         case ENUM:
         case ANY:
            declStr += " *";
            break;
         }
      }
      return declStr;
   }

   protected String getReturnString(EvdatixType type) {
      return getDeclString(type);
   }

   protected String getFullClassName(EvdatixType.Object object) {
      String className = object.getClassName();
      if (object.getContainer() != null) {
         className = join(object.getContainerNameList(), "::")
         + "::" + className;
      }
      return className;
   }

   protected String getQualifiedClassName(EvdatixType.Object object) {
      return qualifyClassName(object, getFullClassName(object));
   }

   protected String getHeaderFileBasename(EvdatixType.Object object, String rootDir) {
      String qualifiedClassName = getQualifiedClassName(object);
      if (qualifiedClassName.startsWith("::")) {
         qualifiedClassName = qualifiedClassName.replaceFirst("::", "");
      }
      String hFilePath = qualifiedClassName.replaceAll("::", "/");
      if (rootDir.length() > 0) {
         hFilePath = rootDir + "/" + hFilePath;
      }
      return hFilePath;
   }

   protected String getHeaderFile(EvdatixType.Object object, String rootDir) {
      return getHeaderFileBasename(object, rootDir) + ".h";
   }

   protected String getClassDeclFile(EvdatixType.Object object, String rootDir) {
      return getHeaderFileBasename(object, rootDir) + "Decl" + ".h";
   }

   private String qualifyClassName(EvdatixType.Object object, String className) {
      String qualifiedClassName = className;
      String namespace = object.getNamespace();
      if (namespace.length() > 0) {
         qualifiedClassName = namespace.replace(".", "::") + "::" + qualifiedClassName;
      }
      return "::" + qualifiedClassName;
   }

   private String getObjectName(EvdatixType.Object object) {
      String name;
      if (object instanceof EvdatixType.Enum) {
         /*
          * The enum's container's name is the namespace.
          */
         if (object.getContainer() == null) {
            name = object.getNamespace();
         } else {
            name = getObjectName(object.getContainer());
         }
      } else {
         name = object.getNamespace();
         EvdatixType.Object container = object;
         while ((container = container.getContainer()) != null) {
            name += container.getClassName();
         }
      }
      return (name + object.getClassName()).replace(".", "");
   }

   private String getUnderscoreCase(String s) {
      // Define a regex to match the case sequence to split
      Pattern regex = Pattern.compile("(.)([A-Z]+)");
      Matcher matcher = regex.matcher(s);
      StringBuffer buffer = new StringBuffer();
      while (matcher.find()) {
         String lower = matcher.group(1);
         String upper = matcher.group(2);
         matcher.appendReplacement(buffer, lower + "_" + upper);
      }
      matcher.appendTail(buffer);
      return buffer.length() == 0 ? s : buffer.toString();
   }

   protected String getUnderscoreName(EvdatixType.Object object) {
      return getUnderscoreCase(getObjectName(object));
   }

   protected String getGTypeName(EvdatixType.Object object) {
      return "EVDATIX_TYPE_" + getUnderscoreName(object).toUpperCase();
   }

   protected String getGTypeCast(EvdatixType.Object object) {
      return "EVDATIX_" + getUnderscoreName(object).toUpperCase();
   }

   protected String getBaseGTypeCast(EvdatixType.Object object) {
      if (object.isFault()) {
         return _exceptionCast;
      }
      if (object instanceof EvdatixType.ManagedObject) {
         return _managedObjectCast;
      } else {
         return _dataObjectCast;
      }
   }

   protected String getGInstanceName(EvdatixType.Object object) {
      return "Evdatix" + getObjectName(object);
   }

   protected String getGClassName(EvdatixType.Object object) {
      return "Evdatix" + getObjectName(object) + "Class";
   }

   protected String getMethodPrefix(EvdatixType.Object object) {
      return getGTypeCast(object).toLowerCase();
   }

   protected String getMethodName(EvdatixType.Method method,
                                  EvdatixType.Object object) {
      return getMethodPrefix(object) + "_"
             + getUnderscoreCase(method.getName()).toLowerCase();
   }

   protected String getGetType(EvdatixType.Object object) {
      String methodPrefix = getMethodPrefix(object);
      return methodPrefix + "_get_type";
   }

   protected String getGEnumValue(String token, EvdatixType.Enum enm) {
      String namespace = null;
      if (enm.getContainer() == null) {
         namespace = enm.getNamespace().replace(".", "");
      } else {
         namespace = getObjectName(enm.getContainer());
      }
      return "EVDATIX_" + (getUnderscoreCase(namespace) + "_" + token).toUpperCase();
   }

   protected String getPropertyID(EvdatixType.Object object,
                                  EvdatixType.Property property) {
      return "PROP_" + (getGInstanceName(object) + getMemberName(property)).toUpperCase();
   }

   protected String getGType(EvdatixType type) {
      if (type.isPrimitive()) {
         switch(type.getTypeId()) {
         case VOID:
            return "G_TYPE_NONE";
         case ENUM:
            return getGTypeName(type.getObject());
         case BOOLEAN:
            return "G_TYPE_BOOLEAN";
         case BYTE:
            return "G_TYPE_CHAR";
         case SHORT:
            return "G_TYPE_INT";
         case INT:
            return "G_TYPE_INT";
         case LONG:
            return "G_TYPE_INT64";
         case FLOAT:
            return "G_TYPE_FLOAT";
         case DOUBLE:
            return "G_TYPE_DOUBLE";
         case STRING:
            return "G_TYPE_STRING";
         case DATETIME:
            return "GVMOMI_TYPE_TIMEVAL";
         case TYPENAME:
            return "G_TYPE_STRING";
         case METHODNAME:
            return "G_TYPE_STRING";
         case PROPPATH:
            return "G_TYPE_STRING";
         case URI:
            return "GVMOMI_TYPE_URI";
         case BINARY:
            return "GVMOMI_TYPE_BYTE_ARRAY";
         default:
            throw new RuntimeException("C type unknown for primitive typeId " + type.getTypeId());
         }
      } else if (type.isData() || type.isManaged()){
         if (type.getObject() == null) {
            return _managedObjectType;
         } else {
            return getGTypeName(type.getObject());
         }
      } else if (type.isAny()) {
         return "G_TYPE_VALUE";
      } else {
         throw new RuntimeException("C type unknown for unexpected typeId");
      }
   }

   protected String getPadding(String name) {
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < name.length(); i++) {
         buf.append(" ");
      }
      return buf.toString();
   }

   /**
    * Collects all nested objects in a collection of objects.
    *
    * @param toCollect
    *     Collection objects in which nested objects will be collected
    *     by looking in each of the objects in this collection and
    *     then looking at the nested objects in each of those nested
    *     objects. This method will cycle through each of the nested
    *     objects and collect their nested objects.
    * @return
    *     ArrayList containing all of the requested nested objects.
    */
   protected ArrayList<EvdatixType.Object> collectNestedObjects(
                     Collection<EvdatixType.Object> toCollect) {
      ArrayList<EvdatixType.Object> collected =
         new ArrayList<EvdatixType.Object>();

      for (EvdatixType.Object parent : toCollect) {
         collected.addAll(parent.getNestedList());
         collected.addAll(collectNestedObjects(parent.getNestedList()));
      }
      return collected;
   }

   private String getVersionSuffix(Version version) {
      String versionId = version.getVersionId();
      String versionSuffix = version.getWsdlName()
                             + (versionId == null ? "" : "_" + versionId);
      return versionSuffix.replace(".", "_");
   }

   protected String getVersionQuarkName(Version version) {
      return getVersionSuffix(version).equals("") ? "" : "GVMOMI_QUARK_VERSION_" + getVersionSuffix(version).toUpperCase();
   }

   protected String getVersionName(Version version) {
      return getVersionSuffix(version).equals("") ? "" : "GVMOMI_VERSION_" + getVersionSuffix(version).toUpperCase();
   }

   protected boolean shouldEmitVersionForClass(Version version,
                                               String className) {
      if (version.getName().startsWith(className + ".") ||
          version.getName().startsWith("evdatix." + className + ".")) {
         if (version.getWsdlName().equals("")) {
            return false;  // Ignore versions with no WSDL
         }
         return true;
      }
      return false;
   }

   static List<Version> getTargetVersions() {
      Version target = VersionUtil.getTargetVersion();
      ArrayList<Version> ancestors = new ArrayList<Version>();
      for (Version cur : VersionUtil.getVersions()) {
         if (VersionUtil.isAncestor(target, cur)) {
            ancestors.add(cur);
         }
      }
      return ancestors;
   }
}
