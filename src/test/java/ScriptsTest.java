/*
 * Runs the compiler with the Python, JavaScript, graph, type-info and versions jobs and checks the
 * text each one writes. Most checks are substring checks, but the versions files are compared as
 * whole contents. Most substring checks pass the output as the assertion message, so a failure
 * shows the whole file. DEV is a shared source list that adds a meta version above version2 with
 * one feature spec, and ModelTest reuses it. The assertions pin the test model's zoo types: the
 * managed Cage with animals, feed and count, the data object Animal with its tag type, the Species
 * enum and ZooFault.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The Python, JavaScript, dot, XML type info and versions jobs (-Apy, -Apypublic, -Ajs, -Adot,
 * -Axti, -Aversions).
 */
public class ScriptsTest {
   /** A meta version of zoo above version2, with one proposed feature that has breaking changes. */
   static final List<String> DEV = Arrays.asList("zoo/version/dev.java", "package zoo.version;\n"
      + "import evdatix.MaturityLevel;\nimport evdatix.compatible;\nimport evdatix.featureSpec;\n"
      + "import evdatix.wsdlName;\n"
      + "@compatible(version2.class) @wsdlName(\"zoo\")\n"
      + "public @interface dev {\n"
      + "   @featureSpec(name = \"Cats\", maturity = MaturityLevel.PROPOSED, homeBranch = \"main\","
      + " bcpCount = 2)\n"
      + "   @interface Cats {}\n"
      + "}\n");

   @Test
   public void python() throws Exception {
      String py = ModelRun.run("-Apy=stub.py").ok().read("stub.py");
      // Cage's tuple lists its name, wsdl name, base, version and properties. Each property is
      // given as name, type with [] for arrays, version, flags and privilege.
      assertTrue(py, py.contains("CreateManagedType(\"zoo.Cage\", \"ZooCage\", \"evdatix.ManagedObject\", "
                                 + "\"zoo.version.version1\", [(\"animals\", \"zoo.Animal[]\", "
                                 + "\"zoo.version.version1\", F_OPTIONAL, \"Zoo.View\")]"));
      // Method tuples start with the name, the wsdl name and the version.
      assertTrue(py, py.contains("(\"feed\", \"Feed\", \"zoo.version.version1\", "));
      // The privilege is followed by the fault list, which is written with a trailing comma and
      // space.
      assertTrue(py, py.contains("\"Zoo.Feed\", [\"zoo.ZooFault\", ]"));
      // Enum values come out as lion, tiger, bear here, while the XML job lists them as bear,
      // lion, tiger.
      assertTrue(py, py.contains("CreateEnumType(\"zoo.Species\", \"ZooSpecies\", \"zoo.version.version1\", "
                                 + "[\"lion\", \"tiger\", \"bear\"])"));
      // version2 is recorded with version1 as its parent, and the two are added as the newest and
      // the oldest versions.
      assertTrue(py, py.contains("AddVersionParent(\"zoo.version.version2\", \"zoo.version.version1\")"));
      assertTrue(py, py.contains("newestVersions.Add(\"zoo.version.version2\")"));
      assertTrue(py, py.contains("oldestVersions.Add(\"zoo.version.version1\")"));
      // the roots without a base object are the runtime's
      assertFalse(py, py.contains("\"evdatix.DataObject\", \"DataObject\""));
   }

