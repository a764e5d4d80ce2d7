import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.type.VoidType;
import com.sun.mirror.util.SimpleDeclarationVisitor;
import com.sun.mirror.util.SimpleTypeVisitor;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import evdatix.link;
import evdatix.optional;

/**
 * Writes one XML document describing the model for the target version:
 * its versions, data objects, managed objects and enums, in alphabetical
 * order so that documents of different runs or versions can be diffed.
 * Started by -Axml=FILE (options -Axml-*) and, per earlier version, by
 * -Aversions-compat-filename=FILE.
 */
public class XMLGenerator extends BaseXMLGenerator {
   /**
    * The name of the file written into #_outputDirPath.
    */
   private String _fileName;

   /**
    * Whether the versions are written with their version ids.
    */
   private boolean _emitVersionIdRefs;

   /**
    * Constructor reading the generator's options; keys that are not its
    * own are ignored, as the compatibility pass hands over the -Aversions-*
    * map.
    *
    * @param env      the annotation processing environment
    * @param apf      the EVDATIX annotation processing framework
    * @param options  the options: "" (file name), "output-dir",
    *                 "changing-dir", "show-internal-decls",
    *                 "emit-version-id-refs"
    */
   public
   XMLGenerator(
      AnnotationProcessorEnvironment env,
      EvdatixApf apf,
      Map<String, String> options
   ) {
      super(env, apf);
      // The empty key carries the file name; it must be set, as a null child name makes new File
      // throw NullPointerException in generateModel.
      _fileName = options.get("");
      _outputDirPath = options.get("output-dir");
      // The key name is not fixed by any caller; "changing-dir" follows -Awsdl-unstableDir.
      _changingDirPath = options.get("changing-dir");
      // parseBoolean gives false for null, so internal declarations stay hidden unless the option
      // is "true", in any case.
      _hideInternalDecls = !Boolean.parseBoolean(options.get("show-internal-decls"));
      // Ids are written unless turned off, as only the compatibility pass sets the key (to false).
      String emitVersionIdRefs = options.get("emit-version-id-refs");
      // An absent key means true; any value other than "true", ignoring case, turns the ids off.
      _emitVersionIdRefs =
         emitVersionIdRefs == null || Boolean.parseBoolean(emitVersionIdRefs);
   }

   @Override
   public void
   process() {
      // Clear error count for this invocation of the annotation processor.
      _errorCount = 0;

      // Check for EVDATIX declarations in violation of restrictions and
      // collect up declarations of interest.
      CheckAndCollectVisitor checkAndCollectVisitor =
         new CheckAndCollectVisitor();
      checkAndCollectVisitor.InitCheckAndCollectVisitor(sourceOrderComparator);
      for (TypeDeclaration decl : _env.getTypeDeclarations()) {
         // Annotation types are skipped; the version declarations are annotation types and reach
         // the document only through emitVersions.
         if (!(decl instanceof AnnotationTypeDeclaration)) {
            decl.accept(checkAndCollectVisitor);
         }
      }

      // Check for conflicts among type names and method names
      checkForTypeNameConflicts();
      checkForMethodNameConflicts();

      // Any error found above suppresses the whole document; no file is created.
      if (_errorCount == 0) {
         generateModel();
      }
   }

