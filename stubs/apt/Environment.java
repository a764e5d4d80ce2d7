// Stand-in for the apt tool: runs the project's factory inside the JDK compiler.
package apt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.ElementFilter;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorListener;
import com.sun.mirror.apt.Filer;
import com.sun.mirror.apt.Messager;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.util.Declarations;
import com.sun.mirror.util.Types;

/**
 * The environment handed to the factory: options, filer, messager, and the declarations of the
 * sources of the run.
 */
class Environment implements AnnotationProcessorEnvironment {
   private final Mirrors _mirrors;
   private final Map<String, String> _options;
   private final Filer _filer;
   private final Messager _messager;
   private final Types _typeUtils;
   private final Collection<TypeDeclaration> _typeDeclarations;

   Environment(Mirrors mirrors, Map<String, String> options, Filer filer, Messager messager,
               Set<? extends Element> roots) {
      _mirrors = mirrors;
      _options = Collections.unmodifiableMap(options);
      _filer = filer;
      _messager = messager;
      _typeUtils = new TypeUtils(mirrors);
      List<TypeDeclaration> types = new ArrayList<TypeDeclaration>();
      // The compiler gives the top-level types in command-line file order, then source order.
      for (Element root : roots) {
         if (root instanceof TypeElement) {
            addTypes((TypeElement) root, types);
         }
      }
      _typeDeclarations = Collections.unmodifiableList(types);
   }

   /** Adds a type after its member types, recursively (post-order), siblings in source order. */
   private void addTypes(TypeElement type, List<TypeDeclaration> types) {
      for (TypeElement member : ElementFilter.typesIn(type.getEnclosedElements())) {
         addTypes(member, types);
      }
      types.add((TypeDeclaration) _mirrors.declaration(type));
   }

   @Override
   public Map<String, String> getOptions() {
      return _options;
   }

   @Override
   public Messager getMessager() {
      return _messager;
   }

   @Override
   public Filer getFiler() {
      return _filer;
   }

   @Override
   public Collection<TypeDeclaration> getSpecifiedTypeDeclarations() {
      // Throws here, whereas apt returns the type declarations named when the tool was invoked.
      throw new UnsupportedOperationException();
   }

   @Override
   public PackageDeclaration getPackage(String name) {
      return _mirrors.packageDeclaration(name);
   }

   /** The type of that canonical name, or null when the compiler knows none. */
   @Override
   public TypeDeclaration getTypeDeclaration(String name) {
      TypeElement type = _mirrors.elements().getTypeElement(name);
      return type == null ? null : (TypeDeclaration) _mirrors.declaration(type);
   }

   @Override
   public Collection<TypeDeclaration> getTypeDeclarations() {
      return _typeDeclarations;
   }

   @Override
   public Collection<Declaration>
   getDeclarationsAnnotatedWith(AnnotationTypeDeclaration annotationType) {
      // Throws here; apt returns the declarations annotated with that annotation type.
      throw new UnsupportedOperationException();
   }

   @Override
   public Declarations getDeclarationUtils() {
      // Throws here; apt returns its Declarations utility object.
      throw new UnsupportedOperationException();
   }

   @Override
   public Types getTypeUtils() {
      return _typeUtils;
   }

   @Override
   public void addListener(AnnotationProcessorListener listener) {
      // Throws here; apt registers the listener.
      throw new UnsupportedOperationException();
   }

   @Override
   public void removeListener(AnnotationProcessorListener listener) {
      // Throws here; apt removes the listener.
      throw new UnsupportedOperationException();
   }
}