   @Test
   public void pythonPublicAndTarget() throws Exception {
      // Keeper mixes a read-only internal property, a plain method, an internal method and an
      // undocumented one, and Plan and Mood are internal types. The full pack keeps all of them,
      // and the public pack keeps none.
      ModelRun run = ModelRun.withSources(Arrays.asList(
         "zoo/Keeper.java", "package zoo;\n"
            + "import evdatix.internal;\nimport evdatix.readonly;\nimport evdatix.undocumented;\n"
            + "@zoo.version.version1\npublic interface Keeper {\n"
            + "   @readonly @internal String secret();\n   void greet();\n"
            + "   @internal void bribe();\n   @undocumented void nap();\n}\n",
         "zoo/Plan.java", "package zoo;\n"
            + "@zoo.version.version1 @evdatix.internal\npublic class Plan {\n   public String step;\n}\n",
         "zoo/Mood.java", "package zoo;\n@zoo.version.version1 @evdatix.internal\npublic enum Mood { calm }\n"),
         "-Apy=full.py", "-Apypublic=public.py").ok();
      String full = run.read("full.py");
      String pub = run.read("public.py");
      // Each needle must appear in the full file and be absent from the public one.
      for (String s : new String[] {"(\"secret\", ", "(\"bribe\", ", "(\"nap\", ", "\"zoo.Plan\"",
                                    "\"zoo.Mood\""}) {
         assertTrue(s, full.contains(s));
         assertFalse(s, pub.contains(s));
      }
      // With its only property internal, the public Keeper has None in place of a property list,
      // and its method list starts with greet.
      assertTrue(pub, pub.contains("CreateManagedType(\"zoo.Keeper\", \"ZooKeeper\", \"evdatix.ManagedObject\", "
                                   + "\"zoo.version.version1\", None, [(\"greet\", "));

      // an older target leaves out the newer version, its members and its types
      String v1 = ModelRun.withSources(Arrays.asList(
         "zoo/Weather.java", "package zoo;\n@zoo.version.version2\npublic enum Weather { sun }\n"),
         "-Aver-target=zoo.version.version1", "-Apy=stub.py").ok().read("stub.py");
      // The target version's entry gives its namespace and id, then 0 and an empty string.
      assertTrue(v1, v1.contains("AddVersion(\"zoo.version.version1\", \"zoo\", \"1.0\", 0, \"\")"));
      // No text names version2, so its version entry, its parent link and the version2 enum
      // Weather are all gone.
      assertFalse(v1, v1.contains("zoo.version.version2"));
      // count belongs to version2, so it is absent too.
      assertFalse(v1, v1.contains("(\"count\", "));
   }

   @Test
   public void javaScript() throws Exception {
      // Photo adds URI and Binary fields to check the script type names they map to.
      String js = ModelRun.withSources(Arrays.asList(
         "zoo/Photo.java", "package zoo;\n@zoo.version.version1\npublic class Photo {\n"
            + "   public evdatix.URI source;\n   public evdatix.Binary image;\n}\n"),
         "-Ajs=stub.js").ok().read("stub.js");
      // JavaScript entries are split over lines, with a newline and a tab after the opening
      // parenthesis.
      assertTrue(js, js.contains("ServerProxy.CreateManagedType(\n\t\"zoo.Cage\", \"ZooCage\", "
                                 + "\"evdatix.ManagedObject\", \"zoo.version.version1\", "));
      // count is a version2 method. Its species parameter uses the wsdl name ZooSpecies with flags
      // 0, and its result is int.
      assertTrue(js, js.contains("{ name : \"count\", wsdlName : \"Count\", version : \"zoo.version.version2\", "
                                 + "\n\t\tparams : [{ name : \"species\", type : \"ZooSpecies\", "
                                 + "version : \"zoo.version.version2\", flags : 0}], \n\t\tresult : \"int\"}"));
      // Animal's tag type is named ZooAnimalTag, and the property carries the F_OPTIONAL flag.
      assertTrue(js, js.contains("{ name : \"tag\", type : \"ZooAnimalTag\", version : \"zoo.version.version1\", "
                                 + "flags : ServerProxy.F_OPTIONAL}"));
      // evdatix.URI and evdatix.Binary map to anyURI and binary.
      assertTrue(js, js.contains("{ name : \"source\", type : \"anyURI\", "));
      assertTrue(js, js.contains("{ name : \"image\", type : \"binary\", "));
      assertTrue(js, js.contains("ServerProxy.AddVersion(\"zoo.version.version2\", \"zoo\")"));
      assertTrue(js, js.contains("ServerProxy.AddVersionParent(\"zoo.version.version2\", \"zoo.version.version1\")"));
      // ManagedObject itself gets no CreateManagedType entry.
      assertFalse(js, js.contains("\"evdatix.ManagedObject\", \"EvdatixManagedObject\""));
   }

