import java.util.ArrayList;
import java.util.regex.Pattern;

import evdatix.DynamicData;

public abstract class CppEmitter extends EvdatixEmitter
{
   // Member variables

   private String _namespace = "";

   /** Ordered collection of filenames to include. */
   private ArrayList<String> _includeList;
   
   private String _apiDecl;
   private String _apiName;

   // Getters/setters

   public ArrayList<String> getIncludeList()
   { return _includeList; }
   
   public String getApiDecl()
   { return _apiDecl; }
   
   public String getApiName()
   { return _apiName; }

   // EvdatixEmitter methods

   CppEmitter(EvdatixApf apf)
   { super(apf); }
   CppEmitter(EvdatixApf apf, String options)
   { super(apf, options); }

   public void processOptions()
   {
      // Deal with include order
      _includeList = new ArrayList<String>();
      String includeOptions = _emitterOptions.get("include");
      if (includeOptions != null) {
         initIncludeOptions(includeOptions);
      }
      
      String apiOptions = _emitterOptions.get("api");
      if (apiOptions != null) {
         _apiDecl = apiOptions + " ";
         _apiName = apiOptions;
      }
   }

   private void initIncludeOptions(String includeOptions) {
      // The file being generated is skipped; every other file is put at the
      // front of the list, so the list ends up in reverse of the given order.
      for (String file : includeOptions.split(",")) {
         if (!file.equals(getFilename())) {
            _includeList.add(0, file);
         }
      }
   }

   public boolean isBindingEmitter()
   { return true; }

   public boolean nonDynamicEmitter()
   { return true; }

   // CppEmitter methods

   /**
    * Returns the module name.  This is the full path to the file with the
    * capitalized form of each subdirectory and filename:
    *   path/to/file.ext => PathToFile
    */
   protected String getModuleName(String ext)
   {
      String filename = getFilename();
      int extIdx = filename.lastIndexOf(ext);
      String moduleName = "";
      for (int start = 0; start < extIdx;)
      {
         int end = filename.indexOf('/', start);
         if (end < 0)
            end = extIdx;
         moduleName += capitalize(filename.substring(start, end));
         start = end + 1;
      }
      return moduleName;
   }

   protected void beginFile(String filename)
   {
      super.beginFile(filename);
      _namespace = "";
   }

   protected void emitFileHeader()
   {
      emitLine("/******** AUTOMATICALLY GENERATED CODE - DO NOT EDIT ********/");
      emitLine();
   }

   protected String getNamespace()
   { return _namespace; }

   protected void setNamespace(String namespace)
   {
      if (!_namespace.equals(namespace)) {
         emitNamespaceFooter();
         _namespace = namespace;
         emitNamespaceHeader();
      }
   }

   private void emitNamespaceHeader()
   {
      if (_namespace.length() > 0) {
         emitLine();
         for (String name : _namespace.split("[.]"))
            emitLine("namespace " + name + " {");
         emitLine();
      }
   }

   private void emitNamespaceFooter()
   {
      if (_namespace.length() > 0) {
         emitLine();
         ArrayList<String> names = new ArrayList<String>();
         for (String name : _namespace.split("[.]"))
            names.add(0, name);
         for (String name : names)
            emitLine("} // namespace " + name);
         emitLine();
      }
   }

   protected String formatMethodDecl(EvdatixType.Method method)
   { return formatMethod(method, null, false); }

   protected String formatAsyncMethodDecl(EvdatixType.Method method)
   { return formatMethod(method, null, true); }

   protected void emitMethodDecl(String decl, String audit) {
      if (audit != null) {
         emitPartial("APIAUDIT(\"" + audit + "\", ");
         emitPartial(decl);
         emitPartial(")");
      } else {
         emitPartial(decl);
      }
   }

   protected void emitFunctionDecl(String decl, String audit) {
      if (audit != null) {
         emitPartial("APIAUDITFUNCTION(\"" + audit + "\", ");
         emitPartial(decl);
         emitPartial(")");
      } else {
         emitPartial(decl);
      }
   }

