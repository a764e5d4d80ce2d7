import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

class CppImplementationEmitter extends CppEmitter {
   /**
    * Constructor.
    *
    * @param name File or directory to write to.
    * @param toDirectory Whether @p name is a directory.
    */
   CppImplementationEmitter(EvdatixApf apf, String name, boolean toDirectory)
   {
      super(apf);

      if (toDirectory) {
         _cppDirectory = name;
         _filename = null;
      } else {
         _filename = name;
         _cppDirectory = null;
      }

      _apiHeaderFile = null;
      _hppDirectory = "";
      _emitAsyncStubMethods = true;
      _emitDiffMethod = true;
   }

   /**
    * Process emitter-specific options.
    */
   @Override
   public void processOptions()
   {
      // Let the super class process options first
      super.processOptions();

      // Add the standard headers for the implementation source files.
      getIncludeList().add("vmomi/emitter.h");
      getIncludeList().add("vmomi/client.h");
      getIncludeList().add("vmomi/Validator.h");
      getIncludeList().add("vmomi/MethodFault.h");

      // Process the emitter-specific options
      for (Map.Entry<String, String> entry: _emitterOptions.entrySet()) {
         String key   = entry.getKey();
         String value = entry.getValue();
         if (key.equals("api-header-file")) {
            _apiHeaderFile = value;
         } else if (key.equals("hpp-dir")) {
            _hppDirectory = value;
         } else if (key.equals("emit-async-stub-methods")) {
            // Any value other than "1" or "true" turns async stubs off.
            _emitAsyncStubMethods = value.equals("1") || value.equals("true");
         } else if (key.equals("emit-diff-method")) {
            // Only "0" or "false" disables the diff methods. Any other value leaves the default of
            // true in place.
            if (value.equals("0") || value.equals("false")) {
               _emitDiffMethod = false;
            }
         }
      }

      // The API header is added after the standard headers, so it is included last.
      if (_apiHeaderFile != null) {
         getIncludeList().add(_apiHeaderFile);
      }
   }

