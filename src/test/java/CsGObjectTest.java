/*
 * Checks the C# emitter and the GObject C emitters by running ModelRun with -A options and
 * matching expected fragments in the files those jobs write. Three extra sources cover cases the
 * shared model lacks. KEEPER is a managed subtype of Cage with a task method, BADGE is a keyed
 * data type whose nested class shares a name with a top-level type, and TASK serves as the task
 * return type; csNamesResolveFromTheirScope compiles all three together. The privilege tests build
 * inline XML through ModelRun.privileges and check both the generated constants and, for bad
 * input, the exit status and error text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/**
 * The C# jobs (-Acs, -Acs-priv-consts) and the GObject C jobs (-Aheader-dir, -Ac, -Aprivheader)
 * on the test model, and the rules they rest on.
 */
public class CsGObjectTest {
   /** A keeper (a managed object deriving Cage, with a task) and a badge (nested and keyed). */
   static final String KEEPER =
      "package zoo;\n"
      + "import evdatix.*;\n"
      + "import zoo.version.version1;\n"
      + "@version1 public interface Keeper extends Cage {\n"
      + "   @readonly @privilege(\"Zoo.View\") Cage home();\n"
      + "   @task @privilege(\"Zoo.Feed\") void clean(Cage cage, Badge badge);\n"
      + "}\n";
   /**
    * Badge.Animal has the same simple name as zoo.Animal, so inside Badge the C# output must write
    * the top-level one as Zoo.Animal. The key field makes Badge's array indexable by key, and the
    * badges field refers back to Badge itself.
    */
   static final String BADGE =
      "package zoo;\n"
      + "import zoo.version.version1;\n"
      + "@version1 public class Badge {\n"
      + "   @version1 public static class Animal { public String key; }\n"
      + "   public String key;\n"
      + "   public Animal animal;\n"
      + "   public zoo.Animal real;\n"
      + "   public Badge[] badges;\n"
      + "}\n";
   static final String TASK =
      "package zoo;\n"
      + "import zoo.version.version1;\n"
      + "@version1 public interface Task {}\n";

   @Test
   public void csStubsAndMetaTypes() throws IOException {
      // The stubs go to a single file, while the meta types go to the support directory named by
      // -Acs-type-support-dir.
      ModelRun run = ModelRun.run("-Acs=stubs/Zoo.cs", "-Acs-type-support-dir=support",
                                  "-Acs-primitives=true").ok();
      // Parameter names carry C#'s verbatim identifier prefix @, and the fault appears as an XML
      // doc exception tag. Getters become C# properties, and a property that shares its type's
      // name gets a trailing underscore (Tag_). The enum value tiger is also prefixed with @.
      ModelRun.contains(run.read("stubs/Zoo.cs"),
               "namespace Zoo {",
               "public interface Cage : Evdatix.ManagedObject",
               "   /// <exception cref=\"ZooFault\"/>\n   void Feed(Animal @animal, string @food);",
               "int Count(Species @species);",
               "Animal[] GetAnimals();",
               "public class Animal : Evdatix.DynamicData",
               "public Species Species { get; set; }",
               "public int[] Weights { get; set; }",
               "public Tag Tag_ { get; set; }",
               "   public class Tag : Evdatix.DynamicData",
               "public class ZooFault : Evdatix.MethodFault",
               "public class MethodFault : global::System.Exception",
               "@tiger,");
      // The meta types alias the stub namespace as StubZoo and place shared array helpers such as
      // IntArray in the base namespace. Methods are looked up through the provider indexer by
      // their C# name and their wire name, and nested property paths are built from _Path,
      // _Resolver and the property name.
      ModelRun.contains(run.read("support/Zoo.MetaTypes.cs"),
               "using StubZoo = Zoo;",
               "namespace VmomiSupport.MetaTypes {\n\npublic class IntArray",
               "namespace VmomiSupport.MetaTypes.Zoo {",
               "private static Type MirroredType = typeof(StubZoo.Cage);",
               "GetAnimals = provider[\"GetAnimals\",\"GetAnimals\"];",
               "public static readonly MethodName Feed = null;",
               "typeof(StubZoo.Animal[])",
               "public IntArray Weights",
               "public Tag Tag_ { get { return new Tag(_Provider, _Path + _Resolver + \"tag\"); } }",
               "typeof(StubZoo.Animal.Tag)",
               "public class CageArray : PropertyContainer");
   }