   protected void emitMethodDef(EvdatixType.Method method, String classNameRef)
   { emitPartial(formatMethod(method, classNameRef, false)); }

   protected void emitMethodDef(EvdatixType.Method method, String classNameRef, boolean isAsync)
   { emitPartial(formatMethod(method, classNameRef, isAsync)); }

   private String formatMethod(EvdatixType.Method method, String classNameRef, boolean isAsync)
   {
      // Build the parameter list
      ArrayList<String> passedParamList = new ArrayList<String>();
      for (EvdatixType.Parameter param : method.getParameterList())
      {
         String paramName = param.getName();
         String paramDecl = formatDecl(getInParamString(param.getType()), paramName);

         passedParamList.add(paramDecl);
      }

      String returnTypeName;
      if (isAsync) {
         // The return type for an asyncMethod
         returnTypeName = "void";

         // Append the completion callback and scheduled item parameters
         passedParamList.add("const Vmomi::Stub::CompletionFunctor& func");
         passedParamList.add("Vmacore::Ref<Vmacore::System::ScheduledItem>& si");

      } else {
         // Determine the return type and append a return type argument if necessary
         EvdatixType returnType = method.isTask() ? EvdatixType.Method.taskReturnType() : method.getReturnType();
         if (returnType.isVoid())
            returnTypeName = "void";
         else if (returnType.isPrimitive() && !returnType.isArray())
            returnTypeName = getMethodReturnString(returnType);
         else {
            returnTypeName = "void";
            String outParam = formatDecl(getOutParamString(returnType),
                                         "result /* OUT */");
            passedParamList.add(outParam);
         }
      }
      
      // Return type and method name/parameters decl
      String methodName = capitalize(method.getName());
      String text;
      if (classNameRef == null)
         text = formatDecl(returnTypeName, methodName)
              + "(" + join(passedParamList, ", ") + ")";
      else
         text = returnTypeName + getLineSeparator() + classNameRef + "::" +
                methodName + "(" + join(passedParamList, ", ") + ")";

      return text;
   }

   protected static String formatDecl(String type, String name)
   { return type + (type.endsWith("*") ? "" : " ") + name; }

   protected static String formatTemplate(String clazz, String param)
   {
      if (param.endsWith(">") || param.startsWith("::"))
         return clazz + "< " + param + " >";
      else
         return clazz + "<" + param + ">";
   }

   /**
    * Returns the prefix used in generated names for the given type.
    */
   protected static String formatPrefix(EvdatixType type)
   {
      switch (type.getTypeId()) {
        case BOOLEAN:
          return "Bool";
        case BYTE:
          return "Byte";
        case SHORT:
          return "Short";
        case INT:
          return "Int";
        case LONG:
          return "Long";
        case FLOAT:
          return "Float";
        case DOUBLE:
          return "Double";
        case STRING:
          return "String";
        case DATETIME:
          return "DateTime";
        case TYPENAME:
          return "TypeName";
        case METHODNAME:
          return "MethodName";
        case PROPPATH:
          return "PropertyPath";
        case URI:
          return "Uri";
        case BINARY:
          return "Binary";
        case ANY:
          return "Any";
        case MANAGED:
          // Handle the
          // 'ManagedObjectReference to unknown type' abstraction.
          if (type.getObject() == null) {
             // Return the pointer to the Vmomi::MoId type.
             return "EvdatixManagedObject";
            }
          return formatPrefix(type.getObject());
        case ENUM:
          return formatPrefix(type.getObject());
        case DATA:
          if (type.isLink())
            return "String";
          else
            return formatPrefix(type.getObject());

        case VOID:
          // fall through
        default:
          throw new RuntimeException("Invalid type");
      }
   }

   /**
    * Return prefix for methods concerning objects.
    */
   protected static String formatPrefix(EvdatixType.Object object)
   {
      StringBuffer prefix = new StringBuffer( "");

      String [] evdatixName = object.getQualifiedEvdatixType().split("[.]");
      for (String name : evdatixName)
      {
         prefix.append( capitalize( name));
      }

      return prefix.toString();
   }

