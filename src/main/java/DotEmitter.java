import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

//
// Produce a dot file (graph description language suitable for graphviz)
//
public class DotEmitter extends EvdatixEmitter {
   private String _filename;

   /** Types to be included */
   private Set<String>  _includePackageNames;
   private Set<String>  _excludePackageNames;

   private boolean      _includeProperties;
   private boolean      _includeMethods;
   private boolean      _includePropertyDependencies;
   private boolean      _includeClassDependencies;

   //
   // Constructor
   //
   DotEmitter(EvdatixApf apf, String filename) {
      super(apf);
      _filename = filename;
      _includePackageNames = new HashSet<String>();
      _excludePackageNames = new HashSet<String>();
   }

   //
   // Process emitter options:
   //
   // -A include=packageName   - include packages
   // -A exclude=packageName   - exclude packages
   // -A options=p, -A options=m    - include properties, and methods
   // -A options=r              - include property dependencies
   // -A options=h              - include class dependencies
   public void processOptions() {
      // Loop through the option list to see which option is set
      for (Map.Entry<String, String> entry: _emitterOptions.entrySet() ) {
         String key = entry.getKey();
         String value = entry.getValue();
         System.out.println(key + " " + value);
         if (key.equals("include")) {
            // Several packages can be given in one value, separated by ':', e.g. "vim:evdatix" adds
            // two names.
            for (String p: value.split(":")) {
               _includePackageNames.add(p);
            }
         }
         if (key.equals("exclude")) {
            for (String p: value.split(":")) {
               _excludePackageNames.add(p);
            }
         }
         if (key.equals("options")) {
            // Option letters are tested one by one, so "pm" turns on properties and methods
            // together; unknown letters are ignored and flags are never cleared.
            if (value.indexOf('p') != -1)
               _includeProperties = true;
            if (value.indexOf('m') != -1)
               _includeMethods = true;
            if (value.indexOf('r') != -1)
               _includePropertyDependencies = true;
            if (value.indexOf('h') != -1)
               _includeClassDependencies = true;
         }
      }
   }

   //
   // Emit all defined objects to a partial dot file
   //
   public void emitObjects(ArrayList<EvdatixType.Object> objectList) {
      beginFile(_filename);
      // Print headers
      emitLine("# Generated EVDATIX dot file");
      emitLine("digraph structs {");
      indent();
      emitLine("node[fontsize=10];");

      // Print Structure Nodes
      emitLine();
      for (EvdatixType.Object object : objectList) {
         EmitNodeStructure(object);
         if (_includeClassDependencies)
            EmitClassDependency(object);
         if (_includePropertyDependencies)
            EmitPropertyDependencies(object);
      }

      // end file
      unindent();
      emitLine("}");
      endFile();
   }

   //
   // Produce node name
   //
   String GetDotName(EvdatixType.Object object)
   {
      // Graphviz node IDs cannot contain '.', so "vim.Folder" becomes "vim_Folder"; distinct names
      // differing only by '.' versus '_' would collide.
      return object.getQualifiedEvdatixType().replace('.','_');  // can't have . in name in Dot
   }

   //
   // Emit the structure of a EVDATIX type definition where box content shows its contents
   //
   void EmitNodeStructure(EvdatixType.Object object)
   {
      // Skip over filtered out objects
      if (!IsIncluded(object)) return;

      // Decide whether DataObject or ManagedObject
      String shape = (object instanceof EvdatixType.DataObject)? "record":"Mrecord";

      // Produce box content. Many cases - including
      //   - only show class name
      //   - show class name and each property, and/or each method.
      String content;
      if (!_includeProperties && !_includeMethods) {
         content = "\"<d0>" + object.getFullClassName() + "\"";
      } else {
         StringBuffer sb = new StringBuffer();
         // The class name is emitted as an escaped quote pair inside the quoted record label, and
         // takes port d0 so edges can point at the class header.
         sb.append("\"{ <d0>\\\"" + object.getFullClassName() + "\\\"" );
         // Property ports are numbered from 1 in list order; EmitPropertyDependencies counts the
         // same way, so the two loops must stay in step.
         int i = 1;
         if (_includeProperties) {
            for (EvdatixType.Property p : object.getPropertyList()) {
               sb.append("|<d");
               sb.append(i++);
               sb.append("> ");
               sb.append(formatPrefix(p.getType()));
               sb.append(" ");
               sb.append(p.getName());
            }
         }
         // Methods get no port, since no edge ever targets them; only managed objects have a
         // method list.
         if (_includeMethods && object instanceof EvdatixType.ManagedObject) {
            for (EvdatixType.Method m : ( (EvdatixType.ManagedObject) object).getMethodList()) {
               sb.append("|");
               sb.append(m.getName());
               sb.append("()");
            }
         }
         sb.append("}\"");
         content = sb.toString();
      }

      // The label string already carries its own surrounding quotes, so it is concatenated here
      // without adding any.
      emitLine(GetDotName(object) + "[label=" + content + " shape=" + shape + "];");
   }

