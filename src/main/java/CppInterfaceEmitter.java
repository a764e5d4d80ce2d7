/*
 * Generates C++ headers for each non-builtin object type of an API model: a declaration header
 * holding the class, then a second header that includes it and adds the out-of-class inline
 * definitions. Managed object types become abstract interfaces with pure virtual accessors and
 * methods, each followed by a client stub class. Data object types become concrete classes with
 * constructors, accessors, peekers, mutators and swappers. Enums become C++ enums plus
 * value-string constants. processOptions must run before emitObjects, because it fills the include
 * list and the export-macro prefixes that every declaration uses. emitObjects can also write
 * aggregate headers, and it finishes with the version header and its .inc source.
 */
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Emitter to generate C++ APIs for EVDATIX types.
 */
public class CppInterfaceEmitter extends CppEmitter {

    //
    // Constants
    //
    private static final String INTERNAL_API_WARNING = "REFERENCING_INTERNAL_API";
    /**
     * The two audit tags are passed to emitMethodDecl and emitFunctionDecl next to a declaration;
     * getAPIAuditingMsg returns at most one of them for a given audit mode.
     */
    private static final String DEPRECATED_API_WARNING = "REFERENCING_DEPRECATED_API";

    //
    // Member variables
    //
    private String                      _directory;
    /**
     * Prefix for generated paths: the directory with a trailing slash, or empty when the directory
     * is empty, so that paths stay relative.
     */
    private String                      _path;
    /**
     * Stays empty until processOptions runs; it then holds either the _CLASS macro text or
     * getApiDecl(), and is used for data object and exception class declarations.
     */
    private String                      _classApiDecl;
    /**
     * Prefixed to declarations whose bodies are defined elsewhere; holds the _MEMBER macro with a
     * trailing space only when inline API emission is on, otherwise empty.
     */
    private String                      _memberApiDecl;
    /**
     * Prefixed to members whose bodies are emitted inline in the class; holds the _INLINE macro
     * only when inline API emission is on, otherwise empty.
     */
    private String                      _inlineApiDecl;
    /**
     * Name of the optional shared header that defines the export macros; null means no such header
     * is written or included.
     */
    private String                      _apiHeaderFile;
    /**
     * Fixed once, from the APIAUDIT system property, in the constructor; it selects which audit
     * tag, if any, getAPIAuditingMsg returns.
     */
    private APIAudit                    _apiAuditingType;
    /**
     * Set from the emit-async-stub-methods option; when true, each stub accessor and method also
     * gets an async declaration.
     */
    private boolean                     _emitAsyncStubMethods;
    /**
     * Set from the emit-diff-method option; when true, data objects declare _IsEqual and, if they
     * are not faults, _DiffProperties.
     */
    private boolean                     _emitDiffMethod;
    /**
     * Set from the emit-inline-api option; it decides whether the three API declaration prefixes
     * use the generated macros.
     */
    private boolean                     _emitInlineApi;
    /**
     * Aggregate header names from the aggregate-hpp option; the TreeSet keeps them sorted and
     * drops repeated names.
     */
    private Set<String>                 _aggregateHeaderSet;

    //
    // Public functions
    //

    /**
     * Initialize emitter object.
     */
    CppInterfaceEmitter(EvdatixApf apf, String directory) {
        // The base emitter is built from the model first; the fields below only hold settings for
        // this subclass.
        super(apf);
        // Initialize instance variables
        _directory = directory;
        // Example: "gen" gives "gen/", so headers go under gen/; an empty directory gives "" and
        // paths stay relative.
        _path = (_directory.length() > 0) ? (_directory + "/") : "";
        _classApiDecl = "";
        _memberApiDecl = "";
        _inlineApiDecl = "";
        _apiHeaderFile = null;
        // Defaults for when no option is given: async stub methods and diff methods on, inline API
        // macros off. processOptions can change any of these.
        _emitAsyncStubMethods = true;
        _emitDiffMethod = true;
        _emitInlineApi = false;
        _aggregateHeaderSet = new TreeSet<>();
        // A null property is passed on as it is; getAPIAuditingMsg treats NOTSET as "never emit an
        // audit tag".
        _apiAuditingType = APIAudit.initAPIAuditing(System.getProperty("APIAUDIT", null));
    }

    /**
     * Process emitter options.
     */
    @Override
    public void processOptions()
    {
        // The base class fills _emitterOptions and the include list first; the loop below reads
        // those options.
        super.processOptions();

        // Add default include files
        getIncludeList().add("vmomi/emitter.h");
        // These includes go at the top of every declaration header, because beginDeclFile writes
        // the whole include list.
        getIncludeList().add("vmomi/client.h");
        getIncludeList().add("vmomi/Validator.h");
        // The audit header is added only when auditing is on, since only then do declarations
        // carry audit tags.
        if ( _apiAuditingType != APIAudit.NOTSET) {
            getIncludeList().add("vmomi/ApiAudit.h");
        }

        // Process options
        for (Map.Entry<String, String> entry : _emitterOptions.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Each key is compared exactly; unknown keys are ignored, and if a key repeats, the
            // last value read wins.
            if (key.equals("api-header-file")) {
                _apiHeaderFile = value;
            } else if (key.equals("aggregate-hpp")) {
                // Example: "a/x.hpp,b/y.hpp" adds two entries; an empty segment is added as an
                // empty name.
                String []hppFiles = value.split(",");
                for (String hppFile : hppFiles) {
                    _aggregateHeaderSet.add(hppFile);
                }
            } else if (key.equals("emit-async-stub-methods")) {
                // Although the default is true, any value other than "1" or "true" turns this off;
                // for example "yes" disables async stubs.
                _emitAsyncStubMethods = (value.equals("1") || value.equals("true"));
            } else if (key.equals("emit-diff-method")) {
                // The test is reversed here: only "0" or "false" turns diff methods off, and any
                // other value, such as "yes", leaves them on.
                _emitDiffMethod = !(value.equals("0") || value.equals("false"));
            } else if (key.equals("emit-inline-api")) {
                // Only "1" or "true" turns on the export macros used for inline API prefixes; any
                // other value leaves them off.
                _emitInlineApi = (value.equals("1") || value.equals("true"));
            }
        }
        // Generate common API header file if requested
        if (_apiHeaderFile != null) {
            // The shared header is added to the include list before any object is emitted, so
            // every declaration header includes it.
            getIncludeList().add(_apiHeaderFile);
            beginFile(_apiHeaderFile);
            emitLine();
            emitLine("#pragma once");
            emitLine();
            // The generated guard picks one of three linkage macros from STATIC_ or EXPORT_
            // defines, and does so only if the API macro is not already defined.
            emitLine("#ifndef " + getApiName());
            emitLine("#   if defined STATIC_" + getApiName());
            emitLine("#      define " + getApiName() + " VMW_LIB_STATIC");
            emitLine("#   elif defined EXPORT_" + getApiName());
            emitLine("#      define " + getApiName() + " VMW_LIB_DYNAMIC");
            emitLine("#   else");
            emitLine("#      define " + getApiName() + " VMW_LIB_CLIENT");
            emitLine("#   endif");
            emitLine("#endif");
            emitLine();
            // Defines the _CLASS, _MEMBER and _INLINE variants that the prefixes set below refer
            // to by name.
            emitLine("#define " + getApiName() + "_CLASS VMOMI_EXPORT_CLASS" + "(" + getApiName() + ")");
            emitLine("#define " + getApiName() + "_MEMBER VMOMI_EXPORT_MEMBER" + "(" + getApiName() + ")");
            emitLine("#define " + getApiName() + "_INLINE VMOMI_EXPORT_INLINE" + "(" + getApiName() + ")");
            endFile();
        }
        // Set API decl strings based on if we are emitting inline API
        if (_emitInlineApi) {
            // The trailing spaces let each prefix be joined straight onto a declaration, for
            // example "X_API_MEMBER ~Foo()".
            _classApiDecl = getApiName() + "_CLASS ";
            _memberApiDecl = getApiName() + "_MEMBER ";
            _inlineApiDecl = getApiName() + "_INLINE ";
        } else {
            // Without inline API only the class prefix is set; the member and inline prefixes stay
            // empty, so those declarations carry no macro.
            _classApiDecl = getApiDecl();
        }
    }

