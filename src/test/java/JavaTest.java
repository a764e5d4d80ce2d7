/*
 * Checks the Java emitters by reading the generated sources and testing them with contains or
 * regex matches: toolkit stubs (-Ajava-package), server bindings (-Ajava-vmomi) and -Avijava
 * stubs. KEEPER and WASHER add the cases the shared model lacks: internal and deprecated members,
 * an optional parameter from a later version, a property named type, a task without a doc comment,
 * a MethodName[] result and an internal parameter. Regexes with [\\w.]+ accept whatever base
 * package the emitters put evdatix types under. viJavaStubs captures that package from one file
 * and builds the paths of the others from it. The APIAUDIT property is cleared in finally so that
 * later tests run without an audit.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The Java emitters: toolkit stubs (job 14, -Ajava-package), server bindings (job 15,
 * -Ajava-vmomi, with the APIAUDIT audit of job 24) and ViJava stubs (job 16, -Avijava), and the
 * -Ajava-* options they share.
 */
public class JavaTest {
   /**
    * A managed type with one internal and one deprecated method, a deprecated property and a
    * parameter of a later version.
    */
   static final List<String> KEEPER = Arrays.asList("zoo/Keeper.java", """
      package zoo;
      import evdatix.*;
      import zoo.version.*;
      /** A keeper, who feeds through {@link Cage#feed}. */
      @version1
      public interface Keeper {
         /** Rests. */
         @internal void rest();
         /**
          * Whistles.
          * @param tune the tune
          * @param loud how loud
          */
         @Deprecated void whistle(String tune, @version2 @optional String loud);
         /** The cash held. */
         @Deprecated @readonly int cash();
      }
      """);

   /**
    * A managed type with a property named type, a task without a doc comment, a method that
    * returns method names and one with an internal parameter.
    */
   static final List<String> WASHER = Arrays.asList("zoo/Washer.java", """
      package zoo;
      import evdatix.*;
      import zoo.version.*;
      @version1
      public interface Washer {
         @readonly String type();
         @task void wash(String soap);
         MethodName[] ops();
         void rinse(String water, @internal String secret);
      }
      """);

   @Test
   public void toolkitStubs() throws Exception {
      // The privilege XML feeds Privilege.java, where each entry pairs an id with the same flag
      // the other jobs emit: Zoo.Feed true, System.View false.
      ModelRun run = ModelRun.run("-Ajava-package=jp", "-Ajava-priv-xml=" + ModelRun.PRIVILEGES).ok();
      // Toolkit output goes under jtoolkitVmomi/public/ followed by the package path;
      // internalOption shows that -Ajava-internal moves it under internal/.
      String dir = "jtoolkitVmomi/public/jp/";
      String cage = run.read(dir + "managedobject/ZooCage.java");
      assertTrue(cage.contains("public class ZooCage extends ManagedObject"));
      // Each annotation is followed by a space before its line break, and the expected strings
      // match that exactly.
      assertTrue(cage.contains("@privilege(\"Zoo.View\") \n   public ZooAnimal[] getAnimals() {"));
      assertTrue(cage.contains("@version(\"version2\") \n   public int count(ZooSpecies species)"));
      // Methods declare both the model fault and a RuntimeFault whose package prefix varies, hence
      // the regex; (?s) lets .* match across lines.
      assertTrue(cage.matches("(?s).*throws ZooZooFault, [\\w.]+\\.core\\.RuntimeFault \\{.*"));
      assertTrue(run.read(dir + "shadow/ZooAnimal.java").contains("public interface ZooAnimal extends DynamicData {"));
      String ops = run.read(dir + "managedobject/Operation.java");
      // The operation enum pairs each constant with its wire name; count is the last entry, so it
      // ends with a semicolon.
      assertTrue(ops.contains("FEED(\"feed\"),\n   COUNT(\"count\");"));
      String privs = run.read(dir + "managedobject/Privilege.java");
      assertTrue(privs.contains("ZOO_FEED = new Privilege(\"Zoo.Feed\", true);"));
      assertTrue(privs.contains("SYSTEM_VIEW = new Privilege(\"System.View\", false);"));
      // the getter of a property named type is renamed, its property path is not
      String washer = ModelRun.withSources(WASHER, "-Ajava-package=jp", "-Atask-return-type=zoo.Cage").ok()
                              .read(dir + "managedobject/ZooWasher.java");
      assertTrue(washer.contains("getManagedObjectType() {\n      Object retval = _propManager.getProperty(this, \"type\");"));
      // a method keeps its match to its declaration when a parameter is internal
      assertTrue(washer.contains("public void rinse(String water, String secret)"));
   }

