/*
 * Exercises the C++ emitters end to end: each test starts a ModelRun with -A options, either on
 * the shared test model or with extra zoo sources, then reads the generated files and checks them
 * for expected fragments. The helpers build on one another: managed writes an extra managed
 * interface source, privGate runs the privilege header job over the model plus that source, and
 * fails checks a rejected run. The APIAUDIT switch is a JVM-wide system property, so apiAudit sets
 * it only inside a try block and clears it in finally, which lets later tests run without an
 * audit.
 */
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/**
 * The C++ jobs: interface headers (-Ahpp-dir), implementation (-Acpp, -Acpp-dir), privilege
 * header (-Aprivhpp) and the API audit (system property APIAUDIT).
 */
public class CppTest {

   /** A managed interface of the zoo with the given members, as an extra source. */
   private static String managed(String name, String annotations, String members) {
      // Builds a source in package zoo that imports evdatix.* and version1 and places the extra
      // annotations after @version1. For example, name "Gate", annotations "@sessionSpecific" and
      // members "void open();" give an interface Gate carrying both annotations and holding that
      // one method.
      return "package zoo;\nimport evdatix.*;\nimport zoo.version.version1;\n/** A " + name
         + ". */\n@version1 " + annotations + "\npublic interface " + name + " {\n" + members
         + "\n}\n";
   }

   /** Runs -Aprivhpp on the models plus the interface Gate with the given members. */
   private static ModelRun privGate(String annotations, String members) throws IOException {
      // The list pairs the relative path zoo/Gate.java with its source text, so one entry is two
      // strings. The XML option is always passed because -Aprivhpp without it is rejected, as the
      // last case of privilegeRules shows.
      return ModelRun.withSources(Arrays.asList("zoo/Gate.java", managed("Gate", annotations, members)),
                                  "-Aprivhpp=priv.h", "-Aprivhpp-xml=" + ModelRun.PRIVILEGES);
   }

   /** Asserts a failed run that names the cause and wrote no header. */
   private static void fails(ModelRun run, String... parts) {
      run.failed(parts);
      // A run that reports an error must not leave a partial priv.h behind, so the header's
      // absence is asserted along with the message.
      assertFalse(run.exists("priv.h"));
   }

   @Test
   public void interfaceHeaders() throws IOException {
      // ZOO_API is the export macro that prefixes every class declaration, and zoo-api.h is the
      // header that defines it; the Cage header includes zoo-api.h first.
      ModelRun run = ModelRun.run("-Ahpp-dir=hpp", "-Acpp-api=ZOO_API",
                                  "-Acpp-api-header-file=zoo-api.h").ok();
      // In the managed interface, methods are pure virtual, an array result comes back through an
      // OUT reference, and optional parameters become Optional<...> references. CageStub adds
      // async overloads that end in a CompletionFunctor.
      String cage = run.read("hpp/Zoo/Cage-decl.h");
      ModelRun.contains(cage, "#include <zoo-api.h>",
               "class ZOO_API Cage : virtual public ::Evdatix::ManagedObject",
               "virtual void GetAnimals(Ref< Vmomi::DataArray< ::Zoo::Animal > >& result /* OUT */) = 0;",
               "virtual void Feed(::Zoo::Animal *animal, const Optional<Vmomi::String>& food) = 0;",
               "virtual int32 Count(::Zoo::Species species) = 0;",
               "class ZOO_API CageStub : virtual public Cage, public Vmomi::StubImpl",
               "void Feed(::Zoo::Animal *animal, const Optional<Vmomi::String>& food, "
                  + "const Vmomi::Stub::CompletionFunctor& func");
      // APIAUDIT is unset here, so the header has no audit markers.
      assertFalse(cage.contains("APIAUDIT"));
      // The nested data type Tag is declared in Animal's header. _DiffProperties is present by
      // default; interfaceOptions shows -Acpp-emit-diff-method=false removes it.
      ModelRun.contains(run.read("hpp/Zoo/Animal-decl.h"),
               "class ZOO_API Tag : public ::Evdatix::DynamicData",
               "const Optional<Vmomi::String>& keeper_", "_DiffProperties");
      // The array is sized for the enum string plus its terminator: "bear" has 4 characters, so
      // the size is 5.
      ModelRun.contains(run.read("hpp/Zoo/Species-decl.h"), "ZOO_API extern const char SPECIES_BEAR[5];");
      // Versions are counted and named within the zoo namespace only: version2 is the newest and
      // there are 2 versions in all; a version1 target drops the count to 1 in interfaceOptions.
      ModelRun.contains(run.read("hpp/Versions/zoo.h"),
               "#define ZOO_EVDATIX_NEWEST_VERSION \"zoo.version.version2\"",
               "#define ZOO_EVDATIX_OLDEST_VERSION_ID \"1.0\"",
               "#define ZOO_EVDATIX_OLDEST_INDEX 1", "#define ZOO_EVDATIX_VERSIONS 2");
      // The class export macro is derived from the name given in -Acpp-api.
      ModelRun.contains(run.read("zoo-api.h"), "#define ZOO_API_CLASS VMOMI_EXPORT_CLASS(ZOO_API)");
   }

