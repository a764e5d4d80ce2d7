/*
 * Runs the compiler through ModelRun on the base and test models, sometimes with extra sources
 * written into each run's own temporary directory. Each test then checks either the exit status
 * and printed messages, or substrings of the emitted C++ file. Every test starts fresh runs, so no
 * state passes between them, and ModelRun restores standard output and error after capturing them.
 * Because each check is a plain substring match, a change in spacing, quoting or field order of
 * the emitted text breaks these tests even when the model is read the same way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * Reading and checking a model, and the options that choose what is emitted (jobs 1, 22, 23, 26).
 * The C++ implementation file serves as the observed output: it lists every emitted type, member and
 * version.
 */
public class ModelTest {
   @Test
   public void readsModel() throws Exception {
      String cpp = ModelRun.run("-Acpp=zoo.cpp").ok().read("zoo.cpp");
      // Version pairs name a version and then its parent, so the chain runs from version2 through
      // version1 into the base model's evdatix.version.version0.
      assertTrue(cpp.contains("{\"zoo.version.version2\", \"zoo.version.version1\"},"));
      assertTrue(cpp.contains("{\"zoo.version.version1\", \"evdatix.version.version0\"},"));
      assertTrue(cpp.contains("const TypeInfo gZooZooFaultTypeInfo = {Type::FAULT, \"zoo.ZooFault\""));
      // The animals entry carries its privilege, a pointer to the Animal type info, and the flags
      // for optional, array and read-only.
      assertTrue(cpp.contains("{\"animals\", \"Zoo.View\", NULL, &gZooAnimalTypeInfo, F_OPTIONAL | F_ARRAY | F_READ_ONLY"));
      // keeper carries its own version, version2, in the last field, which is why a version1
      // target drops it further down.
      assertTrue(cpp.contains("{\"keeper\", NULL, NULL, &gStringTypeInfo, F_OPTIONAL, \"zoo.version.version2\"}"));

      // An operation name shared by two managed objects stays qualified in a later pass.
      cpp = ModelRun.withSources(Arrays.asList("zoo/Pen.java",
         "package zoo; @zoo.version.version1 public interface Pen { void feed(Animal animal); }"),
         "-Apy=zoo.py", "-Acpp=zoo.cpp").ok().read("zoo.cpp");
      // Pen adds a second feed operation, so Cage's operation is emitted under the qualified name
      // ZooCage_Feed.
      assertTrue(cpp.contains("{\"feed\", \"ZooCage_Feed\", \"Zoo.Feed\""));
   }

   @Test
   public void rejectsRuleBreaks() throws Exception {
      // Each case pairs a declaration with a text that the failure output must contain. The
      // declaration is appended to a header that sets package zoo and imports evdatix.* and
      // zoo.version.*, so bare tags such as @secret and @version1 resolve.
      String[][] cases = {
         {"@version1 class Bad { @secret public int pin; }", "@secret only supported on String"},
         {"@version1 class Bad { @readonly public String name; }", "is improperly tagged as @readonly"},
         {"@version2 class Bad { @version1 public String name; }", "is not a child of"},
         {"@version1 interface Bad { void go(char c); }", "char"},
      };
      // Each case is its own run with the file at zoo/Bad.java, so every expected message is
      // checked on a run that has only that one rule break.
      for (String[] c : cases) {
         ModelRun.withSources(Arrays.asList("zoo/Bad.java",
            "package zoo; import evdatix.*; import zoo.version.*; " + c[0]), "-Acpp=zoo.cpp").failed(c[1]);
      }
   }

   @Test
   public void refusesBadOptions() throws Exception {
      // An unknown -A option ends the run with a nonzero status and names the option.
      ModelRun.run("-Anosuch=1").failed("Unsupported option -Anosuch");
      // -Aemit and -Anoemit exclude each other, even when they name different files.
      ModelRun.run("-Aemit=a.java", "-Anoemit=b.java").failed("Cannot specify both -Aemit and -Anoemit");
   }

   @Test
   public void emitAndNoemitChooseFiles() throws Exception {
      // Both options take the absolute path of one source file of the test model.
      String cage = new File(ModelRun.MODEL, "zoo/Cage.java").getAbsolutePath();
      // Only the types declared in the named file are emitted, so Cage is present and Animal is
      // not; -Anoemit inverts this choice.
      String cpp = ModelRun.run("-Acpp=zoo.cpp", "-Aemit=" + cage).ok().read("zoo.cpp");
      assertTrue(cpp.contains("const TypeInfo gZooCageTypeInfo"));
      assertFalse(cpp.contains("const TypeInfo gZooAnimalTypeInfo"));
      cpp = ModelRun.run("-Acpp=zoo.cpp", "-Anoemit=" + cage).ok().read("zoo.cpp");
      assertFalse(cpp.contains("const TypeInfo gZooCageTypeInfo"));
      assertTrue(cpp.contains("const TypeInfo gZooAnimalTypeInfo"));
   }