   @Test
   public void dot() throws Exception {
      // With no options the graph shows bare names. The managed Cage is an Mrecord node, the data
      // object Animal a record node, and the Species enum gets no node.
      String dot = ModelRun.run("-Adot=zoo.dot").ok().read("zoo.dot");
      assertTrue(dot, dot.contains("   zoo_Cage[label=\"<d0>Cage\" shape=Mrecord];\n"));
      assertTrue(dot, dot.contains("   zoo_Animal[label=\"<d0>Animal\" shape=record];\n"));
      assertFalse(dot, dot.contains("Species"));
   }

   @Test
   public void dotOptions() throws Exception {
      // With these options each label holds the quoted name, then ports d1, d2 and so on for the
      // properties, then the methods. -Adot-exclude=evdatix drops that package.
      String dot = ModelRun.run("-Adot=zoo.dot", "-Adot-exclude=evdatix", "-Adot-options=pmrh")
                           .ok().read("zoo.dot");
      assertTrue(dot, dot.contains("zoo_Cage[label=\"{ <d0>\\\"Cage\\\"|<d1> ZooAnimal animals|feed()|count()}\" "
                                   + "shape=Mrecord];"));
      assertTrue(dot, dot.contains("|<d2> ZooSpecies species|"));
      // The edge leaves Cage's animals port d1 and ends at Animal's name port d0.
      assertTrue(dot, dot.contains("zoo_Cage:d1 -> zoo_Animal:d0;"));
      // excluded: the evdatix nodes and the edges to them
      assertFalse(dot, dot.contains("evdatix_"));

      // Only packages zoo and evdatix are drawn, and with option h alone no edge starts at a
      // property port.
      dot = ModelRun.run("-Adot=zoo.dot", "-Adot-include=zoo:evdatix", "-Adot-options=h").ok().read("zoo.dot");
      // ZooFault is linked to evdatix MethodFault by an edge with a dot arrowhead.
      assertTrue(dot, dot.contains("zoo_ZooFault -> evdatix_MethodFault[arrowhead=dot]"));
      assertFalse(dot, dot.contains(":d1 ->"));
   }

   @Test
   public void xmlTypeInfo() throws Exception {
      // the emitter writes relative to the working directory, not under -s
      File xti = new File(Files.createTempDirectory("xti").toFile(), "zoo.xti");
      ModelRun.run("-Axti=" + xti.getAbsolutePath()).ok();
      String xml = new String(Files.readAllBytes(xti.toPath()), StandardCharsets.UTF_8);
      // A managed object entry gives its name and wsdl name, then each property with its name,
      // wsdl name and privilege.
      assertTrue(xml, xml.contains("   <managedObject>\n      <name>zoo.Cage</name>\n"
                                   + "      <wsdlName>ZooCage</wsdlName>\n      <property>\n"
                                   + "         <name>animals</name>\n         <wsdlName>Animals</wsdlName>\n"
                                   + "         <privilege>Zoo.View</privilege>\n"));
      // The data object Animal gets no named entry of its own.
      assertFalse(xml, xml.contains("<name>zoo.Animal</name>"));
   }