   @Test
   public void interfaceOptions() throws IOException {
      // Each option toggles one feature: async stub methods off, inline API macros on, the diff
      // method off, an aggregate header, two extra includes, and a version1 target.
      ModelRun run = ModelRun.run("-Ahpp-dir=hpp", "-Acpp-api=ZOO_API",
                                  "-Acpp-emit-async-stub-methods=0", "-Acpp-emit-inline-api=true",
                                  "-Acpp-emit-diff-method=false", "-Acpp-aggregate-hpp=hpp/Zoo.hpp",
                                  "-Acpp-include=first.h,second.h",
                                  "-Aver-target=zoo.version.version1").ok();
      String cage = run.read("hpp/Zoo/Cage-decl.h");
      // CompletionFunctor appears only in the async stub methods, which are switched off here.
      assertFalse(cage.contains("CompletionFunctor"));
      // Count belongs to version2 (the toolkit stub in JavaTest marks count @version("version2")),
      // so the version1 target leaves it out.
      assertFalse(cage.contains("Count"));
      // the included files come in reverse order of the option
      ModelRun.contains(cage, "#include <second.h>\n#include <first.h>\n");
      // With the inline API option, the class, member and inline getter macros take the place of
      // the plain ZOO_API prefix.
      String animal = run.read("hpp/Zoo/Animal-decl.h");
      ModelRun.contains(animal, "class ZOO_API_CLASS Animal", "ZOO_API_MEMBER Animal();",
               "ZOO_API_INLINE ::Zoo::Species GetSpecies() const");
      assertFalse(animal.contains("_DiffProperties"));
      // The keeper property belongs to version2, as its type info in implementation shows, so the
      // version1 target hides it.
      assertFalse(animal.contains("Keeper"));
      // The aggregate header includes each type's header by its path under hpp.
      ModelRun.contains(run.read("hpp/Zoo.h"), "#include \"hpp/Zoo/Cage.h\"", "#include \"hpp/Zoo/Animal.h\"");
      ModelRun.contains(run.read("hpp/Versions/zoo.h"), "#define ZOO_EVDATIX_VERSIONS 1");
   }

