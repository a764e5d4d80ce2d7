// Stand-in for the apt tool: runs the project's factory inside the JDK compiler.
package apt;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import com.sun.mirror.type.MirroredTypeException;
import com.sun.mirror.type.MirroredTypesException;
import com.sun.mirror.type.TypeMirror;

/**
 * Wraps an annotation from the compiler so that its Class and Class[] members throw
 * com.sun.mirror's MirroredTypeException and MirroredTypesException instead of javax's, also in
 * nested annotations and arrays of them.
 */
class AnnotationHandler implements InvocationHandler {
   private final Mirrors _mirrors;
   private final Annotation _annotation;

   private AnnotationHandler(Mirrors mirrors, Annotation annotation) {
      _mirrors = mirrors;
      _annotation = annotation;
   }

   @SuppressWarnings("unchecked")
   static <A extends Annotation> A wrap(Mirrors mirrors, A annotation) {
      Class<? extends Annotation> type = annotation.annotationType();
      return (A) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                                        new AnnotationHandler(mirrors, annotation));
   }

   @Override
   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      Object value;
      try {
         value = method.invoke(_annotation, args);
      } catch (InvocationTargetException e) {
         Throwable cause = e.getCause();
         if (cause instanceof javax.lang.model.type.MirroredTypeException) {
            throw new MirroredTypeException(_mirrors.type(
               ((javax.lang.model.type.MirroredTypeException) cause).getTypeMirror()));
         }
         if (cause instanceof javax.lang.model.type.MirroredTypesException) {
            throw new MirroredTypesException(_mirrors.types(
               ((javax.lang.model.type.MirroredTypesException) cause).getTypeMirrors(),
               TypeMirror.class));
         }
         throw cause;
      }
      if (value instanceof Annotation) {
         return wrap(_mirrors, (Annotation) value);
      }
      if (value instanceof Annotation[]) {
         Annotation[] annotations = ((Annotation[]) value).clone();
         for (int i = 0; i < annotations.length; i++) {
            annotations[i] = wrap(_mirrors, annotations[i]);
         }
         return annotations;
      }
      return value;
   }
}