    /**
     * Returns the API auditing message for the given internal and
     * deprecated flags. If for the given flags and current audit
     * type no warning is needed, it returns null.
     */
    public String getAPIAuditingMsg(boolean internal, boolean deprecated)
    {
        // Stays null unless the current mode matches the given flag; INTERNAL mode ignores the
        // deprecated flag and DEPRECATED mode ignores the internal flag.
        String errMsg = null;

        // With auditing off, no declaration gets a tag, whatever the flags are.
        if (_apiAuditingType == APIAudit.NOTSET) {
            return null;
        }

        if (_apiAuditingType == APIAudit.INTERNAL) {
            if (internal) {
                errMsg = INTERNAL_API_WARNING;
            }
        } else if (_apiAuditingType == APIAudit.DEPRECATED) {
            if (deprecated) {
                errMsg = DEPRECATED_API_WARNING;
            }
        } else {
            // Any audit mode other than the three handled here is treated as an error, which stops
            // emission.
            throw new RuntimeException("Unexpected API audit type: " + _apiAuditingType);
        }

        return errMsg;
    }

    /**
     * Returns the API auditing message for the given
     * EVDATIX Object instance. If no warning is needed
     * for the given EVDATIX Object instance based on current
     * audit type it returns null
     */
    public String getAPIAuditingMsg(EvdatixType.Object evdatixType)
    {
        // Used for class-level tagging; callers pass this result to every member of the class.
        return getAPIAuditingMsg(evdatixType.isInternal(), evdatixType.isDeprecated());
    }

    /**
     * Returns the API auditing message for the given
     * EVDATIX Method instance. If no warning is needed
     * for the given EVDATIX Method instance based on current
     * audit type it returns null.
     */
    public String getAPIAuditingMsg(EvdatixType.Method method)
    {
        // Callers use the method's own tag only when the enclosing class has none, so a class tag
        // wins over a method tag.
        return getAPIAuditingMsg(method.isInternal(), method.isDeprecated());
    }


    /**
     * Emit a list of EVDATIX objects.
     */
    @Override
    public void emitObjects(ArrayList<EvdatixType.Object> objectList)
    {
        // Compute list of non-builtin objects
        ArrayList<EvdatixType.Object> docObjectList = new ArrayList<>();
        // Builtin types are skipped, so no headers are generated for them.
        for (EvdatixType.Object obj : objectList) {
            if (!isBuiltin(obj)) {
                docObjectList.add(obj);
            }
        }
        // The filtered list replaces the parameter, so the aggregate step below also sees only
        // non-builtin objects.
        objectList = docObjectList;

        // Emit declaration files
        for (EvdatixType.Object obj : objectList) {
            // Emit declaration
            beginDeclFile(obj);
            // The class body is written inside the object's namespace; the namespace is reset to
            // global before the TypeInfo externs are written.
            setNamespace(obj.getNamespace());
            emitObject(obj);
            setNamespace("");
            // Written after the namespace is reset, so the extern TypeInfo declarations sit at
            // global scope after the class.
            emitTypeDecl(obj);
            endFile(obj);
            // Emit implementation
            beginFile(obj);
            // The second header holds out-of-class inline definitions, which also go inside the
            // object's namespace.
            setNamespace(obj.getNamespace());
            emitOutOfDeclInlines(obj);
            setNamespace("");
            endFile(obj);
        }

        // Aggregate headers are written only when the aggregate-hpp option named at least one
        // file.
        if (!_aggregateHeaderSet.isEmpty()) {
            // Maps each basket name (a configured file without its extension) to the sorted set of
            // headers it includes; the TreeMap keeps output order stable.
            TreeMap<String, Set<String>> headerMap = new TreeMap<>();
            for (String aggregateHeaderBasket : _aggregateHeaderSet) {
                // Each configured name needs a '.', otherwise substring(0, -1) throws. Example:
                // "vim/core.hpp" becomes basket "vim/core".
                int index = aggregateHeaderBasket.lastIndexOf('.');
                String key = aggregateHeaderBasket.substring(0,index);
                headerMap.put(key, new TreeSet<String>());
            }

            // Each configured file is also registered under its parent directory, so it lands in a
            // basket only if that directory is itself a basket name. Example: "vim/core.hpp" goes
            // into basket "vim" only if "vim.x" was configured.
            for (String aggregateHeaderFile : _aggregateHeaderSet) {
                // A configured name without '/' makes lastIndexOf return -1, and substring then
                // throws.
                int index = aggregateHeaderFile.lastIndexOf('/');
                String key = aggregateHeaderFile.substring(0,index);

                registerInHeaderMap(aggregateHeaderFile, key, headerMap);
            }

            // Aggregate all Source folders
            for (EvdatixType.Object obj : objectList) {
                // Example: _path "gen/" and namespace "vim.host" give key "gen/vim/host" and
                // header "gen/vim/host/Foo.h", which joins a basket only if that exact key exists.
                String key = _path + obj.getNamespace().replace('.', '/');
                String headerFile = key + '/' + obj.getClassName() + ".h";

                registerInHeaderMap(headerFile, key, headerMap);
            }

            // Emit aggregate header files
            for (String headerBasket : headerMap.keySet()) {
                // Each basket is written to its name plus ".h"; its included headers come out in
                // TreeSet order.
                beginFile(headerBasket + ".h");
                emitFileHeader();
                emitLine("#pragma once");
                emitLine();
                for (String headerFile : headerMap.get(headerBasket)) {
                    emitLine("#include " + '"' + headerFile + '"');
                }
                endFile();
            }
        }

        // Versions are written after all object headers, even when the object list is empty.
        emitVersions();
    }

    /**
     * Adds headerFile to the basket for key only when that basket exists; other keys are ignored,
     * so only configured baskets are filled.
     */
    private void registerInHeaderMap(String headerFile, String key, TreeMap<String, Set<String>> headerMap)
    {
        // Requires an exact key match; no prefix or parent-directory search is done, whatever the
        // comment below says.
        Set<String> values = headerMap.get(key);
        // Check all prefix matching
        if (values != null) {
            values.add(headerFile);
        }
    }

    // Emit object's nested type forward declarations and definitions
    private void emitNestedObjects(EvdatixType.Object object) {
        // Emit nested type forward declarations
        for (EvdatixType.Object nested : object.getNestedList()) {
            // Nested enums are left out because only classes are forward-declared here; enums are
            // emitted whole in the next loop.
            if (nested.getKind() != EvdatixType.Object.Kind.Enum) {
                emitLine("class " + nested.getClassName() + ";");
            }
        }
        // Emit nested type definitions
        for (EvdatixType.Object nested : object.getNestedList()) {
            // All forward declarations come before any nested definition, so a nested class can
            // name a sibling declared later.
            emitGap();
            emitObject(nested);
        }
    }

    // Emit type declaration
    private void emitTypeDecl(EvdatixType.Object object) {
        // Declares an extern const Vmomi::TypeInfo for the object, named by formatType, always
        // with the plain API decl instead of the inline macros.
        emitLine(formatDecl("extern const " + getApiDecl() + "Vmomi::TypeInfo",
                            formatType(object)) + ";");
        // Only managed objects also get an extern array of ManagedMethod pointers for their
        // methods.
        if (object.getKind() == EvdatixType.Object.Kind.ManagedObject) {
            emitLine(formatDecl("extern " + getApiDecl() + "Vmomi::ManagedMethod *",
                                formatMethodObjects((EvdatixType.ManagedObject) object)) + "[];");
        }
        // Recursing into nested types gives every nested type its own TypeInfo extern as well.
        for (EvdatixType.Object nested : object.getNestedList()) {
            emitTypeDecl(nested);
        }
    }

    /**
     * Emit an object
     *
     * @param object to emit
     */
    private void emitObject(EvdatixType.Object object) {
        // Sends the object to one of the three emitters; each case returns, so only an unknown
        // kind reaches the throw.
        switch (object.getKind()) {
            case ManagedObject:
                emitManagedObject((EvdatixType.ManagedObject) object);
                return;

            case DataObject:
                emitDataObject((EvdatixType.DataObject) object);
                return;

            case Enum:
                emitEnum((EvdatixType.Enum) object);
                return;

            default:
                break;
        }
        // An object kind outside the three above stops emission.
        throw new RuntimeException("Unexpected object type");
    }