   //
   // Emit dependency to base class
   //
   void EmitClassDependency(EvdatixType.Object object)
   {
      if (!IsIncluded(object))
         return;
      EvdatixType.Object base = object.getBaseObject();
      if (base == null || !IsIncluded(base))
         return;
      // The edge runs from the subclass to its base, and is only drawn when both ends pass the
      // package filter.
      emitLine(GetDotName(object) + " -> " + GetDotName(base) + "[arrowhead=dot]");
   }

   //
   // Emit properties that have a data object type
   //
   void EmitPropertyDependencies(EvdatixType.Object object)
   {
      // Skip over filtered out objects
      if (!IsIncluded(object)) return;

      int i=1;
      // Loop over each property and produce dependency if data or managed object type
      for (EvdatixType.Property p : object.getPropertyList()) {
         EvdatixType member = p.getType();
         if (member.isData() || member.isManaged()) {
            EvdatixType.Object t = member.getObject();
            // Nested types (those with a container) never get an edge, so links to them are
            // dropped rather than pointing at a node name.
            if (IsIncluded(t) && t.getContainer() == null) {
               // This edge points at a ":d<i>" port that exists only when properties are drawn;
               // without the 'p' option the source port is missing from the label.
               emitLine(GetDotName(object) + ":d" + i + " -> " + GetDotName(t) + ":d0;");
            }
         }
         // The counter advances for every property, not only object-typed ones, so ":d3" still
         // means the third property row.
         i++;
      }
   }

   //
   // Return true if object is to be included in the output
   //
   boolean IsIncluded(EvdatixType.Object object)
   {
      // object must be a DataObject or ManagedObject
      if (!(object instanceof EvdatixType.DataObject) && !(object instanceof EvdatixType.ManagedObject))
         return false;
      // pull out package of the object
      String packageName = object.getPackage();
      // exclude packageName which is not in include set (if non-empty) or is in exclude set
      if (!_includePackageNames.isEmpty() && ! _includePackageNames.contains(packageName))
         return false;
      // Exclusion is checked after inclusion, so a package named in both sets is left out.
      if (!_excludePackageNames.isEmpty() && _excludePackageNames.contains(packageName))
         return false;
      return true;
   }

   //
   //  Return a prefix used to denote the type.
   //
   protected String formatPrefix(EvdatixType type) {
      switch (type.getTypeId()) {
      case BOOLEAN:
         return "Bool";
      case BYTE:
         return "Byte";
      case SHORT:
         return "Short";
      case INT:
         return "Int";
      case LONG:
         return "Long";
      case FLOAT:
         return "Float";
      case DOUBLE:
         return "Double";
      case STRING:
         return "String";
      case DATETIME:
         return "DateTime";
      case TYPENAME:
         return "TypeName";
      case METHODNAME:
         return "MethodName";
      case PROPPATH:
         return "PropertyPath";
      case ANY:
         return "Any";
      case ENUM:
      case DATA:
         return formatPrefix(type.getObject());
      // A managed reference with no bound object is shown under the generic name instead of
      // recursing into null.
      case MANAGED: {
         EvdatixType.Object managedObject = type.getObject();
         if (managedObject == null)
            return "ManagedObject";
         return formatPrefix(managedObject);
      }
      // The types URI, BINARY and VOID have no prefix here and reach this branch.
      default:
         throw new RuntimeException("Invalid type");
      }
   }

   protected String formatPrefix(EvdatixType.Object object) {
      StringBuffer sb = new StringBuffer("");
      // captialize each word in the evdatix type separated by .
      for (String word : object.getQualifiedEvdatixType().split("[.]"))
         sb.append(capitalize(word));
      return sb.toString();
   }

}