   protected static String formatType(EvdatixType type)
   { return "g" + formatPrefix(type) + "TypeInfo"; }

   protected static String formatType(EvdatixType.Object obj)
   { return "g" + formatPrefix(obj) + "TypeInfo"; }

   protected static String formatMethodObjects(EvdatixType.ManagedObject obj)
   { return "g" + formatPrefix(obj) + "MethodObjects"; }

   protected static String formatTypePtr(EvdatixType type)
   { if (type.isVoid()) return "NULL"; else return "&" + formatType(type);  }

   protected static String formatTypePtr(EvdatixType.Object obj)
   { return "&" + formatType(obj); }

   protected static ArrayList<String> getPropArgList(EvdatixType.Object object)
   {
      ArrayList<String> passedList = new ArrayList<String>();

      if (!object.getQualifiedEvdatixType().equals(DynamicData.class.getName()))
      {
         for (EvdatixType.Property prop : object.getPropertyList())
         {
            if (shouldSkipPropInConstructor(object, prop)) {
               continue;
            }
            passedList.add(getFormalName(prop));
         }
      }
      EvdatixType.Object baseObject = object.getBaseObject();
      if (baseObject != null && baseObject.getKind() == EvdatixType.Object.Kind.DataObject) {
         passedList.addAll(0, getPropArgList(baseObject));
      }

      return passedList;
   }

   protected static ArrayList<String> getPropDeclList(EvdatixType.Object object)
   {
      ArrayList<String> paramList = new ArrayList<String>();

      if (!object.getQualifiedEvdatixType().equals(DynamicData.class.getName()))
      {
         for (EvdatixType.Property prop : object.getPropertyList())
         {
            if (shouldSkipPropInConstructor(object, prop)) {
               continue;
            }
            String name = getFormalName(prop);
            paramList.add(formatDecl(getInParamString(prop.getType()), name));
         }
      }
      EvdatixType.Object baseObject = object.getBaseObject();
      if (baseObject != null && baseObject.getKind() == EvdatixType.Object.Kind.DataObject) {
         paramList.addAll(0, getPropDeclList(baseObject));
      }
      return paramList;
   }

   protected static ArrayList<EvdatixType.Property> getConstructorProperties(EvdatixType.Object object)
   {
      ArrayList<EvdatixType.Property> properties = new ArrayList<EvdatixType.Property>();

      if (object != null &&
          object.getKind() == EvdatixType.Object.Kind.DataObject &&
          !object.getQualifiedEvdatixType().equals(DynamicData.class.getName()))
      {
         for (EvdatixType.Property prop : object.getPropertyList())
         {
            if (shouldSkipPropInConstructor(object, prop)) {
               continue;
            }
            properties.add(prop);
         }
      }

      return properties;
   }

   protected static ArrayList<EvdatixType.Property> getRecursiveConstructorProperties(EvdatixType.Object object)
   {
      ArrayList<EvdatixType.Property> properties = new ArrayList<EvdatixType.Property>();

      EvdatixType.Object baseObject = object.getBaseObject();
      if (baseObject != null && baseObject.getKind() == EvdatixType.Object.Kind.DataObject)
         properties.addAll(getRecursiveConstructorProperties(baseObject));

      properties.addAll(getConstructorProperties(object));
      return properties;
   }

   protected static String getMemberName(EvdatixType.Property prop)
   { return "_" + prop.getName(); }

   protected static String getFormalName(EvdatixType.Property prop)
   { return prop.getName() + "_"; }