   @Test
   public void xmlTypeInfoBaseAndDefaultPrivilege() throws Exception {
      File xti = new File(Files.createTempDirectory("xti").toFile(), "zoo.xti");
      // BigCage extends Cage and adds a read-only size with no privilege tag.
      ModelRun.withSources(Arrays.asList(
         "zoo/BigCage.java", "package zoo;\n@zoo.version.version1\npublic interface BigCage extends Cage {\n"
            + "   @evdatix.readonly String size();\n}\n"),
         "-Axti=" + xti.getAbsolutePath()).ok();
      String xml = new String(Files.readAllBytes(xti.toPath()), StandardCharsets.UTF_8);
      // BigCage names Cage as its base, and the untagged size property gets the System.Read
      // privilege.
      assertTrue(xml, xml.contains("<name>zoo.BigCage</name>\n      <wsdlName>ZooBigCage</wsdlName>\n"
                                   + "      <base>zoo.Cage</base>\n      <property>\n"
                                   + "         <name>size</name>\n         <wsdlName>Size</wsdlName>\n"
                                   + "         <privilege>System.Read</privilege>\n"));
      // ManagedObject as a base is left out
      assertFalse(xml, xml.contains("<base>evdatix.ManagedObject</base>"));
   }

   @Test
   public void versions() throws Exception {
      // -Aversions=zoo writes files under Versions/zoo in one directory per category, such as
      // newest, public, oldest and stable, with list files under list/.
      ModelRun run = ModelRun.run("-Aversions=zoo").ok();
      assertEquals("\"zoo.version.version2\"\n", run.read("Versions/zoo/newest/name.inc"));
      // Each .inc file holds one quoted value and a newline; public here is version2, whose id is
      // 2.0.
      assertEquals("\"2.0\"\n", run.read("Versions/zoo/public/id.inc"));
      assertEquals("\"zoo.version.version1\"\n", run.read("Versions/zoo/oldest/name.inc"));
      // List files put newer versions first, one quoted entry per line, each with a trailing
      // comma.
      assertEquals("\"zoo.version.version2\",\n\"zoo.version.version1\",\n",
                   run.read("Versions/zoo/stable/list/names.inc"));
      // ids.xml names the namespace urn:zoo with the current id 2.0 and the earlier id 1.0 as a
      // prior version, all on one line.
      assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><namespaces version=\"1.0\"><namespace>"
                   + "<name>urn:zoo</name><version>2.0</version><priorVersions><version>1.0</version>"
                   + "</priorVersions></namespace></namespaces>\n",
                   run.read("Versions/zoo/newest/list/ids.xml"));
   }

   @Test
   public void versionsOfMetaVersion() throws Exception {
      // a meta version digests the model, which needs a task return type
      ModelRun run = ModelRun.withSources(DEV,
                                          "-Atask-return-type=evdatix.ManagedObject",
                                          "-Aversions=zoo", "-Apy=stub.py").ok();
      // The newest list runs dev, dev_proposed, version2, version1, so dev_proposed, which DEV
      // does not declare, sits between the meta version and version2.
      assertEquals("\"zoo.version.dev\",\n\"zoo.version.dev_proposed\",\n\"zoo.version.version2\",\n"
                   + "\"zoo.version.version1\",\n", run.read("Versions/zoo/newest/list/names.inc"));
      // dev_proposed is the stable version, while the public list stays with version2 and
      // version1.
      assertEquals("\"zoo.version.dev_proposed\"\n", run.read("Versions/zoo/stable/name.inc"));
      assertEquals("\"zoo.version.version2\",\n\"zoo.version.version1\",\n",
                   run.read("Versions/zoo/public/list/names.inc"));
      assertEquals("\"zoo.version.version1\"\n", run.read("Versions/zoo/oldest/name.inc"));
      // the Python pack names the same versions
      String py = run.read("stub.py");
      // The feature spec's name Cats and its bcpCount of 2 appear in the Python pack together with
      // the namespace zoo.
      assertTrue(py, py.contains("AddBreakingChangesInfo(\"Cats\", \"zoo\", 2)"));
      // The four version categories are written on consecutive lines in the order newest, stable,
      // public, oldest.
      assertTrue(py, py.contains("newestVersions.Add(\"zoo.version.dev\")\n"
                                 + "stableVersions.Add(\"zoo.version.dev_proposed\")\n"
                                 + "publicVersions.Add(\"zoo.version.version2\")\n"
                                 + "oldestVersions.Add(\"zoo.version.version1\")\n"));
   }
}
