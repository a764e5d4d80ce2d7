import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.MemberDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.MirroredTypeException;
import com.sun.mirror.util.SimpleDeclarationVisitor;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import evdatix.internal;
import evdatix.internalBefore;
import evdatix.task;
import evdatix.undocumented;

/**
 * Represents a utility class for emitters.
 *
 */
public class EmitterUtils {
   /**
    * Returns the first word found within s[index0] and s[index1-1]. If nothing can be found,
    * and index0 >= s.length(), returns "". Otherwise, returns s[index0, index1-1].
    *
    * @param s      The string to process
    * @param index0 Starting index
    * @param d      The delimiter
    * @return s.substring(index0, index1)
    */
   public static String firstWord(String s, int index0, String d) {
      // A delimiter found at or after index0 ends the word; e.g. ("a.b.c", 2, ".") gives "b".
      int index1 = s.indexOf(d, index0);

      if (index1 != -1) {
         return s.substring(index0, index1);
      } else if (index0 < s.length()) {
         return s.substring(index0);
      }
      return "";
   }

   /**
    * Returns the first word in s using the delimiter d.  A word is a contiguous number of characters up to the delimiter.
    *
    * @param s  - the string to process
    * @param d  - the delimiter
    * @return the first word
    */
   public static String firstWord(String s, String d) {
      int index = s.indexOf(d);
      if (index != -1) {
         return s.substring(0, index);
      }
      return s;
   }

   /**
    * Returns the string with the first word removed.  A word is a contiguous number of characters up
    * to the delimiter d.  The first word is also copied into the output buffer.
    *
    * @param s  the string to process
    * @param d  the delimiter
    * @param b  the output buffer
    * @return remainder of the string after the first word
    */
   public static String removeFirstWord(String s, String d, StringBuffer b) {
      b.setLength(0);
      int index = s.indexOf(d);
      if (index != -1) {
         b.append(s.substring(0, index));
         // Skips exactly one character after the match, so this assumes a one-character delimiter.
         return s.substring(index + 1);
      } else {
         b.append(s);
         return "";
      }
   }

   /**
    * Returns the last word in the string s.
    *
    * @param s  the string to process
    * @return last word in the string
    */
   public static String lastWord(String s, String d) {
      int lastIndex = s.lastIndexOf(d);
      if (lastIndex == -1) {
         return s;
      }
      // The +1 also assumes a one-character delimiter; e.g. ("a.b.c", ".") gives "c".
      return s.substring(lastIndex + 1);
   }

   /**
    * Returns the last word in the string s.
    *
    * @param s  the string to process
    * @return last word in the string
    */
   public static String lastWord(String s, String d[]) {
      int lastIndex = -1;
      for (String i : d) {
         // This keeps the rightmost position of any of the delimiters, e.g. {".", "$"} on "a.b$c"
         // gives "c".
         lastIndex = ((lastIndex > s.lastIndexOf(i)) ? lastIndex : s.lastIndexOf(i));
      }
      if (lastIndex == -1) {
         return s;
      }
      return s.substring(lastIndex + 1);
   }

   /**
    * Returns the string without its last word.
    *
    * @param s  the string to process
    * @return string without its last word
    */
   public static String removeLastWord(String s, String d) {
      int lastIndex = s.lastIndexOf(d);
      if (lastIndex == -1) {
         // With no delimiter the whole string counts as the last word, so nothing is left.
         return "";
      }
      return s.substring(0, lastIndex);
   }

   /**
    * Returns the string without its last word and computed last word in b.
    * If there's no delimiter, the last word is the whole string.
    *
    * @param s  the string to process
    * @param d  delimiter
    * @param b  output buffer
    * @return string without its last word
    */
   public static String removeLastWord(String s, String d, StringBuffer b) {
      b.setLength(0);
      int lastIndex = s.lastIndexOf(d);
      if (lastIndex == -1) {
         b.append(s);
         return "";
      }
      b.append(s.substring(lastIndex + 1));
      return s.substring(0, lastIndex);
   }

   /**
    * Helper method to determine if an object contains a nested type with the specified name
    * (which may, of course, be local, or base, or heaven forfend, both).
    */
   public static boolean containsNestedTypeOfName(EvdatixType.Object object, String name) {
      return nestedTypeByName(object, name) != null;
   }