   /**
    * Emit implementation code for a list of EVDATIX object definitions.
    *
    * @param voList List of EVDATIX objects to emit.
    */
   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> voList)
   {
      // Must be set before the version loader and TypeInfoLoader are emitted, since both read
      // _targetNs.
      _targetNs = VersionUtil.getTargetVersion().getNamespace();

      TreeSet<String>  hppSet  = findHeaderSet(voList);

      // Typeinfo
      if (_cppDirectory != null) {
         beginImplFile(_cppDirectory + "/typeinfo.cpp", hppSet);
      } else {
         beginImplFile(_filename, hppSet);
      }

      EvdatixObjects objects = new EvdatixObjects(voList);

      Iterable<EvdatixType.DataObject> doList = objects.getDataObjects();
      Iterable<EvdatixType.Enum>       eList  = objects.getEnums();
      Iterable<EvdatixType.ManagedObject> moList = objects.getManagedObjects();

      for (EvdatixType.DataObject dobj: doList) {
         emitDataObjectTypeInfo(dobj);
      }
      for (EvdatixType.Enum edecl: eList) {
         emitEnumObjectTypeInfo(edecl);
      }
      for (EvdatixType.ManagedObject mobj: moList) {
         emitManagedObjectTypeInfo(mobj);
      }

      // Stub factories must be emitted before the ManagedObjectTypeInfos.
      for (EvdatixType.ManagedObject mobj: moList) {
         setNamespace("");

         emitStubFactory(mobj);
         emitManagedTypeInfo(mobj);
      }

      // Emitted before emitGetTypes, because the specializations declare the sTypes array that
      // getTypes fills.
      emitGetTypeSpecializations(objects);

      setNamespace("Vmomi");
      emitGetTypes(objects);
      // Returns 0 when the loader is skipped, and the TypeInfoLoader then gets a null version
      // table.
      int nVersions = emitVersionsLoader();
      emitTypeInfoLoader(nVersions, objects.getNumTypes());
      // In directory mode the output is split into typeinfo.cpp, stub.cpp and impl.cpp. Otherwise
      // everything goes into one file.
      if (_cppDirectory != null) {
         endImplFile();
         beginImplFile(_cppDirectory + "/stub.cpp", hppSet);
      }

      // Methods
      setNamespace("");
      // Methods and properties share one index space. The extra slot makes the array one longer
      // than numMethods, for example 3 methods + 2 properties gives [6].
      for (EvdatixType.ManagedObject mobj : moList) {
         int numMethods = mobj.getMethodList().size() +
                      mobj.getPropertyListWithOverrides().size();
         // array  size  + one empty slot
         emitLine("ManagedMethod *", formatMethodObjects(mobj), "[",
                  Integer.toString(numMethods+1), "];");
      }
      emitLine();

      // Stubs
      for (EvdatixType.ManagedObject mobj : moList) {
         // Skip over derived classes (they will be traversed recursively)
         if (mobj.getContainer() == null) {
            setNamespace(mobj.getNamespace());
            emitManagedObjectStubImpl(mobj);
            emitLine();
         }
      }

      if (_cppDirectory != null) {
         endImplFile();
         beginImplFile(_cppDirectory + "/impl.cpp", hppSet);
      }

      // Implementation
      for (EvdatixType.DataObject dobj: doList) {
         setNamespace(dobj.getNamespace());

         emitDataObjectImpl(dobj);
         emitDataObjectTypeMethod(dobj);
      }
      for (EvdatixType.ManagedObject mobj: moList) {
         setNamespace(mobj.getNamespace());
         emitManagedObjectTypeMethod(mobj);
      }
      for (EvdatixType.ManagedObject mobj : moList) {
         // Skip over derived classes, since they were already emitted recursively
         if (mobj.getContainer() == null) {
            setNamespace(mobj.getNamespace());
            emitMethodNameConstants(mobj);
         }
      }
      for (EvdatixType.Enum edecl: eList) {
         setNamespace(edecl.getNamespace());
         emitEnumConstants(edecl);
      }

      endImplFile();
   }

   // Gathers EVDATIX objects to emit by kind
   static class EvdatixObjects {
      EvdatixObjects(Iterable<EvdatixType.Object> voList) {
         for (EvdatixType.Object vo: voList) {
            findObjects(vo);
         }
         // The count includes nested objects and excludes builtins. It sizes sTypes and must match
         // the number of GetXType slots.
         _numTypes = _doList.size() + _enumList.size() + _moList.size();
      }

      Iterable<EvdatixType.DataObject> getDataObjects() {
         return (_doList);
      }
      Iterable<EvdatixType.Enum> getEnums() {
         return (_enumList);
      }
      Iterable<EvdatixType.ManagedObject> getManagedObjects() {
         return (_moList);
      }
      int getNumTypes() {
         return (_numTypes);
      }

      private final ArrayList<EvdatixType.DataObject> _doList =
                      new ArrayList<EvdatixType.DataObject>();
      private final ArrayList<EvdatixType.Enum> _enumList =
                      new ArrayList<EvdatixType.Enum>();
      private final ArrayList<EvdatixType.ManagedObject> _moList =
                      new ArrayList<EvdatixType.ManagedObject>();
      private final int _numTypes;

      private void findObjects(EvdatixType.Object vo) {
         // Skip built-in objects
         if (EvdatixEmitter.isBuiltin(vo)) {
            return;
         }

         // Set up lists of data-object properties, managed-object methods, and nested objects
         vo.setupNonLegacyLists();

         switch (vo.getKind()) {
            case DataObject:
               _doList.add((EvdatixType.DataObject) vo); break;
            case Enum:
               _enumList.add((EvdatixType.Enum) vo);     break;
            case ManagedObject:
               _moList.add((EvdatixType.ManagedObject) vo);  break;
         }

         // Recurse over nested objects
         for (EvdatixType.Object nested: vo.getNestedList()) {
            findObjects(nested);
         }
      }
   }

   private void emitGetTypeSpecializations(EvdatixObjects voList) {
      int numTypes = voList.getNumTypes();
      if (numTypes == 0) {
         return;
      }

      setNamespace("Vmomi");
      emitLine("static Type * sTypes[", Integer.toString(numTypes), "];");
      emitLine();

      // One emitter is reused across all three kinds so that _index keeps counting. The order
      // here, data objects then enums then managed objects, must match the sTypes assignments in
      // emitGetTypes.
      GetTypeEmitter emitter = new GetTypeEmitter();
      emitter.setup("DataObjectType *", "GetDoType");
      for (EvdatixType.DataObject dobj: voList.getDataObjects()) {
         emitter.emit(dobj);
      }

      emitter.setup("EnumType *", "GetEnumType");
      for (EvdatixType.Enum edecl: voList.getEnums()) {
         emitter.emit(edecl);
      }

      emitter.setup("ManagedObjectType *", "GetMoType");
      for (EvdatixType.ManagedObject mobj: voList.getManagedObjects()) {
         emitter.emit(mobj);
      }
   }

   /**
    * Emits GetDoType/GetEnumType/GetMoType specializations. Each one returns its fixed slot in
    * sTypes, taken from the running _index.
    */
   class GetTypeEmitter {
      void setup(String returnType, String methodName) {
         _returnType = returnType;
         _methodName = methodName;
      }

      void emit(EvdatixType.Object vo) {
         emitLine("template<> ", getApiDecl(), _returnType);
         emitLine(formatTemplate(_methodName, getQualifiedClassName(vo)), "()");
         emitLine("{");
         indent();

         emitLine("ASSERT(TypeInfoLoader::VersionInfoIsAvailable());");
         emitLine("return static_cast<", _returnType, ">(sTypes[",
                      Integer.toString(_index++), "]);");

         unindent();
         emitLine("}");
         emitLine();
      }

    private String _returnType;
    private String _methodName;
    private int _index = 0;
   }

   /**
    * Emit code for generating the version information.
    */
   private int emitVersionsLoader()
   {
      if (shouldSkipVersionsLoader()) {
         return 0;
      }

      // Only versions that have a schema namespace id are included. A namespace without any gives
      // an empty set, and therefore an empty sVersions table.
      TreeSet<Version> versionSet = getVersionSet(_targetNs);

      // Emit the VersionInfo for all versions of the current target namespace
      emitLine("// Version initialization code");
      emitLine("static const VersionInfo sVersions[] = {");
      indent();
      for (Version version: versionSet) {
         String versionId = version.getVersionId();
         EvdatixType taskRetType = EvdatixType.Method.taskReturnType();
         String taskRetTypeName = (taskRetType == null) ? "" :
                                  taskRetType.getObject().getQualifiedEvdatixType();
         String namespaceVersion = _serviceUtil.schemaNamespaceId(version);
         emitLine("{", qq(version.getName()), ", ",
                  qq(version.getWsdlName()), ", ",
                  qq((versionId == null) ? "" : versionId), ", ",
                  qq(taskRetTypeName), ", ",
                  qq(namespaceVersion), ", ",
                  Boolean.toString(VersionUtil.isDefault(version)), ", ",
                  Boolean.toString(VersionUtil.getTwoOperationsForTaskMethod()),
                  "},");
      }
      unindent();
      emitLine("};");

      // Emit maturity init code for debug build
      emitLine("#ifdef VMX86_DEBUG");
      emitLine("static const MaturityInfo sMaturityInfo = {");
      indent();
      for (VersionUtil.VersionsPack.Pair pair: VersionUtil.getVersionsPack()) {
         emitLine(qq(pair.version.getName()), ",");
      }
      unindent();
      emitLine("};");
      emitLine("#endif");

      // Emit inheritance information
      int numParents = 0;
      boolean hasParentNamespaces = false;
      Set<String> parentNamespaceSet = new HashSet<String>();

      emitLine("static const VersionParent sParents[] = {");
      indent();
      Set<Version> directParents = null;
      // numParents counts the rows of sParents: the direct parents that isAncestor accepts.
      for (Version version: versionSet) {
         directParents = VersionUtil.getSortedDirectParents(version);
         for (Version parent: directParents) {
            if (VersionUtil.isAncestor(version, parent)) {
               numParents++;
               String pns = parent.getNamespace();
               if (!pns.equals(_targetNs)) {
                  hasParentNamespaces = true;
                  parentNamespaceSet.add(pns);
               }
               emitLine("{", qq(version.getName()), ", ", qq(parent.getName()), "},");
            }
         }
      }
      unindent();
      emitLine("};");

      // Emit the list of parent namespaces outside the target namespace
      if (parentNamespaceSet.isEmpty()) {
         hasParentNamespaces = false;
      }
      if (hasParentNamespaces) { // Emit the list of parent namespaces
         emitLine("static const char * sParentNamespaces[] = {");
         indent();
         for (String namespace: parentNamespaceSet) {
            emitLine(qq(namespace), ",");
         }
         unindent();
         emitLine("};");
      }

      // Emit Evdatix version initialization code
      int numVersions = versionSet.size();
      emitLine("static const EvdatixVersions sEvdatixVersions = {");
      indent();
      String parentNamespacesLabel =
               (hasParentNamespaces ? "sParentNamespaces, " : "0, ");
      emitLine(parentNamespacesLabel,
               Integer.toString(parentNamespaceSet.size()), ", ",
               "sVersions, ",
               Integer.toString(numVersions), ",");
      unindent();
      // The sMaturityInfo member exists only in debug builds, matching the #ifdef around its
      // definition above.
      emitLine("#ifdef VMX86_DEBUG");
      indent();
      emitLine("&sMaturityInfo,");
      unindent();
      emitLine("#endif");
      indent();
      emitLine("sParents, ", Integer.toString(numParents));
      unindent();
      emitLine("};");
      emitLine();

      return numVersions;
   }

   /**
    * Get sorted set of all versions of namespace.
    * @param namespace Namespace.
    * @return Sorted set, or an empty set if the namespace does not have versions.
    */
   private TreeSet<Version> getVersionSet(String namespace)
   {
      TreeSet<Version> versionSet =
         new TreeSet<Version>(VersionUtil.getVersionComparator());

      for (Version version: VersionUtil.getVersions()) {
         // Only versions of the namespace that have a schema namespace id
         if (version.getNamespace().equals(namespace)) {
            String nsVersion = _serviceUtil.schemaNamespaceId(version);
            if (nsVersion != null) {
               versionSet.add(version);
            }
         }
      }

      return versionSet;
   }

   // The blacklist of evdatix namespaces for which EvdatixVersions() won't be emitted.
   private static final String[] evdatixNsBlackList = new String[] {
      "hostd",
   };

   /**
    * Returns false for single-file output. For directory output it returns true for directories
    * under a blacklisted prefix, and false only when the path length equals the target namespace
    * length.
    */
   private boolean shouldSkipVersionsLoader() {
      if (_cppDirectory == null) {
         return false;
      } else {
         // On Windows, we use "\" in the path, change them into "/"
         String asfDirectory = _cppDirectory.replace('\\', '/');
         if (hasPrefixMatch(asfDirectory, evdatixNsBlackList)) {
            return true;
         }
         // If the specified directory has same length as the target
         // namespace, we generate EvdatixVersions().
         if (asfDirectory.length() == _targetNs.length()) {
            return false;
         }
         return true;
      }
   }

   // Check if the path has any of the prefixes
   private boolean hasPrefixMatch(String path, String[] prefixes) {
      int pathLen = path.length();
      for (String prefix: prefixes) {
         if (path.startsWith(prefix)) {
            int prefixLen = prefix.length();
            // The prefix counts as a match only when it ends on a path component boundary. For
            // example, "hostd" matches "hostd" and "hostd/x" but not "hostdx".
            if (pathLen == prefixLen || path.charAt(prefixLen) == '/') {
               return true;
            }
         }
      }
      return false;
   }

   private void emitGetTypes(EvdatixObjects objects) {
      int numTypes = objects.getNumTypes();
      if (numTypes == 0) {
         return;
      }

      emitLine("static Type * const *getTypes(int& size)");
      emitLine("{");
      indent();

      // The slot numbering must follow the same order as emitGetTypeSpecializations, or a GetXType
      // call would return the wrong Type.
      int i = 0;

      for (EvdatixType.DataObject dobj: objects.getDataObjects()) {
         emitTypeArrayInitializerPrefix(i++);
         emitLine("CreateDataObjectType(&s", formatPrefix(dobj), "DataInfo);");
      }
      for (EvdatixType.Enum edecl: objects.getEnums()) {
         emitTypeArrayInitializerPrefix(i++);
         emitLine(formatTemplate("CreateEnumType", getQualifiedClassName(edecl)),
                      "(&s", formatPrefix(edecl), "EnumInfo);");
      }
      for (EvdatixType.ManagedObject mobj: objects.getManagedObjects()) {
         emitTypeArrayInitializerPrefix(i++);
         emitLine("CreateManagedObjectType(&s", formatPrefix(mobj), "ManagedInfo);");
      }

      emitLine("size = ", Integer.toString(numTypes), ";");
      emitLine("return sTypes;");
      unindent();
      emitLine("};");
      emitLine();
   }

   private void emitTypeArrayInitializerPrefix(int i) {
      emitPartial("sTypes[", Integer.toString(i), "] = ");
   }

   private void emitTypeInfoLoader(int nVersions, int nTypes)
   {
      // A count of 0 passes a null pointer instead of referring to an array that was never
      // emitted.
      String evdatixVersions = (nVersions > 0) ? "&sEvdatixVersions" : "0";
      String types = (nTypes > 0) ? "getTypes" : "0";

      emitLine("static const TypeInfoLoader sTypeInfoLoader(",
               qq(_targetNs), ", ", evdatixVersions, ", ", types, ");");
   }

   /**
    * Emit implementation code for a EVDATIX data object definition.
    *
    * @param dobj Data object.
    */
   private void emitDataObjectTypeInfo(EvdatixType.DataObject dobj)
   {
      emitType(dobj, dobj.isFault() ? "Type::FAULT" : "Type::DATA_OBJECT");
      emitDataProperties(dobj);
      emitGetMethod(dobj);
      emitPeekMethod(dobj);
      emitSetMethod(dobj);
      emitSwapMethod(dobj);
      emitIsSetMethod(dobj);
      emitUnsetMethod(dobj);
      emitFactoryMethods(dobj);
      emitDataTypeInfo(dobj);
      emitLine();
   }

   /**
    * Emit implementation code for a EVDATIX enum definition.
    *
    * @param edecl Enum definition.
    */
   private void emitEnumObjectTypeInfo(EvdatixType.Enum edecl)
   {
      emitType(edecl, "Type::ENUM");
      emitEnumTypeInfo(edecl);
      emitLine();
   }

   /**
    * Emit implementation code for a EVDATIX managed object definition.
    *
    * @param mobj Managed object type.
    */
   private void emitManagedObjectTypeInfo(EvdatixType.ManagedObject mobj)
   {
      emitType(mobj, "Type::MOREF");
      emitMethodInfo(mobj);
      emitMethodsAndProperties(mobj);
      emitPropertyIndexLookupMethod(mobj);
      emitDispatchMethod(mobj);
      emitLine();
   }

   /**
    * Emit the get dispatch method for a data object.
    *
    * @param dobj Data object.
    */
   private void emitGetMethod(EvdatixType.DataObject dobj)
   {
      // Objects without properties get no Get function, and emitDataTypeInfo writes nullptr in its
      // place. Peek, Set, Swap and Unset follow the same rule.
      if (!dobj.hasProperties()) {
         return;
      }

      emitLine("static void");
      emitLine("s", formatPrefix(dobj), "Get(DataObject *dobj, int id, void *valueOut)");
      emitLine("{");
      indent();

      String objDecl = getQualifiedClassName(dobj) + " * const";
      emitLine(formatDecl(objDecl, "_obj"), " =");
      indent();
      emitLine(formatTemplate("static_cast", objDecl), "(dobj);");
      unindent();
      emitLine("switch (id) {");
      for (EvdatixType.Property property: dobj.getPropertyList()) {
         EvdatixType.DataProperty prop = (EvdatixType.DataProperty) property;
         EvdatixType ptype = prop.getType();
         String castString;
         // Properties that are not single values travel as Ref<Any>. Enums, links and primitives
         // are written through a pointer to their own concrete type.
         if (!ptype.isSingleValue()) {
            castString = "(Ref<Any> *)";
         } else if (ptype.isEnum()) {
            EvdatixType.Object edecl = ptype.getObject();
            castString = "(" + getQualifiedClassName(edecl) + " *)";
         } else if (ptype.isLink()) {
            castString = "(Vmomi::String *)";
         } else {
            castString = "(" + getTypeString(ptype.getTypeId()) + " *)";
         }
         // Get switches on the property's own prop index, while Peek, Set and Swap switch on the
         // position in the property list.
         emitLine("case ", Integer.toString(prop.getPropIndex()), ": *",
                  castString, "valueOut = _obj->", prop.getAccessor().getName(),
                  "(); break;");
      }
      emitLine("default: NOT_REACHED();");
      emitLine("}");

      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * Emit the peek dispatch method for a data object.
    */
   private void emitPeekMethod(EvdatixType.DataObject dobj)
   {
      if (!dobj.hasProperties()) {
         return;
      }

      emitLine("static const void *");
      emitLine("s", formatPrefix(dobj), "Peek(const DataObject * const dobj, int id)");
      emitLine("{");
      indent();

      String objDecl = "const " + getQualifiedClassName(dobj) + " * const";
      emitLine(formatDecl(objDecl, "_obj"), " =");
      indent();
      emitLine(formatTemplate("static_cast", objDecl), "(dobj);");
      unindent();
      int index = 0;
      emitLine("switch (id) {");
      for (EvdatixType.Property prop: dobj.getPropertyList()) {
         emitLine("case ", Integer.toString(index), ": return _obj->",
                      prop.getPeeker().getName(), "()", "; break;");
         ++index;
      }
      emitLine("default: NOT_REACHED();");
      emitLine("}");
      emitLine("return NULL;");

      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * Emit the set dispatch method.
    */
   private void emitSetMethod(EvdatixType.DataObject dobj)
   {
      if (!dobj.hasProperties()) {
         return;
      }

      String prefix = formatPrefix(dobj);

      emitLine("static void");
      emitLine("s", prefix, "Set(DataObject *dobj, int id, void *valuePtr)");
      emitLine("{");
      indent();

      String objDecl = getQualifiedClassName(dobj) + " * const";
      emitLine(formatDecl(objDecl, "_obj"), " =");
      indent();
      emitLine(formatTemplate("static_cast", objDecl), "(dobj);");
      unindent();
      int index = 0;
      emitLine("switch (id) {");
      for (EvdatixType.Property prop: dobj.getPropertyList()) {
         EvdatixType ptype = prop.getType();
         String arg = null;
         if (!ptype.isSingleValue()) {
            arg = "(*(Any **)valuePtr)";
            arg = formatNarrow(ptype, arg);
         }
         else if (ptype.isEnum()) {
            EvdatixType.Object edecl = ptype.getObject();
            arg = "*(" + getQualifiedClassName(edecl) + " *)valuePtr";
         }
         else if (ptype.isLink()) {
            arg = "*(Vmomi::String *)valuePtr";
         }
         else {
            arg = "*(" + getTypeString(ptype.getTypeId()) + " *)valuePtr";
         }

         emitLine("case ", Integer.toString(index), ": ",
                  "_obj->", prop.getMutator().getName(),
                  "(", arg, "); ", "break;");
         ++index;
      }
      emitLine("default: NOT_REACHED();");
      emitLine("}");

      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * Emit the swap dispatch method in the .cpp file
    */
   private void emitSwapMethod(EvdatixType.DataObject dobj)
   {
      if (!dobj.hasProperties()) {
         return;
      }

      String prefix = formatPrefix(dobj);

      emitLine("static void");
      emitLine("s", prefix, "Swap(DataObject * const dobj, int id, void * const ptrValueInOut)");
      emitLine("{");
      indent();

      String objDecl = getQualifiedClassName(dobj) + " * const";
      emitLine(formatDecl(objDecl, "_obj") + " =");
      indent();
      emitLine(formatTemplate("static_cast", objDecl) + "(dobj);");
      unindent();
      int propertyIndex = 0;
      emitLine("switch (id) {");
      for (EvdatixType.Property prop: dobj.getPropertyList()) {
         EvdatixType ptype = prop.getType();
         String paramType = getSwapPropertyInParamString(ptype);
         String arg = null;

         arg = formatTemplate("static_cast", paramType) + "(ptrValueInOut)";

         emitLine("case ", Integer.toString(propertyIndex), ": ",
                  "_obj->", prop.getSwapper().getName(),
                  "(", arg, "); ", "break;");
         ++propertyIndex;
      }
      emitLine("default: NOT_REACHED();");
      emitLine("}");

      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * Emit the isSet dispatch method.
    */
   private void emitIsSetMethod(EvdatixType.DataObject dobj)
   {
      String prefix = formatPrefix(dobj);

      emitLine("static bool");
      emitLine("s", prefix, "IsSet(const DataObject *dobj, int id)");
      emitLine("{");
      indent();

      // If every property is a non-optional primitive, no property
      // switch statement is generated.
      boolean hasOptional = false;
      for (EvdatixType.Property prop: dobj.getPropertyList()) {
         EvdatixType ptype = prop.getType();
         if (ptype.isOptional() || !ptype.isSingleValue()) {
            hasOptional = true;
            break;
         }
      }

      if (hasOptional) {
         String objDecl = "const " + getQualifiedClassName(dobj) + " * const";
         emitLine(formatDecl(objDecl, "_obj"), " =");
         indent();
         emitLine(formatTemplate("static_cast", objDecl), "(dobj);");
         unindent();
         int index = 0;
         emitLine("switch (id) {");
         for (EvdatixType.Property prop: dobj.getPropertyList()) {
            EvdatixType ptype = prop.getType();
            if (ptype.isOptional() || !ptype.isSingleValue()) {
               String name = prop.getAccessor().getName();
               String ismember = getMemberName(prop);
               String body = null;
               // An array counts as set only when it is present and non-empty. A boxed value is
               // checked with HasValue, and a reference is checked against NULL.
               if (ptype.isArray()) {
                  body = "return _obj->" + ismember + " != NULL && " +
                     "!_obj->" + ismember + "->IsEmpty();";
               } else if (ptype.isValue()) {
                  body = "return _obj->" + name + "().HasValue();";
               } else {
                  body = "return _obj->" + name + "() != NULL;";
               }
               emitLine("case ", Integer.toString(index), ": ", body);
            }
            // The index advances for every property, so case labels stay aligned with property
            // positions even for the ones that are skipped.
            ++index;
         }
         emitLine("default:");
         indent();
         emitLine("// All other properties are non-optional primitives");
         emitLine("return true;");
         unindent();
         emitLine("}");
      } else {
         emitLine("// All properties are non-optional primitives");
         emitLine("return true;");
      }

      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * Emit the unset dispatch method for a data object.
    */
   private void emitUnsetMethod(EvdatixType.DataObject dobj)
   {
      if (!dobj.hasProperties()) {
         return;
      }

      // The Unset function is emitted only when at least one property is optional.
      // emitDataTypeInfo uses the same test to decide between sUnset and nullptr.
      boolean isEmpty = true;
      for (EvdatixType.Property prop: dobj.getPropertyList()) {
         EvdatixType ptype = prop.getType();
         if (ptype.isOptional()) {
            isEmpty = false;
            break;
         }
      }
      if (isEmpty) {
         return;
      }

      String prefix = formatPrefix(dobj);

      emitLine("static void");
      emitLine("s", prefix, "Unset(DataObject *dobj, int id)");
      emitLine("{");
      indent();

      String objDecl = getQualifiedClassName(dobj) + " * const";
      emitLine(formatDecl(objDecl, "_obj"), " =");
      indent();
      emitLine(formatTemplate("static_cast", objDecl), "(dobj);");
      unindent();
      int index = 0;
      emitLine("switch (id) {");
      for (EvdatixType.Property prop: dobj.getPropertyList()) {
         EvdatixType ptype = prop.getType();
         if (ptype.isOptional()) {
            String body;
            // A single optional value is cleared with its unsetter. Arrays and references are
            // cleared by setting NULL.
            if (ptype.isValue() && !ptype.isArray()) {
               String setter = prop.getUnsetter().getName();
               body = "_obj->" + setter + "();";
            } else {
               String setter = prop.getMutator().getName();
               body = "_obj->" + setter + "(NULL);";
            }
            emitLine("case ", Integer.toString(index), ": ", body, " break;");
         }
         ++index;
      }
      emitLine("default:");
      indent();
      emitLine("// All other properties are non-optional");
      emitLine("NOT_REACHED();");
      unindent();
      emitLine("}");
      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * Emit the property-index lookup method.
    */
   private void emitPropertyIndexLookupMethod(EvdatixType.Object vo)
   {
      if (!vo.hasProperties()) {
         return;
      }

      // Group the property labels by length for the generated switch
      TreeMap<Integer, List<Pair>> labelMap = new TreeMap<Integer, List<Pair>>();
      // Indices are assigned in first-seen order over base-class labels and then own labels. A
      // name that a subclass repeats keeps the base object's index.
      int nextIndex = 0;

      // The TreeMap keys by label length, so the emitted switch lists its cases in ascending
      // length.
      for (String label: listProperties(vo)) {
         int labelLength = label.length();
         List<Pair> currLabelList = labelMap.get(labelLength);
         if (currLabelList == null) {
            currLabelList = new ArrayList<Pair>();
            labelMap.put(labelLength, currLabelList);
         }
         // Add only unique labels
         boolean found = false;
         for (Pair currPair: currLabelList) {
            if (currPair.label.equals(label)) {
               found = true;
               break;
            }
         }
         if (!found) {
            currLabelList.add(new Pair(label, Integer.toString(nextIndex++)));
         }
      }
      emitIndexLookupMethod(vo, labelMap);
   }

   static class Pair {
      Pair(String l, String v) { label = l; value = v; }
      final String label;
      final String value;
   }

   /**
    * Get a list of all the properties for a evdatix-object
    * @param vo evdatix-object
    * @return property list
    */
   private List<String> listProperties(EvdatixType.Object vo) {
      // Recurses to the root base first, so inherited labels come before this object's own labels.
      EvdatixType.Object baseObject = vo.getBaseObject();
      List<String> propLabels = (baseObject == null) ? new ArrayList<String>() :
                                                       listProperties(baseObject);
      List<EvdatixType.Property> wvp = vo.getPropertyListWithOverrides();
      for (EvdatixType.Property prop: wvp) {
         propLabels.add(prop.getName());
      }
      return (propLabels);
   }

   /**
    * Emit the factory methods of a data object.
    */
   private void emitFactoryMethods(EvdatixType.DataObject dobj)
   {
      String prefix = formatPrefix(dobj);
      String qualifiedDobjName = getQualifiedClassName(dobj);

      emitLine("static DataObject *");
      emitLine("s", prefix, "Factory()");
      emitLine("{");
      emitLine("   return new ", getQualifiedClassName(dobj), "();");
      emitLine("}");
      emitLine();

      emitLine("static DataArrayBase *");
      emitLine("s", prefix, "ArrayFactory()");
      emitLine("{");
      emitLine("   return new ", formatTemplate("DataArray", qualifiedDobjName), "();");
      emitLine("}");
      emitLine();
   }

   /**
    * Emit the dynamic method dispatcher for a managed object.
    */
   private void emitDispatchMethod(EvdatixType.ManagedObject mobj)
   {
      String prefix = formatPrefix(mobj);
      String dispatchMethodName = "s" + prefix + "Dispatch";
      String moName = getQualifiedClassName(mobj);
      emitLine("static void");
      emitLine(dispatchMethodName, "(ManagedObject *mobj, int id, ",
               "RefVector<Any>& params, Ref<Any>& resultObj /* OUT */)");
      emitLine("{");
      indent();

      emitLine("resultObj = NULL;");

      if (mobj.getNonLegacyMethodList().isEmpty() &&
          mobj.getPropertyListWithOverrides().isEmpty()) {
         emitLine("// No methods defined for type");
         emitLine("NOT_REACHED();");

      } else {
         emitLine(formatDecl(moName + " *", "_obj"), " = ",
                  formatTemplate("NarrowToType", moName), "(mobj);");

         // The case numbering must follow the same order as the stub method slots: every method,
         // then every property accessor. Legacy methods get no case but still use up an index, so
         // later numbers stay aligned.
         int methodIndex = 0;
         emitLine("switch (id) {");
         for (EvdatixType.Method method: mobj.getMethodList()) {
            // Generate a dispatcher case for the method only if it is in non-legacy namespace
            if (method.getVersion().getKind() != Version.Kind.LEGACY) {
               emitMethodDispatchCase(method, methodIndex);
            }
            ++methodIndex;
         }
         for (EvdatixType.Property prop : mobj.getPropertyListWithOverrides()) {
             EvdatixType.Method accessor = prop.getAccessor();
             emitMethodDispatchCase(accessor, methodIndex++);
         }

         emitLine("default: NOT_REACHED();");
         emitLine("}");
      }

      unindent();
      emitLine("}");
      emitLine();
   }

   //
   // The following methods generate metadata type-info for data objects, managed
   // objects, data properties, parameters, and messages (data objects for methods).
   //

   /**
    * Emit a TypeInfo constant for @p vo.  @p kind indicates whether the
    * type is a data-object, enum or managed-object.
    */
   private void emitType(EvdatixType.Object vo, String kind)
   {
      emitLine(formatDecl("const TypeInfo", formatType(vo)), " = {",
               kind, ", ",
               qq(vo.getQualifiedEvdatixType()), ", ",
               qq(vo.getWsdlName()), ", ",
               qq(vo.getVersion().getName()),
               "};");
   }

   /**
    * Emit the property information table for a data object.
    */
   private void emitDataProperties(EvdatixType.DataObject vo)
   {
      String prefix = formatPrefix(vo);
      emitLine("static const PropertyTypeInfo s" + prefix + "Properties[] = {");
      indent();
      for (EvdatixType.Property property: vo.getPropertyList()) {
         String name = property.getName();
         String priv = property.getPrivilegeId();
         String msgIdFormat = property.getMsgIdFormat();
         String typePtr;
         if (property.getType().isLink()) {
            typePtr = formatTypePtr(property.getType().getObject());
         } else {
            typePtr = formatTypePtr(property.getType());
         }

         String flags = formatFlags(property);

         emitLine("{" + qq(name) + ", " +
                      ((priv != null) ? qq(priv) : "NULL") + ", " +
                      ((msgIdFormat != null) ? qq(msgIdFormat) : "NULL") + ", " +
                      typePtr + ", " +
                      flags + ", " +
                      qq(property.getVersion().getName()) + "},");
      }
      // Sentinel row that ends the property table. The -1 sits in the flags position.
      emitLine("{NULL, NULL, NULL, NULL, -1, NULL}");
      unindent();
      emitLine("};");
      emitLine();
   }

   /**
    * Emit type information for methods of the given managed object:
    *   - For each method, emit an array of type information for its parameters
    *   - For each method, emit an array of type information for its faults
    */
   private void emitMethodInfo(EvdatixType.ManagedObject mobj)
   {
      String type = formatPrefix(mobj);
      for (EvdatixType.Method method: mobj.getMethodList()) {
         String methodName = "s" + type + capitalize(method.getName()) + "Params";

         emitLine("static const ParamTypeInfo " + methodName + "[] = {");
         indent();

         // emit parameters
         for (EvdatixType.Parameter param: method.getParameterList()) {
            emitLine(formatTypeInit(param) + ",");
         }
         // A null parameter produces the sentinel row that ends the parameter table.
         emitLine(formatTypeInit((EvdatixType.Parameter) null));
         unindent();
         emitLine("};");

         methodName = "s" + type + capitalize(method.getName()) + "Faults";
         emitLine("static const TypeInfo * const ", methodName, "[] = {");
         indent();

         // emit faults that can be thrown by the method
         for (EvdatixType.DataObject fault: method.getFaultList()) {
            emitLine("&", formatType(fault), ",");
         }
         emitLine("NULL");
         unindent();
         emitLine("};");

         // emit subclass information
         Map subclassPrivilegesMap = method.getSubclassPrivileges();
         if (subclassPrivilegesMap != null) {
            methodName = "s" + type + capitalize(method.getName()) + "SubclassPrivileges";
            emitLine("static const SubclassPrivilegeTypeInfo " + methodName + "[] = {");
            indent();

            // emit the subclass privileges of the method
            Set<Map.Entry> entrySet = subclassPrivilegesMap.entrySet();
            for (Map.Entry entry: entrySet) {
               emitLine("{" + qq((String) entry.getKey()) + ", " + qq((String) entry.getValue()) + "},");
            }
            emitLine("{NULL, NULL}");
            unindent();
            emitLine("};");
         }

         emitLine();
      }
   }

   /**
    * Emit the method and property information table for a managed object.
    */
   private void emitMethodsAndProperties(EvdatixType.ManagedObject mobj)
   {
      String prefix = formatPrefix(mobj);

      emitLine("static const MethodTypeInfo s", prefix, "Methods[] = {");
      indent();
      for (EvdatixType.Method method: mobj.getMethodList()) {
         String name = method.getName();
         String wsdlName = method.getWsdlName();
         String priv = method.getPrivilegeId();
         // A method with no privilege id but dynamic privileges is marked with the literal
         // "dynamic".
         if (priv == null && method.isDynamicPrivs()) {
            priv = "dynamic";
         }

         String subclassPrivileges = "NULL";
         Map subclassPrivilegesMap = method.getSubclassPrivileges();
         if (subclassPrivilegesMap != null) {
            subclassPrivileges = "s" + prefix + capitalize(method.getName()) + "SubclassPrivileges";
         }

         String paramInfoName = "s" + prefix + capitalize(name) + "Params";
         String faultsInfoName = "s" + prefix + capitalize(name) + "Faults";

         EvdatixType returnType = method.getReturnType();
         // When the return type has no object, version0 is used as the result version.
         Version version = VersionUtil.getVersion("evdatix.version.version0");
         if (returnType.getObject() != null) {
            version = returnType.getObject().getVersion();
         }

         emitLine("{" + qq(name) + ", " +
                  qq(wsdlName) + ", " +
                  ((priv != null) ? qq(priv) : "NULL") + ", " +
                  subclassPrivileges + ", " +
                  formatTypeInit("result", null, returnType, version) + ", " +
                  paramInfoName + ", " + faultsInfoName + ", " +
                  ((method.isTask()) ? "true" : "false") + ", " +
                  ((method.isInternal()) ? "true" : "false") + ", " +
                  qq(method.getVersion().getName()) + "},");
      }

      // Sentinel row that ends the method table, with a nested sentinel in the result type-info
      // position.
      emitLine("{NULL, NULL, NULL, NULL, {NULL, NULL, NULL, 0, NULL}, NULL, NULL, " +
               "false, false, NULL}");
      unindent();
      emitLine("};");
      emitLine();

      emitLine("static const PropertyTypeInfo s" + prefix + "Properties[] = {");
      indent();
      for (EvdatixType.Property property: mobj.getPropertyListWithOverrides()) {
         EvdatixType.ManagedProperty prop = (EvdatixType.ManagedProperty) property;
         String name = prop.getName();
         String priv = prop.getPrivilegeId();
         String typePtr = formatTypePtr(prop.getType());
         String flags = formatFlags(prop);

         emitLine("{" + qq(name) + ", " +
                      ((priv != null) ? qq(priv) : "NULL") + ", NULL, " +
                      typePtr + ", " +
                      flags + ", " +
                      qq(prop.getVersion().getName()) + "},");
      }
      emitLine("{NULL, NULL, NULL, NULL, -1, NULL}");
      unindent();
      emitLine("};");
      emitLine();
   }

   /**
    * Emit the lookupTypeByWsdlName() method.
    */
   private void emitWsdlLookupMethod()
   {
      TreeMap<Integer, List<Pair>> nameMap = new TreeMap<Integer, List<Pair>>();
      String evdatixNamespace = EvdatixApf.namespace(VersionUtil.getEvdatixNamespace());
      String evdatixNamespaceSlash = evdatixNamespace + ".";
      for (Map.Entry<String, EvdatixType.Object> entry: _evdatixApf.getObjectMap().entrySet()) {
         EvdatixType.Object obj = entry.getValue();
         String namespace = obj.getNamespace();
         // Only objects in the evdatix namespace or its sub-namespaces that are ancestors of the
         // target version are added to the lookup.
         if (!namespace.equals(evdatixNamespace) &&
             !namespace.startsWith(evdatixNamespaceSlash))
            continue;
         if (!VersionUtil.isAncestorTargetVersion(obj.getVersion()))
            continue;
         String wsdlName = obj.getWsdlName();
         int length = wsdlName.length();
         List<Pair> currentList = nameMap.get(length);
         if (currentList == null) {
            currentList = new ArrayList<Pair>();
            nameMap.put(length, currentList);
         }

         String template = null;
         switch (obj.getKind()) {
            case DataObject: template = "GetDoType";     break;
            case Enum:       template = "GetEnumType";   break;
            case ManagedObject: template = "GetMoType";     break;
         }
         String name = formatTemplate(template, getQualifiedClassName(obj)) + "()";
         currentList.add(new Pair(wsdlName, name));
      }

      String currentNamespace = getNamespace();
      // The #include is written at file scope, so the current namespace is closed while it is
      // written and then restored.
      setNamespace("");
      String namespace = evdatixNamespace.replace('.', '/');
      emitLine("#include <", _hppDirectory, "/", namespace, ".h>");
      setNamespace(currentNamespace);
      emitLookupTypeByWsdlName(nameMap);
   }

   /**
    * Emit the propertyIndexLookup method
    */
   private void emitIndexLookupMethod(EvdatixType.Object mod, Map<Integer, List<Pair>> map)
   {
      emitLine("static int");
      emitLine("s", formatPrefix(mod), "PropertyIndexLookup(const char * const key, const int size)");
      emitLine("{");
      indent();
      emitIndexLookup(map);
      emitLine("return -1;");
      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * Emit the lookupTypeByWsdlName method
    */
   private void emitLookupTypeByWsdlName(Map<Integer, List<Pair>> map)
   {
      emitLine("static Type *");
      emitLine("sLookupTypeByWsdlName(const char *key, const int size)");
      emitLine("{");
      indent();
      emitIndexLookup(map);
      emitLine("return 0;");
      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * Emit lookup method
    */
   private void emitIndexLookup(Map<Integer, List<Pair>> map) {
      // With no labels, no switch is emitted, and the caller's fallback return is the whole body.
      if (map.isEmpty())
         return;

      // Emit the lookup method
      emitLine("switch (size) {");
      for (Map.Entry<Integer, List<Pair>> entry: map.entrySet()) {
         int nameLength = entry.getKey();
         List<Pair> pairs = entry.getValue();
         emitLine("case ", Integer.toString(nameLength), ":");
         indent();
         emitPairsRecognition(nameLength, pairs);
         unindent();
      }
      emitLine("}");
   }

   /**
    * Stores information about a set of pairs (label, method) used in emitPairsRecognition.
    * Used to store the fact that all names of the predicates are unique given a specific
    * position in the name, and different values for a set of names.
    */
   private static class AnalysisResult {
      // constructor used to store all unique
      AnalysisResult(int _index, List<Pair> _unique) {
         index = _index;
         unique = _unique;
         multiple = null;
      }

      // constructor used to store non-unique values
      AnalysisResult(int _index, List<Pair> _unique, Collection<List<Pair>> _multiple) {
         index = _index;
         unique = _unique;
         multiple = _multiple;
      }

      final int index;
      final List<Pair> unique;
      final Collection<List<Pair>> multiple;
   }

   /**
    * Analyze a list of pairs (label, method) containing predicates of the same length.
    * For each method emit a statement (possibly nested), that will execute if the predicate
    * is true. Advances the position by one character at a time to find out a position
    * that will dramatically reduce the number of branches executed to locate the desired
    * predicate.
    *
    * @param nameLength The length of all labels in the list.
    * @param pairs A list of pairs (label, method)
    */
   private void emitPairsRecognition(int nameLength, List<Pair> pairs)
   {
      // A single label in a length bucket needs no switch, only the full compare.
      if (pairs.size() == 1) {
         emitIndexLookupMethodCompareCase(pairs.get(0));
         return;
      }
      AnalysisResult result = analyzePairs(nameLength, pairs);
      final int index = result.index;
      // Dispatches on the best distinguishing position. Labels sharing that character are resolved
      // by a nested switch from the recursive call.
      emitLine("switch (key[" + index + "]) {");
      for (Pair p: result.unique) {
         String ch = p.label.substring(index, index + 1);
         emitLine("case '", ch, "':");
         indent();
         emitIndexLookupMethodCompareCase(p);
         unindent();
      }
      if (result.multiple != null) {
         for (List<Pair> mpairs: result.multiple) {
            Pair p = mpairs.get(0);
            String ch = p.label.substring(index, index + 1);
            emitLine("case '", ch, "':");
            indent();
            emitPairsRecognition(nameLength, mpairs);
            unindent();
         }
      }
      emitLine("}");
      emitLine("break;");
   }

   /**
    * Analyze the list to find a character position {@code index} with the
    * largest number of distinct characters among the labels.
    *
    * Characters are counted relative to '.'.
    *
    * @param nameLength all the names in the pairs list should have the same length.
    * @param pairs A List of pairs (name, (String)output)
    * @return An AnalysisResult instance with the best position found.
    */
   private AnalysisResult analyzePairs(int nameLength, List<Pair> pairs)
   {
      // Will find the character position that produces minimum branching to distinguish items
      // may return a best position that has no unique values, but a the highest possible
      // number of distinct values
      int maxNonUnique = 1;
      int bestIdx = 0;

      byte[] bestNonUniNumOfEntries = null; // Records the result of the bestIdx run

      // Tries each character position in turn; the first position where every label has a
      // different character ends the search at once, since one switch on it identifies every
      // label.
      for (int idx = 0; idx < nameLength; ++idx) {
         // The counts are indexed by character minus '.', so only characters from '.' up to 76
         // code points above it can be counted. Each count is a byte, which holds only as long as
         // fewer than 128 labels share one character at a position.
         byte[] nunum = new byte[27 + 26 + 24];

         // Number of distinct characters in the running position
         int numNonUnique = 0;

         // Iterate over all elements of the list and count occurrences of each character
         for (Pair p: pairs) {
            if (nunum[p.label.charAt(idx) - '.'] == 0)
               ++numNonUnique;
            ++nunum[p.label.charAt(idx) - '.'];
         }
         // Every label has its own character at this position, so all pairs go into the unique
         // list and nothing needs a nested switch.
         if (numNonUnique == pairs.size()) {
            return (new AnalysisResult(idx, pairs));
         }
         // Strictly greater, so among positions with equal spread the earliest one wins. Because
         // the start value is 1, a position where all labels share one character is never chosen.
         if (numNonUnique > maxNonUnique) {
            maxNonUnique = numNonUnique;
            bestIdx = idx;
            bestNonUniNumOfEntries = nunum;
         }
      }

      // Split the pairs at the best position found
      List<Pair> unique = new ArrayList<Pair>();
      // A TreeMap keyed by the character offset keeps the nested case groups in character order,
      // so the output is the same from run to run.
      Map<Integer, List<Pair>> nonuni = new TreeMap<Integer, List<Pair>>();
      for (Pair p: pairs) {
         final int nidx = p.label.charAt(bestIdx) - '.';
         // A count of 1 means that character picks out a single label. Labels that share a
         // character at this position are grouped and split again by a recursive call.
         if (bestNonUniNumOfEntries[nidx] == 1) {
            unique.add(p);
         } else {
            List<Pair> keyList = nonuni.get(nidx);
            if (keyList == null) {
               keyList = new ArrayList<Pair>();
               nonuni.put(nidx, keyList);
            }
            keyList.add(p);
         }
      }

      return new AnalysisResult(bestIdx, unique, nonuni.values());
   }

   /**
    * emit the case statement for a given label and a value.
    *
    * @param pair the name-value pair to be parsed.
    */
   private void emitIndexLookupMethodCompareCase(Pair pair) {
      String label = pair.label;

      emitLine("/* ", label, " */");
      emitIndexLookupMethodValueCompare(label);
      indent();
      emitLine("return ", pair.value, ";");
      unindent();
      emitLine("break;");
   }

   /**
    * Emits an if condition that compares the key to the argument 'label'
    * in chunks of 8, 4, 2 and 1 characters.
    *
    * @param label The expected value of the key.
    */
   private void emitIndexLookupMethodValueCompare(String label) {
      // Compares the key against the label in 8-byte words first, then compares the remainder. For
      // a label of length 3 the remainder is 2 + 1 bytes at offsets 0 and 2.
      final int nlen = label.length(); // Number of chars to refer to
      int fromIdx = 0;                 // from this index forward

      emitPartial("if (true");
      indent();
      while (fromIdx + 8 <= nlen) {
         emitHexString8(label, fromIdx);
         fromIdx += 8;
      }

      // The tail may be compared starting at an earlier, overlapping offset.
      int advanceAdjust = 0;

      // When at least one word has already been compared, the remainder is read as one wider load
      // that overlaps bytes already checked, never reading past the label end. For length 11,
      // fromIdx is 8 and 3 bytes remain, so 4 bytes are compared from offset 7.
      switch (nlen - fromIdx) {
      case 1:
         emitHexString1(label, fromIdx);
         break;
      case 2:
         emitHexString2(label, fromIdx);
         break;
      // Case 3 with a prior word falls through into case 4 with advanceAdjust 1. Cases 5, 6 and 7
      // each add 1 on the way down and finish with one 8-byte compare. For length 13,
      // advanceAdjust reaches 3 and 8 bytes are compared from offset 5.
      case 3:
         if (fromIdx >= 4) {
            advanceAdjust++;
         } else {
            emitHexString2(label, fromIdx);
            emitHexString1(label, fromIdx + 2);
            break;
         }
      case 4:
         emitHexString4(label, fromIdx - advanceAdjust);
         break;
      case 5:
         if (fromIdx >= 8) {
            ++advanceAdjust;
         } else {
            emitHexString4(label, fromIdx);
            emitHexString1(label, fromIdx + 4);
            break;
         }
      case 6:
         if (fromIdx >= 8) {
            ++advanceAdjust;
         } else {
            emitHexString4(label, fromIdx);
            emitHexString2(label, fromIdx + 4);
            break;
         }
      case 7:
         if (fromIdx >= 8) {
            ++advanceAdjust;
         } else {
            emitHexString4(label, fromIdx);
            emitHexString2(label, fromIdx + 4);
            emitHexString1(label, fromIdx + 6);
            break;
         }
         emitHexString8(label, fromIdx - advanceAdjust);
         break;
      default:
         break;
      }
      emitLine(")");
      unindent();
   }

   /**
    * Emit the code that compares a string with 1 char.
    *
    * @param label The label to compare
    * @param suffixLength Offset of the chars to compare.
    */
   private void emitHexString1(String label, int suffixLength)
   {
      emitLine();
      emitPartial(" && ",
                  "key[", Integer.toString(suffixLength), "] == '",
                  label.substring(suffixLength, suffixLength + 1), "'");
   }

   /**
    * Emit the code that compares a string with 2 chars.
    *
    * @param label The label to compare.
    * @param suffixLength Offset of the chars to compare.
    */
   private void emitHexString2(String label, int suffixLength)
   {
      emitLine();
      emitPartial(" && ",
                  "*reinterpret_cast<const int16*>(&key[", Integer.toString(suffixLength), "]",
                  ") == ",
                  "static_cast<int16>(");
      emitIndexLookupMethodHexValue(label, suffixLength, suffixLength + 2);
      emitPartial(" /* ", label.substring(suffixLength, suffixLength + 2), " */)");
   }

   /**
    * Emit the code that compares a string with 4 chars.
    *
    * @param label The label to compare.
    * @param suffixLength Offset of the chars to compare.
    */
   private void emitHexString4(String label, int suffixLength)
   {
      emitLine();
      emitPartial(" && ",
                  "*reinterpret_cast<const int32*>(&key[", Integer.toString(suffixLength), "]",
                  ") == ",
                  "static_cast<int32>(");
      emitIndexLookupMethodHexValue(label, suffixLength, suffixLength + 4);
      emitPartial(" /* ", label.substring(suffixLength, suffixLength + 4), " */)");
   }

   /**
    * Emit the code that compares a string with 8 chars.
    *
    * @param label The label to compare.
    * @param suffixLength Offset of the chars to compare.
    */
   private void emitHexString8(String label, int suffixLength)
   {
      emitLine();
      emitPartial(" && ",
                  "*reinterpret_cast<const int64*>(&key[", Integer.toString(suffixLength), "]",
                  ") == ",
                  "static_cast<int64>(CONST64(");
      emitIndexLookupMethodHexValue(label, suffixLength, suffixLength + 8);
      emitPartial(")", " /* ", label.substring(suffixLength, suffixLength + 8), " */)");
   }

   /**
    * Concatenate the int values (MSB to LSB) of a label in an hexadecimal value.
    *
    * @param label The label to concatenate.
    * @param from Beginning of the substring.
    * @param to End of the substring.
    */
   private void emitIndexLookupMethodHexValue(String label, int from, int to) {
      // use hex string for readability
      emitPartial("0x");
      // Characters are written from last to first, so the literal equals a little-endian load of
      // the key bytes. For "ab" the value is 0x6261, which matches reading 'a' then 'b' from
      // memory.
      for (int i = to - 1; i >= from; --i) {
         emitPartial(Integer.toHexString(label.charAt(i)));
      }
   }

   /**
    * Emit information for a data object, its base object (if non-null), its properties.
    */
   private void emitDataTypeInfo(EvdatixType.DataObject vo) {
      boolean hasOptional = false;
      for (EvdatixType.Property prop: vo.getPropertyList()) {
         if (prop.getType().isOptional()) {
            hasOptional = true;
            break;
         }
      }
      String prefix = formatPrefix(vo);
      String thisType = formatTypePtr(vo);
      String baseInfo = formatTypePtr(vo.getBaseObject());

      emitLine("static const DataTypeInfo s", prefix, "DataInfo = ");
      indent();
      emitLine("{", thisType, ", ", baseInfo, ", ",
               "s", prefix, "Properties, ",
               (vo.hasProperties() ? "s" + prefix + "Get" : "nullptr"), ", ",
               (vo.hasProperties() ? "s" + prefix + "Peek" : "nullptr"), ", ",
               (vo.hasProperties() ? "s" + prefix + "Set" : "nullptr"), ", ",
               (vo.hasProperties() ? "s" + prefix + "Swap" : "nullptr"), ", ",
               "s", prefix, "IsSet, ",
               (vo.hasProperties() && hasOptional ? "s" + prefix + "Unset" : "nullptr"), ", ",
               "s", prefix, "Factory, ",
               "s", prefix, "ArrayFactory, ",
               Boolean.toString(vo.hasDynamicProperties()), "};");
      unindent();
   }

   /**
    * Emit a stub factory method.
    */
   private void emitStubFactory(EvdatixType.ManagedObject mobj) {
      emitLine("static Stub *");
      emitLine("s", formatPrefix(mobj), "StubFactory(Vmomi::MoRef *moref, ",
                                                    "Vmomi::StubAdapter *adapter, ",
                                                    "Vmomi::RequestContext *context)");
      emitLine("{");
      emitLine("   return new ", getQualifiedStubName(mobj), "(moref, adapter, context);");
      emitLine("}");
      emitLine();
   }

   /**
    * Emit type information for the managed object mobj.
    */
   private void emitManagedTypeInfo(EvdatixType.ManagedObject mobj)
   {
      String prefix = formatPrefix(mobj);
      String thisType = formatTypePtr(mobj);
      String baseInfo = formatTypePtr(mobj.getBaseObject());

      emitLine("static const ManagedTypeInfo s" + prefix + "ManagedInfo = ");
      indent();
      emitLine("{", thisType, ", ", baseInfo, ", ",
               "s", prefix, "Properties, ",
               "s", prefix, "Methods, ",
               (mobj.hasProperties() ? "s" + prefix + "PropertyIndexLookup" : "NULL"), ", ",
               "s", prefix, "Dispatch, ",
               "s", prefix, "StubFactory, ",
               formatMethodObjects(mobj), "};");
      unindent();
      emitLine();
   }

   /**
    * Emit type information for the enumeration declared by @p edecl:
    *  - The enum values are listed as an array of strings
    *  - The EnumTypeInfo record for the enum is emitted
    */
   private void emitEnumTypeInfo(EvdatixType.Enum edecl)
   {
      String prefix = formatPrefix(edecl);

      // Emit enum value list
      String enumValues = "s" + prefix + "EnumValues";
      emitLine("static const char * const ", enumValues, "[] = {");
      indent();

      String edeclName = getQualifiedClassName(edecl);
      // Values are qualified by the scope that encloses the enum, not by the enum's own name.
      int backIdx = edeclName.lastIndexOf("::");
      String edeclNamePrefix = (backIdx > -1) ? edeclName.substring(0, backIdx) : "";

      for (String name: edecl.getValueList()) {
         name = edeclNamePrefix + "::" + edecl.getValueString(name);
         emitLine(name, ",");
      }
      emitLine("NULL");
      unindent();
      emitLine("};");

      // Emit stub for enum value-info
      emitLine("static const EnumTypeInfo s" + prefix + "EnumInfo = {");
      indent();
      emitLine(formatTypePtr(edecl) + ", " + enumValues);
      emitLine("};");
      unindent();
   }

   /**
    * Emit string constants corresponding to the enum names
    */
   private void emitEnumConstants(EvdatixType.Enum edecl)
   {
      String prefix = "";

      EvdatixType.Object parent = edecl.getContainer(); // only to check for member enums
      if (parent != null)
         prefix = getFullClassName(parent) + "::";

      for (String name: edecl.getValueList()) {
         String title = edecl.getValueString(name);
         // The array size is the value length plus one for the terminating NUL.
         emitLine(String.format("const char %s%s[%d] = %s;", prefix,
                                title, name.length() + 1, qq(name)));
      }
   }

   private void emitMethodDispatchCase(EvdatixType.Method method, int methodIndex)
   {
      emitLine("case " + methodIndex + ":");
      emitLine("{");
      indent();

      ArrayList<String> actualList = new ArrayList<String>();
      int paramIndex = 0;
      for (EvdatixType.Parameter param: method.getParameterList()) {
         EvdatixType ptype = param.getType();
         String pname = "_p" + paramIndex;
         emitLine(formatDecl(getDeclString(ptype, false), pname), ";");
         emitNarrowSafe(ptype, "params[" + paramIndex + "]", pname);
         actualList.add(pname);
         ++paramIndex;
      }

      String resultName = "_result";
      EvdatixType returnType = (method.isTask() ?
                              EvdatixType.Method.taskReturnType() :
                              method.getReturnType());
      // Non-primitive and array results are passed as an extra out-parameter. Primitive results
      // come back as the call's return value.
      if (!returnType.isPrimitive() || returnType.isArray()) {
         emitLine(formatDecl(getDeclString(returnType), resultName) + ";");
         actualList.add(resultName);
      }
      String methodCall = "_obj->" + capitalize(method.getName()) +
                          "(" + join(actualList, ", ") + ")";
      if (!returnType.isPrimitive() || returnType.isArray()) {
         emitLine(methodCall + ";");
         emitBox(returnType, resultName, "resultObj");

      } else if (!returnType.isOptional() || !returnType.isPrimitive() || returnType.isArray()) {
         emitBox(returnType, methodCall, "resultObj");

      } else { // Optional primitive
         String typeString = getDeclString(returnType);
         emitLine(formatDecl(typeString, resultName), " = ", methodCall, ";");
         emitBox(returnType, resultName, "resultObj");
      }
      emitLine("break;");
      unindent();
      emitLine("}");
   }

   static private enum Flag { F_STRING_LINK, F_LINKABLE, F_OPTIONAL, F_ARRAY,
                              F_LIST, F_SET, F_MAP, F_READ_ONLY, F_SECRET, F_SILENT }

   private String formatFlags(EvdatixType.Property prop) {
      Set<Flag> flagSet = getFlags(prop.getType());
      if (prop.isReadonly()) {
         flagSet.add(Flag.F_READ_ONLY);
      }
      return ((flagSet.isEmpty()) ? "0" : join(flagSet, " | "));
   }

   private String formatFlags(EvdatixType type)
   {
      Set<Flag> flagSet = getFlags(type);
      return ((flagSet.isEmpty()) ? "0" : join(flagSet, " | "));
   }

   private Set<Flag> getFlags(EvdatixType type)
   {
      Set<Flag> flagSet = EnumSet.noneOf(Flag.class);
      if (type.isLink()) {
         flagSet.add(Flag.F_STRING_LINK);
      }
      if (type.isLinkable()) {
         flagSet.add(Flag.F_LINKABLE);
      }
      if (type.isOptional()) {
         flagSet.add(Flag.F_OPTIONAL);
      }
      if (type.isArray()) {
         flagSet.add(Flag.F_ARRAY);
      }
      if (type.isList()) {
         flagSet.add(Flag.F_LIST);
      } else if (type.isSet()) {
         flagSet.add(Flag.F_SET);
      } else if (type.isMap()) {
         flagSet.add(Flag.F_MAP);
      }
      if (type.isSecret()) {
         flagSet.add(Flag.F_SECRET);
      }
      if (type.isSilent()) {
         flagSet.add(Flag.F_SILENT);
      }
      return (flagSet);
   }

   /**
    * Emit implementation code for the GetType method of a data object.
    *
    * @param dobj Data object.
    */
   private void emitDataObjectTypeMethod(EvdatixType.DataObject dobj)
   {
      String name = getFullClassName(dobj);
      String nameref = getQualifiedClassName(dobj);
      emitLine("Vmomi::Type *");
      emitLine(name, "::_GetType() const");
      emitLine("{");
      indent();
      emitLine("return Vmomi::GetDoType< ", nameref, " >();");
      unindent();
      emitLine("}");
      emitLine();
      emitLine("Vmomi::DataObjectType *");
      emitLine(name, "::_GetDataType() const");
      emitLine("{");
      indent();
      emitLine("return Vmomi::GetDoType< ", nameref, " >();");
      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * Emit implementation code for the _GetType method of a managed object.
    *
    * @param mobj Managed object.
    */
   private void emitManagedObjectTypeMethod(EvdatixType.ManagedObject mobj)
   {
      emitLine("Vmomi::ManagedObjectType *");
      emitLine(getFullClassName(mobj), "::_GetType() const");
      emitLine("{");
      indent();
      emitLine("return Vmomi::GetMoType< ", getQualifiedClassName(mobj), " >();");
      unindent();
      emitLine("}");
      emitLine();
   }

   private void emitIsEqualMethod(EvdatixType.DataObject dobj) {

      String typeName = getFullClassName(dobj);

      emitLine("bool");
      emitLine(typeName, "::_IsEqual(const Any *obj, bool looseMatch) const");
      emitLine("{");
      indent();

      if (dobj.hasProperties()) {
         emitLine("const " + typeName, " *that = ",
                  "static_cast< const " + typeName + "* " + ">(obj);");
      }

      // Compare base class properties
      EvdatixType.Object baseObject = dobj.getBaseObject();
      // When the base object is DataObject or DynamicData, no base _IsEqual call is made. The
      // comparison then starts from a constant true.
      String baseName      = baseObject.getWsdlName();
      if (baseName.equals("DataObject") || baseName.equals("DynamicData")) {
         emitPartial("if (true");

      } else {
         baseName   = getQualifiedClassName(baseObject);
         emitPartial("if (" + baseName + "::_IsEqual(obj, looseMatch)");
      }
      // Compare properties declared in the data object
      for (EvdatixType.Property prop: dobj.getPropertyList()) {
         // Get the name as symbolized for the member variable
         String memberName = getMemberName(prop);
         EvdatixType ptype = prop.getType();
         emitLine(" &&");

         if (ptype.isSingleValue()) {
            if (ptype.isOptional()) {
               // Under looseMatch, an optional value that is unset on the other side counts as
               // equal.
               emitPartial("   (", memberName, " == that->", memberName,
                           " || (looseMatch && !that->", memberName, ".HasValue()))");
            } else {
               emitPartial("   ", memberName, " == that->", memberName);
            }
         } else {
            String flags = formatFlags(ptype);
            emitPartial("   AreEqualAnysInt(",
                        memberName, ", that->", memberName + ", ",
                        flags,
                        ", looseMatch)");
         }
      }
      emitLine(") {");
      indent();
      emitLine("return true;");
      unindent();
      emitLine("} else {");
      indent();
      emitLine("return false;");
      unindent();
      emitLine("}");

      unindent();
      emitLine("}");
      emitLine();
   }

   private void emitDiffPropertiesMethod(EvdatixType.DataObject dobj) {

      // No _DiffProperties method is generated for faults.
      if (dobj.isFault()) {
         // No _DiffProperties() method is generated for faults.
         return;
      }

      String typeName = getFullClassName(dobj);

      emitLine("void");
      emitLine(typeName, "::_DiffProperties(const Any *obj, ",
                                            "const String& ppath, ",
                                            "PropertyDiffSet& diffSet) const");
      emitLine("{");
      indent();

      if (dobj.hasProperties()) {
         emitLine("const " + typeName, " *that = ", "static_cast< const ", typeName, "* >(obj);");
      }

      // Compare base class properties
      EvdatixType.Object baseObject = dobj.getBaseObject();
      String baseName      = baseObject.getWsdlName();
      if (!baseName.equals("DataObject") && !baseName.equals("DynamicData")) {
         baseName   = getQualifiedClassName(baseObject);
         emitLine(baseName + "::_DiffProperties(obj, ppath, diffSet);");
      }

      // Compare properties declared in the data object
      for (EvdatixType.Property prop: dobj.getPropertyList()) {
         // Get the name as symbolized for the member variable
         String memberName = getMemberName(prop);
         String propName = prop.getName();
         EvdatixType ptype = prop.getType();

         String diffFunc;
         if (ptype.isSingleValue()) {
            // For primitive values, use the template based DiffPrimitiveProperties
            diffFunc = "DiffPrimitiveProperties";
            emitLine(diffFunc + "(", memberName, ", that->", memberName, ", ppath, \".", propName, "\", diffSet);");

         } else {
            // otherwise, call on DiffAnyPropertiesInt with the flags
            diffFunc = "DiffAnyPropertiesInt";
            String flags = formatFlags(ptype);
            emitLine(diffFunc + "(", memberName, ", that->", memberName, ", ppath, \".", propName, "\", ", flags, ", diffSet);");
         }
      }

      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * Emit implementation code for a data-object class.
    *
    * @param dobj Data object.
    */
   private void emitDataObjectImpl(EvdatixType.DataObject dobj)
   {
      String name          = getFullClassName(dobj);
      String className     = dobj.getClassName();
      String baseClassName = getQualifiedClassName(dobj.getBaseObject());
      EvdatixType.Object baseObject = dobj.getBaseObject();

      // Generate default constructor
      emitConstructor(name + "::" + className + "()");
      emitLine();

      // Emit the constructor taking the property values
      ArrayList<String> propDeclList = getPropDeclList(dobj);
      if (propDeclList.size() > 0) {
         // This constructor is compiled only when rvalue references are unavailable.
         emitLine("#if !VM_CPP_HAS_RVALUE_REFERENCES");

         ArrayList<String> initList = new ArrayList<String>();
         for (EvdatixType.Property prop: dobj.getPropertyList()) {
            if (shouldSkipPropInConstructor(dobj, prop))
               continue;

            String pname = getMemberName(prop);
            String paramName = getFormalName(prop);
            initList.add(pname + "(" + paramName + ")");
         }

         // Add base class constructor call if there is a base class (with state)
         if (baseObject != null && baseObject.getKind() == EvdatixType.Object.Kind.DataObject) {
            String baseClassArgList = join(getPropArgList(baseObject), ", ");
            String baseClassInit =
               getQualifiedClassName(baseObject) + "(" + baseClassArgList + ")";
            // The base-class initializer is put first so it comes before the member initializers.
            initList.add(0, baseClassInit);
         }

         // Generate the constructor
         String paramList = join(propDeclList, ", ");
         emitConstructor(name + "::" + className + "(" + paramList + ")", initList);
         emitLine("#endif");
         emitLine();
      }

      // Generate copy constructor
      emitLine(name + "::" + className + "(const " + className + "& rhs)");
      indent();
      emitLine(": " + baseClassName + "(static_cast<const " + baseClassName + "&>(rhs))");
      for (EvdatixType.Property prop: dobj.getPropertyList()) {
         EvdatixType ptype = prop.getType();
         String memberName = getMemberName(prop);
         if (ptype.isSingleValue()) {
            emitLine(", ", memberName, "(rhs.", memberName, ")");
         } else {
            // Non-single-valued members are deep-copied with _Clone. A NULL source stays NULL.
            emitLine(", ", memberName, "(rhs.", memberName, " ? ",
                     "rhs.", memberName, "->_Clone() : NULL)");
         }
      }
      unindent();
      emitLine("{");
      emitLine("}");
      emitLine();

      // Generate destructor
      emitLine(name + "::" + "~" + className + "()");
      emitLine("{");
      emitLine("}");
      emitLine();

      if (_emitDiffMethod) {
         // Emit the _IsEqual method
         emitIsEqualMethod(dobj);

         // Emit the _DiffProperties method
         emitDiffPropertiesMethod(dobj);
      }

      if (dobj.isFault()) {
         emitFaultMethods(dobj);
         emitFaultException(dobj);
      }

      // Emit data methods
      for (EvdatixType.Property prop: dobj.getPropertyList()) {
         emitDataMethods(dobj, (EvdatixType.DataProperty) prop);
      }
   }

   /**
    * Emit a constructor with name constr.
    */
   private void emitConstructor(String constructor)
   {
      emitLine(constructor);
      emitLine("{");
      emitLine("}");
   }

   /**
    * Emit a constructor with name constr and initlist as the initializer list.
    */
   private void emitConstructor(String constructor, ArrayList<String> initlist)
   {
      emitLine(constructor, " :");
      indent();
      emitLine(join(initlist, ","));
      unindent();
      emitLine("{");
      emitLine("}");
   }

   /**
    * Emit the data methods to get references to the internal collection classes.
    */
   private void emitDataMethods(EvdatixType.Object vo, EvdatixType.DataProperty prop)
   {
      EvdatixType ptype = prop.getType();
      if (!ptype.isArray()) {
         return;
      }

      String pname       = getMemberName(prop);
      String declstring  = getPropertyReturnString(ptype);
      String objname     = getFullClassName(vo);

      emitLine(declstring);
      emitLine(objname, "::", prop.getAccessor().getName(), "() {");
      indent();
      emitLine("return " + pname + ".Get();");
      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * Emit the static string constants with the names of the methods in
    * the object.
    */
   private void emitMethodNameConstants(EvdatixType.ManagedObject mobj)
   {
      for (EvdatixType.Method method: mobj.getMethodList()) {
         String name = method.getName();
         String objName = getFullClassName(mobj);
         emitLine("const char ", objName, "::METHOD_", name.toUpperCase(),
                  "[] = ", qq(method.getQualifiedName()), ";");
      }

      // Now TRAVERSE nested objects, in case they define managed objects
      for (EvdatixType.Object nvo: mobj.getNestedList()) {
         if (nvo.getKind() == EvdatixType.Object.Kind.ManagedObject) {
            emitMethodNameConstants((EvdatixType.ManagedObject) nvo);
         }
      }
   }

   /**
    * Emit implementation code for a stub class.
    *
    * @param mobj Managed object stub.
    */
   private void emitManagedObjectStubImpl(EvdatixType.ManagedObject mobj)
   {
      // Constructor, operations, and properties
      EvdatixType.ManagedObject baseObject = (EvdatixType.ManagedObject) mobj.getBaseObject();
      String name    = getFullStubName(mobj);
      // A builtin base object maps to Vmomi::StubImpl rather than a generated stub.
      String baseStubName = isBuiltin(baseObject) ?
                            "Vmomi::StubImpl" : getQualifiedStubName(baseObject);
      String stubName = getStubName(mobj);

      //  Emit the stub constructor
      emitLine();
      emitLine(name, "::", stubName, "(Vmomi::MoRef *moref, ",
               "StubAdapter *adapter, ",
               "Vmomi::RequestContext *context) :");
      indent();
      emitLine(baseStubName, "(moref, adapter, context) {}");
      unindent();

      //  Emit the stub destructor
      emitLine(name, "::~", stubName, "() {}");
      emitLine();

      // The legacy methods on managed object have no effect in asf/cpp. Therefore
      // the default implementation should be emitted which is
      // NOT_REACHED
      int methodIndex = 0;
      for (EvdatixType.Method method: mobj.getMethodList()) {
         emitStubImpl(mobj, method, methodIndex++);
      }
      for (EvdatixType.Property prop: mobj.getPropertyListWithOverrides()) {
         EvdatixType.Method accessor = prop.getAccessor();
         emitStubImpl(mobj, accessor, methodIndex++);
      }

      // Emit stub classes for all embedded managed object
      for (EvdatixType.Object vo: mobj.getNestedList()) {
         if (vo.getKind() == EvdatixType.Object.Kind.ManagedObject) {
            emitManagedObjectStubImpl((EvdatixType.ManagedObject) vo);
         }
      }
   }

   /**
    * Emit the implementation code associated with a method stub.  The implementation
    * boxes the arguments and then invokes the method on the stub.  It handles the
    * return value of the method by narrowing it to the result type.
    *
    * @param mobj Managed object stub.
    * @param method Method used to produce the stub.
    */
   private void emitStubImpl(EvdatixType.ManagedObject mobj, EvdatixType.Method method, int methodIndex)
   {

      // Generate a body for the stub method only if it is from the non-legacy namespace
      if (method.getVersion().getKind() != Version.Kind.LEGACY) {
         emitStubMethod(mobj, method, methodIndex, false);
         if (_emitAsyncStubMethods) {
            emitStubMethod(mobj, method, methodIndex, true);
         }

      } else {
         emitLegacyStubMethod(mobj, method, false);
         if (_emitAsyncStubMethods) {
            emitLegacyStubMethod(mobj, method, true);
         }
      }
   }

   /**
    * Emits body for stub method
    *
    * @param mobj Managed object type.
    * @param method Primary method of the stub.
    */
   private void emitStubMethod(EvdatixType.ManagedObject mobj,
                               EvdatixType.Method method,
                               int methodIndex,
                               boolean isAsync) {

      emitStubMethodHeader(mobj, method, isAsync);
      emitLine("RefVector<Any> _params(" + method.getParameterList().size() + ");");

      // Box each parameter
      int paramIndex = 0;
      for (EvdatixType.Parameter param: method.getParameterList()) {
         emitBox(param.getType(), param.getName(), "_params[" + paramIndex++ + "]");
      }

      String methodObjects = formatMethodObjects(mobj);
      // The slot index selects the method's entry in the per-object ManagedMethod array declared
      // in stub.cpp.
      String msgInfo = methodObjects + "[" + methodIndex + "]";

      if (isAsync) {
         // Do the actual method invocation
         emitLine("_StartInvoke_Task(" + msgInfo + ", _params, func, si);");

      } else {
         EvdatixType returnType = (method.isTask()) ?
                                EvdatixType.Method.taskReturnType() :
                                method.getReturnType();
         if (returnType.isVoid()) {
            // Do the actual method invocation
            emitLine("_Invoke_Task(" + msgInfo + ", _params);");

         } else {
            emitLine("Ref<Any> _resultObj;");

            // Do the actual method invocation
            emitLine("_Invoke_Task(" + msgInfo + ", _params, " + "_resultObj" + ");");

            if (returnType.isArray()) {
               // Copy Content of RefVector
               emitLine("if (NULL != _resultObj) {");
               indent();
               emitNarrow(returnType, "_resultObj", "result");
               unindent();
               emitLine("} else {");
               indent();
               // A null array result is replaced by a new empty array, so the caller never
               // receives NULL.
               emitLine("result = new " + getTypeString(returnType) + "();");
               unindent();
               emitLine("}");

            } else if (returnType.isPrimitive()) {
               emitLine(formatDecl(getDeclString(returnType), "_result") + ";");
               emitNarrowSafe(returnType, "_resultObj", "_result");
               emitLine("return _result;");

            } else {
               emitNarrow(returnType, "_resultObj", "result");
            }
         }
      }

      emitStubMethodFooter();
   }

   /**
    * Emits body for legacy methods present in stub classes as per backward
    * compatibility. Expects emitStubMethodHeader() to be emitted before and
    * emitStubMethodFooter().
    *
    * @param mobj Managed object type.
    * @param method Method to override.
    */
   void emitLegacyStubMethod(EvdatixType.ManagedObject mobj, EvdatixType.Method method,
               boolean isAsync) {
      emitStubMethodHeader(mobj, method, isAsync);
      emitLine("NOT_REACHED();");
      emitStubMethodFooter();
   }

   /*
    * Emits the header part of a stub method common to any legacy or implemented method.
    * Uses emitStubMethodFooter() to emit the footer.
    *
    * @param mobj Managed object type, required for qualifying the method name.
    * @param method Method to override.
    */
   private void emitStubMethodHeader(EvdatixType.ManagedObject mobj, EvdatixType.Method method,
              boolean isAsync) {

      emitMethodDef(method, getFullStubName(mobj), isAsync);

      emitLine("{");
      indent();
   }

   /*
    * Emits the footer part of a stub method common to any legacy or implemented method.
    */
   private void emitStubMethodFooter() {
      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * Emits the code that narrows from parameter ref to a variable.
    *
    * @param vtype   Dynamic type of variable to narrow.
    * @param ref     Variable name for reference to narrow.
    * @param varName Variable name for new variable.
    */
   private void emitNarrow(EvdatixType vtype, String ref, String varName)
   {
      String stmt = formatNarrow(vtype, ref);
      emitLine(varName + " = " + stmt + ";");
   }

   /**
    * Emit narrowing code that skips NULL references for optional primitives.
    */
   private void emitNarrowSafe(EvdatixType vtype, String ref, String varName)
   {
      // Only optional single primitives skip narrowing when the reference is NULL, which leaves
      // the variable unset.
      boolean optional = vtype.isOptional() && vtype.isPrimitive() && !vtype.isArray();
      if (optional) {
         emitLine("if (" + ref + " != NULL) {");
         indent();
      }
      emitNarrow(vtype, ref, varName);
      if (optional) {
         unindent();
         emitLine("}");
      }
   }

   /**
    * Construct a narrowing expression for @p ref to convert to @p vtype.
    *
    * @param vtype   Dynamic type of variable to narrow.
    * @param ref     Variable name for reference to narrow.
    * @return String containing narrowing expression.
    */
   private String formatNarrow(EvdatixType vtype, String ref)
   {
      String stype = null;
      String innerType = null;
      if (vtype.getObject() != null) {
         innerType = getQualifiedClassName(vtype.getObject());
      }
      String stmt;

      // Narrow the argument:
      // - Values are narrowed through their Primitive or Array wrapper.
      // - References are narrowed directly.
      if (vtype.isValue()) {
         // Values are unwrapped through Primitive<T> or Array<T>. Single values are then read with
         // GetValue.
         stype = vtype.isEnum() ? innerType :
                 (vtype.isLink() ? "Vmomi::String" :
                  getTypeString(vtype.getTypeId()));
         String rtype = vtype.isArray() ?
                         formatTemplate("Vmomi::Array", stype) :
                         formatTemplate("Vmomi::Primitive", stype);
         stmt = formatTemplate("NarrowToType", rtype) + "(" + ref + ")";
         if (!vtype.isArray()) {
            stmt += "->GetValue()";
         }
      } else {
         if (vtype.isManaged()) {
            stype = "Vmomi::MoRef";
         } else if (vtype.isAny()) {
            stype = "Vmomi::Any";
         } else {
            stype = innerType;
         }
         String rtype = vtype.isArray() ?
                         formatTemplate("Vmomi::DataArray", stype) : stype;
         stmt = formatTemplate("NarrowToType", rtype) + "(" + ref + ")";
      }
      return (stmt);
   }

   /**
    * Emit the boxing code for a value, coded a string (@p valuesrc).
    * Boxing code will be emitted only if the value is of primitive type.
    */
   private void emitBox(EvdatixType vtype, String valuesrc, String valuedest)
   {
      if (vtype.isVoid()) {
         emitLine(valuesrc, ";");
      } else if (!vtype.isOptional() || !vtype.isPrimitive() || vtype.isArray()) {
         emitLine(valuedest, " = ", formatBox(vtype, valuesrc), ";");
      } else { // Optional primitive
         // A copy of the type made from only its id and object is used, so formatBox boxes the
         // held value. A missing value becomes NULL.
         EvdatixType vt = new EvdatixType(vtype.getTypeId(), vtype.getObject());
         emitLine(valuedest, " = ", valuesrc, ".HasValue() ? ", formatBox(vt, valuesrc), " : NULL;");
      }
   }

   /**
    * Emit a fault's ThrowInternal() method.
    *
    * @param dobj Fault defined via a data object definition.
    */
   private void emitFaultMethods(EvdatixType.DataObject dobj)
   {
      String fullName = getFullClassName(dobj);

      emitLine();
      emitLine("NORETURN void");
      emitLine(fullName, "::ThrowInternal()");
      emitLine("{");
      indent();

      emitLine("throw ", fullName, "::Exception(this);");

      unindent();
      emitLine("}");
   }

   /**
    * Emit code for a fault exception's Throw() method.
    *
    * @param dobj Fault defined via a data object definition.
    */
   private void emitFaultException(EvdatixType.DataObject dobj)
   {
      emitLine();
      String faultPrefix = getFullClassName(dobj) + "::Exception::";
      emitLine("NORETURN void " + faultPrefix + "Throw() { throw *this; }");
      emitLine();
   }

   /**
    * Construct a boxing expression for a value expression (@p value)
    * of runtime type @p vtype, if possible.
    */
   private String formatBox(EvdatixType vtype, String value)
   {
      if (vtype.isPrimitive() && !vtype.isArray()) {
         String primType = getTypeString(vtype);
         value = formatTemplate("Vmomi::NewPrimitive", primType) + "(" + value + ")";
      }
      return value;
   }

   /**
    * Format a parameter's type-info using a record's initialization-list syntax.
    */
   private String formatTypeInit(String pname, String priv, final EvdatixType ptype, Version version)
   {
      String typeString = formatTypePtr(ptype);
      String flags = formatFlags(ptype);
      String initAll = "{" + qq(pname) + ", " +
                            ((priv != null) ? qq(priv) : "NULL") + ", " +
                            typeString + ", " +
                            flags + ", " +
                            qq(version.getName()) + "}";
      return (initAll);
   }

   /**
    * Format a parameter's type-info using a record's initialization-list syntax.
    * If param is null, creates a sentinel record {NULL, NULL, NULL, -1, NULL}.
    */
   private String formatTypeInit(EvdatixType.Parameter param)
   {
       if (param == null) {
          return ("{NULL, NULL, NULL, -1, NULL}");
       } else {
          return formatTypeInit(param.getName(), param.getPrivilegeId(), param.getType(), param.getVersion());
       }
   }


   private String _apiHeaderFile;   // API header file
   private final String _filename;         // Output file name
   private final String _cppDirectory;     // C++ source directory
   private String _hppDirectory;    // C++ header directory
   private boolean _emitAsyncStubMethods;  // Emit start_task methods for task in stubs
   private boolean _emitDiffMethod;  // Emit _IsEqual and _DiffProperties methods

   private String _targetNs;
   //
   // Output methods
   //

   /**
    * Get the header file of a EVDATIX definition in the C++ header directory.
    */
   private String getHeaderFile(EvdatixType.Object vo)
   {
      return getHeaderFile(vo, _hppDirectory);
   }

   /**
    * Generate the list of headers that need to be included for a set of EVDATIX definitions.
    *
    * @param voList List of EVDATIX definitions to include.
    *
    * @return Sorted set of header file names (sorted for diffing purposes).
    */
   private TreeSet<String> findHeaderSet(ArrayList<EvdatixType.Object> voList)
   {
      TreeSet<String> hppSet = new TreeSet<String>();
      for (EvdatixType.Object vo: voList) {
         findHeaderSetInt(vo, hppSet);
      }
      return (hppSet);
   }

   private void findHeaderSetInt(EvdatixType.Object vo, TreeSet<String> hppSet)
   {
      // Skip headers that were already visited
      String hppFile = getHeaderFile(vo);
      // The visited check uses the header set itself, so each header is added once and each
      // object's dependencies are scanned only once.
      if (hppSet.contains(hppFile)) {
         return;
      }

      if (!isBuiltin(vo)) {
         hppSet.add(hppFile);
      }

      // Scan all other dependent objects, even if they are builtin, since they might
      // require a nested object
      for (EvdatixType.Object dependent: vo.getAllDependencies()) {
         findHeaderSetInt(dependent, hppSet);
      }
   }

   /**
    * Begin a C++ implementation source file.
    *
    * @param fileName C++ implementation file name.
    * @param hppSet   Sorted set of header file names.
    */
   private void beginImplFile(String fileName, Set<String> hppSet)
   {
      beginFile(fileName);
      emitFileHeader();
      emitLine("#define VMOMI_EMITTER");
      emitIncludes();
      emitLine();

      // Emit the header files.
      for (String hppFile: hppSet) {
         emitLine("#include ", qq(hppFile));
      }

      // Use __builtin_unreachable() for GCC 4.5 and newer in release builds.
      emitLine();
      emitLine("// Workaround bug 1744611.");
      emitLine("#if !defined VMX86_DEBUG");
      emitLine("#   if defined __clang__ || (defined __GNUC__ && (__GNUC__ > 4 || __GNUC__ == 4 && __GNUC_MINOR__ >= 5))");
      emitLine("#      undef NOT_REACHED");
      emitLine("#      define NOT_REACHED() (__builtin_unreachable())");
      emitLine("#   elif defined _MSC_VER && _MSC_VER >= 1500");
      emitLine("#      undef NOT_REACHED");
      emitLine("#      define NOT_REACHED() (__assume(0))");
      emitLine("#   endif");
      emitLine("#endif");
      emitLine();

      // Emit client side API using statement.
      emitLine("using namespace Vmomi;");
      emitLine();
   }

   /**
    * Close any open namespace and end the file.
    */
   private void endImplFile()
   {
      setNamespace("");
      endFile();
   }
}