   @Test
   public void csPrivilegeConstants() throws IOException {
      // There is one class per top-level privilege group, inside the namespace given by
      // -Acs-priv-ns; the System privileges from the XML get their own class.
      String text = ModelRun.run("-Acs-priv-consts=Privileges.cs", "-Acs-priv-xml=" + ModelRun.PRIVILEGES,
                                 "-Acs-priv-ns=Zoo.Privileges").ok().read("Privileges.cs");
      ModelRun.contains(text, "namespace Zoo.Privileges {\npublic class Zoo\n{",
               "public static PrivilegeId View = new PrivilegeId(\"Zoo.View\");",
               "public static PrivilegeId Feed = new PrivilegeId(\"Zoo.Feed\");",
               "public class System",
               "public static PrivilegeId Anonymous = new PrivilegeId(\"System.Anonymous\");");
   }

   @Test
   public void gobjectHeaders() throws IOException {
      // -Ac-package-name supplies the zoo part of names such as evdatix_zoo_populate_name_map, and
      // the header directory becomes the prefix of every include path.
      ModelRun run = ModelRun.run("-Aheader-dir=h", "-Ac-package-name=zoo").ok();
      // The Cage header holds the type macros and an include of a separate Decl header for the
      // typedefs. The parent struct comes first, arrays are GArray with the element type noted in
      // a comment, optional values are marked by comment, and parameters sit one per line aligned
      // under the opening parenthesis.
      ModelRun.contains(run.read("h/Zoo/Cage.h"),
               "#define EVDATIX_TYPE_ZOO_CAGE\t(evdatix_zoo_cage_get_type())",
               "#define EVDATIX_ZOO_CAGE_GET_CLASS(obj)\t(G_TYPE_INSTANCE_GET_CLASS((obj), EVDATIX_TYPE_ZOO_CAGE, ",
               "#include \"h/Zoo/CageDecl.h\"",
               "EvdatixEvdatixManagedObject parent;",
               "/* EvdatixZooAnimal */ GArray *_animals; /* Optional */",
               "evdatix_zoo_cage_feed(EvdatixZooCage *evdatixObj,\n"
               + "                      EvdatixZooAnimal *animal,\n"
               + "                      const gchar *food /* Optional */,",
               "evdatix_zoo_cage_count(EvdatixZooCage *evdatixObj,\n"
               + "                       EvdatixZooSpecies species,",
               "/* Returns: gint32 */",
               "#include \"h/Zoo/Animal.h\"");
      ModelRun.contains(run.read("h/Zoo/CageDecl.h"), "typedef struct _EvdatixZooCage\tEvdatixZooCage;");
      ModelRun.contains(run.read("h/Zoo/Animal.h"), "gchar *_name;", "EvdatixZooSpecies _species;",
               "/* gint32 */ GArray *_weights; /* Optional */", "EvdatixZooAnimalTag *_tag; /* Optional */",
               "#include \"h/Zoo/Animal/Tag.h\"");
      // Each enum value becomes EVDATIX_ZOO_ followed by the upper-cased value, with the original
      // value kept in a comment.
      ModelRun.contains(run.read("h/Zoo/Species.h"), "EVDATIX_ZOO_BEAR, /* bear */", "} EvdatixZooSpecies;");
      ModelRun.contains(run.read("h/Zoo.h"), "#include \"h/Zoo/Cage.h\"", "#include \"h/Zoo/ZooFault.h\"");
      ModelRun.contains(run.read("h/zooNameMap.h"), "void evdatix_zoo_populate_name_map(GHashTable *table);");
      // Version quarks are named from the package and the version id, with dots turned into
      // underscores: 1.0 becomes ZOO_1_0.
      ModelRun.contains(run.read("h/zooVersionMap.h"),
               "#define GVMOMI_QUARK_VERSION_ZOO_1_0 (gvmomi_quark_version_zoo_1_0())",
               "GVMOMI_EXPORT GQuark gvmomi_quark_version_zoo_2_0(void);");
   }