   public static EvdatixType.Object conflictingContainerNestedType(EvdatixType.Object object) {
      EvdatixType.Object container = object.getContainer();
      // Only the container's base chain is searched, not the container itself, so this finds a
      // same-named nested type inherited by the container.
      return nestedTypeByName(container == null ? null : container.getBaseObject(), object.getClassName());
   }

   /**
    * Returns a string with it's first character lowered.
    */
   public static String uncapitalize(String s) {
      if (s != null && !s.isEmpty())
         s = Character.toLowerCase(s.charAt(0)) + s.substring(1);
      return s;
   }

   /**
    * Returns path with a leading relativeName followed by separator removed, if present.
    */
   public static String relativePath(String relativeName, String path, String separator) {
      // An empty relativeName leaves the path unchanged rather than stripping a leading separator.
      if (relativeName.length() > 0) {
         String s = relativeName + separator;
         if (path.startsWith(s))
            path = path.substring(s.length());
      }
      return path;
   }

   /**
    * Iterate through an object and all of its nested types, breadth first.
    */
   public static Iterable<EvdatixType.Object> allNestedTypes(final EvdatixType.Object object) {
      // Each call to iterator() starts a fresh traversal, so the result can be looped over more
      // than once.
      return new Iterable<EvdatixType.Object>() {
         public Iterator<EvdatixType.Object> iterator() {
            return new NestedTypeIterator(object);
         }
      };
   }

   /**
    * Determine whether an object represents a nested type.
    */
   public static boolean isNestedType(EvdatixType.Object object) {
      return object != null && object.getContainer() != null;
   }

