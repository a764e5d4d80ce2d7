/*
 * Runs the XML, WSDL and XSD jobs and parses the files it checks with a namespace-aware DOM
 * parser, so malformed output fails before any assertion. Checks use XPath string values, where a
 * missing node yields an empty string, and lists of name attributes collected by local name
 * regardless of prefix. The source lists INTERNAL, META, SERVICE, ESCAPE and TASK are written into
 * a run's directory. They can be joined with concat, since withSources takes one flat list of path
 * and text pairs. Some tests also check that a failed run leaves no output file behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The XML, WSDL and XSD jobs (-Axml, -Awsdl / -Axsd, -Awsdl-sharing, -Aversions-compat-filename)
 * on the test model, and the naming and internal-declaration rules of BaseXMLGenerator.
 */
public class XmlWsdlTest {
   /** An internal data object and a managed object with an internal method. */
   static final List<String> INTERNAL = Arrays.asList(
      "zoo/Vet.java",
      "package zoo;\n"
      + "@evdatix.internal @zoo.version.version1\n"
      + "public class Vet { public String clinic; }\n",
      "zoo/Keeper.java",
      "package zoo;\n"
      + "@zoo.version.version1\n"
      + "public interface Keeper {\n"
      + "   @evdatix.internal void rest();\n"
      + "   void clean(Cage cage);\n"
      + "}\n");

   /** A meta version of zoo with a feature, a type of that feature and a legacy type. */
   static final List<String> META = Arrays.asList(
      "zoo/version/dev.java",
      "package zoo.version;\n"
      + "@evdatix.compatible(version2.class) @evdatix.wsdlName(\"zoo\")\n"
      + "public @interface dev {\n"
      + "   @evdatix.featureSpec(name = \"Grooming\", maturity = evdatix.MaturityLevel.PROPOSED,\n"
      + "                        homeBranch = \"main\")\n"
      + "   @interface grooming {}\n"
      + "}\n",
      "zoo/Brush.java",
      "package zoo;\n"
      + "@evdatix.feature(\"Grooming\")\n"
      + "public class Brush { public String bristle; }\n",
      "zoo/Comb.java",
      "package zoo;\n"
      + "@evdatix.legacy\n"
      + "public class Comb { public int teeth; }\n");

   /** The zoo service, which -Awsdl-sharing needs, and an operation that needs an SSO token. */
   static final List<String> SERVICE = Arrays.asList(
      "zoo/package-info.java",
      "@evdatix.service(name = \"zoo\", namespace = \"zoo\")\n"
      + "package zoo;\n",
      "zoo/Gate.java",
      "package zoo;\n"
      + "@zoo.version.version1\n"
      + "public interface Gate {\n"
      + "   @evdatix.ssoToken(tokenType = evdatix.ssoToken.TokenType.SAML20_HOK)\n"
      + "   @evdatix.privilege(\"Zoo.View\") void open();\n"
      + "}\n");

   /** A second fault type. */
   static final List<String> ESCAPE = Arrays.asList(
      "zoo/Escape.java",
      "package zoo;\n@zoo.version.version1\n"
      + "public class Escape extends evdatix.MethodFault { public String where; }\n");

   /** A task method and the task type. */
   static final List<String> TASK = Arrays.asList(
      "zoo/Keeper.java",
      "package zoo;\n"
      + "@zoo.version.version1\n"
      + "public interface Keeper { @evdatix.task void clean(Cage cage); }\n",
      "zoo/Job.java",
      "package zoo;\n"
      + "@zoo.version.version1\n"
      + "public interface Job {}\n");

   /** Parses an output file, failing unless it is well-formed (namespace prefixes included). */
   static Document parse(ModelRun run, String path) throws Exception {
      // A factory from newInstance is not namespace aware until it is told so.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Namespace awareness makes an undeclared prefix a parse error, and it lets names() match
      // elements by local name.
      factory.setNamespaceAware(true);
      // The path is relative to the run's output directory.
      return factory.newDocumentBuilder().parse(new File(run._out, path));
   }