   /**
    * Returns the C++ type string for the primitive typeId passed in.
    */
   protected static String getTypeString(EvdatixType.TypeId typeId)
   {
      switch (typeId) {
        case BOOLEAN:
              return "bool";
        case BYTE:
              return "int8";
        case SHORT:
              return "int16";
        case INT:
              return "int32";
        case LONG:
              return "int64";
        case FLOAT:
              return "float";
        case DOUBLE:
              return "double";
        case STRING:
              return "Vmomi::String";
        case DATETIME:
              return "Vmomi::DateTime";
        case TYPENAME:
              return "Vmomi::TypeName";
        case METHODNAME:
              return "Vmomi::MethodName";
        case PROPPATH:
              return "Vmomi::PropertyPath";
        case URI:
              return "Vmomi::Uri";
        case BINARY:
              return "Vmomi::Binary";
        case VOID:
              return "void";
        default:
              throw new RuntimeException("C++ type unknown for non-primitive typeId");
      }
   }

   protected static String getTypeString(EvdatixType type)
   {
      String typeString = getBaseTypeString(type);

      if (!type.isArray()) {
         if (type.isOptional() && type.isValue())
            return formatTemplate("Optional", typeString);
         else
            return typeString;
      }
      
      if (type.isValue()) {
         return formatTemplate("Vmomi::Array", typeString);
      } else {
         return formatTemplate("Vmomi::DataArray", typeString);
      }
   }
   
   // Like getTypeString, but single values are never wrapped in Optional<T>.
   protected static String getPeekTypeString(EvdatixType type) {
      String typeString = getBaseTypeString(type);

      if (type.isArray()) {
         if (type.isValue()) {
            typeString = formatTemplate("Vmomi::Array", typeString);
         } else {
            typeString = formatTemplate("Vmomi::DataArray", typeString);
         }
      }

      return typeString;
   }

   protected static String getBaseTypeString(EvdatixType type)
   {
      if (type.isLink()) {
         return "Vmomi::String";
      }
      if (type.isData() || type.isEnum()) {
         return getQualifiedClassName(type.getObject());
      }
      if (type.isAny()) {
         return "Vmomi::Any";
      }
      if (type.isManaged()) {
         return "Vmomi::MoRef";
      }

      return getTypeString(type.getTypeId());
   }

   protected static String getDeclString(EvdatixType type)
   { return getDeclString(type, true); }

   protected static String getDeclString(EvdatixType type, boolean mutateable)
   {
      String typeString = getTypeString(type);

      if (type.isSingleValue())
         return typeString;
      if (mutateable)
         return formatTemplate("Ref", typeString);
      else
         return typeString + " *";
   }

   // This method is similar to getDeclString but it is for values which will be member variables of a class
   protected static String getClassVariableDeclString(EvdatixType type)
   {
      String typeString = getTypeString(type);

      if (type.isSingleValue()) {
         return typeString;
      } else if (type.isArray()) {
         return formatTemplate("ArrayField", typeString);
      } else {
         return formatTemplate("Ref", typeString);
      }
   }

   protected static String getInParamString(EvdatixType type)
   { return getPropertyReturnOrInParamString(type); }

   protected static String getOutParamString(EvdatixType type)
   {
      String typeString = getTypeString(type);

      if (type.isPrimitive() && !type.isArray())
         throw new RuntimeException("Tried to return a primitive as an out param");
      else if (type.isLink())
         throw new RuntimeException("Tried to return a link as an out param");
      else
         return formatTemplate("Ref", typeString) + "&";
   }

   protected static String getPropertyReturnString(EvdatixType type)
   { return getPropertyReturnOrInParamString(type); }

   protected static String getMethodReturnString(EvdatixType type)
   {
      String typeString = getTypeString(type);
      if (type.isPrimitive() && !type.isArray())
         return typeString;
      else
         return typeString + " *";
   }

   private static String getPropertyReturnOrInParamString(EvdatixType type)
   {
      String typeString = getTypeString(type);

     if (!type.isSingleValue()) {
        return typeString + " *";
     }
     else if (type.isOptional() || type.isLink()) {
        return "const " + typeString + "&";
     }
     else
     {
        switch (type.getTypeId())
        {
           case STRING:
           case DATETIME:
           case TYPENAME:
           case METHODNAME:
           case PROPPATH:
           case URI:
           case BINARY:
              return "const " + typeString +"&";
           default:
              return typeString;
        }
     }
  }

