import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.Filer;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import evdatix.DataObject;
import evdatix.ManagedObject;
import evdatix.MethodFault;
import evdatix.RuntimeFault;

public abstract class EvdatixEmitter {
   public abstract void emitObjects(ArrayList<EvdatixType.Object> objects);

   protected final EvdatixApf _evdatixApf;
   protected final AnnotationProcessorEnvironment _env;
   protected final ServiceUtil _serviceUtil;
   protected final Map<String, String> _emitterOptions;

   private final String _eol;
   private final Filer _filer;

   private boolean _hideInternalDecls = true;
   private boolean _hideUndocumentedDecls = true;

   private int _indent = 0;
   private String _filename = null;
   private StringBuilder _buffer = null;

   private boolean _newline = true;
   private boolean _gap = true;

   EvdatixEmitter(EvdatixApf apf) {
      _evdatixApf = apf;
      _env = _evdatixApf.getApfEnvironment();
      _serviceUtil = _evdatixApf.getServiceUtil();
      // Options are looked up by the concrete subclass, so every emitter type has its own option
      // map.
      _emitterOptions = _evdatixApf.getEmitterOptions(this.getClass());
      _eol = "\n";
      _filer = _env.getFiler();
   }

   /**
    * This constructor leaves a file open; the subclass must call endFile before beginning another.
    */
   EvdatixEmitter(EvdatixApf apf, String filename) {
      this(apf);
      beginFile(filename);
   }

   /**
    * Whether this is an emitter for a bindings generator.
    */
   public boolean isBindingEmitter() {
      return false;
   }

   /**
    * Whether this emitter will emit definitions for a non-dynamic language.
    */
   public boolean nonDynamicEmitter() {
      return false;
   }

   public void processOptions() {
      // Hook for subclass to process command-line options
   }

   public void setHideInternalDecls(boolean b) { _hideInternalDecls = b; }
   public boolean hideInternalDecls() { return _hideInternalDecls; }

   public void setHideUndocumentedDecls(boolean b) { _hideUndocumentedDecls = b; }
   public boolean hideUndocumentedDecls() { return _hideUndocumentedDecls; }

   //
   // Generator filters based on APF core that can be leveraged in emitters
   //
   public boolean shouldGenerateFor(EvdatixType.Object type, EvdatixType.Method mem) {
      MethodDeclaration method = null;

      if (type != null) {
         try {
            TypeDeclaration typeDecl = type.getTypeDeclaration();
            if (typeDecl != null) {
               Collection<? extends MethodDeclaration> methods = typeDecl.getMethods();
               for (MethodDeclaration md : methods) {
                  if (md.getSimpleName().equals(mem.getName())) {
                     // Overloaded methods with the same simple name cannot be told apart here, so
                     // a duplicate match stops generation instead of picking one.
                     if (method != null) {
                        throw new IllegalStateException(String.format("Found multiple methods matching %1$s.%2$s", type.getQualifiedEvdatixType(),
                              mem.getName()));

                     }
                     method = md;
                  }
               }

               if (method != null)
                     return shouldEmit(method, typeDecl);
            }
         } catch (IllegalStateException ise) {
            throw ise;
         } catch (Exception ex) {
            // Do nothing, full name will be reported below
         }
      }

      // A null type reaches here and makes this line throw NullPointerException.
      System.out.println(String.format("WARNING: Unable to find method matching %1$s.%2$s", type.getQualifiedEvdatixType(), mem.getName()));

      return false;
   }

   public boolean shouldGenerateFor(EvdatixType.Object type, EvdatixType.Property prop) {
      try {
         TypeDeclaration typeDecl = type.getTypeDeclaration();
         if (typeDecl != null) {
            Collection<? extends MethodDeclaration> methods = typeDecl.getMethods();
            for (MethodDeclaration md : methods) {
               // Only parameterless methods match, so a property is resolved to its getter; if
               // none matches, the enclosing type decides.
               if (md.getParameters().size() == 0 && md.getSimpleName().equals(prop.getName())) {
                     return shouldEmit(md, typeDecl);
               }
            }
         }
     } catch (Exception ex) {
        // Do nothing, fall back to the type check below
     }
      return shouldGenerateFor(type);
   }