   /** The name attributes of the elements of that local name, in document order. */
   static List<String> names(Document doc, String element) {
      List<String> names = new ArrayList<String>();
      // The namespace wildcard finds elements such as wsdl:message and xsd:element alike, in
      // document order.
      NodeList nodes = doc.getElementsByTagNameNS("*", element);
      for (int i = 0; i < nodes.getLength(); i++) {
         // getAttribute returns an empty string when the element has no name attribute, so such an
         // element still adds an entry.
         names.add(((Element) nodes.item(i)).getAttribute("name"));
      }
      return names;
   }

   static String xpath(Document doc, String expression) throws Exception {
      // evaluate returns the string value of the first matching node, or an empty string when none
      // matches. The tests compare against the empty string to show that an attribute is absent.
      return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
   }

   static <T> List<T> concat(List<T> a, List<T> b) {
      // Copies a first, because the lists built with Arrays.asList are fixed-size and addAll on
      // them would throw.
      List<T> all = new ArrayList<T>(a);
      all.addAll(b);
      return all;
   }

   @Test
   public void xmlDescribesModel() throws Exception {
      Document doc = parse(ModelRun.run("-Axml=model.xml").ok(), "model.xml");
      // Without -Aver-target the model targets the newest version, version2, and each version
      // element carries its id.
      assertEquals("zoo.version.version2", xpath(doc, "/model/@target"));
      assertEquals("1.0", xpath(doc, "/model/version[@name='zoo.version.version1']/@id"));
      assertEquals("2.0", xpath(doc, "/model/version[@name='zoo.version.version2']/@id"));
      String animal = "/model/dataObject[@name='ZooAnimal']";
      // Animal's base is written as DynamicData.
      assertEquals("DynamicData", xpath(doc, animal + "/@base"));
      assertEquals("ZooSpecies", xpath(doc, animal + "/property[@name='species']/@type"));
      assertEquals("true", xpath(doc, animal + "/property[@name='weights']/@array"));
      assertEquals("ZooAnimalTag", xpath(doc, animal + "/property[@name='tag']/@type"));
      // keeper, which comes with version2, is marked optional.
      assertEquals("true", xpath(doc, animal + "/property[@name='keeper']/@optional"));
      String cage = "/model/managedObject[@name='ZooCage']";
      assertEquals("ZooAnimal", xpath(doc, cage + "/property[@name='animals']/@type"));
      // feed's food parameter is optional, and its fault refers to the wsdl name ZooZooFault.
      assertEquals("true", xpath(doc, cage + "/method[@name='feed']/param[@name='food']/@optional"));
      assertEquals("ZooZooFault", xpath(doc, cage + "/method[@name='feed']/fault/@type"));
      // A Java int return becomes xsd:int.
      assertEquals("xsd:int", xpath(doc, cage + "/method[@name='count']/return/@type"));
      // the built-in scalars take their schema types
      assertEquals("xsd:dateTime", xpath(doc, "/model/dataObject[@name='ZooBag']/property[@name='packed']/@type"));
      assertEquals("xsd:anyType", xpath(doc, "/model/dataObject[@name='DynamicProperty']/property[@name='val']/@type"));
      // Enum value names come out as bear, lion, tiger, unlike the Python output's lion, tiger,
      // bear.
      assertEquals(Arrays.asList("bear", "lion", "tiger"), names(doc, "value"));
   }

   @Test
   public void xmlOptionsShowInternalDecls() throws Exception {
      // By default the internal type Vet and the internal method rest are left out, while the
      // public clean stays.
      Document hidden = parse(ModelRun.withSources(INTERNAL, "-Axml=model.xml").ok(), "model.xml");
      assertFalse(names(hidden, "dataObject").contains("ZooVet"));
      assertTrue(names(hidden, "method").contains("clean"));
      assertFalse(names(hidden, "method").contains("rest"));

      // -Axml-output-dir puts the file under xml/, -Axml-show-internal-decls keeps internal
      // declarations, and -Axml-emit-version-id-refs=false drops the id attributes of the
      // versions.
      ModelRun run = ModelRun.withSources(INTERNAL, "-Axml=model.xml", "-Axml-output-dir=xml",
                                          "-Axml-show-internal-decls=true",
                                          "-Axml-emit-version-id-refs=false").ok();
      Document shown = parse(run, "xml/model.xml");
      assertTrue(names(shown, "dataObject").contains("ZooVet"));
      assertTrue(names(shown, "method").contains("rest"));
      // The empty string means the id attribute is absent.
      assertEquals("", xpath(shown, "/model/version[@name='zoo.version.version1']/@id"));
   }