   @Test
   public void serverBindings() throws Exception {
      // -Ajava-root-context gives the package of the context XML files; serverOptions shows the
      // run fails without it.
      ModelRun run = ModelRun.run("-Ajava-vmomi=jv", "-Ajava-root-context=com.zoo").ok();
      String cage = run.read("java/interface/jv/zoo/Cage.java");
      assertTrue(cage.matches("(?s).*@wsdlName\\(\"ZooCage\"\\)\npublic interface Cage extends [\\w.]+\\.binding\\.evdatix\\.ManagedObject.*"));
      // Faults are listed by their wire name, ZooZooFault, not by their Java type name.
      assertTrue(cage.contains("@privilege(\"Zoo.Feed\") \n   @faults({\"ZooZooFault\"})\n   public void feed("));
      assertTrue(cage.contains(".vmomi.core.Future<Integer> _f);"));
      // The impl constructor takes every property in declaration order, including the version2
      // keeper; with -Ajava-backward-compat set to version1, serverOptions shows keeper dropped.
      assertTrue(run.read("java/impl/jv/impl/zoo/AnimalImpl.java").contains(
         "public AnimalImpl(\n      String name,\n      jv.zoo.Species species,\n      int[] weights,\n"
         + "      jv.zoo.Animal.Tag tag,\n      String keeper) {"));
      // The internal version annotation carries a wire name prefixed with internal, and the
      // @internal marker.
      assertTrue(run.read("java/interface/jv/zoo/version/internal/version2.java").contains(
         "@wsdlName(\"internalzoo\")\n@internal"));
      String context = run.read("java/interface/com/zoo/context.xml");
      assertTrue(context.contains("<value>jv.zoo.Cage</value>"));
      // Nested classes appear in context.xml under their binary names with $, each mapped to its
      // nested Impl class.
      assertTrue(context.contains("<entry key=\"jv.zoo.Animal$Tag\" value=\"jv.impl.zoo.AnimalImpl$TagImpl\"/>"));
      // The v2 context maps wire names to interface classes.
      assertTrue(run.read("java/interface/com/zoo/context_v2.xml").contains(
         "<entry key=\"ZooCage\" value=\"jv.zoo.Cage\"/>"));
   }