    /**
     * Emit a EVDATIX ManagedObject.
     *
     * @param object to declare
     */
    private void emitManagedObject(EvdatixType.ManagedObject object) {
        // Emit class header
        emitClassHeader(object);
        // MoType aliases the class's own name, so generated code can refer to the interface type
        // by one fixed name.
        emitLine();
        // Emits the MoType alias after the class header and before the nested objects.
        emitLine("typedef " + object.getClassName() + " MoType;");
        emitLine();

        // Emit nested objects
        emitNestedObjects(object);

        // Emit _GetType() method
        emitTypeMethod(object);
        emitLine();

        // Computed once and applied to every property accessor and mutator below; properties have
        // no tags of their own.
        String classAudit = getAPIAuditingMsg(object);
        // Emit all properties accessors and mutators
        for (EvdatixType.Property property : object.getPropertyList()) {
            EvdatixType vmType = property.getType();
            // The default out-param text describes the type; for managed object references it is
            // replaced below by "Reference to <Class> object".
            String resultComment = getInParamString(vmType);

            // A managed type with no object model keeps the generic description and gets no
            // Property Type line.
            if (vmType.isManaged() && (vmType.getObject() != null)) {
                resultComment = "Reference to " + vmType.getObject().getClassName() +
                    " object";
                emitLine("// Property Type: " + vmType.getObject().getClassName());
            }

            // Result parameter
            emitComment(property.getComment(),
                        "@param result [out] " + resultComment);

            // Emit accessor
            emitMethodDecl("virtual " + formatMethodDecl(property.getAccessor()),
                           classAudit);
            // Accessors are pure virtual; the stub class emitted after this class provides the
            // declarations that implement them.
            emitLine(" = 0;");
            // Emit mutator (if allowed)
            if (!property.isReadonly()) {
                // Mutators get their own comment without the result-parameter line, because they
                // take a value instead of returning one.
                emitComment(property.getComment());
                emitMethodDecl("virtual " + formatMethodDecl(property.getMutator()),
                               classAudit);
                emitLine(" = 0;");
            }
            emitLine();
        }

        // Emit all methods
        for (EvdatixType.Method method : object.getMethodList()) {
            // A method's result comment is set only for tasks; other methods get just their own
            // comment text.
            String resultComment = null;
            String methodAudit = null;

            // A class-level tag replaces the method's own, so every method of an internal or
            // deprecated class is tagged the same.
            if (classAudit != null) {
                methodAudit = classAudit;
            } else {
                methodAudit = getAPIAuditingMsg(method);
            }

            // Only for task methods is the out parameter described as a task reference.
            if (method.isTask()) {
                resultComment = "@param result [out] " +
                    "Reference to Vim::Task object";
            }
            emitComment(method.getComment(), resultComment);
            emitMethodDecl("virtual " + formatMethodDecl(method), methodAudit);
            emitLine(" = 0;");
        }

        // Declare the method path strings
        for (EvdatixType.Method method : object.getMethodList()) {
            // One path-string constant is declared per method, named from the upper-cased method
            // name; for example "queryInfo" gives METHOD_QUERYINFO.
            String methodName = method.getName();
            emitLine("static const char METHOD_" + methodName.toUpperCase() + "[];");
        }

        // Emit class footer
        emitClassFooter(object);

        // Emit client stub implementation
        emitManagedObjectStub(object);
    }

    /**
     * Emit a ManagedObject stub implementation.
     */
    private void emitManagedObjectStub(EvdatixType.ManagedObject object) {
        // Emit class header
        EvdatixType.ManagedObject baseObject = (EvdatixType.ManagedObject) object.getBaseObject();
        // The stub class name comes from getStubName, and it is used both for the class line and
        // for the constructor and destructor names.
        String stubClassName = getStubName(object);
        // A stub whose base is builtin derives from Vmomi::StubImpl; otherwise it derives from the
        // base object's own generated stub, which builds a stub hierarchy parallel to the
        // interfaces.
        String baseStubName = isBuiltin(baseObject) ? "Vmomi::StubImpl" : getQualifiedStubName(baseObject);
        String classAudit = getAPIAuditingMsg(object);
        // Virtual inheritance from the interface matches the virtual public inheritance used in
        // emitClassHeader for managed objects.
        emitLine("class " + getApiDecl() + getStubName(object) + " : virtual public " +
                    object.getClassName() + ", public " + baseStubName + " {");
        emitLine("public:");
        indent();

        // Emit constructor
        emitMethodDecl(stubClassName + "(Vmomi::MoRef *moref, " +
                       "Vmomi::StubAdapter *adapter, " +
                       "Vmomi::RequestContext *context)", classAudit);
        // Constructor and destructor are only declared, and they carry the class audit tag like
        // everything else in the stub.
        emitLine(";");

        // Emit destructor
        emitMethodDecl("~" + stubClassName + "()", classAudit);
        emitLine(";");

        // Emit all properties accessors and mutators
        for (EvdatixType.Property property : object.getPropertyListWithOverrides()) {
            // This list includes overrides, unlike the interface above, which uses
            // getPropertyList.
            emitMethodDecl(formatMethodDecl(property.getAccessor()), classAudit);
            emitLine(";");
            // Each sync accessor is followed by its async form only when emit-async-stub-methods
            // is on.
            if (_emitAsyncStubMethods) {
                emitMethodDecl(formatAsyncMethodDecl(property.getAccessor()),
                               classAudit);
                emitLine(";");
            }
        }
        emitLine();

        // Emit all methods
        for (EvdatixType.Method method : object.getMethodList()) {
            // Same rule as in the interface: the class tag wins, and otherwise the method's own
            // tag, possibly null, is used.
            String methodAudit = null;
            if (classAudit != null) {
                methodAudit = classAudit;
            } else {
                methodAudit = getAPIAuditingMsg(method);
            }
            // Stub methods are plain declarations, with no virtual keyword and no "= 0", so they
            // implement the interface's pure virtuals.
            emitMethodDecl(formatMethodDecl(method), methodAudit);
            emitLine(";");
            if (_emitAsyncStubMethods) {
                emitMethodDecl(formatAsyncMethodDecl(method), methodAudit);
                emitLine(";");
            }
        }
        // Closes the stub class; the interface's class footer was already written before this
        // method was called.
        unindent();
        emitLine("};");
    }