   /**
    * Writes the XML document.
    */
   private void
   generateModel() {
      // Starts from zero so the balance check at the end covers only this document.
      _indentationLevel = 0;
      PrintWriter out =
         _evdatixApf.createTextFile(new File(_outputDirPath, _fileName));
      emitIndentedLine(out, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
      emitIndentedLine(out, "<model%s>",
                       attribute("target", VersionUtil.getTargetVersion().getName()));
      indent();

      emitVersions(out);

      GenerateModelVisitor visitor = new GenerateModelVisitor(out);
      // Alphabetical order keeps documents of different runs diffable.
      for (TypeDeclaration decl : sortedSet(alphaOrderTypeComparator,
                                            _env.getTypeDeclarations())) {
         if (!(decl instanceof AnnotationTypeDeclaration) &&
             shouldGenerateFor(decl, decl)) {
            decl.accept(visitor);
         }
      }

      unindent();
      emitIndentedLine(out, "</model>");
      out.close();
      // Every indent needs its unindent; the check runs after close, so an unbalanced document is
      // still written before the throw.
      if (_indentationLevel != 0) {
         throw new IllegalStateException("non-zero indentation level");
      }
   }

   /**
    * Writes the versions the target version includes (its ancestors and
    * itself), ordered by name.
    *
    * @param out  the PrintWriter for output
    */
   private void
   emitVersions(
      PrintWriter out
   ) {
      // getVersions is ordered by ancestor count; the TreeMap re-orders by name.
      Map<String, Version> versions = new TreeMap<String, Version>();
      for (Version version : VersionUtil.getVersions()) {
         // Includes the target itself, since isAncestor is reflexive.
         if (VersionUtil.isAncestorTargetVersion(version)) {
            versions.put(version.getName(), version);
         }
      }
      for (Version version : versions.values()) {
         String id = "";
         // With ids turned off, or without a version id, the attribute is left out entirely.
         if (_emitVersionIdRefs && version.getVersionId() != null) {
            id = attribute("id", version.getVersionId());
         }
         emitIndentedLine(out, "<version%s%s%s/>",
                          attribute("name", version.getName()),
                          attribute("wsdlName", version.getWsdlName()),
                          id);
      }
   }

   /**
    * Writes one element per data object, managed object and enum.
    */
   private class GenerateModelVisitor extends SimpleDeclarationVisitor {
      private final PrintWriter _out;

      GenerateModelVisitor(
         PrintWriter out
      ) {
         _out = out;
      }

      /**
       * A class is a data object; its fields are its properties.
       */
      @Override
      public void
      visitClassDeclaration(
         ClassDeclaration decl
      ) {
         emitIndentedLine(_out, "<dataObject%s%s>",
                          attribute("name", schemaTypeName(decl)),
                          baseAttribute(decl));
         indent();
         for (FieldDeclaration fdecl :
                 sortedDeclarations(decl.getFields(), alphaOrderComparator)) {
            if (shouldGenerateFor(fdecl, decl) && !EvdatixApf.shouldSkip(fdecl)) {
               emitTypedElement(_out, "property", fdecl, fdecl.getType());
            }
         }
         unindent();
         emitIndentedLine(_out, "</dataObject>");
      }

      /**
       * An interface is a managed object; its methods are its properties
       * and its methods.
       */
      @Override
      public void
      visitInterfaceDeclaration(
         InterfaceDeclaration decl
      ) {
         emitIndentedLine(_out, "<managedObject%s%s>",
                          attribute("name", schemaTypeName(decl)),
                          baseAttribute(decl));
         indent();
         // A list, not sortedDeclarations: overloads share a simple name and would collapse.
         List<MethodDeclaration> methods =
            new ArrayList<MethodDeclaration>(decl.getMethods());
         // Collections.sort is stable, so overloads keep the order getMethods gives them.
         Collections.sort(methods, alphaOrderComparator);
         for (MethodDeclaration mdecl : methods) {
            // Two passes: all properties first, then all other methods, each in alphabetical
            // order.
            if (shouldGenerateFor(mdecl, decl) && methodIsProperty(mdecl)) {
               emitTypedElement(_out, "property", mdecl, mdecl.getReturnType());
            }
         }
         for (MethodDeclaration mdecl : methods) {
            if (shouldGenerateFor(mdecl, decl) && !methodIsProperty(mdecl)) {
               emitMethod(mdecl, decl);
            }
         }
         unindent();
         emitIndentedLine(_out, "</managedObject>");
      }

      @Override
      public void
      visitEnumDeclaration(
         EnumDeclaration decl
      ) {
         emitIndentedLine(_out, "<enum%s>", attribute("name", schemaTypeName(decl)));
         indent();
         for (EnumConstantDeclaration edecl :
                 sortedDeclarations(decl.getEnumConstants(), alphaOrderComparator)) {
            if (shouldGenerateFor(edecl, decl)) {
               emitIndentedLine(_out, "<value%s/>", attribute("name", evdatixName(edecl)));
            }
         }
         unindent();
         emitIndentedLine(_out, "</enum>");
      }

      /**
       * Writes a method with its parameters in signature order, its return
       * type (none for void) and its faults.
       */
      private void
      emitMethod(
         MethodDeclaration decl,
         TypeDeclaration contextClass
      ) {
         emitIndentedLine(_out, "<method%s%s>",
                          attribute("name", evdatixName(decl)),
                          flag("task", isTaskMethod(decl)));
         indent();
         // Parameters keep declaration order, as it is the signature order.
         for (ParameterDeclaration pdecl : decl.getParameters()) {
            if (shouldGenerateFor(pdecl, contextClass)) {
               emitTypedElement(_out, "param", pdecl, pdecl.getType());
            }
         }
         // A void method gets no return element.
         if (!(decl.getReturnType() instanceof VoidType)) {
            emitTypedElement(_out, "return", decl, decl.getReturnType());
         }
         for (ReferenceType fault :
                 sortedSet(alphaOrderTypeMirrorComparator, decl.getThrownTypes())) {
            emitIndentedLine(_out, "<fault%s/>", attribute("type", typeName(fault)));
         }
         unindent();
         emitIndentedLine(_out, "</method>");
      }
   }

   /**
    * Writes an empty element for a property, parameter or return value with
    * its type and flags; a return value has no name.
    *
    * @param out      the PrintWriter for output
    * @param element  the element name
    * @param decl     the declaration carrying the annotations
    * @param type     the declared type
    */
   private void
   emitTypedElement(
      PrintWriter out,
      String element,
      Declaration decl,
      TypeMirror type
   ) {
      String name = "";
      // Only a return element goes without a name attribute.
      if (!element.equals("return")) {
         name = attribute("name", evdatixName(decl));
      }
      // Attributes always come in this order: name, type, optional, array, link; unset flags are
      // omitted.
      emitIndentedLine(out, "<%s%s%s%s%s%s/>",
                       element,
                       name,
                       attribute("type", typeName(type)),
                       flag("optional", decl.getAnnotation(optional.class) != null),
                       flag("array", type instanceof ArrayType),
                       flag("link", decl.getAnnotation(link.class) != null));
   }

   /**
    * Returns the base attribute naming the model's base object of a type,
    * or "" for a root type.
    *
    * @param decl  the type declaration
    *
    * @return  the attribute text
    */
   private String
   baseAttribute(
      TypeDeclaration decl
   ) {
      EvdatixType.Object base = _evdatixApf.getObject(decl).getBaseObject();
      // A root type gets no base attribute at all.
      if (base == null) {
         return "";
      }
      return attribute("base", schemaTypeName(base.getTypeDeclaration()));
   }

   /**
    * Returns the name of a type: the XML Schema type of primitives, String
    * and the built-in scalars, the schema type name of any other declared
    * type; an array gives its component's name.
    *
    * @param type  the type
    *
    * @return  the type name
    */
   private String
   typeName(
      TypeMirror type
   ) {
      class TypeNameVisitor extends SimpleTypeVisitor {
         String _result;

         @Override
         public void
         visitPrimitiveType(
            PrimitiveType t
         ) {
            // A primitive kind missing from the map yields null.
            _result = _primitiveTypeMap.get(t.getKind());
         }

         @Override
         public void
         visitDeclaredType(
            DeclaredType t
         ) {
            // Property paths, type names and method names are written as strings, like String.
            if (_stringMirror.equals(t) || _propertyPathMirror.equals(t)
                || _typeNameMirror.equals(t) || _methodNameMirror.equals(t)) {
               _result = "xsd:string";
            } else if (_anyMirror.equals(t)) {
               _result = "xsd:anyType";
            } else if (_dateTimeMirror.equals(t)) {
               _result = "xsd:dateTime";
            } else if (_uriMirror.equals(t)) {
               _result = "xsd:anyURI";
            } else if (_binaryMirror.equals(t)) {
               _result = "xsd:base64Binary";
            } else {
               _result = schemaTypeName(t.getDeclaration());
            }
         }

         @Override
         public void
         visitArrayType(
            ArrayType t
         ) {
            // Recurses to the innermost component, so int[][] gives the name of int;
            // emitTypedElement adds the array flag separately.
            t.getComponentType().accept(this);
         }
      }

      TypeNameVisitor visitor = new TypeNameVisitor();
      type.accept(visitor);
      // Stays null if no override above sets it.
      return visitor._result;
   }

   /**
    * Returns the text of an attribute, with a leading space.
    *
    * @param name   the attribute name
    * @param value  the unescaped value
    *
    * @return  the attribute text
    */
   private static String
   attribute(
      String name,
      String value
   ) {
      // The leading space lets callers concatenate attributes directly into format strings such as
      // "<model%s>".
      return " " + name + "=\"" + escape(value) + "\"";
   }

   /**
    * Returns the text of a flag attribute set to "true", or "" if unset.
    *
    * @param name  the attribute name
    * @param set   whether the flag is set
    *
    * @return  the attribute text
    */
   private static String
   flag(
      String name,
      boolean set
   ) {
      // An unset flag is omitted, never written as false.
      return set ? attribute(name, "true") : "";
   }

   /**
    * Escapes the XML special characters of an attribute value.
    *
    * @param value  the value
    *
    * @return  the escaped value
    */
   private static String
   escape(
      String value
   ) {
      // value must not be null; value.length() throws NullPointerException.
      StringBuilder escaped = new StringBuilder(value.length());
      for (char c : value.toCharArray()) {
         // Apostrophes pass unescaped, which holds because attribute() always wraps values in
         // double quotes.
         switch (c) {
         case '&':
            escaped.append("&amp;");
            break;
         case '<':
            escaped.append("&lt;");
            break;
         case '>':
            escaped.append("&gt;");
            break;
         case '"':
            escaped.append("&quot;");
            break;
         default:
            escaped.append(c);
         }
      }
      return escaped.toString();
   }
}