   @Test
   public void wsdlAndXsd() throws Exception {
      // With -Awsdl-outputDir every WSDL and schema file is written under wsdl/.
      ModelRun run = ModelRun.run("-Awsdl-service=zoo.wsdl", "-Awsdl-interface=zooMessages.wsdl",
                                  "-Axsd=zoo.xsd", "-Awsdl-name=Zoo", "-Awsdl-outputDir=wsdl").ok();
      Document service = parse(run, "wsdl/zoo.wsdl");
      assertEquals(Arrays.asList("ZooService"), names(service, "service"));
      // The service file imports the interface file by its plain name, relative to itself.
      assertEquals("zooMessages.wsdl", xpath(service, "//*[local-name()='import']/@location"));

      Document messages = parse(run, "wsdl/zooMessages.wsdl");
      String portType = "//*[local-name()='portType']/*";
      // Port type operations use the wsdl names, with Feed before Count.
      assertEquals("Feed", xpath(messages, portType + "[1]/@name"));
      assertEquals("Count", xpath(messages, portType + "[2]/@name"));
      // The SOAP action joins the namespace urn:zoo with version2's id 2.0; xpath returns the
      // first action found.
      assertEquals("urn:zoo/2.0", xpath(messages, "//*[@soapAction]/@soapAction"));
      // The fault message name is the fault type's wsdl name ZooZooFault followed by FaultMsg.
      assertTrue(names(messages, "message").contains("ZooZooFaultFaultMsg"));

      Document schema = parse(run, "wsdl/zoo.xsd");
      assertEquals("urn:zoo", xpath(schema, "/*/@targetNamespace"));
      // Each operation gets a request type named after it, such as FeedRequestType and
      // CountRequestType.
      assertTrue(names(schema, "complexType").containsAll(Arrays.asList(
         "ZooAnimal", "ZooAnimalTag", "ZooZooFault", "FeedRequestType", "CountRequestType")));
      // Species is the only simple type in the schema.
      assertEquals(Arrays.asList("ZooSpecies"), names(schema, "simpleType"));
      // The fault element is the fault type's wsdl name followed by Fault, and keeper also gets an
      // element.
      assertTrue(names(schema, "element").containsAll(Arrays.asList("ZooZooFaultFault", "keeper")));
   }

   @Test
   public void wsdlOptions() throws Exception {
      // Escape is a second fault type, and INTERNAL adds the internal Vet and rest, which
      // -Awsdl-show-internal lets through.
      ModelRun run = ModelRun.withSources(concat(INTERNAL, ESCAPE), "-Awsdl-service=zoo.wsdl",
                                          "-Awsdl-name=Zoo",
                                          "-Awsdl-compatible-with=1.2", "-Awsdl-namespace=zoo25",
                                          "-Awsdl-Nnamespace-prefix=z",
                                          "-Awsdl-service-location=https://zoo/sdk",
                                          "-Awsdl-show-internal=true").ok();
      Document wsdl = parse(run, "zoo.wsdl");
      // The target namespace is urn: followed by the value of -Awsdl-namespace.
      assertEquals("urn:zoo25", xpath(wsdl, "/*/@targetNamespace"));
      // Message parts refer to their elements with the prefix set by -Awsdl-Nnamespace-prefix.
      assertEquals("z:Feed", xpath(wsdl, "//*[local-name()='part']/@element"));
      // The -Awsdl-service-location value becomes the service address.
      assertEquals("https://zoo/sdk", xpath(wsdl, "//*[local-name()='address']/@location"));
      // one message shared by both fault types
      assertEquals(1, Collections.frequency(names(wsdl, "message"), "FaultMessage"));
      // Vet and Rest appear only because of -Awsdl-show-internal.
      assertTrue(names(wsdl, "complexType").contains("ZooVet"));
      assertTrue(names(wsdl, "operation").contains("Rest"));
      // 1.2: no _this parameter, no RuntimeFault on the operations
      assertFalse(names(wsdl, "element").contains("_this"));
      assertFalse(names(wsdl, "fault").contains("RuntimeFault"));

      // a schema alone; the namespace comes from the target version, marked internal
      run = ModelRun.run("-Axsd=zoo.xsd", "-Awsdl-show-internal=true").ok();
      // The run still succeeds but prints a warning that the model contains methods.
      assertTrue(run._output.contains("Generating XML Schema (not WSDL) but EVDATIX contains methods"));
      assertEquals("urn:internalzoo", xpath(parse(run, "zoo.xsd"), "/*/@targetNamespace"));

      // -Awsdl-service needs -Awsdl-name.
      ModelRun.run("-Awsdl-service=zoo.wsdl").failed("Required option -Awsdl-name is missing");
      // -Awsdl-name alone needs either -Awsdl-service or -Axsd.
      ModelRun.run("-Awsdl-name=Zoo").failed("Options -Awsdl-service and -Axsd are both missing.");
      // -Awsdl-compatible-with takes 1.2 but rejects 2.0.
      ModelRun.run("-Axsd=zoo.xsd", "-Awsdl-compatible-with=2.0")
              .failed("Invalid value: 2.0 for -Awsdl-compatible-with");
   }