    /**
     * Emit a EVDATIX DataObject.
     */
    private void emitDataObject(EvdatixType.DataObject object) {
        // The class name is used for constructors, the destructor, the copy constructor,
        // exceptions and const_cast accessors below.
        String className = object.getClassName();
        // One class-level tag is applied to every member declaration of the data object.
        String classAudit = getAPIAuditingMsg(object);
        // Emit class header
        emitClassHeader(object);

        // Emit nested objects
        emitNestedObjects(object);

        // For fault, emit Exception, ThrowInternal(), and CreateException() methods
        if (object.isFault()) {
            // Fault types get a nested Exception class right after the nested objects, before the
            // constructors.
            emitException(object);

            // Switches to protected only for ThrowInternal, then returns to public so the rest of
            // the class is public.
            unindent();
            emitLine("protected:");
            indent();
            // ThrowInternal is declared NORETURN and defined elsewhere.
            emitLine(_memberApiDecl + "virtual NORETURN void ThrowInternal();");

            unindent();
            emitLine("public:");
            indent();
            // CreateException is inline and wraps this fault in its own nested Exception type.
            emitLine(_inlineApiDecl + "virtual Exception *CreateException()" +
                    " { return new " + className + "::Exception(this); }");
        }

        // Emit constructor taking no args
        emitMethodDecl(_memberApiDecl + className + "()", classAudit);
        emitLine(";");
        // If the object has no properties of its own or inherited, only the default constructor is
        // emitted.
        ArrayList<String> paramList = getPropDeclList(object);
        // Emit constructor taking all args if any
        if (paramList.size() > 0) {
            // Compilers with rvalue references get a perfect-forwarding template constructor;
            // others get the plain all-arguments constructor in the #else branch.
            emitLine("#if VM_CPP_HAS_RVALUE_REFERENCES");
            // Inherited properties are gathered recursively, so every ancestor's constructor
            // arguments come first and go to the base constructor.
            ArrayList<EvdatixType.Property> baseMembers =
                getRecursiveConstructorProperties(object.getBaseObject());
            ArrayList<EvdatixType.Property> members = getConstructorProperties(object);
            // Emit template constructor
            String baseClassName = getQualifiedClassName(object.getBaseObject());
            ArrayList<String> tparams = new ArrayList<String>();
            ArrayList<String> params = new ArrayList<String>();
            ArrayList<String> pargs = new ArrayList<String>();
            ArrayList<String> initList = new ArrayList<String>();
            // Counts across base and own members, so template parameter names never repeat.
            // Example: two base properties and one own property give T0, T1 to the base and T2 to
            // the member.
            int propIndex = 0;
            // Build base initializer
            for (EvdatixType.Property member : baseMembers) {
                // Declare type for this constructor argument
                String typeName = "T" + propIndex;
                // Declare formal constructor argument
                // Declare template argument
                String argName = getFormalName(member);
                // Every argument gets its own template type, so each can be forwarded as an lvalue
                // or rvalue as passed.
                tparams.add("class " + typeName);
                // Declare template parameter
                params.add(typeName + "&& " + argName);
                // Define constructor argument
                pargs.add("std::forward<" + typeName + ">(" + argName + ")");
                // Not reset before the member loop, so member template types continue after the
                // base ones.
                ++propIndex;
            }
            // Emit base constructor
            initList.add(baseClassName + "(" + join(pargs) + ")");

            // Build member initializer
            for (EvdatixType.Property member : members) {
                // Declare type for this constructor argument
                String typeName = "T" + propIndex;
                // Declare formal constructor argument
                // Declare template argument
                String argName = getFormalName(member);
                // Own members are initialized directly in the initializer list, after the single
                // base-class initializer.
                tparams.add("class " + typeName);
                // Declare template parameter
                params.add(typeName + "&& " + argName);
                // Define constructor argument
                initList.add(getMemberName(member) +
                    "(std::forward<" + typeName + ">(" + argName + "))");
                // After both loops this equals the total number of constructor arguments.
                ++propIndex;
            }
            // The template constructor is inline and uses the inline prefix, not the member
            // prefix.
            emitLine("template<" + join(tparams) + ">");
            // emitFunctionDecl writes the signature ending in " :", and the initializer list
            // follows on its own indented line.
            emitFunctionDecl(_inlineApiDecl + className + "(" + join(params) + ") :", classAudit);
            emitLine();
            indent();
            // Example result: "Base(std::forward<T0>(a)), x(std::forward<T1>(b))".
            emitLine(join(initList));
            unindent();
            emitLine("{ }");

            emitLine("#else");
            // The fallback constructor is only declared; its parameters come from getPropDeclList,
            // the same list whose size was tested above.
            emitMethodDecl(_memberApiDecl + className + "(" + join(paramList) + ")", classAudit);
            emitLine(";");
            emitLine("#endif");
        }

        // Emit destructor
        emitMethodDecl(_memberApiDecl + "~" + className + "()", classAudit);
        emitLine(";");
        emitGap();
        unindent();
        emitLine("protected:");
        indent();

        // Emit copy constructor
        emitMethodDecl(_memberApiDecl + className + "(const " + className + "& rhs)", classAudit);
        // The copy constructor is protected, so copies from outside the class go through _Clone,
        // which calls it.
        emitLine(";");
        emitGap();
        unindent();
        // The "interface Any" label groups the generic type, clone, equality and diff methods.
        emitLine("public: // interface Any");
        indent();

        // Emit _GetType() and _GetDataType() methods
        emitTypeMethod(object);

        // Emit type-specific methods declaration
        emitCloneMethod(object);

        // _IsEqual and _DiffProperties are both skipped when the emit-diff-method option turns
        // diff methods off.
        if (_emitDiffMethod) {
            emitIsEqualMethod(object);
            emitDiffPropertiesMethod(object);
        }

        // Switches back to public for the per-property accessors.
        emitGap();
        unindent();
        emitLine("public:");
        indent();

        // Emit accessors, mutators and swappers for each property
        for (EvdatixType.Property property : object.getPropertyList()) {
            // Every property of a data object is cast to DataProperty, so the model must give data
            // objects only data properties.
            EvdatixType.DataProperty dp = (EvdatixType.DataProperty) property;

            EvdatixType vmType = dp.getType();
            // The default returns text comes from the return type; managed references override it
            // below.
            String resultComment = getPropertyReturnString(vmType);
            String resultParam = getInParamString(vmType);

            // The member name is the C++ field that every generated accessor, mutator and swapper
            // reads or writes.
            String accessorName = getMemberName(dp);

            if (vmType.isManaged() && (vmType.getObject() != null)) {
                emitLine("// Property Type: " + vmType.getObject().getClassName());
                resultComment = "Reference to " + vmType.getObject().getClassName() +
                    " object";
            }

            // Emit result parameter and accessor
            emitComment(dp.getComment(), "@returns " + resultComment);
            // Shared by all accessor forms below; const forms add a leading const and/or a
            // trailing const.
            String accessorDecl =
                formatDecl(getPropertyReturnString(vmType), dp.getAccessor().getName()) + "()";

            // Non-array accessors are defined inline; array accessors are declared, with only a
            // const forwarding form inline.
            if (!vmType.isArray()) {
                // Value and managed types get a single const accessor; other non-array types get a
                // non-const and a const overload.
                if (vmType.isValue() || vmType.isManaged()) {
                    emitMethodDecl(_inlineApiDecl + accessorDecl + " const", classAudit);
                    emitLine(" { return " + accessorName + "; }");
                } else {
                    emitMethodDecl(_inlineApiDecl + accessorDecl, classAudit);
                    emitLine(" { return " + accessorName + "; }");
                    emitMethodDecl(_inlineApiDecl + "const " + accessorDecl + " const", classAudit);
                    emitLine(" { return " + accessorName + "; }");
                }

                // Optional values also get a bool accessor that copies the value into val and
                // returns false when it is unset.
                if (vmType.isValue() && vmType.isOptional()) {
                    emitMethodDecl(_inlineApiDecl +
                                formatDecl("bool", dp.getAccessor().getName()) +
                                "(" + getBaseTypeString(vmType) + "& val) const", classAudit);
                    emitLine(" {");
                    indent();
                    emitLine(
                        "if (!" + accessorName + ".HasValue()) { return false; }");
                    emitLine(
                        "val = " + accessorName + ".GetValue();");
                    emitLine("return true;");
                    unindent();
                    emitLine("}");
                }
            } else {
                // The non-const array accessor is only declared, with the member prefix.
                emitMethodDecl(_memberApiDecl + accessorDecl, classAudit);
                emitLine(";");
                // The const array accessor calls the non-const one through const_cast, so only one
                // body holds the logic.
                emitMethodDecl(_inlineApiDecl + "const " + accessorDecl + " const ", classAudit);
                emitLine("{ return const_cast<" + className + "*>(this)->" +
                    dp.getAccessor().getName() + "(); }");
                // Array properties get an IsSet query, whose inline body is written later by
                // emitDataObjectIsSet in the second header.
                String isSetDecl = formatDecl("bool", dp.getIsSet().getName()) + "()";
                emitMethodDecl(_inlineApiDecl + isSetDecl + " const", classAudit);
                emitLine(";");
            }

            // For array types, emit get pointer
            if (vmType.isArray()) {
                // Array properties also get a noexcept pointer getter, in non-const and const
                // forms, both returning the member's Ptr().
                String getPtrDecl = formatDecl(getGetPtrPropertyReturnString(vmType),
                                               dp.getGetPtr().getName()) + "() VM_NOEXCEPT";
                emitMethodDecl(_inlineApiDecl + getPtrDecl, classAudit);
                indent(" {");
                emitLine("return " + accessorName + ".Ptr();");
                unindent("}");

                // The const form prefixes the return type with const and marks the method const.
                String constGetPtrDecl = formatDecl(
                    "const " + getGetPtrPropertyReturnString(vmType), dp.getGetPtr().getName()
                ) + "() const VM_NOEXCEPT";
                emitMethodDecl(_inlineApiDecl + constGetPtrDecl, classAudit);
                indent(" {");
                emitLine("return " + accessorName + ".Ptr();");
                unindent("}");
            }
            // Emit peek function
            String peekerDecl =
                formatDecl(getPeekPropertyReturnString(vmType), dp.getPeeker().getName()) + "() const";
            // Single-value peekers are inline; the others are declared here and defined in
            // emitOutOfDeclInlines.
            if (vmType.isSingleValue()) {
                emitMethodDecl(_inlineApiDecl + peekerDecl, classAudit);
                emitLine(" {");
                indent();
                // Required single values return the member's address; optional ones return the
                // member's Peek().
                if (vmType.isSingleValue() && !vmType.isOptional()) {
                    emitLine("return &" + accessorName + ";");
                } else {
                    emitLine("return " + accessorName + ".Peek();");
                }
                unindent();
                emitLine("}");
            } else {
                // Non-single-value peekers get the member prefix, and their bodies are written by
                // emitDataObjectPeeker.
                emitMethodDecl(_memberApiDecl + peekerDecl, classAudit);
                emitLine(";");
            }

            // Emit mutator
            emitComment(dp.getComment(), "@param val [in] new value");
            // The mutator takes the same parameter type as the in-param string, named val.
            String mutatorDecl = formatDecl("void", dp.getMutator().getName()) + "(" +
                formatDecl(resultParam, "val") + ")";

            // Non-single-value types also get a template overload taking Ref<T>&& that validates
            // the pointer and moves it into the member, and only where rvalue references are
            // supported.
            if (!vmType.isSingleValue()) {
                // Emit rvalue reference overload
                emitLine("#if VM_CPP_HAS_RVALUE_REFERENCES");
                emitLine("template<class T> inline void");
                emitLine(dp.getMutator().getName() + "(Ref<T>&& val)");
                emitLine("{");
                indent();
                // Validation runs before the move, so the member is not changed when validation
                // fails.
                emitValidation("val.Ptr()", dp.getPropIndex());
                emitLine(accessorName + " = std::move(val);");
                unindent();
                emitLine("}");
                emitLine("#endif");
            }

            // Single-value mutators are inline; others are declared here and defined by
            // emitDataObjectSetter.
            if (vmType.isSingleValue()) {
                // Emit mutator for single value types
                emitMethodDecl(_inlineApiDecl + mutatorDecl, classAudit);
                emitLine(" {");
                indent();
                emitValidation("&val", dp.getPropIndex());
                emitLine(accessorName + " = val;");
                unindent();
                emitLine("}");
                emitLine();

                // Only required, non-link strings get an extra const char* setter; optional or
                // link strings keep just the main mutator.
                if (vmType.isSingleValue() &&
                    vmType.getTypeId() == EvdatixType.TypeId.STRING &&
                    !vmType.isOptional() && !vmType.isLink()) {
                    // Emit char * mutator for single values that are
                    // not opt or link
                    String mutatorDecl2 = formatDecl("void", dp.getMutator().getName()) +
                    "(const char *val)";
                    // The const char* setter assigns directly and calls no emitValidation, unlike
                    // the main mutator.
                    emitMethodDecl(_inlineApiDecl + mutatorDecl2, classAudit);
                    emitLine(" {");
                    indent();
                    emitLine(accessorName + " = val;");
                    unindent();
                    emitLine("}");
                    emitLine();
                }
            } else {
                // Emit mutator declaration for non-single-value types
                emitMethodDecl(_memberApiDecl + mutatorDecl, classAudit);
                emitLine(";");
            }

            // Emit swapper
            String swapperDecl = formatDecl("void", dp.getSwapper().getName()) + "(" +
                formatDecl(getSwapPropertyInParamString(vmType), "val") + ")";
            // Single-value swappers are inline; others are declared here and defined by
            // emitDataObjectSwapper with the same body.
            if (vmType.isSingleValue()) {
                emitMethodDecl(_inlineApiDecl + swapperDecl, classAudit);
                emitLine(" {");
                indent();
                // The generated swapper asserts a non-null argument before validating and
                // swapping.
                emitLine("ASSERT(val != NULL);");
                emitValidation("val", dp.getPropIndex());
                emitLine("Vmomi::Swap(" + accessorName + ", val);");
                unindent();
                emitLine("}");
            } else {
                // Non-single-value swappers are declared with the member prefix.
                emitMethodDecl(_memberApiDecl + swapperDecl, classAudit);
                emitLine(";");
            }

            // Emit unsetter if optional
            if (vmType.isOptional() && vmType.isSingleValue()) {
                // Only optional single values get an unsetter, which calls Unset() on the member.
                emitComment(dp.getComment());
                emitMethodDecl(_inlineApiDecl +
                    formatDecl("void", dp.getUnsetter().getName()) + "()", classAudit);
                emitLine(" { " + accessorName + ".Unset(); }");
            }
        }
        // The member fields follow in a separate public section after all accessors.
        emitLine();
        unindent();
        emitLine("public:");
        indent();

        // Emit property member declarations
        for (EvdatixType.Property property : object.getPropertyList()) {
            // Field names come from getMemberName, matching the accessor bodies emitted above.
            String propertyName = getMemberName(property);
            EvdatixType vmType = property.getType();
            // Emit property member type
            emitComment(property.getComment());
            // The field's C++ type comes from getClassVariableDeclString, which covers the
            // optional, array and reference forms.
            emitLine(formatDecl(getClassVariableDeclString(vmType), propertyName) + ";");
        }

        // Emit class footer
        emitClassFooter(object);
    }