   @Test
   public void implementation() throws IOException {
      // -Acpp writes the whole implementation to one file, and -Acpp-dir splits the same content
      // into typeinfo.cpp, stub.cpp and impl.cpp; both run from this one model.
      ModelRun run = ModelRun.run("-Acpp=zoo.cpp", "-Acpp-dir=cppd", "-Acpp-api=ZOO_API",
                                  "-Acpp-hpp-dir=hpp").ok();
      // The single file holds type infos tagged with the version each type or property first
      // appeared in, property flags combined with |, the fault type list, the method table, the
      // version table with its parent links, the loader, the managed object type template and the
      // method name constants.
      String cpp = run.read("zoo.cpp");
      ModelRun.contains(cpp, "#include \"hpp/Zoo/Cage.h\"",
               "const TypeInfo gZooAnimalTypeInfo = {Type::DATA_OBJECT, \"zoo.Animal\", \"ZooAnimal\", "
                  + "\"zoo.version.version1\"};",
               "{\"keeper\", NULL, NULL, &gStringTypeInfo, F_OPTIONAL, \"zoo.version.version2\"},",
               "{\"weights\", NULL, NULL, &gIntTypeInfo, F_OPTIONAL | F_ARRAY, \"zoo.version.version1\"},",
               "{\"count\", \"Count\", \"Zoo.View\", NULL,",
               "{\"animals\", \"Zoo.View\", NULL, &gZooAnimalTypeInfo, F_OPTIONAL | F_ARRAY | F_READ_ONLY,",
               "&gZooZooFaultTypeInfo,",
               "ManagedMethod *gZooCageMethodObjects[4];",
               "{\"zoo.version.version2\", \"zoo\", \"2.0\", \"\", \"\", false, false},",
               "{\"zoo.version.version2\", \"zoo.version.version1\"},",
               "static const TypeInfoLoader sTypeInfoLoader(\"zoo\", &sEvdatixVersions, getTypes);",
               "template<> ZOO_API ManagedObjectType *\nGetMoType< ::Zoo::Cage >()",
               "const char Cage::METHOD_FEED[] = \"zoo.Cage.feed\";",
               // a @dynamic class keeps slot 0 for DynamicData's dynamic property
               "case 0: *(Ref<Any> *)valueOut = _obj->GetDynamicProperty(); break;\n"
                  + "   case 1: *(Vmomi::String *)valueOut = _obj->GetLabel(); break;");
      ModelRun.contains(run.read("cppd/typeinfo.cpp"), "const TypeInfo gZooCageTypeInfo",
               // a directory not named like the target namespace gets no versions loader
               "static const TypeInfoLoader sTypeInfoLoader(\"zoo\", 0, getTypes);");
      // Stub bodies and the constructors of nested data types are written to their own files in
      // the split output.
      ModelRun.contains(run.read("cppd/stub.cpp"), "CageStub::Count(::Zoo::Species species){");
      ModelRun.contains(run.read("cppd/impl.cpp"), "Animal::Tag::Tag()");
   }

   @Test
   public void privilegeHeader() throws IOException {
      // Each privilege in ModelRun.PRIVILEGES becomes a named constant, they are counted, and each
      // is paired with a flag. privilegeXml shows the flag follows onParent: Zoo.Feed is true
      // here, while it is false there, where the XML gives it no onParent.
      String priv = ModelRun.run("-Aprivhpp=priv.h", "-Aprivhpp-xml=" + ModelRun.PRIVILEGES).ok()
                            .read("priv.h");
      ModelRun.contains(priv, "VIM_PRIV_LINKAGE const char * const PRIV_ZOO_VIEW = \"Zoo.View\";",
               "VIM_PRIV_LINKAGE const char * const PRIV_ZOO_FEED = \"Zoo.Feed\";",
               "static const size_t kPrivCount = 2;",
               "{ PRIV_ZOO_VIEW, false },", "{ PRIV_ZOO_FEED, true },");
   }

   @Test
   public void privilegeRules() throws IOException {
      // a privilege on a managed parameter, a dynamic one and a system one each count
      privGate("", "void lock(@privilege(\"Zoo.Feed\") Cage cage);\n"
               + "@privilege(\"dynamic\") void spin();\n@privilege(\"System.Read\") void look();").ok();
      // A privilege id must exist in the XML; Zoo.Open does not.
      fails(privGate("", "@privilege(\"Zoo.Open\") void open();"),
            "\"zoo.Gate.open\" refers to unknown privilege Zoo.Open");
      // A method with no privilege at all is reported by its full name, together with the summary
      // line.
      fails(privGate("", "@privilege(\"Zoo.View\") void open();\nvoid close();"),
            "zoo.Gate.close", "Fix managed methods missing privileges.");
      // Only managed-object parameters may carry a privilege. The error names a rejected String
      // parameter as method.parameter.
      fails(privGate("", "void name(@privilege(\"Zoo.Feed\") String name);"),
            "name.name: not a managed object and cannot have an associated privilege");
      // When @sessionSpecific is on the interface, its methods cannot declare privileges.
      fails(privGate("@sessionSpecific", "@privilege(\"Zoo.View\") void open();"),
            "zoo.Gate.open: Session specific managed object methods cannot declare privileges");
      // The XML option is required whenever -Aprivhpp is given.
      fails(ModelRun.run("-Aprivhpp=priv.h"), "Privilege definition xml file not specified");
   }

   /** Runs -Aprivhpp with a privilege XML of the given groups. */
   private static ModelRun privXml(String groups) throws IOException {
      // Wraps the groups in a <privileges> root. The string returned by ModelRun.privileges is
      // then passed as the XML option.
      return ModelRun.run("-Aprivhpp=priv.h",
                          "-Aprivhpp-xml=" + ModelRun.privileges("<privileges>" + groups + "</privileges>"));
   }