   @Test
   public void taskMethods() throws Exception {
      // With two operations per task method, Clean and Clean_Task both appear, and the XML marks
      // clean as a task.
      ModelRun run = ModelRun.withSources(TASK, "-Atask-return-type=zoo.Job",
                                          "-Atwo-operations-for-task-methods=true",
                                          "-Awsdl-service=zoo.wsdl", "-Awsdl-name=Zoo",
                                          "-Axml=model.xml").ok();
      List<String> operations = names(parse(run, "zoo.wsdl"), "operation");
      assertTrue(operations.containsAll(Arrays.asList("Clean", "Clean_Task")));
      assertEquals("true", xpath(parse(run, "model.xml"), "//method[@name='clean']/@task"));

      // Without -Atwo-operations-for-task-methods only the Clean_Task operation is emitted.
      run = ModelRun.withSources(TASK, "-Atask-return-type=zoo.Job", "-Awsdl-service=zoo.wsdl",
                                 "-Awsdl-name=Zoo").ok();
      operations = names(parse(run, "zoo.wsdl"), "operation");
      assertTrue(operations.contains("Clean_Task"));
      assertFalse(operations.contains("Clean"));
   }

   @Test
   public void sharedWsdl() throws Exception {
      // Without -Awsdl-outputDir the service's directory is under the output root.
      ModelRun run = ModelRun.withSources(SERVICE, "-Awsdl-sharing=true",
                                          "-Awsdl-service=zoo.wsdl",
                                          "-Awsdl-interface=zooMessages.wsdl", "-Awsdl-name=Zoo",
                                          "-Awsdl-add-security-policies=true").ok();
      // Sharing splits the output under the service's directory zoo/. core-types.xsd holds the
      // evdatix base types in urn:evdatix, zoo-types.xsd the zoo types, zoo-messagetypes.xsd the
      // request types and zooMessages.wsdl the operations.
      Document core = parse(run, "zoo/core-types.xsd");
      assertEquals("urn:evdatix", xpath(core, "/*/@targetNamespace"));
      assertTrue(names(core, "complexType").containsAll(Arrays.asList(
         "ManagedObjectReference", "MethodFault", "LocalizedMethodFault")));
      Document types = parse(run, "zoo/zoo-types.xsd");
      assertEquals("urn:zoo", xpath(types, "/*/@targetNamespace"));
      assertTrue(names(types, "complexType").containsAll(Arrays.asList("ZooAnimal", "ZooZooFault")));
      assertEquals(Arrays.asList("ZooSpecies"), names(types, "simpleType"));
      assertTrue(names(parse(run, "zoo/zoo-messagetypes.xsd"), "complexType").containsAll(
         Arrays.asList("FeedRequestType", "CountRequestType", "OpenRequestType")));

      Document messages = parse(run, "zoo/zooMessages.wsdl");
      assertTrue(names(messages, "operation").containsAll(Arrays.asList("Feed", "Count", "Open")));
      // Open carries an SSO token tag, so with -Awsdl-add-security-policies its binding operation
      // refers to a policy by fragment URI.
      assertEquals("#SecPolicy_HoKToken",
                   xpath(messages, "//*[local-name()='PolicyReference' and "
                                   + "../@name='Open']/@URI"));
      // The service file keeps the name given by -Awsdl-service.
      assertEquals(Arrays.asList("ZooService"), names(parse(run, "zoo/zoo.wsdl"), "service"));

      // One WSDL file defines the policies that its bindings refer to; in 1.2 mode the fault
      // types share one message.
      run = ModelRun.withSources(concat(SERVICE, ESCAPE), "-Awsdl-sharing=true",
                                 "-Awsdl-service=zoo.wsdl", "-Awsdl-name=Zoo",
                                 "-Awsdl-add-security-policies=true",
                                 "-Awsdl-compatible-with=1.2").ok();
      Document wsdl = parse(run, "zoo/zoo.wsdl");
      // The policy is defined in the same file, with an Id that matches the fragment the bindings
      // refer to.
      assertEquals("SecPolicy_HoKToken",
                   xpath(wsdl, "/*/*[local-name()='Policy'][1]/@*[local-name()='Id']"));
      // As without sharing, 1.2 mode gives both fault types one FaultMessage.
      assertEquals(1, Collections.frequency(names(wsdl, "message"), "FaultMessage"));

      // A type of a package without a service tag is not of the zoo service.
      run = ModelRun.withSources(concat(SERVICE, Arrays.asList("den/Mat.java",
         "package den;\n@zoo.version.version1\npublic class Mat { public String color; }\n")),
         "-Ajava-vmomi=jv", "-Ajava-root-context=com.zoo").ok();
      // The Java interface job writes one file per type under java/interface/jv/ and the package
      // path. Animal of zoo is there, but Mat of den is not.
      assertTrue(run.exists("java/interface/jv/zoo/Animal.java"));
      assertFalse(run.exists("java/interface/jv/den/Mat.java"));
   }

