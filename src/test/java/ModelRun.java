import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One run of the compiler as the README starts it: the apt launcher of stubs/ with
 * -factory EvdatixApf, the base model, the test model and the given -A options, writing under a
 * fresh directory.
 */
class ModelRun {
   static final File MODEL = new File("src/test/resources/model");
   static final String PRIVILEGES = new File("src/test/resources/privileges.xml").getAbsolutePath();

   final File _out;
   final int _status;
   final String _output;

   /**
    * Runs on the base model, the test model and the extra sources, which are written from the
    * given texts into the output directory ("path/Name.java", text, ...).
    */
   static ModelRun withSources(List<String> extra, String... options) throws IOException {
      return new ModelRun(extra, options);
   }

   static ModelRun run(String... options) throws IOException {
      return new ModelRun(new ArrayList<String>(), options);
   }

   private ModelRun(List<String> extra, String... options) throws IOException {
      // Each run writes into its own new temporary directory, so outputs of earlier runs cannot
      // satisfy a later run's read or exists.
      _out = Files.createTempDirectory("evdatix").toFile();
      // -s names the directory that the jobs write into and that read and exists resolve against.
      // The options go before every source path.
      List<String> args = new ArrayList<String>(Arrays.asList("-factory", "EvdatixApf", "-s", _out.getPath()));
      args.addAll(Arrays.asList(options));
      args.addAll(sources(new File("src/main/model")));
      args.addAll(sources(MODEL));
      // extra holds pairs (path, text), so it is stepped by two. An odd count throws at get(i +
      // 1).
      for (int i = 0; i < extra.size(); i += 2) {
         // Extra sources go under "src/" in the output directory, away from the paths the jobs
         // write.
         Path file = new File(_out, "src/" + extra.get(i)).toPath();
         Files.createDirectories(file.getParent());
         Files.write(file, extra.get(i + 1).getBytes(StandardCharsets.UTF_8));
         args.add(file.toString());
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      PrintStream out = System.out;
      PrintStream err = System.err;
      // Autoflush is on, and both streams share one buffer, so messages keep the order they were
      // printed in.
      PrintStream capture = new PrintStream(bytes, true, "UTF-8");
      System.setOut(capture);
      System.setErr(capture);
      try {
         _status = apt.Main.run(args.toArray(new String[0]));
      } finally {
         System.setOut(out);
         System.setErr(err);
      }
      _output = bytes.toString("UTF-8");
   }

   static List<String> sources(File dir) throws IOException {
      try (Stream<Path> paths = Files.walk(dir.toPath())) {
         // Files.walk gives no fixed order; sorting keeps the source order the same on every file
         // system.
         return paths.map(Path::toString).filter(p -> p.endsWith(".java")).sorted()
                     .collect(Collectors.toList());
      }
   }

   /** The text of an output file, relative to the output directory. */
   String read(String path) throws IOException {
      return new String(Files.readAllBytes(new File(_out, path).toPath()), StandardCharsets.UTF_8);
   }

   boolean exists(String path) {
      return new File(_out, path).exists();
   }

   /** Asserts that the text holds each part. */
   static void contains(String text, String... parts) {
      for (String part : parts) {
         if (!text.contains(part)) {
            throw new AssertionError("missing: " + part + "\nin:\n" + text);
         }
      }
   }

   /** Writes a privilege definition XML to a temporary file and returns its path. */
   static String privileges(String xml) throws IOException {
      File file = File.createTempFile("privileges", ".xml");
      // Kept only until the JVM exits.
      file.deleteOnExit();
      Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
      return file.getPath();
   }

   /** Fails with the run's output unless the run failed and its output holds each part. */
   ModelRun failed(String... parts) {
      if (_status == 0) {
         throw new AssertionError("run succeeded:\n" + _output);
      }
      contains(_output, parts);
      return this;
   }

   /** Fails with the run's output unless the run succeeded. */
   ModelRun ok() {
      if (_status != 0) {
         throw new AssertionError("run failed:\n" + _output);
      }
      return this;
   }
}