   @Test
   public void privilegeXml() throws IOException {
      String zoo = "<group><name>Zoo</name><privilege><id>View</id></privilege>"
         + "<privilege><id>Feed</id></privilege></group>";
      // Nested group names join with dots in the id and with underscores in the constant: Park,
      // then Gate, then Open gives Park.Gate.Open and PRIV_PARK_GATE_OPEN. onParent TRUE sets that
      // privilege's flag, and the two Zoo privileges plus this one make kPrivCount 3.
      String priv = privXml(zoo + "<group><name>Park</name><group><name>Gate</name><privilege>"
                            + "<id>Open</id><onParent>TRUE</onParent></privilege></group></group>")
         .ok().read("priv.h");
      ModelRun.contains(priv, "PRIV_PARK_GATE_OPEN = \"Park.Gate.Open\";", "{ PRIV_PARK_GATE_OPEN, true },",
               "{ PRIV_ZOO_FEED, false },", "kPrivCount = 3;");
      // A group that holds a subgroup and a privilege side by side is refused.
      fails(privXml(zoo + "<group><name>Park</name><group><name>Gate</name></group>"
                    + "<privilege><id>Open</id></privilege></group>"),
            "can hold either groups or privileges, but not both");
      // A privilege placed directly under the root, outside any group, is refused.
      fails(privXml("<privilege><id>Open</id></privilege>"), "Privileges must be contained in a group");
   }

   @Test
   public void apiAudit() throws IOException {
      // Keeper has one @internal method, one @Deprecated method and one plain method, so the audit
      // mode decides which of them gets wrapped.
      String keeper = managed("Keeper", "", "/** Cleans. */ @internal void clean();\n"
                              + "/** Sweeps. */ @Deprecated void sweep();\n/** Rests. */ void rest();");
      // Secret is an @internal data class with a single public field, used to show that a whole
      // class gets audited.
      String secret = "package zoo;\nimport evdatix.internal;\nimport zoo.version.version1;\n"
         + "/** A secret. */\n@version1 @internal\npublic class Secret {\n   public String code;\n}\n";
      try {
         System.setProperty("APIAUDIT", "internal");
         ModelRun run = ModelRun.withSources(Arrays.asList("zoo/Keeper.java", keeper,
                                                           "zoo/Secret.java", secret),
                                             "-Ahpp-dir=hpp", "-Acpp-api=ZOO_API").ok();
         String decl = run.read("hpp/Zoo/Keeper-decl.h");
         // In internal mode the header includes the audit header and wraps both the pure virtual
         // Clean and the stub's Clean, while Sweep and Rest stay plain.
         ModelRun.contains(decl, "#include <vmomi/ApiAudit.h>",
                  "APIAUDIT(\"REFERENCING_INTERNAL_API\", virtual void Clean()) = 0;",
                  "APIAUDIT(\"REFERENCING_INTERNAL_API\", void Clean());",
                  "   virtual void Sweep() = 0;", "   virtual void Rest() = 0;");
         // an internal class audits all its members
         ModelRun.contains(run.read("hpp/Zoo/Secret-decl.h"),
                  "APIAUDIT(\"REFERENCING_INTERNAL_API\", const Vmomi::String& GetCode() const)");
         // Cage, from the shared model, gets no audit wrapper.
         assertFalse(run.read("hpp/Zoo/Cage-decl.h").contains("APIAUDIT("));

         // Deprecated mode flips the choice: Sweep is wrapped under a different tag and Clean
         // stays plain.
         System.setProperty("APIAUDIT", "deprecated");
         decl = ModelRun.withSources(Arrays.asList("zoo/Keeper.java", keeper),
                                     "-Ahpp-dir=hpp", "-Acpp-api=ZOO_API").ok()
                        .read("hpp/Zoo/Keeper-decl.h");
         ModelRun.contains(decl, "APIAUDIT(\"REFERENCING_DEPRECATED_API\", virtual void Sweep()) = 0;",
                  "   virtual void Clean() = 0;");

         // The mode is matched case-sensitively, so "Internal" with a capital letter is rejected.
         System.setProperty("APIAUDIT", "Internal");
         ModelRun.run("-Ahpp-dir=hpp", "-Acpp-api=ZOO_API").failed("Unsupported API auditing type: Internal");
      } finally {
         System.clearProperty("APIAUDIT");
      }
   }
}