   @Test
   public void compatXmlPerVersion() throws Exception {
      // -Aversions-compat-filename writes one file per version under Versions/previous/ and the
      // version name.
      ModelRun run = ModelRun.run("-Aversions-compat-filename=compat.xml").ok();
      Document v1 = parse(run, "Versions/previous/zoo.version.version1/compat.xml");
      assertEquals("zoo.version.version1", xpath(v1, "/model/@target"));
      // The version1 view holds only feed and, of the enum, only lion and tiger, so count and bear
      // are not part of version1.
      assertEquals(Arrays.asList("feed"), names(v1, "method"));
      assertEquals(Arrays.asList("lion", "tiger"), names(v1, "value"));
      // No id attribute is written for the versions in these files.
      assertEquals("", xpath(v1, "/model/version[@name='zoo.version.version1']/@id"));
      Document v2 = parse(run, "Versions/previous/zoo.version.version2/compat.xml");
      // version2 adds count, and methods are listed here with count before feed.
      assertEquals(Arrays.asList("count", "feed"), names(v2, "method"));
      // keeper is present in the version2 view and marked optional.
      assertEquals("true", xpath(v2, "//dataObject[@name='ZooAnimal']/property[@name='keeper']/@optional"));
   }

   @Test
   public void legacyTarget() throws Exception {
      // META does not declare dev_legacy; the target names a version beside the meta version dev.
      ModelRun run = ModelRun.withSources(concat(META, INTERNAL),
                                          "-Aver-target=zoo.version.dev_legacy",
                                          "-Axml=model.xml", "-Axml-changing-dir=changing",
                                          "-Awsdl-service=zoo.wsdl", "-Awsdl-name=Zoo",
                                          "-Awsdl-unstableDir=unstable",
                                          "-Aversions-compat-filename=compat.xml").ok();
      Document legacy = parse(run, "model.xml");
      assertEquals("zoo.version.dev_legacy", xpath(legacy, "/model/@target"));
      // The legacy model keeps both the feature type Brush and the @legacy type Comb.
      assertTrue(names(legacy, "dataObject").containsAll(Arrays.asList("ZooBrush", "ZooComb")));
      // -Axml-changing-dir adds a second model that targets dev and keeps Brush but drops Comb.
      Document changing = parse(run, "changing/model.xml");
      assertEquals("zoo.version.dev", xpath(changing, "/model/@target"));
      assertTrue(names(changing, "dataObject").contains("ZooBrush"));
      assertFalse(names(changing, "dataObject").contains("ZooComb"));
      // The main WSDL keeps Comb, while the one under -Awsdl-unstableDir has Brush and not Comb.
      assertTrue(names(parse(run, "zoo.wsdl"), "complexType").contains("ZooComb"));
      List<String> unstable = names(parse(run, "unstable/zoo.wsdl"), "complexType");
      assertTrue(unstable.contains("ZooBrush"));
      assertFalse(unstable.contains("ZooComb"));

      // one compatibility XML per version but the CHANGING one; internals shown unless RELEASED
      String previous = "Versions/previous/";
      assertFalse(run.exists(previous + "zoo.version.dev"));
      Document proposed = parse(run, previous + "zoo.version.dev_proposed/compat.xml");
      // dev_proposed shows Brush and the internal Vet, but not the legacy Comb.
      assertTrue(names(proposed, "dataObject").containsAll(Arrays.asList("ZooBrush", "ZooVet")));
      assertFalse(names(proposed, "dataObject").contains("ZooComb"));
      Document v2 = parse(run, previous + "zoo.version.version2/compat.xml");
      // version2 has neither the feature type Brush nor the internal Vet.
      assertFalse(names(v2, "dataObject").contains("ZooBrush"));
      assertFalse(names(v2, "dataObject").contains("ZooVet"));
   }

