// Stand-in for the apt tool: runs the project's factory inside the JDK compiler.
package apt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.sun.mirror.apt.Filer;
import com.sun.mirror.apt.Messager;

/**
 * Creates the text files the processor writes, under the -s directory.
 */
class TextFiler implements Filer {
   private final File _sourceDir;
   private final Messager _messager;
   private final Set<File> _opened = new HashSet<File>();
   private final List<PrintWriter> _writers = new ArrayList<PrintWriter>();

   TextFiler(File sourceDir, Messager messager) {
      _sourceDir = sourceDir;
      _messager = messager;
   }

   /**
    * Opens new File(-s dir, relPath.getPath()), an absolute relPath too, replacing an existing
    * file. A file opened before in this run gives a warning and an IOException without message.
    */
   @Override
   public PrintWriter createTextFile(Location location, String pkg, File relPath,
                                     String charsetName) throws IOException {
      // Location and pkg are ignored here; apt resolves relPath in pkg's directory and puts
      // CLASS_TREE files under -d.
      File file = new File(_sourceDir, relPath.getPath());
      if (!_opened.add(file.getAbsoluteFile())) {
         _messager.printWarning("Attempt to reopen a file: " + file);
         throw new IOException();
      }
      File parent = file.getParentFile();
      if (parent != null) {
         parent.mkdirs();
      }
      file.delete();
      PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
         new FileOutputStream(file), charsetName)));
      _writers.add(writer);
      return writer;
   }

   /** Flushes the writers still open at the end of the round. */
   void flush() {
      for (PrintWriter writer : _writers) {
         writer.flush();
      }
   }

   @Override
   public PrintWriter createSourceFile(String name) {
      throw new UnsupportedOperationException();
   }

   @Override
   public OutputStream createClassFile(String name) {
      throw new UnsupportedOperationException();
   }

   @Override
   public OutputStream createBinaryFile(Location location, String pkg, File relPath) {
      throw new UnsupportedOperationException();
   }
}