   /**
    * Determines whether an object is a managed object or contains a nested
    * type that is.
    */
   public static boolean isConstitutionallyManaged(EvdatixType.Object object) {
      // Recurses depth first through nested types and stops at the first managed one found.
      if (object.getKind() == EvdatixType.Object.Kind.ManagedObject)
         return true;
      for (EvdatixType.Object nested : object.getNestedList()) {
         if (isConstitutionallyManaged(nested)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Indicates whether this datatype is an "empty" type (has no properties or
    * nested types, and its base type, if any, is empty as well).
    */
   public static boolean isEmptyDataType(EvdatixType.Object dataType) {
      return dataType.getKind() == EvdatixType.Object.Kind.DataObject &&
            !dataType.hasProperties() &&
            dataType.getNestedList().size() == 0 &&
            (dataType.getBaseObject() == null || isEmptyDataType(dataType.getBaseObject()));
   }

   /**
    * Find a nested type with the specified name, also searching the base objects.
    */
   public static EvdatixType.Object nestedTypeByName(EvdatixType.Object object, String name) {
      if (object == null)
         return null;

      for (EvdatixType.Object nested : object.getNestedList()) {
         if (nested.getClassName().equals(name)) {
            return nested;
         }
      }
      return nestedTypeByName(object.getBaseObject(), name);
   }

   /**
    * Check whether a class has a property with the specified name.
    */
   public static EvdatixType.Property propertyByName(EvdatixType.Object object, String name) {
      for (EvdatixType.Property prop : object.getPropertyList()) {
         if (prop.getName().equals(name))
            return prop;
      }
      // Local properties take precedence over base properties of the same name.
      if (object.getBaseObject() != null)
         return propertyByName(object.getBaseObject(), name);
      return null;
   }

   // -----------------------------------------------------------------------
   // Helper functions.
   // -----------------------------------------------------------------------
   private static Version getInternalBefore(
      Declaration decl,
      TypeDeclaration anchor,
      EvdatixApf apf)
   {
      Version version = null;
      internalBefore ibefore = decl.getAnnotation(internalBefore.class);
      if (ibefore != null) {
         try {
            // Reading a Class-valued annotation member under the mirror API throws instead of
            // returning; the exception carries the type's qualified name.
            ibefore.value();  // throws MirroredTypeException
         } catch (MirroredTypeException e) {
            String typeName = e.getQualifiedName();
            // The annotation's default type marks an explicit void-like argument, which is
            // rejected outright.
            if (typeName.equals("java.lang.annotation.Annotation")) {
               throw new RuntimeException("@internalBefore(void) is invalid");
            }
            version = VersionUtil.getVersion(typeName);
         }
      }
      return version;
   }

   private static boolean declIsUndocumented(
      Declaration decl)
   {
      return decl.getAnnotation(undocumented.class) != null;
   }

   public static boolean declIsInternal(
      Declaration decl,
      TypeDeclaration anchor,
      EvdatixApf apf)
   {
      Version targetVersion = VersionUtil.getTargetVersion();
      if (decl.getAnnotation(internal.class) != null)
         return true;
      Version internalBefore = getInternalBefore(decl, anchor, apf);
      // Without a target version, @internalBefore has no effect; only @internal alone counts.
      return ((targetVersion != null && internalBefore != null)
            && !VersionUtil.isAncestor(targetVersion, internalBefore));
   }

   public static boolean shouldEmit(
      Declaration decl,
      TypeDeclaration ref,
      final EvdatixApf evdatixApf,
      boolean excludeInternal,
      boolean excludeUndocumented)
   {
      final Version targetVersion = VersionUtil.getTargetVersion();
      // Internal and undocumented checks happen before the version check, so they apply even
      // without a target version.
      if (declIsInternal(decl, ref, evdatixApf) && excludeInternal) {
         // Annotated using @internal or @internalBefore with non-target version
         return false;
      }

      if (((declIsUndocumented(decl) && excludeUndocumented))) {
         return false;
      }

      // With no target version every remaining declaration is emitted.
      if (targetVersion == null) {
         return true;
      }

      class ShouldGenerateForVistor extends SimpleDeclarationVisitor {
         boolean _result;

         public void visitMemberDeclaration(MemberDeclaration  memberDecl) {
            Version version = evdatixApf.getDeclarationVersion(memberDecl, ref);

            // A member with no own version inherits the version of its declaring type.
            if (version == null) {
               EvdatixType.Object owningObject = evdatixApf.getObject(memberDecl.getDeclaringType());
               _result = VersionUtil.isAncestor(targetVersion, owningObject.getVersion());
            } else {
               _result = VersionUtil.isAncestor(targetVersion, version);
            }
         }

         public void visitParameterDeclaration(ParameterDeclaration paramdecl) {
            Version version = evdatixApf.getDeclarationVersion(paramdecl, ref);

            if (version == null) {
               // An unversioned parameter is always emitted.
               _result = true;
            } else {
               _result = VersionUtil.isAncestor(targetVersion, version);
            }
         }

         public void visitTypeDeclaration(TypeDeclaration typeDecl) {
            // Non-EVDATIX types are never emitted while a target version is set.
            if (!EvdatixApf.isEvdatixType(typeDecl)) {
               _result = false;
            } else {
               Version version = evdatixApf.getObject(typeDecl).getVersion();
               _result = VersionUtil.isAncestor(targetVersion, version);
            }
         }
      }
      ShouldGenerateForVistor vistor = new ShouldGenerateForVistor();
      decl.accept(vistor);
      // Declarations that match no visit method leave the result at its default false.
      return vistor._result;
   }

   // -----------------------------------------------------------------------
   // Helper classes.
   // -----------------------------------------------------------------------
   // Simple line writer class with indentation to keep emitters neat
   public static class LinePrinter {
      // Writer to decide which stream to write out the lines
      private PrintWriter _writer;

      // The current indentation
      private StringBuffer _indentation = new StringBuffer();

      // Platform end of line string
      private final String EOL = System.getProperty("line.separator");

      // Amount of indentation to apply (3 spaces)
      private final String _unitIndentation = "   ";

      // cache the length so we only need to compute once
      private final int  _unitIndentationLength = _unitIndentation.length();

      //------------------------------------------------------------------------
      // Constructor
      //------------------------------------------------------------------------
      LinePrinter(PrintWriter writer) {
         _writer = writer;
      }

      //------------------------------------------------------------------------
      // Indentation functions
      //------------------------------------------------------------------------
      public void indent() {
         _indentation.append(_unitIndentation);
      }

      public void unindent() {
         // Calling unindent more often than indent makes the length negative and throws.
         _indentation.setLength(_indentation.length() - _unitIndentationLength);
      }

      //------------------------------------------------------------------------
      // Text functions
      //------------------------------------------------------------------------
      public void emit() {
         emit("");
      }

      // Emit a line with the current indentation
      public void emit(String s) {
         // Blank lines are written with the indentation too, leaving trailing spaces.
         String line = _indentation + s + EOL;
         _writer.print(line);
      }

      public void close()  {
         _writer.close();
      }
   }

   // Helper class consolidates formatting functions needed for WSDL generation
   public static class WsdlFormatter {
      AnnotationProcessorEnvironment _env;

      /** To track how many operations have the same name */
      private Map<String, Set<MethodDeclaration>> _operations;

      // Constructor grabs the env
      public WsdlFormatter(AnnotationProcessorEnvironment env) {
         _env = env;
         _operations = new HashMap<String, Set<MethodDeclaration>>();
      }

      public String schemaTypeName(TypeDeclaration decl) {
         return BaseXMLGenerator.schemaTypeName(_env, decl);
      }

      /**
       * All methods must be collected before names are requested, since the count per name decides
       * whether a prefix is needed.
       */
      public void collectMethod(MethodDeclaration meth) {
         String name = capitalizedWsdlName(meth);
         Set<MethodDeclaration> methodSet = _operations.get(name);
         if (methodSet == null) {
            methodSet = new HashSet<MethodDeclaration>(1);
            methodSet.add(meth);
            _operations.put(name, methodSet);
         } else {
            methodSet.add(meth);
         }
      }

      public String wsdlOperationName(MethodDeclaration meth) {
         String name = capitalizedWsdlName(meth);
         Set<MethodDeclaration> methodSet = _operations.get(name);
         // The "_Task" suffix is added after the lookup, so counting uses the name without it.
         if (meth.getAnnotation(task.class) != null) {
            name += "_Task";
         }
         // A unique name stays bare; a shared one gets the declaring type's schema name, e.g.
         // "Folder_CreateVM_Task".
         if (methodSet == null || methodSet.size() == 1) {
            return name;
         }
         String className = schemaTypeName(meth.getDeclaringType());
         return className + '_' + name;
      }

      public static boolean classIsManagedObjectType(ClassDeclaration cdecl) {
         return BaseXMLGenerator.classIsManagedObjectType(cdecl);
      }

      public static boolean methodIsProperty(MethodDeclaration meth) {
         return BaseXMLGenerator.methodIsProperty(meth);
      }

      public static boolean declIsInternal(Declaration decl) {
         return decl.getAnnotation(internal.class) != null;
      }

      private static StringBuilder capitalize(String s) {
         return BaseXMLGenerator.capitalize(s);
      }

      public static String capitalizedWsdlName(MethodDeclaration meth) {
         return BaseXMLGenerator.capitalizedEvdatixName(meth);
      }
   }

   public static String evdatixTypeName(EvdatixType t) {
      String name;
      switch (t.getTypeId()) {
      case BOOLEAN:
         name = "boolean";
         break;
      case BYTE:
         name = "byte";
         break;
      case SHORT:
         name = "short";
         break;
      case INT:
         name = "int";
         break;
      case LONG:
         name = "long";
         break;
      case FLOAT:
         name = "float";
         break;
      case DOUBLE:
         name = "double";
         break;
      case STRING:
         name = "string";
         break;
      case DATETIME:
         name = "evdatix.DateTime";
         break;
      case TYPENAME:
         name = "evdatix.TypeName";
         break;
      case METHODNAME:
         name = "evdatix.MethodName";
         break;
      case PROPPATH:
         name = "evdatix.PropertyPath";
         break;
      case URI:
         name = "evdatix.URI";
         break;
      case BINARY:
         name = "evdatix.Binary";
         break;
      case ANY:
         name = "anyType";
         break;
      case VOID:
         name = "void";
         break;
      case ENUM:
      case DATA:
      case MANAGED:
         EvdatixType.Object object = t.getObject();
         if (object != null) {
            name = object.getQualifiedEvdatixType();
         } else {
            // An object-kind type with no bound object falls back to a generic base name; ENUM
            // lands on the managed one as it is not data.
            name = t.isData() ? "evdatix.DataObject" : "evdatix.ManagedObject";
         }
         break;
      default:
         throw new RuntimeException("Unexpected object type");
      }
      // Arrays share their element's name with "[]" appended.
      if (t.isArray()) {
         name += "[]";
      }
      return name;
   }
}
