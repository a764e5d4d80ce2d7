/*
 * Generates C header files for a GObject binding from the object model. Each top-level and nested
 * object gets a header that holds type macros, its instance and class structs, a get_type
 * prototype and, for managed objects, method prototypes. Every object except an enum also gets a
 * small class-declaration header with struct typedefs. When enabled, aggregate headers chain one
 * namespace level to the next, and a name-map header and a version-map header finish each run.
 * Options from processOptions shape the paths, includes and package name, so they only take effect
 * if it runs before emitObjects.
 */
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class GObjectInterfaceEmitter extends GObjectEmitter
{
  /**
   * Prefix for every generated path; the header-dir option replaces it.
   */
  private String _directory;
  /**
   * Headers included at the top of every per-object header; it starts with three fixed entries and
   * the include option appends more.
   */
  private ArrayList<String> _includeList;
  private boolean _emitAggregateHeader;
  /**
   * Used to build the map header file names and the populate function names; it stays unset unless
   * the package-name option is given.
   */
  private String _packageName;

  GObjectInterfaceEmitter(EvdatixApf apf, String directory)
  {
    super(apf);

    _directory = directory;
    _includeList = new ArrayList<String>();
    _includeList.add("gvmomi/gvmomi.h");
    _includeList.add("gVmomi/Evdatix/Vmomi/DataObject.h");
    _includeList.add("gVmomi/Evdatix/Vmomi/ManagedObject.h");
    _emitAggregateHeader = true;
  }

  public boolean isBindingEmitter()
  {
    return true;
  }

  public void processOptions()
  {
    for (Map.Entry<String, String> entry : _emitterOptions.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();

      if (key.equals("include")) {
        // A comma-separated value such as "a.h,b.h" adds two entries; a name equal to
        // getFilename() is skipped so a header does not include itself.
        String[] includeNames = value.split(",");
        for (String name : includeNames) {
          if (!name.equals(getFilename())) {
            _includeList.add(name);
          }
        }
      } else if (key.equals("aggregate-header")) {
        // Only "0" or "false" turn aggregate headers off; any other value leaves them enabled.
        if (value.equals("0") || value.equals("false")) {
          _emitAggregateHeader = false;
        }
      } else if (key.equals("header-dir")) {
        _directory = value;
      } else if (key.equals("package-name")) {
        _packageName = value;
      }
    }
  }

  public void emitObjects(ArrayList<EvdatixType.Object> objectList)
  {
    // Nested objects are appended after the given list, so each one gets its own header too.
    ArrayList<EvdatixType.Object> all = new ArrayList<EvdatixType.Object>();
    all.addAll(objectList);
    all.addAll(collectNestedObjects(objectList));

    for (EvdatixType.Object obj : all) {
      beginFile(obj);
      emitObject(obj);
      endFile(obj);

      // For an enum, getClassDeclFile returns the enum's own header path, so writing a class-decl
      // file would replace the header just finished.
      if (!(obj instanceof EvdatixType.Enum)) {
        writeClassDeclFile(obj);
      }
    }

    if (_emitAggregateHeader) {
      TreeMap<String, Set<String>> dirToHeader = new TreeMap<String, Set<String>>();

      for (EvdatixType.Object obj : all) {
        // The loop stops at the first object that has a container; nested objects were appended
        // last, so only the entries before that one feed the aggregate headers.
        if (obj.getContainer() != null) {
          break;
        }

        String className = getQualifiedClassName(obj);
        String dirName = (_directory.length() > 0) ? _directory + "/" : "";
        String tempDir = "";

        // write class_name header at level
        for (String name : className.split("::")) {
          if (tempDir.length() > 0) {
            String headerName = dirName + tempDir + ".h";
            Set<String> includeSet = null;

            if (dirToHeader.containsKey(headerName)) {
              includeSet = dirToHeader.get(headerName);
            } else {
              includeSet = new TreeSet<String>();
              dirToHeader.put(headerName, includeSet);
            }

            // className never changes inside this loop, so every level takes the same branch for a
            // given object.
            if (className.equals(obj.getClassName())) {
              includeSet.add(getHeaderFile(obj));
            } else {
              tempDir += "/" + name;
              includeSet.add(dirName + tempDir + ".h");
            }
          } else {
            tempDir = name;
          }
        }
      }

      // TreeMap and TreeSet give a sorted file order and sorted, de-duplicated includes when
      // several objects share a namespace.
      for (String file : dirToHeader.keySet()) {
        beginFile(file);
        emitFileHeader();

        String def = getPoundDefine(file);
        emitLine("#ifndef " + def);
        emitLine("#define " + def);
        emitLine();

        for (String include : dirToHeader.get(file)) {
          emitLine("#include " + qq(include));
        }

        emitLine("#endif");
        endFile();
      }
    }

    // The map headers are written whether or not aggregate headers are enabled.
    emitNameMapHeader();
    emitVersionMapHeader();
  }

  private void emitObject(EvdatixType.Object obj)
  {
    if (obj instanceof EvdatixType.ManagedObject) {
      emitManagedObject((EvdatixType.ManagedObject)obj);
    } else if (obj instanceof EvdatixType.DataObject) {
      emitDataObject((EvdatixType.DataObject)obj);
    } else if (obj instanceof EvdatixType.Enum) {
      // Enums emit their dependency includes before the enum body, while the other two kinds emit
      // them after their declarations.
      emitDependencyHeaders(obj);
      emitEnum((EvdatixType.Enum)obj);
    } else {
      // Any other subtype aborts generation partway, after beginFile has already opened this
      // object's header.
      throw new RuntimeException("Unexpected object type");
    }
  }

  private void emitManagedObject(EvdatixType.ManagedObject obj)
  {
    emitBoilerPlate(obj);
    emitDependencyClassDecls(obj);
    emitInstanceHeader(obj);
    emitLine();
    emitPropDecls(obj);

    // Include private sections for top-level classes
    if (obj.getBaseObject() == null) {
      emitLine("/* <private> */");
      emitLine("GVmomiSession *session;");
      emitLine("gchar *instanceID;");
      emitLine("guint loaded;");
      emitLine("gboolean partialUpdates;");
    }

    // Closes the instance struct that emitInstanceHeader left open and indented.
    emitStructFooter(obj);

    emitClassHeader(obj);
    // The leave and array_notify slots are declared only in a root class struct, and derived class
    // structs reach them through parent_class.
    if (obj.getBaseObject() == null) {
      emitLine();
      emitLeaveDecl();
      emitArrayNotifyDecl();
    }
    emitStructFooter(obj);

    emitTypeMethod(obj);

    emitLine();
    emitLine();

    for (EvdatixType.Method method : obj.getMethodList()) {
      emitLine(formatMethodDecl(method, obj));
      emitLine();
    }

    emitDependencyHeaders(obj);
  }

  private void emitDataObject(EvdatixType.DataObject obj)
  {
    emitBoilerPlate(obj);
    emitDependencyClassDecls(obj);
    emitInstanceHeader(obj);
    emitLine();
    emitPropDecls(obj);

    // Include private sections for top-level classes
    if (obj.getBaseObject() == null) {
      emitLine("/* <private> */");
      emitLine("GVmomiSession *session;");
      // Root fault types also carry code and string fields.
      if (obj.isFault()) {
        emitLine("/*<public read only>*/");
        emitLine("char *code;");
        emitLine("char *string;");
      }
    }

    emitStructFooter(obj);

    emitClassHeader(obj);
    if (obj.getBaseObject() == null) {
      emitLine();
      emitArrayNotifyDecl();
    }
    emitStructFooter(obj);

    emitTypeMethod(obj);

    emitLine();
    emitLine();

    emitDependencyHeaders(obj);
  }

  private void emitEnum(EvdatixType.Enum obj)
  {
    String type = getGInstanceName(obj);

    emitLine("#define " + getGTypeName(obj) + "\t(" + getGetType(obj) + "())");
    emitLine();
    emitLine("typedef enum {");
    indent();

    for (String value : obj.getValueList()) {
      String gEnum = getGEnumValue(value, obj);
      // Each C enumerator is followed by its model value name in a C comment.
      emitLine(gEnum + ", /* " + value + " */");
    }
    unindent();

    emitLine("} " + type + ";");
    emitLine();
    emitTypeMethod(obj);
    emitLine();
  }

  private void emitTypeMethod(EvdatixType.Object obj)
  {
    emitLine("GVMOMI_EXPORT GType " + getGetType(obj) + "(void);");
  }

  private void emitInstanceHeader(EvdatixType.Object obj)
  {
    // Leaves the struct open and indented; the caller must close it with emitStructFooter.
    emitLine("struct _" + getGInstanceName(obj));
    emitLine("{");
    indent();

    String parentType;
    if (obj instanceof EvdatixType.ManagedObject) {
      parentType = "GInitiallyUnowned";
    } else {
      parentType = "GObject";
    }

    // A derived type embeds its base's instance struct as the first member, so it replaces the
    // GObject or GInitiallyUnowned default.
    if (obj.getBaseObject() != null) {
      parentType = getGInstanceName(obj.getBaseObject());
    }

    emitLine(parentType + " parent;");
  }

  private void emitPropDecls(EvdatixType.Object obj)
  {
    for (EvdatixType.Property property : obj.getPropertyList()) {
      String variableName = getMemberName(property);
      EvdatixType type = property.getType();
      String decl = formatDecl(getPropDeclString(type), variableName);

      emitLine(decl + ";" + ((type.isOptional()) ? " /* Optional */" : ""));

      // Any-typed or managed properties get a companion field; a property named foo gets
      // foo_managed_type, a GArray pointer for arrays and a single GType otherwise.
      if (type.isAny() || type.isManaged()) {
        String typeName = variableName + "_managed_type";

        if (type.isArray()) {
          emitLine(formatDecl("GArray *", typeName) + ";");
        } else {
          emitLine(formatDecl("GType", typeName) + ";");
        }
      }
    }
  }

  private void emitClassHeader(EvdatixType.Object obj)
  {
    // Opened like the instance struct and closed by emitStructFooter, with the base's class struct
    // or the GObject class type as its first member.
    emitLine("struct _" + getGClassName(obj));
    emitLine("{");
    indent();

    String parentType;
    if (obj instanceof EvdatixType.ManagedObject) {
      parentType = "GInitiallyUnownedClass";
    } else {
      parentType = "GObjectClass";
    }

    if (obj.getBaseObject() != null) {
      parentType = getGClassName(obj.getBaseObject());
    }

    emitLine(parentType + " parent_class;");
  }

  private void emitLeaveDecl()
  {
    emitLine("void (*leave) (GObject *object);");
  }

  private void emitArrayNotifyDecl()
  {
    emitLine("void (*array_notify) (GObject *object,");
    emitLine("                      GParamSpec *psec,");
    emitLine("                      gboolean added,");
    emitLine("                      const GValue *value);");
  }

  private void emitStructFooter(EvdatixType.Object obj)
  {
    unindent();
    emitLine("};");
    emitLine();
  }

  private void emitBoilerPlate(EvdatixType.Object obj)
  {
    // Uppercased for the EVDATIX_IS_ check macros, while the cast macros use getGTypeCast.
    String uscoreName = getUnderscoreName(obj).toUpperCase();
    String typeMacro = getGTypeName(obj);
    String pInstance = getGInstanceName(obj);
    String pClass = getGClassName(obj);

    emitLine("/* GObject type query macros */");
    emitLine();
    emitLine("#define " + typeMacro + "\t(" + getGetType(obj) + "())");
    emitLine("#define " + getGTypeCast(obj) + "(obj)" + "\t" +
             "(G_TYPE_CHECK_INSTANCE_CAST((obj), " + typeMacro + ", " +
              pInstance + "))");
    emitLine("#define " + getGTypeCast(obj) + "_CLASS(klass)" + "\t" +
             "(G_TYPE_CHECK_CLASS_CAST((klass), " + typeMacro + ", " +
              pClass + "))");
    emitLine("#define EVDATIX_IS_" + uscoreName + "(obj)" + "\t" +
             "(G_TYPE_CHECK_INSTANCE_TYPE((obj), " + typeMacro + "))");
    emitLine("#define EVDATIX_IS_" + uscoreName + "_CLASS(klass)" + "\t" +
             "(G_TYPE_CHECK_CLASS_TYPE((klass), " + typeMacro + "))");
    emitLine("#define " + getGTypeCast(obj) + "_GET_CLASS(obj)" + "\t" +
             "(G_TYPE_INSTANCE_GET_CLASS((obj), " +
             typeMacro + ", " + pClass + "))");


    // The extern block is closed around the include, because the class-decl header opens its own
    // G_BEGIN_DECLS.
    emitLine();
    emitLine("G_END_DECLS");
    emitLine();
    emitLine("/* Class declaration */");
    emitLine();
    emitLine("#include " + qq(getClassDeclFile(obj)));
    emitLine();
    emitLine("G_BEGIN_DECLS");
    emitLine();
  }

  /**
   * Holds only typedefs of the incomplete structs, which lets other headers name pointers to these
   * types without the full definitions.
   */
  private void writeClassDeclFile(EvdatixType.Object obj)
  {
    String fileName = getClassDeclFile(obj);
    String pInstance = getGInstanceName(obj);
    String pClass = getGClassName(obj);

    beginFile(fileName);
    emitFileHeader();

    String def = getPoundDefine(fileName);
    emitLine("#ifndef " + def);
    emitLine("#define " + def);
    emitLine();

    emitLine("#ifdef WIN32");
    emitLine("#pragma pack(push, 8)");
    emitLine("#endif // WIN32");
    emitLine("#include <glib.h>");
    emitLine("#ifdef WIN32");
    emitLine("#pragma pack(pop)");
    emitLine("#endif // WIN32");
    emitLine();

    emitLine("G_BEGIN_DECLS");
    emitLine();
    emitLine("typedef struct _" + pInstance + "\t" + pInstance + ";");
    emitLine("typedef struct _" + pClass + "\t" + pClass + ";");
    emitLine();
    emitLine("G_END_DECLS");
    emitLine();
    emitLine("#endif");

    endFile();
  }

  /**
   * Opens the include guard, writes the shared includes and leaves a G_BEGIN_DECLS block open;
   * endFile(obj) must close both.
   */
  private void beginFile(EvdatixType.Object obj)
  {
    String fileName = getHeaderFile(obj);

    beginFile(fileName);
    emitFileHeader();

    String def = getPoundDefine(fileName);
    emitLine("#ifndef " + def);
    emitLine("#define " + def);
    emitLine();

    for (String file : _includeList) {
      emitLine("#include " + qq(file));
    }

    emitLine("G_BEGIN_DECLS");
    emitLine();
  }

  private void emitDependencyHeaders(EvdatixType.Object obj)
  {
    String headerFile = getHeaderFile(obj);
    // Objects returned by getIgnoredDependencies get no include here, and none in
    // emitDependencyClassDecls either.
    HashSet<EvdatixType.Object> ignored = getIgnoredDependencies(obj);
    TreeSet<String> readSet = new TreeSet<String>();

    for (EvdatixType.Object current :
             obj.getAllAsToplevelDependencies(false)) {
      String current_file = getHeaderFile(current);

      // The object's own header and ignored dependencies are skipped; TreeSet removes duplicates
      // and sorts the paths.
      if (!current_file.equals(headerFile) && !ignored.contains(current)) {
        readSet.add(current_file);
      }
    }

    // Nested objects are always included, without the ignored-set check.
    for (EvdatixType.Object current : obj.getNestedList()) {
      String current_file = getHeaderFile(current);

      if (!current_file.equals(headerFile)) {
        readSet.add(current_file);
      }
    }

    // Includes go outside the extern block, since each included header opens its own.
    emitLine("G_END_DECLS");
    for (String file : readSet) {
      emitLine("#include " + qq(file));
    }
    emitLine("G_BEGIN_DECLS");
    emitLine();
    emitLine();
  }

  private void emitDependencyClassDecls(EvdatixType.Object obj)
  {
    String fileName = getClassDeclFile(obj);
    HashSet<EvdatixType.Object> ignored = getIgnoredDependencies(obj);
    TreeSet<String> readSet = new TreeSet<String>();

    for (EvdatixType.Object current :
             obj.getAllAsToplevelDependencies(false)) {
      String current_file = getClassDeclFile(current);

      if (!current_file.equals(fileName) && !ignored.contains(current)) {
        readSet.add(current_file);
      }
    }

    emitLine("G_END_DECLS");
    for (String file : readSet) {
      emitLine("#include " + qq(file));
    }

    // The base struct is embedded by value, and C needs its complete definition for that, so the
    // full base header is included rather than its class-decl file.
    if (obj.getBaseObject() != null) {
      emitLine("#include " + qq(getHeaderFile(obj.getBaseObject())));
    }
    emitLine("G_BEGIN_DECLS");
    emitLine();
    emitLine();
  }

  private void endFile(EvdatixType.Object obj)
  {
    // Closes the G_BEGIN_DECLS block and the include guard that beginFile(obj) opened.
    emitLine("G_END_DECLS");
    emitLine();
    emitLine("#endif");

    endFile();
  }

  private String getHeaderFile(EvdatixType.Object obj)
  {
    return getHeaderFile(obj, _directory);
  }

  private String getClassDeclFile(EvdatixType.Object obj)
  {
    // Enums have no separate class-decl file, so their own header stands in for it.
    if (obj instanceof EvdatixType.Enum) {
      return getHeaderFile(obj);
    } else {
      return getClassDeclFile(obj, _directory);
    }
  }

  private String getPoundDefine(String filename)
  {
    // Builds the include-guard macro from the path, e.g. "Evdatix/Foo.h" becomes "_EVDATIX_FOO_H_".
    return "_" + filename.toUpperCase().replaceAll("[./]", "_") + "_";
  }

  // Returns the classes that are reached only through arrays or method
  // return types. A direct non-array reference (or the base class) keeps
  // a class out of the returned set.
  private HashSet<EvdatixType.Object> getIgnoredDependencies(EvdatixType.Object obj)
  {
    HashSet<EvdatixType.Object> ignored = new HashSet<EvdatixType.Object>();
    HashSet<EvdatixType.Object> valid = new HashSet<EvdatixType.Object>();
    HashSet<EvdatixType.Object> methodReturns = new HashSet<EvdatixType.Object>();

    EvdatixType.Object baseObj = obj.getBaseObject();
    if (baseObj != null) {
      valid.add(baseObj);
    }

    if (obj instanceof EvdatixType.ManagedObject) {
      EvdatixType.ManagedObject mobj = (EvdatixType.ManagedObject)obj;
      for (EvdatixType.Method method : mobj.getMethodList()) {
        // Return types are gathered first; later, any that the type loop never marks valid join
        // the ignored set.
        EvdatixType.Object returnType = method.getReturnType().getObject();
        if (returnType != null) {
          methodReturns.add(returnType);
        }
      }
    }

    Collection<EvdatixType> referencedTypes;
    if (obj instanceof EvdatixType.ManagedObject) {
      referencedTypes =
          ((EvdatixType.ManagedObject)obj).getReferencedTypes(true, false);
    } else {
      referencedTypes = obj.getReferencedTypes(true);
    }

    for (EvdatixType type : referencedTypes) {
      EvdatixType.Object ref = type.getObject();

      if (ref != null) {
        // The result depends on the order of references: an array reference seen first is ignored,
        // then removed when a direct reference turns up, while a reference already valid is never
        // ignored.
        if (type.isArray() && !valid.contains(ref)) {
          ignored.add(ref);
        } else {
          valid.add(ref);
          if (ignored.contains(ref)) {
            ignored.remove(ref);
          }
          if (methodReturns.contains(ref)) {
            methodReturns.remove(ref);
          }
        }
      }
    }

    // A type used only as a method return, or only as a return plus arrays, ends up ignored; one
    // also used as a plain property does not.
    ignored.addAll(methodReturns);
    return ignored;
  }

  private void emitNameMapHeader()
  {
    // With directory "out" and package "Foo" this is "out/FooNameMap.h", guarded by
    // "_OUT_FOONAMEMAP_H_"; the slash is added even when the directory is empty.
    String filename = _directory + "/" + _packageName + "NameMap.h";

    beginFile(filename);
    emitFileHeader();

    String def = getPoundDefine(filename);
    emitLine("#ifndef " + def);
    emitLine("#define " + def);
    emitLine();

    emitLine("#ifdef WIN32");
    emitLine("#pragma pack(push, 8)");
    emitLine("#endif // WIN32");
    emitLine("#include <glib.h>");
    emitLine("#ifdef WIN32");
    emitLine("#pragma pack(pop)");
    emitLine("#endif // WIN32");
    emitLine("#include " + qq("gvmomi/gvmomiExport.h"));
    emitLine();

    emitLine("G_BEGIN_DECLS");
    emitLine();

    // The package name is spliced in as given, so "Foo" declares evdatix_Foo_populate_name_map.
    emitLine("void evdatix_" + _packageName + 
             "_populate_name_map(GHashTable *table);");
    emitLine();

    emitLine("G_END_DECLS");
    emitLine();
    emitLine("#endif");
    endFile();
  }

  private void emitVersionMapHeader()
  {
    String filename = _directory + "/" + _packageName + "VersionMap.h";

    beginFile(filename);
    emitFileHeader();

    String def = getPoundDefine(filename);
    emitLine("#ifndef " + def);
    emitLine("#define " + def);
    emitLine();

    emitLine("#ifdef WIN32");
    emitLine("#pragma pack(push, 8)");
    emitLine("#endif // WIN32");
    emitLine("#include <glib.h>");
    emitLine("#ifdef WIN32");
    emitLine("#pragma pack(pop)");
    emitLine("#endif // WIN32");
    emitLine("#include " + qq("gvmomi/gvmomiExport.h"));
    emitLine();

    emitLine("G_BEGIN_DECLS");
    emitLine();

    emitLine("void evdatix_" + _packageName + 
             "_populate_version_map(GHashTable *table);");
    emitLine();
    emitLine("/* Version Quarks */");

    for (Version version : GObjectEmitter.getTargetVersions()) {
      // Versions filtered out for this package and versions with an empty quark name produce no
      // macros.
      if (!shouldEmitVersionForClass(version, _packageName)) {
        continue;
      }

      String versionQuark = getVersionQuarkName(version);
      if (versionQuark.equals("")) {
        continue;
      }
      // The quark macro expands to a call of a function whose name is the macro name in lowercase,
      // and that function is declared as exported below.
      String quarkFunc = versionQuark.toLowerCase();

      emitLine("#define " + versionQuark + " (" + quarkFunc + "())");
      // The version-name macro turns the quark back into its string through g_quark_to_string.
      emitLine("#define " + getVersionName(version) +
               " (g_quark_to_string(" + versionQuark + "))");
      emitLine("GVMOMI_EXPORT GQuark " + quarkFunc + "(void);");
      emitLine();
    }

    emitLine();
    emitLine("G_END_DECLS");
    emitLine();
    emitLine("#endif");
    endFile();
  }
}
