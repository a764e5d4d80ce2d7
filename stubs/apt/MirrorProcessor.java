// Stand-in for the apt tool: runs the project's factory inside the JDK compiler.
package apt;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.TypeElement;

import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;

/**
 * The compiler's annotation processor hosting the factory: in the first round it presents the
 * sources through com.sun.mirror, calls getProcessorFor once and runs the returned processor once.
 */
class MirrorProcessor extends AbstractProcessor {
   private final String _factory;
   private final Map<String, String> _options;
   private final File _sourceDir;
   private boolean _ran = false;
   private boolean _failed = false;

   MirrorProcessor(String factory, Map<String, String> options, File sourceDir) {
      _factory = factory;
      _options = options;
      _sourceDir = sourceDir;
   }

   @Override
   public Set<String> getSupportedAnnotationTypes() {
      return Collections.singleton("*");
   }

   @Override
   public SourceVersion getSupportedSourceVersion() {
      return SourceVersion.latestSupported();
   }

   @Override
   public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment round) {
      if (_ran || round.processingOver()) {
         return false;
      }
      _ran = true;
      ConsoleMessager messager = new ConsoleMessager();
      TextFiler filer = new TextFiler(_sourceDir, messager);
      Environment env = new Environment(new Mirrors(processingEnv), _options, filer, messager,
                                        round.getRootElements());
      try {
         AnnotationProcessorFactory factory = (AnnotationProcessorFactory)
            Class.forName(_factory).getDeclaredConstructor().newInstance();
         // The factory always gets an empty set; apt passes the annotation types present in the
         // sources that it supports.
         factory.getProcessorFor(Collections.<AnnotationTypeDeclaration>emptySet(), env).process();
      } catch (Throwable t) {
         t.printStackTrace();
         _failed = true;
      }
      filer.flush();
      if (messager.errorCount() > 0) {
         _failed = true;
      }
      return false;
   }

   /** Whether the factory ran without throwing and without reporting an error. */
   boolean succeeded() {
      return !_failed;
   }
}