   @Test
   public void gobjectImplementation() throws IOException {
      // The C files include their headers through the -Ac-header-dir path, here h/.
      ModelRun run = ModelRun.run("-Ac=c", "-Ac-header-dir=h", "-Ac-package-name=zoo").ok();
      // The optional string food is put into a GValue only when it is not NULL. Count declares its
      // int return type through the listener, and Feed is invoked through the session by its wire
      // name.
      ModelRun.contains(run.read("c/ZooCage.c"),
               "#include \"h/Zoo/Cage.h\"",
               "#include \"h/zooVersionMap.h\"",
               "G_DEFINE_TYPE_WITH_CODE(EvdatixZooCage, evdatix_zoo_cage, EVDATIX_TYPE_EVDATIX_MANAGED_OBJECT,",
               "static const gchar *wsdlName = \"ZooCage\";",
               "paramSpec = g_param_spec_boxed(\"animals\",",
               "(gpointer)EVDATIX_TYPE_ZOO_ANIMAL);",
               " * @animal: #EvdatixZooAnimal \n *      the animal to feed",
               "   if (food != NULL) {\n      g_value_init(&foodValue, G_TYPE_STRING);",
               "gvmomi_listener_set_return_type(listener, G_TYPE_INT, FALSE);",
               "gvmomi_session_invoke_method(EVDATIX_VMOMI_MANAGED_OBJECT(evdatixObj)->session,\n"
               + "                                G_OBJECT(evdatixObj),\n"
               + "                                \"Feed\",");
      // keeper, a version2 property, is registered with the GVMOMI_VERSION_ZOO_2_0 quark.
      ModelRun.contains(run.read("c/ZooAnimal.c"), "case PROP_EVDATIXZOOANIMAL_KEEPER:",
               "(gpointer)GVMOMI_VERSION_ZOO_2_0);");
      ModelRun.contains(run.read("c/ZooSpecies.c"), "{ EVDATIX_ZOO_LION, \"EVDATIX_ZOO_LION\", \"lion\", },");
      // Each version's entry lists every version up to and including itself, in order: version0 of
      // evdatix, then zoo version1, then zoo version2. Wire names take the form package/version
      // id, for example zoo/2.0.
      ModelRun.contains(run.read("c/versionMap.c"),
               "static const gchar *zooversionversion2wsdl = \"zoo/2.0\";",
               "   entry->evdatixName = zooversionversion2;\n"
               + "   entry->taskReturnType = G_TYPE_NONE;\n"
               + "   entry->versions = g_ptr_array_new();\n"
               + "   g_ptr_array_add(entry->versions, (gpointer)evdatixversionversion0wsdl);\n"
               + "   g_ptr_array_add(entry->versions, (gpointer)zooversionversion1wsdl);\n"
               + "   g_ptr_array_add(entry->versions, (gpointer)zooversionversion2wsdl);",
               "return g_quark_from_static_string(zooversionversion1wsdl);");
      ModelRun.contains(run.read("c/nameMap.c"), "type = EVDATIX_TYPE_ZOO_ANIMAL_TAG;");
      // The export definitions list each type's get_type function, its method functions, and the
      // version quark getters.
      ModelRun.contains(run.read("c/exports.pdef"), "evdatix_zoo_cage_get_type\n      evdatix_zoo_cage_feed\n",
               "gvmomi_quark_version_zoo_2_0");
      // The nested Tag type gets its own source file, which is added to the makefile fragment.
      ModelRun.contains(run.read("c/Subdir.mk"), "SUBDIR_FILES += ZooAnimalTag.c");
      ModelRun.contains(run.read("c/wrapInit.cc"), "Glib::wrap_register(EVDATIX_TYPE_ZOO_CAGE, wrapNew);");
   }