   public boolean shouldGenerateFor(EvdatixType.Parameter type) {
      // An unversioned parameter is always generated; otherwise its version must relate to the
      // target version through isAncestor.
      return type.getVersion() == null
            || VersionUtil.isAncestor(VersionUtil.getTargetVersion(), type.getVersion());
   }

   /**
    * The number of the method's declared parameters that the model holds: as in EvdatixApf, those
    * with no version of their own or with one that is an ancestor of the target version.
    */
   int countModelParameters(MethodDeclaration method, TypeDeclaration typeDecl) {
      int count = 0;
      for (ParameterDeclaration param : method.getParameters()) {
         Version version = _evdatixApf.getDeclarationVersion(param, typeDecl);
         if (version == null || VersionUtil.isAncestorTargetVersion(version)) {
            count++;
         }
      }
      return count;
   }

   public boolean shouldGenerateFor(EvdatixType.Object type) {
      TypeDeclaration typeDecl = type.getTypeDeclaration();
      return shouldEmit(typeDecl, typeDecl);
   }

   boolean shouldEmit(Declaration declaration, TypeDeclaration typeDecl) {
      return EmitterUtils.shouldEmit(declaration, typeDecl, _evdatixApf, _hideInternalDecls, _hideUndocumentedDecls);
   }

   // Multiple-file helper methods

   protected void beginFile(String filename) {
      // Only one file can be open at a time; all the emit helpers write into the single shared
      // buffer.
      if (_filename != null || _buffer != null) {
         throw new RuntimeException("beginFile called twice without endFile");
      } else {
         _indent = 0;
         _filename = filename;
         _buffer = new StringBuilder();
         _newline = true;
         _gap = true;
      }
   }

   protected void endFile() {
      if (_filename == null || _buffer == null) {
         throw new RuntimeException("endFile called without beginFile");
      } else {
         boolean same = false;

         String newFile = _buffer.toString();
         File f = new File(_filename);
         // The on-disk length and the buffer length are compared first to skip the read when the
         // sizes differ; a missing file has length 0, so an empty buffer is then compared against
         // an empty read.
         int len = (int)f.length();
         // Only rewrite the file if its content has changed
         if (len == _buffer.length()) {
            try {
               FileReader r = new FileReader(f);
               char[] chars = new char[len];
               // A single read call is assumed to fill the array; a shorter read leaves trailing
               // zero characters and the file counts as changed.
               r.read(chars, 0, len);
               r.close();

               String oldFile = new String(chars);
               same = oldFile.equals(newFile);
            }
            catch (IOException e) {
               System.err.println("Couldn't read source file " + _filename + " -- assuming changed");

            }
         }

         if (!same) {
            PrintWriter pw = _evdatixApf.createTextFile(f);
            pw.print(newFile);
            pw.close();
         }

         // Both fields are cleared even when nothing was written, so the next beginFile succeeds.
         _buffer = null;
         _filename = null;
      }
   }

   protected void indent() {
      ++_indent;
   }

   protected void indent(String s) {
      emitLine(s);
      ++_indent;
   }

   protected void unindent() {
      --_indent;
   }

   protected void unindent(String s) {
      --_indent;
      emitLine(s);
   }

   private void doIndent() {
      if (_newline) {
         int i = _indent;
         while (--i >= 0) {
            _buffer.append("   ");
         }
         _newline = false;
      }
   }

   private void endLine() {
      // A gap is recorded when this line was empty, i.e. the previous line ended and nothing was
      // added since.
      _gap = _newline;
      _buffer.append(_eol);
      _newline = true;
   }

   private void format(String line) {
      doIndent();
      _buffer.append(line);
      endLine();
   }

   private void formatLines(String text) {
      // String.split drops trailing empty strings, so trailing blank lines in text are not
      // emitted.
      String lines[] = text.split(_eol);
      for (String str : lines) {
         format(str);
      }
   }

