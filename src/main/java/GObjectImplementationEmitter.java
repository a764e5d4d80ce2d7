import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Produces the C implementation of classes.
 */
class GObjectImplementationEmitter extends GObjectEmitter
{
   private ArrayList<String> _includeList;
   private String _directory;
   private String _headerDirectory;
   private String _packageName;

   GObjectImplementationEmitter(EvdatixApf apf, String directory)
   {
      super(apf);
      _directory = directory;
      _includeList = new ArrayList<String>();
      _headerDirectory = "";
   }
 
   @Override
   public boolean isBindingEmitter() { return true; }

   @Override
   public void processOptions()
   {
      for (Map.Entry<String, String> entry : _emitterOptions.entrySet()) {
        String key = entry.getKey();
        String val = entry.getValue();
        if (key.equals("include")) {
          for (String item : val.split(",")) {
            _includeList.add(item);
          }
        } else if (key.equals("header-dir")) {
          _headerDirectory = val;
        } else if (key.equals("package-name")) {
          _packageName = val;
        }
      }
   }

   /** {@inheritDoc} */
   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objectList)
   {
      // Gather the nested data objects as well.
      ArrayList<EvdatixType.Object> wholeList = new ArrayList<EvdatixType.Object>();
      wholeList.addAll(objectList);
      wholeList.addAll(collectNestedObjects(objectList));

      for (EvdatixType.Object obj : wholeList) {
         beginFile(obj);
         emitObject(obj);
         endFile(obj);
      }

      emitNameMap(wholeList);
      emitVersionMap();
      emitWrapInit(wholeList);
      emitPDef(wholeList);
      emitSubdirMk(wholeList);
   }

   private void beginFile(EvdatixType.Object obj) {
     beginFile(getCFile(obj));
     emitFileHeader();
     TreeSet<String> headers = new TreeSet<String>();
     findHeaderSet(obj, headers);
     for (String header : headers) {
        emitLine("#include " + qq(header));
     }
     emitLine();
     emitLine("#include " + qq(_headerDirectory + "/" + _packageName +
       "VersionMap.h"));
     emitLine();
   }

   private void emitObject(EvdatixType.Object obj)
   {
      if (obj instanceof EvdatixType.ManagedObject) {
        emitManagedObject((EvdatixType.ManagedObject)obj);
      } else if (obj instanceof EvdatixType.DataObject) {
        emitDataObject((EvdatixType.DataObject)obj);
      } else if (obj instanceof EvdatixType.Enum) {
        emitEnum((EvdatixType.Enum) obj);
      } else {
        throw new RuntimeException("Unexpected object type");
      }
   }
   
   private void emitDataObject(EvdatixType.DataObject obj)
   {
     emitLine("/**");
     emitLine(" * " + getGInstanceName(obj) + ":");
     emitLine(" *");
     emitComment(obj.getComment());
     emitLine(" */");
     emitLine();

     emitGDefineType(obj);
     
     if (obj.getBaseObject() == null) {
       emitSignalEnum(obj, true);
     }
     
     if (obj.hasProperties()) {
        emitPropertyIDs(obj);
        emitGetSetProperty(obj);
     }

     emitInit(obj);

     emitFinalize(obj);

     emitClassInit(obj, true);

     emitLine();
   }
   
   private void emitManagedObject(EvdatixType.ManagedObject obj)
   {
      emitLine("/**");
      emitLine(" * " + getGInstanceName(obj) + ":");
      emitLine(" *");
      emitComment(obj.getComment());
      emitLine(" */");
      emitLine();

      emitGDefineType(obj);

      if (obj.getBaseObject() == null) {
        emitSignalEnum(obj, false);
      }
      
      if (obj.hasProperties()) {
         emitPropertyIDs(obj);
         emitGetSetProperty(obj);
      }

      emitInit(obj);

      emitFinalize(obj);

      emitClassInit(obj, false);

      emitLine();

      // Implementation of each method.
      for (EvdatixType.Method method : obj.getMethodList()) {
         emitMethodImpl(method, obj);
         emitLine();
      }
   }

   private void endFile(EvdatixType.Object obj) {
     emitLine();
     emitLine("/* The End */");
     endFile();
   }
   
   private void emitEnum(EvdatixType.Enum eType)
   {
      emitLine("/**");
      emitLine(" * " + getGInstanceName(eType) + ":");
      emitLine(" *");
      emitComment(eType.getComment());
      emitLine(" */");
      emitLine();

      emitLine("GType ");
      emitLine(getGetType(eType) + "(void)");
      emitLine("{");
      indent();
      emitLine("static GType eType = 0;");
      emitLine("static const gchar *wsdlName = " +
               qq(eType.getWsdlName()) + ";");
      emitLine("if (G_UNLIKELY(eType == 0)) {");
      indent();
      emitLine("static const GEnumValue values[] = {");
      indent();
      for (String val : eType.getValueList()) {
         String gval = getGEnumValue(val, eType);
         emitLine("{ " + gval + ", \"" + gval + "\", \"" + val + "\", },");
      }
      emitLine("{ 0, NULL, NULL, },");
      unindent();
      emitLine("};");
      emitLine("eType = g_enum_register_static(" +
                qq(getGInstanceName(eType)) + ", values);");
      emitLine();
      emitLine("g_type_set_qdata(eType, GVMOMI_QUARK_WSDLNAME, " +
               "(gpointer)wsdlName);");
      unindent();
      emitLine("}");
      emitLine("return eType;");
      unindent();
      emitLine("}");
      emitLine();
   }
   
   private void emitGDefineType(EvdatixType.Object obj)
   {
     String base = "G_TYPE_OBJECT";
     if (obj instanceof EvdatixType.ManagedObject) {
        base = "G_TYPE_INITIALLY_UNOWNED"; 
     }

     if (obj.getBaseObject() != null) {
        base = getGTypeName(obj.getBaseObject());
     }

     emitLine("G_DEFINE_TYPE_WITH_CODE(" + getGInstanceName(obj) + ", " +
              getMethodPrefix(obj) + ", " + base + ", \\");
     emitLine("                        static const gchar *wsdlName = " +
              qq(obj.getWsdlName()) + "; \\");
     emitLine("                        g_type_set_qdata(g_define_type_id, " +
              "GVMOMI_QUARK_WSDLNAME, (gpointer)wsdlName););");
     emitLine();
   }

   private void emitPropertyIDs(EvdatixType.Object obj)
   {
     if (!obj.hasProperties()) {
        return;
     }
     
     emitLine("enum {");
     indent();
     emitLine("PROP_" + getGInstanceName(obj).toUpperCase() + "_0,");
     for (EvdatixType.Property prop : obj.getPropertyList()) {
       emitLine(getPropertyID(obj, prop) + ",");
     }
     unindent();
     emitLine("};");
     emitLine();
   }
   
   private void emitPropertyMethod(EvdatixType.Object obj, boolean setter)
   {
     String funcDef = getMethodPrefix(obj) +
                      (setter ? "_set" : "_get") +
                      "_property(";
     String pad = getPadding(funcDef);
     
     emitLine("static void");
     emitLine(funcDef + "GObject *self,");
     emitLine(pad + "guint prop_id,");
     emitLine(pad + (setter ? "const " : "") + "GValue *value,");
     emitLine(pad + "GParamSpec *pspec)");
     emitLine("{");
     indent();
     emitLine(getGInstanceName(obj) + "* obj = " + getGTypeCast(obj) + "(self);");
     emitLine();
     emitLine("switch (prop_id) {");
     
     for (EvdatixType.Property prop : obj.getPropertyList()) {
        emitLine("case " + getPropertyID(obj, prop) + ":");
        indent();
        if (setter) {
           emitParamSetImpl(prop, getBaseGTypeCast(obj));
        } else {
           emitParamGetImpl(prop, getBaseGTypeCast(obj));
        }
        emitLine("break;");
        unindent();
     }

     emitLine("default:");
     indent();
     emitLine("g_warning(\"Invalid property %d on object of type %s.\\n\", prop_id, " + qq(getGInstanceName(obj)) + ");");
     emitLine("break;");
     unindent();
     emitLine("}");
     unindent();
     emitLine("}");
     emitLine();
   }

   private void emitGetSetProperty(EvdatixType.Object obj)
   {
      if (!obj.hasProperties()) {
        return;
      }
      
      emitPropertyMethod(obj, false);
      emitPropertyMethod(obj, true);
   }

   private void emitClassInit(EvdatixType.Object obj, boolean dataObject) {
      emitLine("static void");
      emitLine(getMethodPrefix(obj) + "_class_init(" +
               getGClassName(obj) + " *klass)");
      emitLine("{");
      indent();
      if (obj.hasProperties()) {
         emitLine("GParamSpec *paramSpec;");
      }
      emitLine("GObjectClass *object_class = G_OBJECT_CLASS(klass);");
      emitLine();

      emitLine(getMethodPrefix(obj) + "_parent_class = " +
               "g_type_class_peek_parent(klass);");
      emitLine();
      emitLine("object_class->finalize = " + getMethodPrefix(obj) + "_finalize;");
      emitLine();

      
      if (obj.hasProperties()) {
         emitLine("object_class->get_property = " +
                  getMethodPrefix(obj) + "_get_property;");
         emitLine("object_class->set_property = " +
                  getMethodPrefix(obj) + "_set_property;");
         emitLine();
      }
      
      for (EvdatixType.Property prop : obj.getPropertyList()) {
         emitParamSpec(prop, obj, dataObject);
         String funcDef = "g_object_class_install_property(";
         String pad = getPadding(funcDef);
         emitLine(funcDef + "object_class,");
         emitLine(pad + getPropertyID(obj, prop) + ",");
         emitLine(pad + "paramSpec);");
         emitLine();
      }
      
      if (obj.getBaseObject() == null) {
        if (!dataObject) {
           emitLeaveImpl(obj);
        }
        emitArrayNotifyImpl(obj);
      }
      
      unindent();
      emitLine("}");
      emitLine();
   }

   private void emitInit(EvdatixType.Object obj)
   {
      emitLine("static void");
      emitLine(getMethodPrefix(obj) + "_init(" + getGInstanceName(obj) +
               " *self)");
      emitLine("{");
      indent();

      if (obj.hasProperties() == true) {
         emitLine();
         for (EvdatixType.Property prop : obj.getPropertyList()) {
            emitParamInit(prop);
         }
      }
      unindent();
      emitLine("}");
      emitLine();
   }

   private void emitFinalize(EvdatixType.Object obj)
   {
      emitLine("static void");
      emitLine(getMethodPrefix(obj) + "_finalize(GObject *self)");
      emitLine("{");
      indent();

      if (needsParamFinalize(obj) == true) {
         emitLine(getGInstanceName(obj) + "* obj;");
         emitLine("obj = " + getGTypeCast(obj) + "(self);");
         emitLine();
         
         for (EvdatixType.Property prop : obj.getPropertyList()) {
            emitParamFinalize(prop, getBaseGTypeCast(obj));
         }
      }
      if (obj.getBaseObject() == null) {
         if (obj instanceof EvdatixType.ManagedObject) {
            emitLine("g_free(" + getGTypeCast(obj) + "(self)->instanceID);");
         } else if (obj.isFault()) {
            emitLine("g_free(" + getGTypeCast(obj) + "(self)->code);");
            emitLine("g_free(" + getGTypeCast(obj) + "(self)->string);");
         }
      }

      emitLine();
      emitLine("G_OBJECT_CLASS(" + getMethodPrefix(obj) +
               "_parent_class)->finalize(self);");
      unindent();
      emitLine("}");
      emitLine();
   }

   private void emitParamSpec(EvdatixType.Property prop, EvdatixType.Object obj, boolean dataObject)
   {
      EvdatixType type = prop.getType();
      String flags = "G_PARAM_READWRITE";
      if (type.isOptional()) {
         flags += " | GVMOMI_PARAM_OPTIONAL";
      }
      
      emitLine("/**");
      emitLine(" * " + getGInstanceName(obj) + ":" + prop.getName() + ":");
      emitLine(" *");
      if (type.isArray()) {
         emitLine(" * " + getTypeDesc(type));
         emitLine(" *");
      }
      emitComment(prop.getComment());
      emitLine(" */");
      
      if (type.isArray()) {
         String funcDef = "paramSpec = g_param_spec_boxed(";
         String pad = getPadding(funcDef);
         emitLine(funcDef + qq(prop.getName()) + ",");
         emitLine(pad + qq("") + ",");
         emitLine(pad + qq("Array of '" + getTrueTypeString(type) + "'") + ",");
         emitLine(pad + "G_TYPE_ARRAY,");
         emitLine(pad + flags + ");");
      } else {
         switch (type.getTypeId()) {
            case BOOLEAN: {
               String funcDef = "paramSpec = g_param_spec_boolean(";
               String pad = getPadding(funcDef);
               emitLine(funcDef + qq(prop.getName()) + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + "FALSE,"); 
               emitLine(pad + flags + ");");
            }
            break;

            case BYTE: {
               String funcDef = "paramSpec = g_param_spec_char(";
               String pad = getPadding(funcDef);
               emitLine(funcDef + qq(prop.getName()) + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + "G_MININT8,");
               emitLine(pad + "G_MAXINT8,");
               emitLine(pad + "0,");
               emitLine(pad + flags + ");");
            }
            break;

            case SHORT: {
               String funcDef = "paramSpec = g_param_spec_int(";
               String pad = getPadding(funcDef);
               emitLine(funcDef + qq(prop.getName()) + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + "G_MININT16,");
               emitLine(pad + "G_MAXINT16,");
               emitLine(pad + "0,");
               emitLine(pad + flags + ");");
            }
            break;

            case INT: {
               String funcDef = "paramSpec = g_param_spec_int(";
               String pad = getPadding(funcDef);
               emitLine(funcDef + qq(prop.getName()) + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + "G_MININT32,");
               emitLine(pad + "G_MAXINT32,");
               emitLine(pad + "0,");
               emitLine(pad + flags + ");");
            }
            break;

            case LONG: {
               String funcDef = "paramSpec = g_param_spec_int64(";
               String pad = getPadding(funcDef);
               emitLine(funcDef + qq(prop.getName()) + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + "G_MININT64,");
               emitLine(pad + "G_MAXINT64,");
               emitLine(pad + "0,");
               emitLine(pad + flags + ");");
            }
            break;

            case FLOAT: {
               String funcDef = "paramSpec = g_param_spec_float(";
               String pad = getPadding(funcDef);
               emitLine(funcDef + qq(prop.getName()) + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + "-G_MAXFLOAT,");
               emitLine(pad + "G_MAXFLOAT,");
               emitLine(pad + "0.0,");
               emitLine(pad + flags + ");");
            }
            break;

            case DOUBLE: {
               String funcDef = "paramSpec = g_param_spec_double(";
               String pad = getPadding(funcDef);
               emitLine(funcDef + qq(prop.getName()) + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + "-G_MAXDOUBLE,");
               emitLine(pad + "G_MAXDOUBLE,");
               emitLine(pad + "0.0,");
               emitLine(pad + flags + ");");
            }
            break;

            case TYPENAME:
            case METHODNAME:
            case PROPPATH:
            case STRING: {
               String funcDef = "paramSpec = g_param_spec_string(";
               String pad = getPadding(funcDef);
               emitLine(funcDef + qq(prop.getName()) + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + flags + ");");
            }
            break;

            case ENUM: {
               String funcDef = "paramSpec = g_param_spec_enum(";
               String pad = getPadding(funcDef);
               emitLine(funcDef + qq(prop.getName()) + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + getGTypeName(type.getObject()) + ",");
               emitLine(pad + "0,");
               emitLine(pad + flags + ");");
            }
            break;

            case DATA:
            case MANAGED: {
               String nickname = "";
               String blurb = "";
               String boxedType = "";
               if (type.getObject() == null) {
                  boxedType = "EVDATIX_TYPE_VMOMI_MANAGED_OBJECT";
               } else {
                  boxedType = getGTypeName(type.getObject());
               }
               String funcDef = "paramSpec = g_param_spec_object(";
               String pad = getPadding(funcDef);
               emitLine(funcDef + qq(prop.getName()) + ",");
               emitLine(pad + qq(nickname) + ",");
               emitLine(pad + qq(blurb) + ",");
               emitLine(pad + boxedType + ",");
               emitLine(pad + flags + ");");
            }
            break;

            case URI: {
               String funcDef = "paramSpec = g_param_spec_boxed(";
               String pad = getPadding(funcDef);
               emitLine(funcDef + qq(prop.getName()) + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + "GVMOMI_TYPE_URI,");
               emitLine(pad + flags + ");");
            }
            break;

            case DATETIME: {
               String funcDef = "paramSpec = g_param_spec_boxed(";
               String pad = getPadding(funcDef);
               emitLine(funcDef + qq(prop.getName()) + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + "GVMOMI_TYPE_TIMEVAL,");
               emitLine(pad + flags + ");");
            }
            break;

            case BINARY: {
               String funcDef = "paramSpec = g_param_spec_boxed(";
               String pad = getPadding(funcDef);
               emitLine(funcDef + qq(prop.getName()) + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + "GVMOMI_TYPE_BYTE_ARRAY,");
               emitLine(pad + flags + ");");
            }
            break;

            case ANY: {
               String funcDef = "paramSpec = g_param_spec_boxed(";
               String pad = getPadding(funcDef);
               emitLine(funcDef + qq(prop.getName()) + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + qq("") + ",");
               emitLine(pad + "G_TYPE_VALUE,");
               emitLine(pad + flags + ");");
            }
            break;

            default:
               throw new RuntimeException("Invalid type");
         }
      }

      // Set the version quark on the param spec.
      String quark = getVersionName(prop.getVersion());
      if (quark.equals("")) {
         quark = "GVMOMI_VERSION_VIM0"; 
      }
      emitLine("g_param_spec_set_qdata(paramSpec, GVMOMI_QUARK_VERSION, (gpointer)" +
               quark + ");");

      // If it is an array, we also set the type of the elements on the param
      // spec.
      if (type.isArray()) {
         emitLine("g_param_spec_set_qdata(paramSpec, GVMOMI_QUARK_ARRAYTYPE, " +
                  "(gpointer)" + getGType(type) + ");");
      }
   }

   private void emitGValueSet(EvdatixType type, String target, String value, boolean optional, boolean init) {
      String gType = "";
      String gTypeFunc = "";
      boolean primitive = false;
      boolean indirect = false;

      gType = getGType(type);
      if (type.isArray()) {
        emitLine("/* Array of '" + getTrueTypeString(type) + "' */");
        gTypeFunc = "boxed";
        gType = "G_TYPE_ARRAY";
      } else {
        switch (type.getTypeId()) {
          case BOOLEAN:
            gTypeFunc = "boolean";
            primitive = true;
            break;

          case BYTE:
              gTypeFunc = "schar";
              primitive = true;
              break;

          case SHORT:
          case INT:
            gTypeFunc = "int";
            primitive = true;
            break;

          case LONG:
            gTypeFunc = "int64";
            primitive = true;
            break;

          case FLOAT:
            gTypeFunc = "float";
            primitive = true;
            break;

          case DOUBLE:
            gTypeFunc = "double";
            primitive = true;
            break;

          case TYPENAME:
          case METHODNAME:
          case PROPPATH:
          case STRING:
            gTypeFunc = "string";
            break;

          case ENUM:
            gTypeFunc = "enum";
            primitive = true;
            break;

          case DATA:
          case MANAGED:
            gTypeFunc = "object";
            break;

          case URI:
          case DATETIME:
          case BINARY:
            gTypeFunc = "boxed";
            break;

          case ANY:
            gTypeFunc = "boxed";
            indirect = true;
            break;

          default:
            throw new RuntimeException("Invalid type");
        }
      }

      String prefix = "";
      if (indirect) {
         prefix = "&";
      } else if (optional && primitive) {
         prefix = "*";
      }

      if (init) {
         emitLine("g_value_init(" + target + ", " + gType + ");");
      }
      emitLine("g_value_set_" + gTypeFunc + "(" + target + ", " + prefix + value + ");");
   }

   private void emitParamGetImpl(EvdatixType.Property prop, String baseCast)
   {
      EvdatixType type = prop.getType();
      String name = "obj->" + getMemberName(prop);

      if (type.isManaged()) {
        if (type.isArray()) {
          emitGetManagedObjectArray(name, baseCast);
        } else {
          emitGetManagedObject(name, name + "_managed_type", "value", baseCast);
        }
      } else if (type.isAny()) {
        if (type.isArray()) {
          emitLine("if (" + name + "_managed_type" + ") {");
          indent();
          emitGetManagedObjectArray(name, baseCast);
        } else {
          emitLine("if (" + name + "_managed_type" + " != " + "G_TYPE_INVALID" + ") {");
          indent();
          emitLine("const gchar *instanceID = g_value_get_string(&" + name + ");");
          emitLine("GValue moValue = { 0, };");
          emitLine("g_value_init(&moValue, " + name + "_managed_type" + ");");
          emitGetManagedObject("instanceID", name + "_managed_type", "&moValue", baseCast);
          emitGValueSet(type, "value", "moValue", false, false);
          emitLine("g_value_unset(&moValue);");
        }
        unindent();
        emitLine("} else {");
        indent();
        emitGValueSet(type, "value", name, false, false);
        unindent();
        emitLine("}");
      } else {
         emitGValueSet(type, "value", name, false, false);
      }
   }

   private void emitParamSetImpl(EvdatixType.Property prop, String baseCast)
   {
      EvdatixType type = prop.getType();
      String name = "obj->" + getMemberName(prop);
      
      emitParamFinalize(prop, baseCast);

      if (type.isArray()) {
        emitLine("/* Array of '" + getTrueTypeString(type) + "' */");
        if (type.isManaged()) {
          emitLine("{");
          indent();
          emitSetManagedObjectArray(name, baseCast);
          unindent();
          emitLine("}");
        } else if (type.isAny()) {
          emitLine("{");
          indent();
          emitLine("GArray *array = g_value_get_boxed(value);");
          emitLine("if (array->len > 0 &&\n" +
                   "    G_VALUE_HOLDS(&g_array_index(array, GValue, 0), " +
                   "EVDATIX_TYPE_VMOMI_MANAGED_OBJECT)) {");
          indent();
          emitSetManagedObjectArray(name, baseCast);
          unindent();
          emitLine("} else {");
          indent();
          emitLine(name + " = g_value_dup_boxed(value);");
          unindent();
          emitLine("}");
          unindent();
          emitLine("}");
        } else {
          emitLine(name + " = g_value_dup_boxed(value);");
        }
      } else {
        switch (type.getTypeId()) {
          case BOOLEAN:
            emitLine(name + " = g_value_get_boolean(value);");
            break;

          case BYTE:
            emitLine(name + " = g_value_get_schar(value);");
            break;

          case SHORT:
          case INT:
           emitLine(name + " = g_value_get_int(value);");
           break;

          case LONG:
           emitLine(name + " = g_value_get_int64(value);");
           break;

          case FLOAT:
           emitLine(name + " = g_value_get_float(value);");
           break;

          case DOUBLE:
            emitLine(name + " = g_value_get_double(value);");
            break;

          case TYPENAME:
          case METHODNAME:
          case PROPPATH:
          case STRING:
            emitLine(name + " = g_value_dup_string(value);");
            break;

          case ENUM:
            emitLine(name + " = g_value_get_enum(value);");
            break;

          case DATA: {
            String gTypeCast = getGTypeCast(type.getObject());
            if (type.isLink()) {
              emitLine(name + " = " + gTypeCast +
                "(g_value_get_object(value));");
            } else {
              emitLine(name + " = " + gTypeCast +
                "(g_value_dup_object(value));");
            }
            break;
          }

          case MANAGED:
            emitLine("{");
            indent();
            emitSetManagedObject(name, "value", baseCast, true);
            unindent();
            emitLine("}");
            break;

          case URI:
          case DATETIME:
          case BINARY:
            emitLine(name + " = g_value_dup_boxed(value);");
            break;

          case ANY:
            emitLine("{");
            indent();
            emitLine("GValue *newValue = (GValue *)g_value_get_boxed(value);");
            emitLine();
            emitLine("if (G_IS_VALUE(newValue)) {");
            indent();
            emitLine("if (G_VALUE_HOLDS(newValue, EVDATIX_TYPE_VMOMI_MANAGED_OBJECT)) {");
            indent();
            emitLine("gchar *instanceID = NULL;");
            emitSetManagedObject("instanceID", "newValue", baseCast, false);
            // We type it as a string.  If we make our own managed types,
            // we'll need to make a new 'instance of' property.
            emitLine("g_value_init(&" + name + ", G_TYPE_STRING);");
            emitLine("g_value_take_string(&" + name + ", instanceID);");
            emitLine(name + "_managed_type" + " = " +
                            "G_VALUE_TYPE(newValue);");
            unindent();
            emitLine("} else {");
            indent();
            emitLine("g_value_init(&" + name + ", G_VALUE_TYPE(newValue));");
            emitLine("g_value_copy(newValue, &" + name + ");");
            unindent();
            emitLine("}");
            unindent();
            emitLine("}");
            unindent();
            emitLine("}");
            break;

          default:
            throw new RuntimeException("Invalid type");
        }
      }

      if (type.isOptional()) {
        emitLine("g_object_set_data(self, " + qq(getMemberName(prop)) +
                   ", (gpointer)(TRUE));");
      }
   }

   private void emitParamInit(EvdatixType.Property prop)
   {
      EvdatixType type = prop.getType();
      
      if (type.isArray()) {
         // Nothing to do.
      } else {
         switch (type.getTypeId()) {
           case BOOLEAN:
           case BYTE:
           case SHORT:
           case INT:
           case LONG:
           case FLOAT:
           case DOUBLE:
           case TYPENAME:
           case METHODNAME:
           case PROPPATH:
           case STRING:
           case ENUM:
           case DATA:
           case MANAGED:
           case URI:
           case DATETIME:
           case BINARY:
           case ANY:
              break;
           default:
              throw new RuntimeException("Invalid type");
          }
      }
  }

   private boolean needsParamFinalize(EvdatixType.Object obj)
   {
      for (EvdatixType.Property prop : obj.getPropertyList()) {
         EvdatixType type = prop.getType();
         
         if (type.isArray()) {
            return true;
         }

         switch (type.getTypeId()) {
            case TYPENAME:
            case METHODNAME:
            case PROPPATH:
            case STRING:
            case DATA:
            case MANAGED:
            case URI:
            case DATETIME:
            case BINARY:
            case ANY:
               return true;

            default:
               // Nothing to do...
            }
      }

      return false;
   }

   private void emitParamFinalize(EvdatixType.Property prop, String baseCast)
   {
      EvdatixType type = prop.getType();
      String name = "obj->" + getMemberName(prop);
      
      if (type.isArray()) {
         emitLine("if (" + name + ") {");
         indent();
         if (type.isManaged()) {
           emitFinalizeManagedObjectArray(name, baseCast);
         } else if (type.isAny()) {
           emitLine("if (" + name + "_managed_type" + ") {");
           indent();
           emitFinalizeManagedObjectArray(name, baseCast);
           unindent();
           emitLine("}");
         }
         emitLine("g_array_unref(" + name + ");");
         emitLine(name + " = NULL;");
         unindent();
         emitLine("}");
      } else {
         switch (type.getTypeId()) {
            case BOOLEAN:
            case BYTE:
            case SHORT:
            case INT:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case ENUM:
               // Nothing to do.
               break;
            case TYPENAME:
            case METHODNAME:
            case PROPPATH:
            case STRING:
            case URI:
            case DATETIME:
               emitLine("g_free(" + name + ");");
               break;
            case DATA: {
              if (!type.isLink()) {
                emitLine("if (" + name + ") {");
                indent();
                emitLine("g_object_unref(" + name + ");");
                unindent();
                emitLine("}");
              }
              break;
            }
            case MANAGED: {
              emitFinalizeManagedObject(name, baseCast, true);
              emitLine(name + "_managed_type" + " = " + getGType(type) + ";");
              break;
            }
            case BINARY:
               emitLine("if (" + name + ") {");
               indent();
               emitLine("g_byte_array_free(" + name + ", TRUE);");
               unindent();
               emitLine("}");
               break;
            case ANY: {
               emitLine("if (G_IS_VALUE(&" + name + ")) {");
               indent();
               emitLine("if (" + name + "_managed_type" + " != " +
                          "G_TYPE_INVALID" + ") {");
               indent();
               emitLine("const gchar *instanceID = g_value_get_string(&" + name + ");");
               emitFinalizeManagedObject("instanceID", baseCast, false);
               emitLine(name + "_managed_type" + " = " + "G_TYPE_INVALID;");
               unindent();
               emitLine("}");
               emitLine("g_value_unset(&" + name + ");");
               unindent();
               emitLine("}");
               break;
            }
            default:
               throw new RuntimeException("Invalid type");

         }
      }
   }

   private void emitMethodImpl(EvdatixType.Method method, EvdatixType.Object obj) {

      String funcDef =  "gvmomi_session_invoke_method(";
      String pad = getPadding(funcDef);

      emitMethodComment(method, obj);
      
      emitLine(formatMethodDef(method, obj));
      emitLine("{");
      indent();

      for (EvdatixType.Parameter param : method.getParameterList()) {
         emitLine("GValue " + param.getName() + "Value = { 0, };");
      }
      emitLine();

      for (EvdatixType.Parameter param : method.getParameterList()) {
        if (param.getType().isOptional()) {
          emitLine("if (" + param.getName() + " != NULL) {");
          indent();
          emitGValueSet(param.getType(), "&" + param.getName() + "Value", param.getName(), true, true);
          unindent();
          emitLine("}");
        } else {
          emitGValueSet(param.getType(), "&" + param.getName() + "Value", param.getName(), false, true);
        }
      }
      emitLine();

      emitLine("if (listener) {");
      indent();
      if (method.isTask()) {
         emitLine("gvmomi_listener_set_return_type(listener, " +
                    "EVDATIX_TYPE_VIM_TASK, FALSE);");
      } else {
        emitLine("gvmomi_listener_set_return_type(listener, " +
                   getGType(method.getReturnType()) + ", " +
                   (method.getReturnType().isArray() ? "TRUE" : "FALSE") +
                 ");");
      }
      unindent();
      emitLine("}");
      emitLine();
      emitLine(funcDef + "EVDATIX_VMOMI_MANAGED_OBJECT" + "(evdatixObj)->session,");
      emitLine(pad + "G_OBJECT(evdatixObj),");
      emitLine(pad + qq(method.getWsdlName()) + ",");
      emitLine(pad + "listener,");
      for (EvdatixType.Parameter param : method.getParameterList()) {
         emitLine(pad + qq(param.getName()) + ",");
         emitLine(pad + "&" + param.getName() + "Value,");
      }
      emitLine(pad + "NULL);");
      emitLine();

      for (EvdatixType.Parameter param : method.getParameterList()) {
         if (param.getType().isOptional()) {
           emitLine("if (" + param.getName() + " != NULL) {");
           indent();
         }
         emitLine("g_value_unset(&" + param.getName() + "Value);");
         if (param.getType().isOptional()) {
           unindent();
           emitLine("}");
         }
      }
      unindent();
      emitLine("}");
   }

   private void emitComment(String comment) {
      if (comment != null) {
         comment = comment.trim();
         if (comment.isEmpty()) {
            comment = null;
         }
      }

      Pattern pattern = Pattern.compile("\r\n?|\n");
      if (comment != null) {
         comment = comment.replaceAll("<[^>]*>", "");
         String[] lines = pattern.split(comment);
         for (String line : lines) {
            emitLine(" * " + line);
         }
      }
   }
   
   private void emitMethodComment(EvdatixType.Method method, EvdatixType.Object obj)
   {
      String comment = method.getComment();
      if (comment != null) {
         comment = comment.trim();
         if (comment.isEmpty()) {
            comment = null;
         }
      }
      String main = null;
      Hashtable<String, String> throwMap = new Hashtable<String, String>();
      Hashtable<String, String> paramMap = new Hashtable<String, String>();
      String ret = null;
      
      Pattern newlinePattern = Pattern.compile("(\r\n?|\n)");
      // process the comment to build the output comment
      String outcomment = "";
      if (comment != null) {
         comment = comment.replaceAll("<p>", "@para");
         comment = comment.replaceAll("<[^>]*>", "");
         
         String[] lines = newlinePattern.split(comment);
         
         // break it up lines to seperate tags
         for (String line : lines) {
            line = line.replaceAll("Returns","Return-s");
            outcomment = outcomment + line + "\n";
         }
         
         Pattern infoPattern = Pattern.compile("(.+?)" +
                                               "((@param|@throws|@return|@para|@see|\\z).*)",
                                               Pattern.DOTALL);
         Matcher infoMatcher = infoPattern.matcher(outcomment);
         
         // gather the tags
         if (infoMatcher.find())
         {
            main = infoMatcher.group(1); // the description
            String tags = infoMatcher.group(2); // all the tags
            
            Pattern tagPattern = Pattern.compile("(@param|@throws|@task|@return|@para|@see)(.+?)(?=@param|@throws|@task|@return|@para|@see|\\z)",
                                                 Pattern.DOTALL);
            Matcher tagMatcher = tagPattern.matcher(tags);
            while(tagMatcher.find()) {
               String tag = tagMatcher.group(1); // the tag
               String data = tagMatcher.group(2).trim(); // the data
               
               if (tag.equals("@param")) {
                  Pattern p = Pattern.compile("(.+?)[\\s](.*)", Pattern.DOTALL);
                  Matcher m = p.matcher(data);
                  if (m.find()) {
                     paramMap.put(m.group(1).trim(), m.group(2).trim());
                  }
               }
               else if (tag.equals("@throws")) {
                  Pattern p = Pattern.compile("(.+?)[\\s](.*)", Pattern.DOTALL);
                  Matcher m = p.matcher(data);
                  if (m.find()) {
                     throwMap.put(m.group(1).trim(), m.group(2).trim());
                  }
               }
               else if (tag.equals("@return")) {
                  ret = data;
               }
               else if (tag.equals("@task")) {
                  // @task tags are ignored
               }
               else if (tag.equals("@see")) {
                  // just exchange with para and italicize the see label
                  main = main + "<para/>\n<i>See:</i> " + data;
               }
               else if (tag.equals("@para")) {
                  // just exchange with hard paragraph break
                  main = main + "<para/>\n" + data;
               }
            }
         }
      }
      
      // build the function def comment
      emitLine("/**");
      emitLine(" * " + getMethodName(method, obj) + ":");
      emitLine(" * @evdatixObj: self (#" + getGInstanceName(obj) + ")");
      for (EvdatixType.Parameter param : method.getParameterList()) {
         emitLine(" * @" + param.getName() + ": #" + getTypeDesc(param.getType()) +
                  " " + (param.getType().isOptional() ? "(Optional)" : ""));
         String v = paramMap.get(param.getName());
         if (v == null) {
            emitLine(" *      " + "Undocumented.");
         } else {
            Matcher newlineMatcher = newlinePattern.matcher(v);
            emitLine(" *      " + newlineMatcher.replaceAll("$1 * "));
         }         
      }
      emitLine(" * @listener: #GVmomiListener to receive completion and update events");
      emitLine(" *");
      if (main == null) {
         emitLine(" *   Method is undocumented.");
      } else {
         Matcher newlineMatcher = newlinePattern.matcher(main);
         emitLine(" *   " + newlineMatcher.replaceAll("$1 * "));
      }
      emitLine(" *");
      emitLine(" * WSDL Name: " + qq(method.getWsdlName()));
      emitLine(" *");
      emitLine(" * Faults thrown:");
      emitLine(" * <itemizedlist>");
      for (EvdatixType.DataObject dobj : method.getFaultList()) {
        emitLine(" * <listitem>" + dobj.getClassName() + ": #" + getGInstanceName(dobj));
        String v = throwMap.get(dobj.getClassName());
        if (v == null) {
          emitLine(" *      " + "Undocumented.</listitem>");
        } else {
          Matcher newlineMatcher = newlinePattern.matcher(v);
          emitLine(" *      " + newlineMatcher.replaceAll("$1 * ") + "</listitem>");
        }         
      }
      emitLine(" * </itemizedlist>");
      emitLine(" *");
      emitLine(" * Return type: #" + getTypeDesc(method.getReturnType()));
      if (!getTypeDesc(method.getReturnType()).equals("void") && ret == null) {
         emitLine(" *   Return type is undocumented.");
      } else if (ret != null) {
         Matcher newlineMatcher = newlinePattern.matcher(ret);
         emitLine(" *   " + newlineMatcher.replaceAll("$1 * "));
      }
      
      if (method.isInternal())
      {
         emitLine(" *");
         emitLine(" * This is an internal method.\n");
      }
      emitLine(" */");
      emitLine();
   }

   private String getHeaderFile(EvdatixType.Object obj) {
      return getHeaderFile(obj, _headerDirectory);
   }

   private void findHeaderSet(EvdatixType.Object obj, TreeSet<String> headers) {
      String header = getHeaderFile(obj);
      if (headers.contains(header)) {
        return;
      }
      headers.add(header);
      for (EvdatixType.Object object : obj.getAllDependencies()) {
        findHeaderSet(object, headers);
      }
   }

   private String getCFile(EvdatixType.Object obj, String directory) {
     String name = getQualifiedClassName(obj);
     if (name.startsWith("::")) {
        name = name.replaceFirst("::", "");
     }
     name = name.replaceAll("::", "") + ".c";
     if (directory.length() > 0) {
        name = directory + "/" + name;
     }
     return name;
   }

   private String getCFile(EvdatixType.Object obj) {
     return getCFile(obj, _directory);
   }

   private void emitNameMap(ArrayList<EvdatixType.Object> objList) {
     beginFile(_directory + "/nameMap.c");
     emitFileHeader();
     emitLine("#include " + qq(_headerDirectory + "/" + _packageName +
       "NameMap.h"));
     emitLine();
     for (EvdatixType.Object obj : objList) {
       if (obj.getContainer() == null) {
         emitLine("#include " + qq(getHeaderFile(obj)));
       }
     }
     emitLine();
     emitLine("void");
     emitLine("evdatix_" + _packageName + "_populate_name_map(GHashTable *table)");
     emitLine("{");
     indent();
     emitLine("GType type;");
     emitLine("const gchar *name;");
     for (EvdatixType.Object obj : objList) {
       emitLine();
       emitLine("type = " + getGTypeName(obj) + ";");
       emitLine("name = g_type_get_qdata(type, GVMOMI_QUARK_WSDLNAME);");
       emitLine("g_hash_table_insert(table, (gpointer)name, (gpointer)type);");
     }
     unindent();
     emitLine("}");
     emitLine();
     endFile();
   }

   private void emitVersionEntry(Version baseVersion, String wsdlName,
      String verName, String taskReturnType) {
        
     emitLine("entry = g_new(GVmomiVersionEntry, 1);");
     emitLine("entry->evdatixName = " + verName + ";");
     emitLine("entry->taskReturnType = " + taskReturnType + ";");
     emitLine("entry->versions = g_ptr_array_new();");
     for (Version version : getTargetVersions()) {
       if (!VersionUtil.isAncestor(baseVersion, version)) {
         continue;
       }
       String targetVerName = version.getName().replace(".", "") + "wsdl";
       emitLine("g_ptr_array_add(entry->versions, (gpointer)" +
         targetVerName + ");");
     }
     emitLine("g_hash_table_insert(table, (gpointer)" + wsdlName +
       ", (gpointer)entry);");
     emitLine();
   }

   private void emitVersionMap() {
     EvdatixType taskReturnType = EvdatixType.Method.taskReturnType();
     String taskReturnTypeName = (taskReturnType == null) ? "G_TYPE_NONE" :
       getGTypeName(taskReturnType.getObject());
     List<Version> versions = getTargetVersions();
     String verName;
     String verVal;
     beginFile(_directory + "/versionMap.c");
     emitFileHeader();
     emitLine("#include " + qq(_headerDirectory + "/" + _packageName +
       "VersionMap.h"));
     emitLine("#include " + qq("gvmomi/gvmomiInt.h"));

     if (taskReturnType != null) {
       emitLine("#include " + qq(getHeaderFile(taskReturnType.getObject())));
     }

     emitLine();
     for (Version version : versions) {
       verName = version.getName().replace(".", "");
       verVal = version.getVersionId();
       emitLine("static const gchar *" + verName + " = " +
         qq(version.getName()) + ";");
       emitLine("static const gchar *" + verName + "wsdl = " +
         qq(version.getWsdlName() + ((verVal == null) ? "" : "/" + verVal)) + ";");

       if (VersionUtil.isDefault(version)) {
         emitLine("static const gchar *" + verName + "Legacy = " +
           qq(version.getWsdlName()) + ";");
       }
     }
     emitLine();
     emitLine("void");
     emitLine("evdatix_" + _packageName + "_populate_version_map(GHashTable *table)");
     emitLine("{");
     indent();
     emitLine("GVmomiVersionEntry *entry = NULL;");
     emitLine();

     for (Version version : versions) {
        verName = version.getName().replace(".", "");
        verVal = verName +  "wsdl";
        emitVersionEntry(version, verVal, verName, taskReturnTypeName);
        if (VersionUtil.isDefault(version)) {
          verVal = verName +  "Legacy";
          emitVersionEntry(version, verVal, verName, taskReturnTypeName);
        }
      }
     unindent();
     emitLine("}");
     emitLine();

     // Emit version quarks.
     for (Version version : versions) {
        if (!shouldEmitVersionForClass(version, _packageName)) {
          continue;
        }
        verName = version.getName().replace(".", "") +  "wsdl";
        String qName = getVersionQuarkName(version);
        emitLine("GQuark");
        emitLine(qName.toLowerCase() + "(void)");
        emitLine("{");
        indent();
        emitLine("return g_quark_from_static_string(" + verName + ");");
        unindent();
        emitLine("}");
        emitLine();
     }
     
     endFile();
   }

   private void emitPDef(ArrayList<EvdatixType.Object> objList) {
      beginFile(_directory + "/exports.pdef");

      emitLine("# Generated File. Do not Edit");
      emitLine();

      // Type exports.
      indent();
      for (EvdatixType.Object obj : objList) {
         emitLine(getGetType(obj));
         if (obj instanceof EvdatixType.ManagedObject) {
            indent();
            for (EvdatixType.Method method : ((EvdatixType.ManagedObject)obj).getMethodList()) {
              emitLine(getMethodName(method, obj));
            }
            unindent();
         }
         emitLine();
      }

      // Version exports.
      for (Version version : getTargetVersions()) {
        if (!shouldEmitVersionForClass(version, _packageName)) {
          continue;
        }
        emitLine(getVersionQuarkName(version).toLowerCase());
      }
      unindent();
      
      endFile();
   }

   private void emitSubdirMk(ArrayList<EvdatixType.Object> objList) {
      beginFile(_directory + "/Subdir.mk");

      emitLine("SUBDIR_FILES :=");
      for (EvdatixType.Object obj : objList) {
        emitLine("SUBDIR_FILES += " + getCFile(obj, ""));
      }
      emitLine("SUBDIR_FILES += " + "nameMap.c");
      emitLine("SUBDIR_FILES += " + "versionMap.c");

      endFile();
   }

   private void emitGetManagedObject(String instanceId,
                                     String instanceType,
                                     String arg,
                                     String baseCast)
   {
      emitLine("if (" + instanceId + ") {");
      indent();
      emitLine("GVmomiMOMgr *moMgr = " +
               "gvmomi_session_get_momgr(" + baseCast + "(obj)->session);");
      emitLine("if (moMgr == NULL) {");
      indent();
      emitLine("g_warning(\"Failed to get the GVmomiMOMgr to get property %s of type %s.\\n\", " + instanceId + ", g_type_name(" + instanceType + "));");
      unindent();
      emitLine("} else {");
      indent();
      emitLine("GObject *mo = gvmomi_momgr_lookup_or_create(moMgr, " + instanceId + ", " + instanceType + ");");
      emitLine("g_value_set_object(" + arg  + ", mo);");
      unindent();
      emitLine("}");
      unindent();
      emitLine("}");
   }

   private void emitGetManagedObjectArray(String name, String baseCast) {
     emitLine("if (" + name + ") {");
     indent();
     emitLine("guint i;");
     emitLine("GVmomiMOMgr *moMgr = " +
              "gvmomi_session_get_momgr(" + baseCast + "(obj)->session);");
     emitLine("if (moMgr == NULL) {");
     indent();
     emitLine("g_warning(\"Failed to get the GVmomiMOMgr to get an array\\n\");");
     unindent();
     emitLine("} else {");
     indent();
     emitLine("GArray *moArray = g_array_new(FALSE, TRUE, sizeof(GValue));");
     emitLine("g_array_set_clear_func(moArray, (GDestroyNotify)g_value_unset);");
     emitLine("for (i = 0; i < " + name + "->len; i++) {");
     indent();
     emitLine("GValue item = { 0, };");
     emitLine("const gchar *instanceID = g_value_get_string(&g_array_index(" +
                name + ", GValue, i));");
     emitLine("GObject *mo = gvmomi_momgr_lookup_or_create(moMgr, " +
                "instanceID, " +
                "g_array_index(" + name + "_managed_type, GType, i));");
     emitLine("g_value_init(&item, G_OBJECT_TYPE(mo));");
     emitLine("g_value_set_object(&item, mo);");
     emitLine("g_array_append_val(moArray, item);");
     unindent();
     emitLine("}");
     emitLine("g_value_take_boxed(value, moArray);");
     unindent();
     emitLine("}");
     unindent();
     emitLine("}");
   }

   private void emitSetManagedObject(String instanceId,
                                     String targetValue,
                                     String baseCast,
                                     boolean setType)
   {
     emitLine("GObject *mo = g_value_get_object(" + targetValue + ");");
     emitLine("if (mo) {");
     indent();
     emitLine(instanceId + " = g_strdup(" +
              "EVDATIX_VMOMI_MANAGED_OBJECT" + "(mo)->instanceID);");
     emitLine(baseCast + "(obj)->session = " +
              "EVDATIX_VMOMI_MANAGED_OBJECT" + "(mo)->session;");
     if (setType) {
         emitLine(instanceId + "_managed_type" + " = G_OBJECT_TYPE(mo);");
     }
     unindent();
     emitLine("}");
   }

   private void emitSetManagedObjectArray(String name, String baseCast) {
      emitLine("GArray *moArray = g_value_get_boxed(value);");
      emitLine("if (moArray) {");
      indent();
      emitLine("guint i;");
      emitLine(name + " = g_array_new(FALSE, TRUE, sizeof(GValue));");
      emitLine("g_array_set_clear_func(" + name +
                                       ", (GDestroyNotify)g_value_unset);");
      emitLine(name + "_managed_type" + " = " +
               "g_array_new(FALSE, FALSE, sizeof(GType));");
      emitLine("for (i = 0; i < moArray->len; i++) {");
      indent();
      emitLine("GObject *mo = g_value_get_object(&g_array_index(moArray, GValue, i));");
      emitLine("if (mo) {");
      indent();
      emitLine("GValue item = { 0, };");
      emitLine("g_value_init(&item, G_TYPE_STRING);");
      emitLine("g_value_set_string(&item, " +
               "EVDATIX_VMOMI_MANAGED_OBJECT" + "(mo)->instanceID);");
      emitLine("g_array_append_val(" + name + ", item);");
      emitLine("g_array_append_val(" + name + "_managed_type" + ", " + "G_OBJECT_TYPE(mo));");
      emitLine("if (i == 0) {");
      indent();
      emitLine(baseCast + "(obj)->session = " +
               "EVDATIX_VMOMI_MANAGED_OBJECT" + "(mo)->session;");
      unindent();
      emitLine("}");
      unindent();
      emitLine("}");
      unindent();
      emitLine("}");
      unindent();
      emitLine("}");
   }

   private void emitFinalizeManagedObject(String name,
                                          String baseCast,
                                          boolean freeString)
   {
      emitLine("if (" + name + ") {");
      indent();
      emitLine("GVmomiMOMgr *moMgr = gvmomi_session_get_momgr(" +
               baseCast + "(obj)->session);");
      emitLine("if (moMgr) {");
      indent();
      emitLine("GObject *mo = gvmomi_momgr_lookup(moMgr, " + name + ");");
      emitLine("if (mo) {");
      indent();
      emitLine("g_object_ref_sink(mo);");
      emitLine("g_object_unref(mo);");
      unindent();
      emitLine("}");
      unindent();
      emitLine("}");
      if (freeString) {
         emitLine("g_free(" + name + ");");
         emitLine(name + " = NULL;");
      }
      unindent();
      emitLine("}");
   }

   private void emitFinalizeManagedObjectArray(String name, String baseCast)
   {
      emitLine("guint i;");
      emitLine("GVmomiMOMgr *moMgr = gvmomi_session_get_momgr(" +
               baseCast + "(obj)->session);");
      emitLine("if (moMgr) {");
      indent();
      emitLine("for (i = 0; i < " + name + "->len; i++) {");
      indent();
      emitLine("GValue *value = &g_array_index(" + name + ", GValue, i);");
      emitLine("const gchar *instanceID = g_value_get_string(value);");
      emitLine("GObject *mo = gvmomi_momgr_lookup(moMgr, instanceID);");
      emitLine("if (mo) {");
      indent();
      emitLine("g_object_ref_sink(mo);");
      emitLine("g_object_unref(mo);");
      unindent();
      emitLine("}");
      unindent();
      emitLine("}");
      unindent();
      emitLine("}");
      emitLine("g_array_free(" + name + "_managed_type" + ", TRUE);");
      emitLine(name + "_managed_type" + " = NULL;");
   }

   private void emitSignalEnum(EvdatixType.Object obj, boolean dataObject)
   {
     emitLine("/* Signals */");
     emitLine("enum {");
     indent();
     if (!dataObject) {
       emitLine(getGTypeCast(obj) + "_LEAVE,");
     }
     emitLine(getGTypeCast(obj) + "_ARRAY_NOTIFY,");
     emitLine(getGTypeCast(obj) + "_LAST_SIGNAL,");
     unindent();
     emitLine("};");
     emitLine();
     emitLine("static guint " + getMethodPrefix(obj) + "_signals[" +
       getGTypeCast(obj) + "_LAST_SIGNAL] = { 0, };");
     emitLine();
   }

   private void emitLeaveImpl(EvdatixType.Object obj)
   {
      emitLine("/**");
      emitLine(" * " + getGInstanceName(obj) + "::leave:");
      emitLine(" * @object: The object on which the signal was emitted");
      emitLine(" * ");
      emitLine(" * The leave signal is emitted when a managed object is destroyed");
      emitLine(" * on the server. From this point on, clients will no longer receive");
      emitLine(" * updates on the object's properties, and attempts to invoke methods");
      emitLine(" * on it will result in a fault being returned by the server.");
      emitLine(" */");

      emitLine(getMethodPrefix(obj) + "_signals[" +
        getGTypeCast(obj) + "_LEAVE] =");
      emitLine("   g_signal_new(\"leave\",");
      emitLine("                G_TYPE_FROM_CLASS(klass),");
      emitLine("                G_SIGNAL_RUN_FIRST | G_SIGNAL_NO_RECURSE | " +
               "G_SIGNAL_ACTION,");
      emitLine("                G_STRUCT_OFFSET(" +
                getGClassName(obj) + ", leave),");
      emitLine("                NULL, NULL,");
      emitLine("                g_cclosure_marshal_VOID__VOID,");
      emitLine("                G_TYPE_NONE,");
      emitLine("                0);");
   }

   private void emitArrayNotifyImpl(EvdatixType.Object obj)
   {
      emitLine("/**");
      emitLine(" * " + getGInstanceName(obj) + "::array_notify:");
      emitLine(" * @object: The object on which the signal was emitted");
      emitLine(" * @pspec: The #GParamSpec of the property which changed");
      emitLine(" * @added: Whether the notification is of an add or a remove");
      emitLine(" * @value: The added or removed value");
      emitLine(" * ");
      emitLine(" * The array_notify signal is emitted when an element is added");
      emitLine(" * or removed from an array property.");
      emitLine(" */");

      emitLine(getMethodPrefix(obj) + "_signals[" +
        getGTypeCast(obj) + "_ARRAY_NOTIFY] =");
      emitLine("   g_signal_new(\"array_notify\",");
      emitLine("                G_TYPE_FROM_CLASS(klass),");
      emitLine("                G_SIGNAL_RUN_FIRST | G_SIGNAL_NO_RECURSE | " +
               "G_SIGNAL_DETAILED |");
      emitLine("                G_SIGNAL_NO_HOOKS | G_SIGNAL_ACTION,");
      emitLine("                G_STRUCT_OFFSET(" +
                getGClassName(obj) + ", array_notify),");
      emitLine("                NULL, NULL,");
      emitLine("                gvmomi_marshal_VOID__PARAM_BOOLEAN_BOXED,");
      emitLine("                G_TYPE_NONE,");
      emitLine("                3, G_TYPE_PARAM, G_TYPE_BOOLEAN, " +
                                "G_TYPE_VALUE);");
   }

   private void emitWrapInit(ArrayList<EvdatixType.Object> objList) {
     beginFile(_directory + "/wrapInit.cc");
     emitFileHeader();
     emitLine("#include <glibmm.h>");
     emitLine();
     
     for (EvdatixType.Object obj : objList) {
       if (obj.getContainer() == null) {
         emitLine("#include " + qq(getHeaderFile(obj)));
       }
     }
     emitLine();
     
     emitLine("static void");
     emitLine("evdatix_" + _packageName + "_wrap_init(Glib::WrapNewFunction wrapNew)");
     emitLine("{");
     indent();
     for (EvdatixType.Object obj : objList) {
       if (!(obj instanceof EvdatixType.DataObject) && !(obj instanceof EvdatixType.ManagedObject)) {
         continue;
       }
       emitLine("Glib::wrap_register(" + getGTypeName(obj) + ", wrapNew);");
     }
     unindent();
     emitLine("}");
     emitLine();

     endFile();
   }
}
