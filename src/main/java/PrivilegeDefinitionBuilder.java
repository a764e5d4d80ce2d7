/*
 * Reads a privilege definition XML file into a list of Privilege objects whose ids are dotted
 * paths built from nested group names, and also supplies a fixed list of system privilege names.
 * The root element must be <privileges>. findPrivileges recurses through <group> elements, each of
 * which needs a <name>, down to groups that hold <privilege> entries, each with a required <id>
 * and an optional <onParent>. Each loadPrivileges call clears and refills the same list instance
 * and returns it, so a later call also changes a list returned earlier.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PrivilegeDefinitionBuilder {
   public static final String PRIV_SYSTEM_ANONYMOUS = "System.Anonymous";
   public static final String PRIV_SYSTEM_VIEW = "System.View";
   public static final String PRIV_SYSTEM_READ = "System.Read";

   /**
    * The same instance is returned by every loadPrivileges call.
    */
   private ArrayList<Privilege> _privList;
   private ArrayList<String> _systemPrivs;

   PrivilegeDefinitionBuilder() {
      _privList = new ArrayList<Privilege>();

      _systemPrivs = new ArrayList<String>();
      _systemPrivs.add(PRIV_SYSTEM_ANONYMOUS);
      _systemPrivs.add(PRIV_SYSTEM_VIEW);
      _systemPrivs.add(PRIV_SYSTEM_READ);
   }

   /**
    * Returns the internal list itself, not a copy.
    */
   public ArrayList<String> systemDefinedPrivileges() {
      return _systemPrivs;
   }

   /**
    * Example:
    * <privileges><group><name>Host</name><group><name>Config</name><privilege><id>Storage</id><onParent>true</onParent></privilege></group></group></privileges>
    * yields Privilege("Host.Config.Storage", "Host.Config", true).
    */
   public ArrayList<Privilege> loadPrivileges(String xmlFileName) {
      // Parse xml defined privilege information

      if(xmlFileName == null) {
         throw new RuntimeException("Privilege definition xml file not specified");
      }

      _privList.clear();

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      Document doc;
      try {
         // Do not resolve external entities or DTDs
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         DocumentBuilder builder = factory.newDocumentBuilder();
         doc = builder.parse(new File(xmlFileName));
      }
      catch (SAXException e) {
         // Only the parser message is kept; the cause is not chained.
         throw new RuntimeException("Parse error: " + e.getMessage());
      } catch (ParserConfigurationException e) {
         throw new RuntimeException("Parse configuration error: " + e.getMessage());
      }
      catch (IOException e) {
         // I/O failures, such as a missing file, print a stack trace and are rethrown with the
         // cause attached.
         e.printStackTrace();
         throw new RuntimeException(e);
      }

      // Start looking for privilege definitions
      Element rootElem = doc.getDocumentElement();

      if(!rootElem.getNodeName().equals("privileges")) {
         throw new RuntimeException(xmlFileName + ": <privileges> node not found");
      }

      findPrivileges(rootElem, null);

      return _privList;
   }

   /**
    * parent is null only for the root element and otherwise holds the dotted path of enclosing
    * group names.
    */
   private void findPrivileges(Element node, String parent) {
      ArrayList<Element> groupList;
      ArrayList<Element> privList;

      // Find all groups under this node

      groupList = getChildElements(node, "group");
      privList = getChildElements(node, "privilege");

      // A group holding neither groups nor privileges falls through to the leaf branch and adds
      // nothing. A root with no groups throws there, because parent is still null.
      if(groupList.size() > 0) {
         if(privList.size() > 0) {
            throw new RuntimeException("A privilege group can hold either groups or "
                                      + "privileges, but not both");
         }

         // Find all its subgroups
         for(int i=0; i<groupList.size(); i++) {
            Element groupNode = groupList.get(i);
            String name = getElementValue(groupNode, "name");
            if(name == null) {
               throw new RuntimeException("Missing group name tag");
            }

            if(parent == null) {
               findPrivileges(groupNode, name);
            } else {
               // Example: group "Config" under "Host" recurses with parent "Host.Config".
               findPrivileges(groupNode, parent + "." + name);
            }
         }
      } else {
         // This is a leaf node

         if (parent == null) {
            throw new RuntimeException("Privileges must be contained in a group");
         }

         // Finally find the list of privileges
         for(int i=0; i<privList.size(); i++) {
            Element privNode = privList.get(i);
            String id = getElementValue(privNode, "id");
            if(id == null) {
               throw new RuntimeException("Missing privilege id tag");
            }

            boolean onParent = false;
            String op = getElementValue(privNode, "onParent");
            // Any value other than a case-insensitive "true", such as "yes", leaves the flag
            // false.
            if(op != null && op.equalsIgnoreCase("true")) {
               onParent = true;
            }

            String privId = parent + "." + id;
            _privList.add(new Privilege(privId, parent, onParent));
         }
      }
   }

   /**
    * Only direct child elements are matched, so a same-named element deeper in the tree is not
    * picked up here.
    */
   private ArrayList<Element> getChildElements(Element node, String elemName) {
      ArrayList<Element> children = new ArrayList<Element>();
      NodeList nodeList = node.getChildNodes();

      for(int i=0; i<nodeList.getLength(); i++) {
         Node pn = nodeList.item(i);
         if(pn.getNodeType() == Node.ELEMENT_NODE) {
            if(pn.getNodeName().equals(elemName)) {
               children.add((Element)pn);
            }
         }
      }
      return children;
   }

   /**
    * Returns null when the child is absent. It throws when the child appears more than once or
    * when its trimmed text is empty.
    */
   private String getElementValue(Element node, String elemName) {
      Element child = null;
      NodeList nodeList = node.getChildNodes();

      for(int i=0; i<nodeList.getLength(); i++) {
         Node pn = nodeList.item(i);
         if(pn.getNodeType() == Node.ELEMENT_NODE) {
            if(pn.getNodeName().equals(elemName)) {
               if(child != null) {
                  throw new RuntimeException("Multiple values for \"" + elemName + "\"");
               }
               child = (Element)pn;
            }
         }
      }

      if(child == null) return null;

      String value = child.getTextContent().trim();
      if(value.isEmpty()) {
         throw new RuntimeException("Missing value for \"" + elemName + "\"");
      }

      return value;
   }
}
