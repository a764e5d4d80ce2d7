/*
 * Builds a DOM document rooted at an evdatix element and writes it to one file through an identity
 * Transformer. emitObjects walks each object depth first, with nested types before their owner.
 * Only managed types get an element: a managedObject holding a name, a wsdlName, an optional base
 * and one property element per property. Indentation is not left to the transformer; beginTag,
 * endTag and valueTag insert whitespace text nodes themselves, using a stack of parent nodes and a
 * depth counter that must stay balanced. The file is written directly on every run, with no
 * content comparison.
 */
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import evdatix.ManagedObject;

/**
 * Transforms internal representation to XML typeinfo form.
 */
public class XMLTypeInfoEmitter extends EvdatixEmitter {
   /**
    * These are separate from the base class's private fields of the same names; beginFile is never
    * called here.
    */
   private final String _filename;
   private Document _doc;
   private Stack<Node> _nodeStack;
   private Node _curNode;
   private int _indent = 0;

   XMLTypeInfoEmitter(EvdatixApf apf, String filename) {
      super(apf);
      _filename = filename;
      try {
         _doc = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder()
                    .newDocument();
      } catch (ParserConfigurationException pce) {
         throw new RuntimeException("Parse configuration error: " + pce.getMessage());
      }
      _curNode = _doc.createElement("evdatix");
      _doc.appendChild(_curNode);
      _nodeStack = new Stack<Node>();
      appendNewline();
      // Depth 1 indents each top-level child of the root by three spaces. The root is never closed
      // with endTag, so its closing tag follows the last newline with no indent.
      ++_indent;
   }

   private void appendIndent() {
      StringBuilder sb = new StringBuilder();
      for (int i=0; i<_indent*3; ++i) {
         sb.append(" ");
      }
      Text t = _doc.createTextNode(sb.toString());
      _curNode.appendChild(t);
   }

   private void appendNewline() {
      Text t = _doc.createTextNode("\n");
      _curNode.appendChild(t);
   }

   /**
    * The indent goes into the parent before the new element and the newline goes inside it, so the
    * children start on a fresh line. At depth 1 this gives three spaces, then <managedObject>,
    * then children at six spaces.
    */
   private void beginTag(String tagName) {
      appendIndent();
      Element e = _doc.createElement(tagName);
      _curNode.appendChild(e);
      _nodeStack.push(_curNode);
      _curNode = e;
      appendNewline();
      ++_indent;
   }

   /**
    * The indent is appended while still inside the element, which places it before the closing
    * tag. The newline is appended after popping, so it follows the closing tag in the parent. Each
    * call needs an earlier beginTag, or pop throws EmptyStackException.
    */
   private void endTag() {
      --_indent;
      appendIndent();
      _curNode = _nodeStack.pop();
      appendNewline();
   }

   private void valueTag(String tagName, String value) {
      Node n = _doc.createElement(tagName);
      n.appendChild(_doc.createTextNode(value));
      appendIndent();
      _curNode.appendChild(n);
      appendNewline();
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects) {
      for (EvdatixType.Object o : objects) {
         processObject(o);
      }
      try {
         Transformer t = TransformerFactory.newInstance().newTransformer();
         DOMSource s = new DOMSource(_doc);
         // The stream is closed even if transform throws; the wrapping exception keeps only the
         // message.
         OutputStream os = new FileOutputStream(_filename);
         try {
            StreamResult r = new StreamResult(os);
            t.transform(s, r);
         } finally {
            os.close();
         }
      }
      catch (Exception e) {
         throw new RuntimeException("XML transform error: " + e.getMessage());
      }
   }

   private void processObject(EvdatixType.Object o) {
      // Nested types are processed first
      for (EvdatixType.Object nested : o.getNestedList()) {
         processObject(nested);
      }

      if (o instanceof EvdatixType.ManagedObject) {
         processManagedObject((EvdatixType.ManagedObject)o);
      }
   }

   private void processManagedObject(EvdatixType.ManagedObject m)
   {
      beginTag("managedObject");
      valueTag("name", m.getQualifiedEvdatixType());
      valueTag("wsdlName", m.getWsdlName());
      EvdatixType.ManagedObject base = (EvdatixType.ManagedObject)m.getBaseObject();
      // Base is omitted when absent or when it is the root ManagedObject class; the cast throws
      // ClassCastException for a non-managed base.
      if (base != null && !base.getQualifiedEvdatixType().equals(ManagedObject.class.getName())) {
         valueTag("base", base.getQualifiedEvdatixType());
      }
      for (EvdatixType.Property p : m.getPropertyList()) {
         beginTag("property");
         valueTag("name", p.getName());
         valueTag("wsdlName", p.getWsdlName());
         String pid = p.getPrivilegeId();
         if (null == pid) {
            pid = "System.Read";
         }
         valueTag("privilege", pid);
         endTag();
      }
      endTag();
   }
}