   protected static String getGetPtrPropertyReturnString(EvdatixType type)
   { return getPeekTypeString(type) + " *"; }

   protected static String getPeekPropertyReturnString(EvdatixType type)
   { return "const " + getPeekTypeString(type) + " *"; }

   protected static String getSwapPropertyInParamString(EvdatixType type)
   {
      if (type.isSingleValue()) {
         return getTypeString(type) + " * const";
      }
      return "Ref< " + getTypeString(type) + " > * const";
   }

   protected static String getFullClassName(EvdatixType.Object object)
   {
      String id = object.getClassName();
      if (object.getContainer() != null)
         id = join(object.getContainerNameList(), "::") + "::" + id;
      return id;
   }

   protected static String getFullStubName(EvdatixType.ManagedObject object)
   {
      String id = getStubName(object);
      if (object.getContainer() != null)
         id = join(object.getContainerNameList(), "::") + "::" + id;
      return id;
   }
   protected static String getQualifiedClassName(EvdatixType.Object object)
   { return qualifyClassName(object, getFullClassName(object)); }

   protected static String getStubName(EvdatixType.ManagedObject object)
   { return object.getClassName() + "Stub"; }

   protected static String getHeaderFile(EvdatixType.Object object, String gendir)
   { return getHeaderFilePrefix(object, gendir) + ".h"; }

   protected static String getHeaderFilePrefix(EvdatixType.Object object, String gendir)
   {
      while (object.getContainer() != null) {
         // inner/nested classes are put in the parent class header file
         // flatten container to get top level object always
         object = object.getContainer();
      }
      String headerFilePrefix = getQualifiedClassName(object);
      if (headerFilePrefix.startsWith("::")) {
         headerFilePrefix = headerFilePrefix.replaceFirst("::", "");
      }
      headerFilePrefix = headerFilePrefix.replaceAll("::", "/");
      if (gendir.length() > 0) {
         headerFilePrefix = gendir + "/" + headerFilePrefix;
      }
      return headerFilePrefix;
   }

   protected static String getQualifiedStubName(EvdatixType.ManagedObject object)
   { return qualifyClassName(object, getFullStubName(object)); }

   private static String qualifyClassName(EvdatixType.Object object, String id)
   {
      String namespace = object.getNamespace();
      if (namespace.length() > 0)
         id = namespace.replace(".", "::") + "::" + id;
      // Leading "::" makes the name fully qualified.
      return "::" + id;
   }
   
   protected static boolean shouldSkipPropInConstructor(EvdatixType.Object object, EvdatixType.Property prop) {
      if (object.isFault() && ((getFormalName(prop).equals("faultCause_") ||
                                getFormalName(prop).equals("faultMessage_"))) ) {
         return true;
      }
      return false;
   }

   protected void emitValidation(String value, int propIndex)
   { emitLine("DEBUG_ONLY(Vmomi::Validate(" + value + ", this, " + Integer.toString(propIndex) + "));"); }

   protected void emitIncludes()
   {
      for (String include : getIncludeList()) {
         String name;
         if (include.charAt(0) != '\"' && include.charAt(0) != '<')
            name = qq(include);
         else
            name = include;
         emitLine("#include " + name);
      }
   }

   protected void emitComment(String text)
   { emitComment(text, null); }

   protected void emitComment(String text, String href)
   {
      emitGap();

      if (text != null) {
         text = text.trim();
         if (text.length() == 0)
            text = null;
      }

      if (href != null) {
         href = href.trim();
         if (href.length() == 0)
            href = null;
      }

      Pattern linePattern = Pattern.compile("\r\n?|\n");

      if ((text != null) || (href != null)) {
         emitLine("/**");
         if (text != null) {
            for (String line : linePattern.split(text))
               emitLine(" * " + line);
         }
         if (href != null) {
            for (String line : linePattern.split(href))
               emitLine(" * " + line);
         }
         emitLine(" */");
      }
   }
}
