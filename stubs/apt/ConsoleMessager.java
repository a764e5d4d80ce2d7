// Stand-in for the apt tool: runs the project's factory inside the JDK compiler.
package apt;

import com.sun.mirror.apt.Messager;
import com.sun.mirror.util.SourcePosition;

/**
 * Prints errors and warnings on stderr and counts the errors; an error fails the run once the
 * processor has finished.
 */
class ConsoleMessager implements Messager {
   private int _errorCount = 0;

   int errorCount() {
      return _errorCount;
   }

   /** As "path:line: kind: message", or "kind: message" without one of our positions. */
   private static void print(SourcePosition position, String kind, String message) {
      String prefix = position instanceof Position
         ? position.file().getPath() + ":" + position.line() + ": " : "";
      System.err.println(prefix + kind + ": " + message);
   }

   @Override
   public void printError(String message) {
      printError(null, message);
   }

   @Override
   public void printError(SourcePosition position, String message) {
      _errorCount++;
      print(position, "error", message);
   }

   @Override
   public void printWarning(String message) {
      printWarning(null, message);
   }

   @Override
   public void printWarning(SourcePosition position, String message) {
      print(position, "warning", message);
   }

   @Override
   public void printNotice(String message) {
      // Throws in this stub, while apt's Messager prints the notice.
      throw new UnsupportedOperationException();
   }

   @Override
   public void printNotice(SourcePosition position, String message) {
      throw new UnsupportedOperationException();
   }
}