   @Test
   public void nameConflicts() throws Exception {
      // AnimalTag clashes with Animal's tag type, and Pail's wsdl name clashes with the
      // synthesized ArrayOfInt. Pen's feedAll, renamed Feed, clashes with Cage's feed.
      ModelRun run = ModelRun.withSources(Arrays.asList(
         "zoo/AnimalTag.java",
         "package zoo;\n@zoo.version.version1\npublic class AnimalTag { public String text; }\n",
         "zoo/Pail.java",
         "package zoo;\n@evdatix.wsdlName(\"ArrayOfInt\") @zoo.version.version1\n"
         + "public class Pail { public String size; }\n",
         "zoo/Pen.java",
         "package zoo;\n@zoo.version.version1\n"
         + "public interface Pen { @evdatix.wsdlName(\"Feed\") void feedAll(); }\n"),
         "-Awsdl-service=zoo.wsdl", "-Awsdl-name=Zoo");
      // Both messages must be in the output of one run, so the run goes on reporting after the
      // first error.
      run.failed("The unqualified name of the type zoo.Pail conflicts with "
                 + "the name of the synthesized type ArrayOfInt.",
                 "The operation name Feed specified by @wsdlName conflicts with the name for the method zoo.Cage.feed");
      // The optional dot accepts the tag type's name with or without a dot, for either of the two
      // names.
      assertTrue(run._output, run._output.matches(
         "(?s).*The types zoo\\.Animal\\.?Tag and zoo\\.Animal\\.?Tag have the same unqualified name\\..*"));
      // The failed run writes no WSDL.
      assertFalse(run.exists("zoo.wsdl"));

      // without @wsdlName the operation names are qualified with the type name
      run = ModelRun.withSources(Arrays.asList(
         "zoo/Pen.java",
         "package zoo;\n@zoo.version.version1\npublic interface Pen { void feed(Animal animal); }\n"),
         "-Awsdl-service=zoo.wsdl", "-Awsdl-name=Zoo");
      // Two methods that map to one operation name give only a warning, and the run still writes
      // zoo.wsdl.
      assertTrue(run._output.contains("The methods zoo.")
                 && run._output.contains("map to the same operation name."));
      List<String> operations = names(parse(run, "zoo.wsdl"), "operation");
      // Both feed methods are qualified with their type's wsdl name, while the unique Count keeps
      // its plain name.
      assertTrue(operations.containsAll(Arrays.asList("ZooCage_Feed", "ZooPen_Feed", "Count")));
      assertFalse(operations.contains("Feed"));
   }

   @Test
   public void internalRules() throws Exception {
      // Visit is public but refers to the internal Vet and has an internal property.
      ModelRun run = ModelRun.withSources(concat(INTERNAL, Arrays.asList(
         "zoo/Visit.java",
         "package zoo;\n@zoo.version.version1\n"
         + "public class Visit {\n   public Vet vet;\n   @evdatix.internal public String note;\n}\n")),
         "-Axml=model.xml");
      // Both errors are reported by the same run.
      run.failed("The type zoo.Vet is @internal, which is unacceptable in the public Data Object zoo.Visit",
                 "A property cannot be @internal");
      // The failed run writes no model file.
      assertFalse(run.exists("model.xml"));
   }
}