   @Test
   public void viJavaStubs() throws Exception {
      ModelRun run = ModelRun.withSources(KEEPER, "-Avijava=vj", "-Ajava-priv-xml=" + ModelRun.PRIVILEGES).ok();
      String dir = "vj/public/";
      String cage = run.read(dir + "interface/zoo/Cage.java");
      // evdatix types go to the core package, where the built-in roots are written by hand
      java.util.regex.Matcher core = java.util.regex.Pattern.compile(
         "public interface Cage extends ([\\w.]+)\\.core\\.ManagedObject").matcher(cage);
      assertTrue(core.find());
      // base is the package captured from Cage's extends clause; every other path and expected
      // string below is built from it.
      String base = core.group(1);
      // The parameter list starts on a new line, an optional parameter keeps @optional, and the
      // fault is written with its package.
      assertTrue(cage.contains("@privilege(\"Zoo.Feed\") \n   public void feed(\n   zoo.Animal animal, @optional String food)\n   throws zoo.ZooFault;"));
      assertTrue(run.read(dir + "moImpl/zoo/CageImpl.java").contains(
         "public class CageImpl extends " + base + ".core.ManagedObjectImpl  implements zoo.Cage {"));
      String baseDir = dir + "interface/" + base.replace('.', '/');
      assertTrue(run.read(baseDir + "/core/DynamicData.java").contains(
         "public interface DynamicData extends " + base + ".core.DataObject"));
      assertTrue(run.read(baseDir + "/core/DataObject.java").contains("public interface DataObject {}"));
      // The mapping links each wire name to a Java binary name, using $ for a nested class.
      assertTrue(run.read(dir + "typeNameMapping.properties").contains("ZooAnimalTag=zoo.Animal$Tag\n"));
      assertTrue(run.read(dir + "operations.xml").contains("<mo name=\"ZooCage\">\n      <op name=\"Count\" />\n      <op name=\"Feed\" />"));
      assertTrue(run.read(baseDir + "/vi/Privilege.java").contains(
         "ZOO_VIEW = new Privilege(\"Zoo.View\", false);"));
      // a link to a method of an interface stays a method link; a later parameter of a version
      // without a display name gets no "Since"
      String keeper = run.read(dir + "interface/zoo/Keeper.java");
      assertTrue(keeper.contains("feeds through {@link Cage#feed}."));
      assertTrue(keeper.contains("@param loud how loud\n"));
      // a task without a doc comment; method names map back through the generated MethodNameMapping
      run = ModelRun.withSources(WASHER, "-Avijava=vj", "-Atask-return-type=zoo.Cage").ok();
      String washer = run.read(dir + "interface/zoo/Washer.java");
      assertTrue(washer.contains("public void wash(String soap)"));
      assertTrue(washer.contains("public void rinse(\n   String water, String secret)"));
      // ops() returns MethodName[], so the impl converts each name in _names_ back through the
      // generated mapping class, one index at a time.
      assertTrue(run.read(dir + "moImpl/zoo/WasherImpl.java").contains(
         "_array_[i] = com.vmware.ws.util.MethodNameMapping.getMethodName(_names_[i]);"));
   }

   /**
    * -Ajava-internal moves the toolkit and ViJava output under internal/ and shows @internal members;
    * -Aver-target keeps a method without its parameters of later versions.
    */
   @Test
   public void internalOption() throws Exception {
      // Without -Ajava-internal, the @internal method rest is left out of both outputs, while the
      // deprecated whistle stays and is marked @Deprecated.
      ModelRun run = ModelRun.withSources(KEEPER, "-Ajava-package=jp", "-Avijava=vj").ok();
      assertFalse(run.read("jtoolkitVmomi/public/jp/managedobject/ZooKeeper.java").contains("rest()"));
      assertFalse(run.read("vj/public/interface/zoo/Keeper.java").contains("rest("));
      assertTrue(run.read("vj/public/interface/zoo/Keeper.java").contains("@Deprecated\n   public void whistle("));
      // With -Ajava-internal both jobs write under internal/ instead, and -Avijava creates no
      // public directory.
      run = ModelRun.withSources(KEEPER, "-Ajava-package=jp", "-Avijava=vj", "-Ajava-internal=true").ok();
      assertTrue(run.read("jtoolkitVmomi/internal/jp/managedobject/ZooKeeper.java").contains("public void rest()"));
      assertTrue(run.read("vj/internal/interface/zoo/Keeper.java").contains("public void rest("));
      assertFalse(run.exists("vj/public"));
      // The version1 target keeps whistle but drops its version2 parameter loud.
      run = ModelRun.withSources(KEEPER, "-Ajava-package=jp", "-Avijava=vj", "-Aver-target=zoo.version.version1").ok();
      assertTrue(run.read("jtoolkitVmomi/public/jp/managedobject/ZooKeeper.java").contains("public void whistle(String tune)\n"));
      assertTrue(run.read("vj/public/interface/zoo/Keeper.java").contains("public void whistle(\n   String tune)\n"));
   }