   @Test
   public void versionOptions() throws Exception {
      // Targeting version1 drops what version2 adds, namely the keeper property and the count
      // method, while version1's feed stays.
      String cpp = ModelRun.run("-Acpp=zoo.cpp", "-Aver-target=zoo.version.version1").ok().read("zoo.cpp");
      assertFalse(cpp.contains("\"keeper\""));
      assertFalse(cpp.contains("zoo.Cage.count"));
      assertTrue(cpp.contains("zoo.Cage.feed"));

      cpp = ModelRun.run("-Acpp=zoo.cpp", "-Aver-is-default=zoo.version.version1").ok().read("zoo.cpp");
      // With version1 named as the default, its version tuple carries true in the flag after the
      // two empty strings.
      assertTrue(cpp.contains("{\"zoo.version.version1\", \"zoo\", \"1.0\", \"\", \"\", true, false},"));

      // Versions files of a chain with no released version: stable and public fall back to the
      // oldest version.
      ModelRun run = ModelRun.withSources(ScriptsTest.DEV, "-Aversions=zoo", "-Aver-is-default=zoo.version.version2").ok();
      // dev_proposed is not declared in DEV, yet the versions files name it alongside dev.
      assertEquals("\"zoo.version.dev_proposed\"\n", run.read("Versions/zoo/public/name.inc"));
      // Making dev_proposed the default leaves dev as both the stable and the oldest version.
      run = ModelRun.withSources(ScriptsTest.DEV, "-Aversions=zoo", "-Aver-is-default=zoo.version.dev_proposed").ok();
      assertEquals("\"zoo.version.dev\"\n", run.read("Versions/zoo/stable/name.inc"));
      assertEquals("\"zoo.version.dev\"\n", run.read("Versions/zoo/oldest/name.inc"));

      // An unknown target version fails the run; failed() with no parts checks only the nonzero
      // status.
      ModelRun.run("-Acpp=zoo.cpp", "-Aver-target=zoo.version.nosuch").failed();

      // An untagged type takes the version of the longest matching -Aver-prefix-, and has none
      // without it.
      String untagged = "package zoo; public class Plain { public String name; }";
      // Plain has no version tag and no -Aver-prefix- option covers it, so the run fails.
      ModelRun.withSources(Arrays.asList("zoo/Plain.java", untagged), "-Acpp=zoo.cpp").failed("zoo.Plain: does not have any default version");
      // Both prefixes match zoo.Plain. The longer one, zoo.Plain, wins, so the name field gets
      // version2 rather than version1.
      cpp = ModelRun.withSources(Arrays.asList("zoo/Plain.java", untagged), "-Acpp=zoo.cpp",
                                 "-Aver-prefix-zoo=zoo.version.version1",
                                 "-Aver-prefix-zoo.Plain=zoo.version.version2").ok().read("zoo.cpp");
      assertTrue(cpp.contains("{\"name\", NULL, NULL, &gStringTypeInfo, 0, \"zoo.version.version2\"}"));
   }

   @Test
   public void taskAndPackageOptions() throws Exception {
      String washer = """
         package zoo; import evdatix.*; import zoo.version.*;
         @version1 public interface Washer { @task @privilege("Zoo.Feed") void wash(); }
         """;
      // A @task method needs -Atask-return-type; without it the run fails.
      ModelRun.withSources(Arrays.asList("zoo/Washer.java", washer), "-Acpp=zoo.cpp").failed("is @task, but no task type defined");

      // With a task return type the run succeeds, and -Apackage-zoo=Wild renames the C++ namespace
      // of package zoo.
      String cpp = ModelRun.withSources(Arrays.asList("zoo/Washer.java", washer), "-Acpp=zoo.cpp",
                                        "-Atask-return-type=zoo.Cage",
                                        "-Atwo-operations-for-task-methods=true",
                                        "-Apackage-zoo=Wild").ok().read("zoo.cpp");
      // The version1 tuple now holds zoo.Cage as the task return type. Its last flag is true,
      // where the -Aver-is-default run ended in false.
      assertTrue(cpp.contains("{\"zoo.version.version1\", \"zoo\", \"1.0\", \"zoo.Cage\", \"\", false, true},"));
      assertTrue(cpp.contains("namespace Wild {"));
      assertFalse(cpp.contains("namespace Zoo {"));
   }

   @Test
   public void debugDigestPrintsWireIds() throws Exception {
      // -Adebug-digest prints digest details into the captured output: a header per type and a
      // wire id per version.
      ModelRun run = ModelRun.withSources(ScriptsTest.DEV,
                                          "-Acpp=zoo.cpp", "-Adebug-digest=true",
                                          "-Atask-return-type=zoo.Cage").ok();
      assertTrue(run._output.contains("=== zoo.Animal"));
      // The wire id is the package path followed by u and five upper-case hexadecimal digits.
      assertTrue(run._output.matches("(?s).*zoo\\.version\\.dev wire id: zoo/u[0-9A-F]{5}.*"));

      // Only task methods take in the task return type, so this model digests the same without it.
      String wireId = run._output.replaceAll("(?s).*(zoo\\.version\\.dev wire id: \\S+).*", "$1");
      assertTrue(ModelRun.withSources(ScriptsTest.DEV,
                                      "-Acpp=zoo.cpp", "-Adebug-digest=true").ok()._output.contains(wireId));
   }
}