   @Test
   public void gobjectPrivilegeHeader() throws IOException {
      // The flags match the C++ privilege header: Zoo.View is stored as FALSE and Zoo.Feed as TRUE
      // in a GHashTable.
      ModelRun run = ModelRun.run("-Aprivheader=p", "-Aprivheader-xml=" + ModelRun.PRIVILEGES).ok();
      ModelRun.contains(run.read("p/EvdatixPrivilege.h"), "#define PRIV_ZOO_VIEW \"Zoo.View\"",
               "#define PRIV_ZOO_FEED \"Zoo.Feed\"");
      ModelRun.contains(run.read("p/EvdatixPrivilege.c"),
               "g_hash_table_replace(table, g_strdup(\"Zoo.View\"), (gpointer)FALSE);",
               "g_hash_table_replace(table, g_strdup(\"Zoo.Feed\"), (gpointer)TRUE);");
      // The makefile fragment is compared as a whole, so it must name exactly this one file.
      assertEquals("SUBDIR_FILES += EvdatixPrivilege.c\n", run.read("p/Subdir.mk"));
   }

   /** C# names: nested types shadowing outer ones, clashing members, keyed arrays, inherited methods. */
   @Test
   public void csNamesResolveFromTheirScope() throws IOException {
      // Keeper extends Cage and so inherits Feed. Within Badge, the nested Animal shadows
      // zoo.Animal.
      ModelRun run = ModelRun.withSources(Arrays.asList("zoo/Keeper.java", KEEPER, "zoo/Badge.java", BADGE,
                                                        "zoo/Task.java", TASK),
                                          "-Acs=Zoo.cs", "-Atask-return-type=zoo.Task").ok();
      // Inside Badge, Animal resolves to the nested class and, as a property, gets a trailing
      // underscore; the top-level type has to be written Zoo.Animal.
      ModelRun.contains(run.read("Zoo.cs"),
               "public interface Keeper : Cage",
               "Task Clean(Cage @cage, Badge @badge);",
               "Cage GetHome();",
               "public Animal Animal_ { get; set; }",
               "public Zoo.Animal Real { get; set; }",
               "public Badge[] Badges { get; set; }");
      // Keeper's meta type redeclares the inherited Feed name with new, so it hides Cage's. The
      // provider maps Clean to the wire name clean, and Badges becomes a BadgeArray whose indexer
      // builds a path from the key's Key property through QK.
      ModelRun.contains(run.read("Zoo.MetaTypes.cs"),
               "public static readonly new MethodName Feed = null;",
               "Clean = provider[\"Clean\",\"clean\"];",
               "public Cage Home { get { return new Cage(",
               "public Animal Animal_ { get { return new Animal(",
               "public Zoo.Animal Real { get { return new Zoo.Animal(",
               "typeof(StubZoo.Badge.Animal)",
               "public BadgeArray Badges",
               "public Badge this[StubZoo.Badge key] { get { return new Badge(_Provider, _Path + QK(key.Key)); } }",
               "   public class AnimalArray : PropertyContainer");
   }

   /** The -Ac-* options and the version target of the GObject jobs. */
   @Test
   public void gobjectOptionsAndTargetVersion() throws IOException {
      // -Ac-header-dir=g takes precedence over -Aheader-dir=h for the headers: nothing is written
      // under h, and -Ac-aggregate-header=false suppresses g/Zoo.h.
      ModelRun run = ModelRun.run("-Aheader-dir=h", "-Ac=c", "-Ac-header-dir=g", "-Ac-package-name=zoo",
                                  "-Ac-include=extra.h", "-Ac-aggregate-header=false",
                                  "-Aver-target=zoo.version.version1").ok();
      assertFalse(run.exists("h/Zoo/Cage.h"));
      assertFalse(run.exists("g/Zoo.h"));
      String cage = run.read("g/Zoo/Cage.h");
      ModelRun.contains(cage, "#include \"gvmomi/gvmomi.h\"", "#include \"extra.h\"\nG_BEGIN_DECLS",
               "evdatix_zoo_cage_feed(");
      // count belongs to version2, so the version1 target leaves it out of the header.
      assertFalse(cage.contains("count"));
      String versions = run.read("g/zooVersionMap.h");
      ModelRun.contains(versions, "GVMOMI_QUARK_VERSION_ZOO_1_0");
      // Only the quark for version1 is declared, and nothing for 2.0.
      assertFalse(versions.contains("ZOO_2_0"));
      ModelRun.contains(run.read("c/ZooCage.c"), "#include \"g/Zoo/Cage.h\"", "#include \"g/zooVersionMap.h\"");
      assertFalse(run.read("c/versionMap.c").contains("version2"));
   }