   @Test
   public void serverOptions() throws Exception {
      // Visit refers to the managed Cage both as a single field and as an optional array, giving
      // -Ajava-hide-moref references to handle.
      ModelRun run = ModelRun.withSources(Arrays.asList("zoo/Visit.java", """
            package zoo;
            import evdatix.optional;
            import zoo.version.version1;
            @version1
            public class Visit {
               public Cage home;
               @optional public Cage[] cages;
            }
            """),
         "-Ajava-vmomi=jv", "-Ajava-root-context=com.zoo", "-Ajava-mo-type=both", "-Ajava-do-type=struct",
         "-Ajava-hide-moref=true", "-Ajava-hide-internal-versions=true",
         "-Ajava-backward-compat=zoo.version.version1").ok();
      String cage = run.read("java/interface/jv/zoo/Cage.java");
      // With mo-type both, the async Future form is kept and a sync count is added, annotated with
      // its wire name.
      assertTrue(cage.contains("Future<Integer> _f);"));
      assertTrue(cage.contains("@wsdlName(\"Count\")\n   public int count(jv.zoo.Species species);"));
      String animal = run.read("java/interface/jv/zoo/Animal.java");
      // With struct data objects, the Animal interface file extends the DynamicDataImpl base
      // class.
      assertTrue(animal.contains(".binding.impl.evdatix.DynamicDataImpl {"));
      // the version1 constructor, without the version2 keeper
      assertTrue(animal.contains("      jv.zoo.Animal.Tag tag) {\n"));
      String visit = run.read("java/interface/jv/zoo/Visit.java");
      // With hidden morefs, the Cage field is transient, and stored references are resolved
      // through the stream's MoRefResolver when it is read.
      assertTrue(visit.contains("public transient jv.zoo.Cage home;"));
      assertTrue(visit.contains(".vmomi.core.serialize.MoRefResolver)stream).resolve(moRefs[i]);"));
      // With these options no impl tree is written, and hide-internal-versions removes the
      // internal version classes.
      assertFalse(run.exists("java/impl"));
      assertFalse(run.exists("java/interface/jv/zoo/version/internal"));
      assertTrue(run.read("java/interface/com/zoo/context.xml").contains("<property name=\"hideMoRef\" value=\"true\" />"));

      // Each case lists its options followed by the expected error message as the last element.
      String[][] cases = {
         {"-Ajava-vmomi=jv", "root-context option required"},
         {"-Ajava-vmomi=jv", "-Ajava-root-context=com.zoo", "-Ajava-mo-type=fast",
          "For java-mo-type acceptable values are sync, async and both"},
         {"-Ajava-vmomi=jv", "-Ajava-root-context=com.zoo", "-Ajava-do-persistence=disk",
          "For java-do-persistence acceptable values are externalize and serialize"},
         {"-Ajava-vmomi=jv", "-Ajava-root-context=com.zoo", "-Ajava-backward-compat=zoo.version.version2",
          "-Aver-target=zoo.version.version1", "Backward compatibility version is greater than target version"},
      };
      for (String[] c : cases) {
         // copyOf drops the last element, so only the options are run and the message is checked
         // against the output.
         ModelRun.run(Arrays.copyOf(c, c.length - 1)).failed(c[c.length - 1]);
      }
   }

   /** APIAUDIT=internal marks @internal declarations @Deprecated instead of the Java @Deprecated ones. */
   @Test
   public void serverApiAudit() throws Exception {
      // Without APIAUDIT, members marked Java @Deprecated carry @Deprecated, and the @internal
      // member does not.
      String keeper = ModelRun.withSources(KEEPER, "-Ajava-vmomi=jv", "-Ajava-root-context=com.zoo").ok()
                              .read("java/interface/jv/zoo/Keeper.java");
      assertFalse(keeper.contains("@internal\n   @Deprecated"));
      assertTrue(keeper.contains("@Deprecated\n   public void whistle("));
      // The deprecated read-only property cash becomes a method getCash that keeps its
      // @Deprecated.
      assertTrue(keeper.contains("@Deprecated\n   public void getCash("));
      System.setProperty("APIAUDIT", "internal");
      try {
         keeper = ModelRun.withSources(KEEPER, "-Ajava-vmomi=jv", "-Ajava-root-context=com.zoo").ok()
                          .read("java/interface/jv/zoo/Keeper.java");
         // In internal mode, rest gets @Deprecated after @internal, and whistle loses its own
         // @Deprecated.
         assertTrue(keeper.contains("@internal\n   @Deprecated\n   public void rest("));
         assertFalse(keeper.contains("@Deprecated\n   public void whistle("));
      } finally {
         System.clearProperty("APIAUDIT");
      }
   }
}