    /**
     * Emit a EVDATIX enum.
     */
    private void emitEnum(EvdatixType.Enum object) {
        // Emit enum type
        emitComment(object.getComment());
        // The enum is written inside the current namespace, which is the object's namespace or its
        // container's class.
        emitLine("enum " + object.getClassName() + " {");
        indent();
        // Each enumerator gets its own comment from the per-value comment text.
        for (String value : object.getValueList()) {
            emitComment(object.getComment(value));
            // In this one enum type, the value "namespace" is a C++ keyword, so it becomes
            // "namespace_".
            if (object.getClassName().equals("VsanObjectTypeEnum") &&
                 value.equals("namespace")) {
                value = "namespace_";
            }
            // Every value of this enum type gets the HEALTH_LOG_ prefix, which changes the C++
            // enumerator names.
            if (object.getClassName().equals("VsanHealthLogLevelEnum")) {
                value = "HEALTH_LOG_" + value;
            }
            // Enumerators get no explicit values, so they are numbered from zero in list order.
            emitLine(value + ",");
        }
        unindent();
        emitLine("};");
        emitLine();
        // Emit enum constant declarations
        emitLine("// Enum value strings for enum type " + object.getClassName());
        // Each value gets a char array constant whose name comes from getValueString.
        for (String value : object.getValueList()) {
            String constName = object.getValueString(value);
            String staticDecl;
            // The storage keyword depends on where the enum sits: a member of a data object, a
            // member of another class kind, or namespace scope.
            EvdatixType.Object cont = object.getContainer();
            if (cont != null) {
                // Enums nested in data objects use the member prefix with static; enums in other
                // containers use plain static.
                if (cont.getKind() == EvdatixType.Object.Kind.DataObject) {
                    staticDecl = _memberApiDecl + "static";
                } else {
                    staticDecl = "static";
                }
            } else {
                // Top-level enums are declared extern with the API decl, so the strings are
                // defined in another translation unit.
                staticDecl = getApiDecl() + "extern";
            }
            // The array size is the enum value length plus one for the NUL. This uses the raw
            // EVDATIX value, before any renaming above for the C++ enumerator.
            emitLine(String.format("%s const char %s[%d];",
                    staticDecl, constName, value.length() + 1));
        }
        // Blank line after the constants separates the enum from what follows.
        emitLine();
    }

    // Emit a EVDATIX fault Exception
    private void emitException(EvdatixType.DataObject object) {
        // The fault's class name is the pointer type the exception holds and the type GetFault
        // casts to.
        String className = object.getClassName();
        String classAudit = getAPIAuditingMsg(object);
        // The exception derives from the base fault's nested Exception, so the exception hierarchy
        // mirrors the fault hierarchy.
        String baseClassName = getQualifiedClassName(object.getBaseObject());
        // Uses _classApiDecl, which may be the _CLASS macro, followed by an extra space.
        emitLine("class " + _classApiDecl + " Exception : public " + baseClassName + "::Exception {");
        emitLine("public:");
        indent();

        // Emit constructor taking a fault
        emitMethodDecl(_inlineApiDecl +
                       "Exception(" + className + " *fault)", classAudit);
        // Wrapping a fault forwards the pointer to the base Exception constructor.
        emitLine(" : " + baseClassName + "::Exception" + "(fault) {}");

        // Emit recursive constructor
        ArrayList<String> paramList = getPropDeclList(object);
        // The argument list matches paramList one to one, so the recursive constructor can build a
        // new fault from the same values.
        ArrayList<String> argList = getPropArgList(object);
        // If the fault has no properties, this becomes a second constructor with no parameters
        // that wraps a default-built fault.
        emitMethodDecl(_inlineApiDecl + "Exception(" +
                       join(paramList, ", ") + ")", classAudit);
        emitLine(" : " + baseClassName + "::Exception(new " +
                 className + "(" + join(argList, ", ") + ")) {}");

        // Emit destructor
        emitMethodDecl(_inlineApiDecl + "~Exception() throw()", classAudit);
        emitLine(" {}");

        // Emit GetFault() method
        emitMethodDecl(_inlineApiDecl + className + " *GetFault()", classAudit);
        emitLine(" {");
        indent();
        // _fault is held by the base exception; Ptr() gives the raw pointer that is cast below.
        String castPtr = "(_fault.Ptr())";
        String staticCast = formatTemplate("static_cast", className + " *") + castPtr;
        String dynamicCast = formatTemplate("dynamic_cast", className + " *") + castPtr;
        // The generated assertion checks that the stored fault really is of this class before the
        // unchecked static_cast is returned.
        emitLine("ASSERT(" + staticCast + " == " + dynamicCast + ");");
        emitLine("return " + staticCast + ";");
        unindent();
        emitLine("}");

        // Emit Clone() method
        emitMethodDecl(_inlineApiDecl + "Vmacore::Exception *Clone() const", classAudit);
        // Clone delegates to CloneImpl with this exception.
        emitLine(" { return CloneImpl(this); }");

        // Emit Throw() method
        emitMethodDecl(_memberApiDecl + "NORETURN void Throw()", classAudit);
        // Throw is declared NORETURN and only declared here.
        emitLine(";");

        unindent();
        emitLine("};");
    }

