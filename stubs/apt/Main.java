// Stand-in for the apt tool: runs the project's factory inside the JDK compiler.
package apt;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Launcher with apt's command line: -factory CLASS, -Akey=value, -s DIR, -cp/-classpath PATH,
 * @argfile and source files. The sources are compiled with -proc:only and the factory is run
 * over them once.
 */
public class Main {
   public static void main(String[] args) {
      System.exit(run(args));
   }

   /**
    * Runs the factory over the sources and returns the exit status: 0 when the sources compile,
    * nothing was reported as an error and the factory threw nothing, else 1.
    */
   public static int run(String... args) {
      List<String> argList = new ArrayList<String>();
      for (String arg : args) {
         if (arg.startsWith("@")) {
            try {
               for (String token : new String(Files.readAllBytes(Paths.get(arg.substring(1))))
                                       .trim().split("\\s+")) {
                  if (!token.isEmpty()) {
                     argList.add(token);
                  }
               }
            } catch (IOException e) {
               System.err.println("apt: cannot read " + arg.substring(1) + ": " + e);
               return 1;
            }
         } else {
            argList.add(arg);
         }
      }

      // Without -factory, Class.forName(null) fails the run; apt would instead look up factories
      // through its service configuration.
      String factory = null;
      // Without -cp the compiler sees the launcher's own class path, where the factory is.
      String classPath = System.getProperty("java.class.path");
      File sourceDir = new File(".");
      // Keys are the whole -A tokens in command-line order; callers read only the keys.
      Map<String, String> options = new LinkedHashMap<String, String>();
      List<String> sources = new ArrayList<String>();
      for (int i = 0; i < argList.size(); i++) {
         String arg = argList.get(i);
         if (arg.equals("-factory")) {
            factory = argList.get(++i);
         } else if (arg.equals("-s")) {
            sourceDir = new File(argList.get(++i));
         } else if (arg.equals("-cp") || arg.equals("-classpath")) {
            classPath = argList.get(++i);
         } else if (arg.startsWith("-A")) {
            options.put(arg, null);
         } else {
            // Other flags, such as -d, are taken as source names; apt passes javac's options on.
            sources.add(arg);
         }
      }

      JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
      StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);
      MirrorProcessor processor = new MirrorProcessor(factory, options, sourceDir);
      List<String> javacOptions = new ArrayList<String>();
      // The model sources are read as UTF-8, the project's source encoding.
      Collections.addAll(javacOptions, "-proc:only", "-implicit:none", "-encoding", "UTF-8",
                         "-classpath", classPath);
      JavaCompiler.CompilationTask task =
         compiler.getTask(null, fileManager, null, javacOptions, null,
                          fileManager.getJavaFileObjectsFromStrings(sources));
      task.setProcessors(Collections.singletonList(processor));
      // javac runs the processor unless the sources fail to parse; names it cannot resolve reach
      // the factory as error types and the compiler still reports them, failing the run.
      boolean compiled = task.call();
      try {
         fileManager.close();
      } catch (IOException e) {
         // nothing was written through it
      }
      return compiled && processor.succeeded() ? 0 : 1;
   }
}
