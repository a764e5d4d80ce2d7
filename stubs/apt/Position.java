// Stand-in for the apt tool: runs the project's factory inside the JDK compiler.
package apt;

import java.io.File;

import com.sun.mirror.util.SourcePosition;

/**
 * A place in a source file: its absolute path, 1-based line and column.
 */
class Position implements SourcePosition {
   private final File _file;
   private final int _line;
   private final int _column;

   Position(File file, int line, int column) {
      _file = file;
      _line = line;
      _column = column;
   }

   @Override
   public File file() {
      return _file;
   }

   @Override
   public int line() {
      return _line;
   }

   @Override
   public int column() {
      return _column;
   }

   /** As "Name.java:12". */
   @Override
   public String toString() {
      return _file.getName() + ":" + _line;
   }
}