    /**
     * Emit out of declaration inlines.
     * @param object
     */
    private void emitOutOfDeclInlines(EvdatixType.Object object)
    {
        // Only data objects get out-of-class inlines; other kinds fall through the switch and just
        // recurse into nested types.
        switch (object.getKind()) {
            case DataObject:
            {
                // First, emit data objects
                for (EvdatixType.Property property : object.getPropertyList()) {
                    // These are the properties whose peeker, mutator and swapper were only
                    // declared in emitDataObject; single values were defined inline there.
                    if (!property.getType().isSingleValue()) {
                        // IsSet is defined only for arrays, matching the arrays-only declaration
                        // in emitDataObject.
                        if (property.getType().isArray()) {
                            emitDataObjectIsSet(object, (EvdatixType.DataProperty) property);
                        }
                        // Peeker, setter and swapper are each emitted once per non-single-value
                        // property.
                        emitDataObjectPeeker(object, (EvdatixType.DataProperty) property);
                        emitDataObjectSetter(object, (EvdatixType.DataProperty) property);
                        emitDataObjectSwapper(object, (EvdatixType.DataProperty) property);
                    }
                }
            }
        }
        // Recurse to get all nested classes.
        for (EvdatixType.Object nested: object.getNestedList()) {
            // Nested types are handled after their container, so their inlines follow the
            // container's in the file.
            emitOutOfDeclInlines(nested);
        }
    }

    /**
     * Emit value data object inline IsSet.
     *
     * @param object
     * @param property
     */
    private void emitDataObjectIsSet(EvdatixType.Object object,
                                        EvdatixType.DataProperty property) {

        // The definition is qualified with the full class name, which covers nested classes.
        String qualifiedClassName = getFullClassName(object);
        String accessorName = getMemberName(property);

        // Emit IsSet
        emitLine("inline bool");
        // Defined as an inline member, so the definition can sit in a header included by many
        // units.
        emitLine(qualifiedClassName + "::" + property.getIsSet().getName() + "() const");
        indent("{");
        // Forwards to the member's IsSet().
        emitLine("return " + accessorName + ".IsSet();");
        unindent("}");
        emitLine();
    }

    /**
     * Emit value data object inline peeker.
     *
     * @param object
     * @param property
     */
    private void emitDataObjectPeeker(EvdatixType.Object object,
                                        EvdatixType.DataProperty property) {
        // The return type matches the peeker declared in emitDataObject.
        String resultParam = getPeekPropertyReturnString(property.getType());
        String qualifiedClassName = getFullClassName(object);
        String accessorName = getMemberName(property);

        // Emit peeker
        emitLine("inline " + resultParam);
        // The signature must match the declaration exactly, including const.
        emitLine(qualifiedClassName + "::" + property.getPeeker().getName() + "() const");
        emitLine("{");
        indent();
        // Non-single-value peekers always return the member's Peek().
        emitLine("return " + accessorName + ".Peek();");
        unindent();
        emitLine("}");
        emitLine();
    }

    /**
     * Emit value data object inline setter.
     *
     * @param object
     * @param property
     */
    private void emitDataObjectSetter(EvdatixType.Object object,
                                        EvdatixType.DataProperty property) {
        // The parameter type matches the mutator declared in emitDataObject.
        String resultParam = getInParamString(property.getType());
        String qualifiedClassName = getFullClassName(object);
        String accessorName = getMemberName(property);

        // Emit setter
        emitLine("inline void");
        // The name and parameter come from the same model calls as the declaration, so both stay
        // in sync.
        emitLine(qualifiedClassName + "::" + property.getMutator().getName() +
                 "(" + formatDecl(resultParam, "val") + ")");
        emitLine("{");
        indent();
        // Validation runs before assignment, so a failing check leaves the old value in place.
        emitValidation("val", property.getPropIndex());
        emitLine(accessorName + " = val;");
        unindent();
        emitLine("}");
        emitLine();
    }

    /**
     * Emit value data object inline swapper.
     *
     * @param object
     * @param property
     */
    private void emitDataObjectSwapper(EvdatixType.Object object,
                                        EvdatixType.DataProperty property) {
        // The swap parameter type matches the declared swapper's.
        String swapParam = getSwapPropertyInParamString(property.getType());
        String qualifiedClassName = getFullClassName(object);
        String accessorName = getMemberName(property);

        // Emit swapper
        emitLine("inline void");
        // Same signature as the declared swapper.
        emitLine(qualifiedClassName + "::" + property.getSwapper().getName() +
                 "(" + formatDecl(swapParam, "val") + ")");
        emitLine("{");
        indent();
        // The body matches the inline single-value swapper: assert, validate, then swap.
        emitLine("ASSERT(val != NULL);");
        emitValidation("val", property.getPropIndex());
        emitLine("Vmomi::Swap(" + accessorName + ", val);");
        unindent();
        emitLine("}");
        emitLine();
    }

    /**
     * Emit Type Method if required
     *
     * @param object
     */
    private void emitTypeMethod(EvdatixType.Object object) {
        // Managed objects return a ManagedObjectType with no member prefix; all other kinds return
        // a plain Type.
        String classAudit = getAPIAuditingMsg(object);
        EvdatixType.Object.Kind kind = object.getKind();
        // Only data objects also get _GetDataType.
        if (kind == EvdatixType.Object.Kind.ManagedObject) {
            emitMethodDecl("Vmomi::ManagedObjectType *_GetType() const", classAudit);
            emitLine(";");
        } else {
            // Enums are routed elsewhere by emitObject, so in practice this branch serves data
            // objects.
            emitMethodDecl(_memberApiDecl + "Vmomi::Type *_GetType() const", classAudit);
            emitLine(";");
            // _GetDataType is declared for data objects only.
            if (kind == EvdatixType.Object.Kind.DataObject) {
                emitMethodDecl(_memberApiDecl + "Vmomi::DataObjectType *_GetDataType() const", classAudit);
                emitLine(";");
            }
        }
    }

    /**
     * Emit Clone Method
     *
     * @param object
     */
    private void emitCloneMethod(EvdatixType.Object object) {
        // _Clone is inline and uses the protected copy constructor, which is reachable from inside
        // the class.
        String classAudit = getAPIAuditingMsg(object);
        emitMethodDecl(_inlineApiDecl +
                object.getClassName() + " *_Clone() const", classAudit);
        // Returns a heap copy of the object, typed as the concrete class.
        emitLine(" { return new " + object.getClassName() + "(*this); }");
    }

    /**
     * Emit _IsEqual method
    */
    private void emitIsEqualMethod(EvdatixType.Object object) {
        // Declared only; looseMatch is passed on to whatever definition is linked in.
        String classAudit = getAPIAuditingMsg(object);
        emitMethodDecl(_memberApiDecl +
                "bool _IsEqual(const Vmomi::Any *obj, bool looseMatch) const", classAudit);
        emitLine(";");
    }

    /**
     * Emit diff properties method
    */
    private void emitDiffPropertiesMethod(EvdatixType.DataObject object) {
        // Faults never get _DiffProperties, although they still get _IsEqual.
        if (!object.isFault()) {
            // Computed only inside the non-fault branch.
            String classAudit = getAPIAuditingMsg(object);
            emitMethodDecl(_memberApiDecl +
                    "void _DiffProperties(const Vmomi::Any *obj, "
                    + "const Vmomi::String& ppath, Vmomi::PropertyDiffSet& diffSet) "
                    + "const", classAudit);
            emitLine();
            emitLine(";");
        }
    }

    /**
     * Emit optional comment.
     *
     * @param commentString to emit
     */
    @Override
    protected void emitComment(String commentString) {
        // Delegates with no parameter comment, so the output is the same as the two-argument form
        // with null.
        emitComment(commentString, null);
    }