   /** Privilege XML: nested groups and dotted ids; its errors, and the model checks of -Aprivheader. */
   @Test
   public void privilegeRulesAndErrors() throws IOException {
      // The Keep group holds a privilege whose id contains a dot, Cage.Open. The dot becomes an
      // underscore in the constant name, while the privilege string keeps it.
      String nested = ModelRun.privileges("<privileges><group><name>Zoo</name>"
         + "<group><name>Keep</name><privilege><id>Cage.Open</id></privilege></group>"
         + "<group><name>Cage</name><privilege><id>View</id></privilege>"
         + "<privilege><id>Feed</id></privilege></group></group></privileges>");
      String text = ModelRun.run("-Acs-priv-consts=P.cs", "-Acs-priv-xml=" + nested).ok().read("P.cs");
      ModelRun.contains(text, "public class Zoo\n{\n   public class Keep\n   {\n"
               + "      public static PrivilegeId Cage_Open = new PrivilegeId(\"Zoo.Keep.Cage.Open\");\n"
               + "   } // class Keep\n   public class Cage\n   {\n"
               + "      public static PrivilegeId View = new PrivilegeId(\"Zoo.Cage.View\");");
      // -Acs-priv-remove-ns=Cage drops the Cage part from the constant name, leaving Open; the
      // privilege string is unchanged.
      text = ModelRun.run("-Acs-priv-consts=P.cs", "-Acs-priv-xml=" + nested, "-Acs-priv-remove-ns=Cage")
                     .ok().read("P.cs");
      ModelRun.contains(text, "public static PrivilegeId Open = new PrivilegeId(\"Zoo.Keep.Cage.Open\");");

      // Without -Acs-priv-xml the run exits with status 1 and names the missing file.
      ModelRun run = ModelRun.run("-Acs-priv-consts=P.cs");
      assertEquals(1, run._status);
      ModelRun.contains(run._output, "Privilege definition xml file not specified");
      run = ModelRun.run("-Aprivheader=p", "-Aprivheader-xml="
                         + ModelRun.privileges("<privileges><group><name>Zoo</name><group><name>A</name></group>"
                                      + "<privilege><id>View</id></privilege></group></privileges>"));
      assertEquals(1, run._status);
      ModelRun.contains(run._output, "A privilege group can hold either groups or privileges, but not both");
      // XML whose root is not <privileges> is reported by name.
      run = ModelRun.run("-Aprivheader=p", "-Aprivheader-xml=" + ModelRun.privileges("<groups/>"));
      ModelRun.contains(run._output, "<privileges> node not found");

      // This XML lacks Zoo.Feed, which the model's zoo.Cage.feed uses, so the model check fails
      // and no header is written.
      run = ModelRun.run("-Aprivheader=p", "-Aprivheader-xml="
                         + ModelRun.privileges("<privileges><group><name>Zoo</name>"
                                      + "<privilege><id>View</id></privilege></group></privileges>"));
      assertEquals(1, run._status);
      ModelRun.contains(run._output, "\"zoo.Cage.feed\" refers to unknown privilege Zoo.Feed");
      assertFalse(run.exists("p/EvdatixPrivilege.h"));
      // Gate annotates only look. open is listed as missing a privilege, while look is not listed
      // even though its privilege, System.View, is not in this XML's Zoo group.
      run = ModelRun.withSources(Arrays.asList("zoo/Gate.java", "package zoo;\n"
                                               + "@zoo.version.version1 public interface Gate {\n"
                                               + "   void open();\n"
                                               + "   @evdatix.privilege(\"System.View\") void look();\n}\n"),
                                 "-Aprivheader=p", "-Aprivheader-xml=" + ModelRun.PRIVILEGES);
      assertEquals(1, run._status);
      ModelRun.contains(run._output, "Methods without a privilege annotation:\n    zoo.Gate.open\n",
               "Fix managed methods missing privileges.");
      assertFalse(run._output.contains("zoo.Gate.look"));
   }
}