   // Main API

   protected void emitGap() {
      // Emits at most one blank line in a row, and none right after beginFile because _gap starts
      // true.
      if (!_gap) {
         endLine();
      }
   }

   protected void emitLine() {
      endLine();
   }

   protected void emitLine(String line) {
      emitPartial(line);
      endLine();
   }

   protected void emitLine(String... line) {
      emitPartial(line);
      endLine();
   }

   protected void emitPartial(String line) {
      doIndent();
      _buffer.append(line);
   }

   protected void emitPartial(String... line) {
      // A null array writes nothing and does not apply indentation.
      if (line != null) {
         doIndent();
         for (String str : line) {
            _buffer.append(str);
         }
      }
   }

   // Format an array list with the separator between them
   // Add in newline after each element, if useNewline is set
   protected void emitList(ArrayList<String> list, String sep, boolean useNewline) {
      boolean first = true;
      for (String s : list) {
         if (!first) {
            emitPartial(sep);
         }
         emitPartial(s);
         if (useNewline)
            emitLine();
         first = false;
      }
   }

   /**
    * Given a string, produce a new string with its first character capitalized.
    *
    * @param s
    *           Input string
    * @return String with its first character capitalized.
    */
   protected static String capitalize(String s) {
      if (s == null || s.isEmpty()) {
         return s;
      } else {
         return s.substring(0, 1).toUpperCase() + s.substring(1);
      }
   }

   /**
    * Given a string, produce a new string of the form "s", with double
    * quotation marks around it.
    *
    * @param s
    *           Input string
    * @return string with double quotation marks around it.
    */
   protected static String qq(String s) {
      return "\"" + s + "\"";
   }

   /**
    * Given a string, produce a new string of the form <s>, with <angle
    * brackets> around it.
    *
    * @param s
    *           Input string (representing, for example, the XML element name).
    * @return String with angle brackets around it.
    */
   protected static String qb(String s) {
      return "<" + s + ">";
   }

   /**
    * Given a list of options (types), join the options with the given separator
    * (likely ',') to produce a string.
    *
    * @param options
    *           The options represent printable objects to join together.
    * @param separator
    *           The separator, i.e., likely a ','
    * @return A string joining the elements
    */
   protected static String join(Collection<?> options, String separator) {
      StringBuilder result = new StringBuilder();
      boolean first = true;

      for (Object typeObj : options) {
         if (!first) {
            result.append(separator);
         }
         result.append(typeObj);
         first = false;
      }
      return result.toString();
   }

   /**
    * Join the string representations of a list of options with a default ', '
    * separator.
    *
    * @param options
    *           The options represent printable objects to join together.
    * @return A string joining the elements
    */
   protected static String join(Collection<?> options) {
      return join(options, ", ");
   }

   protected String getFilename() {
      return _filename;
   }

   protected String getLineSeparator() {
      return _eol;
   }

   // Insertion based on version ordering: the new version is placed
   // before the first entry for which isAncestor(entry, v) holds,
   // or appended at the end
   protected void insertVersion(ArrayList<Version> versions, Version v) {
      boolean notInserted = true;

      for (int i = 0; i < versions.size(); ++i) {
         Version temp = versions.get(i);
         if (temp == v) {
            notInserted = false;
            break;
         } else if (VersionUtil.isAncestor(temp, v)) {
            versions.add(i, v);
            notInserted = false;
            break;
         }
      }
      if (notInserted) {
         versions.add(v);
      }
   }

   // Builtin type check
   protected static boolean isBuiltin(EvdatixType.Object obj) {
      // Matched by qualified name against the four base classes registered in the static block
      // below.
      return _builtins.contains(obj.getQualifiedEvdatixType());
   }

   protected static HashSet<String> _builtins = new HashSet<String>();

   static {
      _builtins.add(MethodFault.class.getName());
      _builtins.add(RuntimeFault.class.getName());
      _builtins.add(DataObject.class.getName());
      _builtins.add(ManagedObject.class.getName());
   }
}