    /**
     * Emit optional comment, with single optional parameter comment
     *
     * @param commentString to emit
     * @param paramComment to emit as result comment
     */
    @Override
    protected void emitComment(String commentString, String paramComment) {
        // Issue gap line
        emitGap();

        // Clean up comments
        String in = null;
        // Trimming and blank checks make null, empty and whitespace-only comments all count as
        // absent.
        if (commentString != null) {
            in = commentString.trim();
            if (in.isEmpty()) {
                in = null;
            }
        }
        // The parameter comment is normalized the same way, independently of the main comment.
        String p = null;
        if (paramComment != null) {
            p = paramComment.trim();
            if (p.isEmpty()) {
                p = null;
            }
        }

        // Emit comments as long as something is still there
        Pattern pattern = Pattern.compile("\r\n?|\n");
        // The block is emitted if either part is present; if both are absent, only the gap line
        // from above is written.
        if ((in != null) || (p != null)) {
            emitLine("/**");
            if (in != null) {
                // Splitting on CRLF, lone CR or LF keeps each source line as its own " * " line.
                for (String line : pattern.split(in)) {
                    emitLine(" * " + line);
                }
            }
            if (p != null) {
                for (String line : pattern.split(p)) {
                    emitLine(" * " + line);
                }
            }
            emitLine(" */");
        }
    }

    /**
     * Emit class header.
     *
     * @param object
     */
    private void emitClassHeader(EvdatixType.Object object)
    {
        // Compute base class name
        String qualifiedClassName = getQualifiedClassName(object.getBaseObject());
        // Chosen from the object's kind: managed objects get virtual inheritance and the plain API
        // decl.
        String classInheritance;
        String classApiDecl;
        // Virtual inheritance lets the stub class derive from both this interface and a base stub
        // without duplicate subobjects.
        if (object.getKind() == EvdatixType.Object.Kind.ManagedObject) {
            classInheritance = "virtual public " + qualifiedClassName;
            classApiDecl = getApiDecl();
        } else {
            classInheritance = "public " + qualifiedClassName;
            // Data objects use _classApiDecl, which switches to the _CLASS macro under inline API.
            classApiDecl = _classApiDecl;
        }

        // Emit class declaration
        emitComment(object.getComment());
        String className = object.getClassName();
        // The base is qualified, since it may sit in another namespace.
        emitLine("class " + classApiDecl + className + " : " + classInheritance + " {");
        // Leaves a public section open and indented; emitClassFooter must later close it with a
        // matching unindent.
        emitLine("public:");
        indent();
    }

    /**
     * Emit class footer.
     *
     * @param object
     */
    private void emitClassFooter(EvdatixType.Object object)
    {
        // Emit class footer
        unindent();
        // The footer undoes the indent from emitClassHeader and closes the class with a blank
        // line.
        emitLine("};");
        emitLine();
    }

    /**
     * Start a new file-with-top-matter.
     *
     * @param fileName
     */
    private void beginFileCommon(String fileName) {
        beginFile(fileName);
        // Emit a standard file header
        setNamespace("");
        // The namespace is reset before any text, so the file header and includes stay at global
        // scope.
        emitFileHeader();
        emitLine("/**");
        emitLine(" * @file " + fileName + " --");
        emitLine(" */");
        emitLine();
        emitLine("#pragma once");
        emitLine();
    }

    /**
     * Generate declaration header
     *
     * @param object
     */
    private void beginDeclFile(EvdatixType.Object object) {
        // Generate filename
        String fileName = getHeaderDeclFile(object);
        // Declaration headers use the prefix from getHeaderFilePrefix with a "-decl.h" ending.
        beginFileCommon(fileName);
        // Emit guard
        emitLine("#define VMOMI_EMITTER");
        emitLine();
        // Emit include files
        for (String include : getIncludeList()) {
            // The include list is the one built in processOptions, plus anything the base class
            // added.
            emitLine("#include " + qb(include));
        }
        // Writes the MethodFault include at most once, as soon as any type from allNestedTypes is
        // a fault; break stops after the first.
        for (EvdatixType.Object nested : EmitterUtils.allNestedTypes(object)) {
            if (nested.isFault()) {
                emitLine("#include <vmomi/MethodFault.h>");
                emitLine();
                break;
            }
        }
        // Hard dependencies are included by their declaration headers, excluding this file and
        // builtins.
        emitDependentIncludes(object.getHardDependencies(), fileName);
        // Emit forward declarations of dependent classes
        TreeMap<String, EvdatixType.Object> treemapForwardDeclarations =
            new TreeMap<>();
        // The TreeMap sorts forward declarations by qualified name and merges dependencies that
        // share one.
        for (EvdatixType.Object dependentObject : object.getSoftDependencies()) {
            treemapForwardDeclarations.put(
                           getQualifiedClassName(dependentObject), dependentObject);
        }
        // Iteration is in qualified-name order, which keeps the output stable from run to run.
        for (Map.Entry<String, EvdatixType.Object> entry : treemapForwardDeclarations.entrySet()) {
            EvdatixType.Object dependentObject = entry.getValue();
            // Builtins are not forward-declared; each other dependency is declared inside its own
            // namespace.
            if (!isBuiltin(dependentObject)) {
                setNamespace(dependentObject.getNamespace());
                emitLine("class " + dependentObject.getClassName() + ";");
            }
        }
        // Returns to global scope before the object's class, which emitObjects writes in its own
        // namespace.
        setNamespace("");
        emitLine();
    }

    /**
     * Generate header for object
     *
     * @param object
     */
    private void beginFile(EvdatixType.Object object) {
        // Open file
        beginFileCommon(getHeaderFile(object));
        // The second header includes the declaration header, so the out-of-class inlines see the
        // class.
        String declHeaderFile = getHeaderDeclFile(object);
        emitLine("#include " + qb(declHeaderFile));
        // Only soft dependencies that are also non-value property types are included fully here.
        Set<EvdatixType.Object> set = getPropertyObjects(object);
        // The result is the intersection of the soft dependencies and the property type objects.
        Set<EvdatixType.Object> dependentObjectSet = getDependentObjects(object, set);
        emitDependentIncludes(dependentObjectSet, declHeaderFile);
        // MethodFault is included when any of those property types is a fault.
        includeMethodFaultIfNeeded(object, set);
        emitLine();
    }

    /**
     * Collects the object models of non-value property types from the object and all types that
     * EmitterUtils.allNestedTypes returns for it; the HashSet drops repeats.
     */
    private Set<EvdatixType.Object> getPropertyObjects(EvdatixType.Object object) {
        // Collect non-value property types of the object and its nested types
        Set<EvdatixType.Object> propertyObjectSet = new HashSet<>();
        // Walks every type from allNestedTypes, not just the top object.
        for (EvdatixType.Object nestedObject : EmitterUtils.allNestedTypes(object)) {
            for (EvdatixType.Property property : nestedObject.getPropertyList()) {
                EvdatixType propertyType = property.getType();
                EvdatixType.Object propertyObject = propertyType.getObject();
                // Properties with no object model, or with value types, are skipped.
                if ((propertyObject != null) && !propertyType.isValue()) {
                    propertyObjectSet.add(propertyObject);
                }
            }
        }
        return propertyObjectSet;
    }

    /**
     * Writes the MethodFault include once and returns on the first fault; nothing is written if
     * none is found.
     */
    private void includeMethodFaultIfNeeded(EvdatixType.Object object, Set<EvdatixType.Object> set) {
        // Check if MethodFault.h has to be explicitly included
        for (EvdatixType.Object obj : set) {
            // A single fault is enough; the order of the HashSet does not change the output.
            if (obj.isFault()) {
                emitLine("#include <vmomi/MethodFault.h>");
                return;
            }
        }
    }

    /**
     * Keeps the soft dependencies found in set; the hard dependencies of the object are ignored
     * here.
     */
    private  Set<EvdatixType.Object> getDependentObjects(EvdatixType.Object object, Set<EvdatixType.Object> set) {
        Set<EvdatixType.Object> dependentObjectSet = new HashSet<>();
        for (EvdatixType.Object dependentObject : object.getSoftDependencies()) {
            // Membership depends on the model objects' equals and hashCode.
            if (set.contains(dependentObject)) {
                dependentObjectSet.add(dependentObject);
            }
        }
        return dependentObjectSet;
    }

    /**
     * Complete file current file.
     * @param object that was just emitted
     */
    private void endFile(EvdatixType.Object object)
    {
        // Close header file
        setNamespace("");
        // The namespace is reset before closing, so the base emitter can close any open namespace
        // blocks.
        endFile();
    }

    /**
     * Delegates to the base-class overload, with this emitter's output directory.
     */
    private String getHeaderFile(EvdatixType.Object object)
    {
        // Same directory as the declaration header name below.
        return getHeaderFile(object, _directory);
    }

    /**
     * Builds the declaration header name from the same prefix as getHeaderFile, with "-decl.h"
     * added.
     */
    private String getHeaderDeclFile(EvdatixType.Object object)
    {
        String prefix = getHeaderFilePrefix(object, _directory);
        // Example: prefix "gen/vim/Foo" gives "gen/vim/Foo-decl.h".
        return prefix + "-decl.h";
    }

    // Emit dependent include files, in a stable order and avoiding
    // emitting the current file.
    private void emitDependentIncludes(Set<EvdatixType.Object> dependencyObjectSet, String declHeaderFile)
    {
        // A TreeSet sorts the include names and drops repeats, so two dependencies in one header
        // make one include.
        TreeSet<String> treesetIncludeFiles = new TreeSet<>();
        for (EvdatixType.Object dependentObject : dependencyObjectSet) {
            String includeFile = getHeaderDeclFile(dependentObject);
            // Skips the file being written, to avoid including itself, and skips builtins, which
            // have no generated header.
            if (!includeFile.equals(declHeaderFile) && !isBuiltin(dependentObject)) {
                treesetIncludeFiles.add(includeFile);
            }
        }
        // Includes come out in lexical order.
        for (String includeFile : treesetIncludeFiles) {
            emitLine("#include " + qb(includeFile));
        }
        // A blank line is written even when no include was emitted.
        emitLine();
    }

    /**
     * Emit evdatix version header and source files.
     */
    private void emitVersions() {
        // Do nothing for hostd
        if (getApiName().equals("EVDATIX_HOSTD_API")) {
            // This API name stops the method before any version file is written.
            return;
        }

        // Compose file names and namespace prefix
        String evdatixQualifiedName = VersionUtil.getEvdatixNamespace();
        // Example: namespace "a.b" gives prefix "A_B" and base name "<path>Versions/a-b".
        String prefix = evdatixQualifiedName.toUpperCase().replace('.', '_');
        String baseName = _path + "Versions/" + evdatixQualifiedName.replace('.', '-');

        // Open evdatix.version.h
        beginFile(baseName + ".h");
        emitLine("#pragma once");

        // Emit prefixed version strings
        VersionUtil.VersionsPack packedVersions = VersionUtil.getVersionsPack();
        // Each packed version gives a macro named prefix_EVDATIX_<label>_VERSION holding the
        // version name.
        String pfx = "#define " + prefix + "_EVDATIX_";
        emitLine();
        // Name macros and ID macros are written as two separate groups, in pack order.
        for (VersionUtil.VersionsPack.Pair pair : packedVersions) {
            emitLine(pfx + pair.label + "_VERSION " + qq(pair.version.getName()));
        }
        emitLine();
        // The second group holds version IDs, in the same label order.
        for (VersionUtil.VersionsPack.Pair pair : packedVersions) {
            emitLine(pfx + pair.label + "_VERSION_ID " + qq(pair.version.getVersionId()));
        }

        // Emit version indices
        List<Version> versionList = VersionUtil.enumerateVersions();
        // Each _INDEX macro gives the packed version's position in the enumerated version list.
        emitLine();
        // Not reset between pairs, so each packed version must come at or after the previous one
        // in versionList.
        int index = 0;
        Version version = null;
        for (VersionUtil.VersionsPack.Pair pair : packedVersions) {
            version = pair.version;
            // Compares by reference, so the packed version must be the same object that
            // enumerateVersions returns.
            while (versionList.get(index) != version) {
                ++index;
            }
            // Example: if a label's version is third in the list, its INDEX is 2.
            emitLine(pfx + pair.label + "_INDEX " + Integer.toString(index));
        }

        // Add default version to the version list if it's above versionList
        Version defaultVersion = VersionUtil.getDefaultVersion(evdatixQualifiedName);
        // version now holds the last packed version; the default version is appended only when
        // that version is its ancestor.
        if ((defaultVersion != null) && VersionUtil.isAncestor(version, defaultVersion)) {
            // Copy version list
            versionList = new ArrayList<>(versionList);
            // Copying first leaves the list returned by VersionUtil unchanged.
            versionList.add(defaultVersion);
        }

        // Emit version list
        String count = prefix + "_EVDATIX_VERSIONS";
        // Used for the std::string declarations in the header and their definitions in the .inc
        // file.
        String listPrefix = "const std::string " + prefix + "_";
        // The second dimension fits the longest version name plus its NUL, from getMaxLength.
        String listHeaderDecl = "const char " + prefix + "_EVDATIX_VERSION_LIST[" +
            count + "]" + "[" + getMaxLength(versionList) + "]";
        String listDecl = listPrefix + "VERSION_LIST[" + count + "]";
        emitLine();
        // The count macro includes the appended default version when there is one.
        emitLine("#define " + count + " " + Integer.toString(versionList.size()));
        // Define TELNETIX_SERVER_VERSIONS for TELNETIX
        if (prefix.equals("TELNETIX")) {
            // Written only when the prefix is exactly TELNETIX.
            emitLine("#define TELNETIX_SERVER_VERSIONS " +
                Integer.toString(getTelnetixServerVersions(versionList)));
        }

        // Emit header file declarations
        emitLine();
        // The C array is visible to C and C++; the std::string declarations below only to C++.
        emitLine("extern " + listHeaderDecl + ";");
        emitLine();
        // The std::string externs require C++, so they sit inside the __cplusplus guard.
        emitLine("#ifdef __cplusplus");
        emitLine();
        // One extern per packed label, matching the definitions in the .inc file.
        for (VersionUtil.VersionsPack.Pair pair : packedVersions) {
            emitLine("extern " + listPrefix + pair.label + "_VERSION;");
        }
        emitLine();
        for (VersionUtil.VersionsPack.Pair pair : packedVersions) {
            emitLine("extern " + listPrefix + pair.label + "_VERSION_ID;");
        }
        emitLine();
        emitLine("extern " + listDecl + ";");
        emitLine();
        emitLine("#endif");
        endFile();

        // Write source file
        emitVersionList(prefix, versionList, listHeaderDecl, listDecl, baseName + ".inc");
    }

    /**
     * Returns the longest version name length plus one for the terminating NUL; an empty list
     * gives 1.
     */
    private int getMaxLength(List<Version> versionList)
    {
        // Example: names "1.0" and "10.0" give 4, then 5 after the extra byte.
        int maxLength = 0;
        for (Version v : versionList) {
            int len = v.getName().length();
            if (len > maxLength) {
                maxLength = len;
            }
        }
        // The extra byte fits the NUL of the longest name in the char array dimension.
        return maxLength + 1;
    }

    // Count versions up to and including version 6.7
    private int getTelnetixServerVersions(List<Version> versionList)
    {
        // If no version has ID "6.7", the loop runs to the end and the full list size is returned.
        int count = 0;
        for (Version v : versionList) {
            ++count;
            // The matching version is counted before the loop stops.
            if (v.getVersionId().equals("6.7")) {
                break;
            }
        }
        // Example: IDs "6.0", "6.5", "6.7", "7.0" give 3.
        return count;
    }

    // Emit version list .inc
    private void emitVersionList(String prefix,
                                 List<Version> versionList,
                                 String listHeaderDecl,
                                 String listDecl,
                                 String filename) {
        // Open file
        beginFile(filename);

        // Initialize array
        emitLine(listHeaderDecl + " = {");
        // The C array gets every version name in list order, including an appended default.
        for (Version version : versionList) {
            emitLine("   " + qq(version.getName()) + ",");
        }
        emitLine("};");

        // Emit version strings
        emitLine();
        // The std::string definitions and the C++ array are compiled only as C++.
        emitLine("#ifdef __cplusplus");
        // Reads the version pack again, so the labels match the declarations in the header.
        VersionUtil.VersionsPack packedVersions = VersionUtil.getVersionsPack();
        String pfx = "const std::string " + prefix + "_";
        emitLine();
        for (VersionUtil.VersionsPack.Pair pair : packedVersions) {
            emitLine(pfx + pair.label + "_VERSION = " + qq(pair.version.getName()) + ";");
        }
        emitLine();
        for (VersionUtil.VersionsPack.Pair pair : packedVersions) {
            emitLine(pfx + pair.label + "_VERSION_ID = " + qq(pair.version.getVersionId()) + ";");
        }

        // Initialize C++ array
        emitLine();
        // The std::string array repeats the same names as the C array, with its size given by the
        // count macro.
        emitLine(listDecl + " = {");
        for (Version version : versionList) {
            emitLine("   " + qq(version.getName()) + ",");
        }
        emitLine("};");
        emitLine();
        // Closes the C++-only block before the file is ended.
        emitLine("#endif");

        // Close file
        endFile();
    }
}
