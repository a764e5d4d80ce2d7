// Stand-in for the apt tool: runs the project's factory inside the JDK compiler.
package apt;

import java.util.Collection;

import javax.lang.model.element.TypeElement;

import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.declaration.TypeParameterDeclaration;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.type.TypeVariable;
import com.sun.mirror.type.VoidType;
import com.sun.mirror.type.WildcardType;
import com.sun.mirror.util.Types;

/**
 * The type utilities: subtyping and declared types, over the compiler's.
 */
class TypeUtils implements Types {
   private final Mirrors _mirrors;

   TypeUtils(Mirrors mirrors) {
      _mirrors = mirrors;
   }

   @Override
   public boolean isSubtype(TypeMirror t1, TypeMirror t2) {
      return _mirrors.types().isSubtype(((TypeImpl) t1)._type, ((TypeImpl) t2)._type);
   }

   /** Callers give no type arguments: the raw type of a generic declaration. */
   @Override
   public DeclaredType getDeclaredType(TypeDeclaration decl, TypeMirror... typeArgs) {
      // typeArgs is ignored, so the raw type comes back even when arguments are passed, whereas
      // apt returns the parameterized type.
      return (DeclaredType) _mirrors.type(
         _mirrors.types().getDeclaredType((TypeElement) ((Decl) decl)._element));
   }

   /**
    * Throws, unlike apt, which computes the answer; every method from here down does the same.
    */
   @Override
   public boolean isAssignable(TypeMirror t1, TypeMirror t2) {
      throw new UnsupportedOperationException();
   }

   @Override
   public TypeMirror getErasure(TypeMirror t) {
      throw new UnsupportedOperationException();
   }

   @Override
   public PrimitiveType getPrimitiveType(PrimitiveType.Kind kind) {
      throw new UnsupportedOperationException();
   }

   @Override
   public VoidType getVoidType() {
      throw new UnsupportedOperationException();
   }

   @Override
   public ArrayType getArrayType(TypeMirror componentType) {
      throw new UnsupportedOperationException();
   }

   @Override
   public TypeVariable getTypeVariable(TypeParameterDeclaration tparam) {
      throw new UnsupportedOperationException();
   }

   @Override
   public WildcardType getWildcardType(Collection<ReferenceType> upperBounds,
                                       Collection<ReferenceType> lowerBounds) {
      throw new UnsupportedOperationException();
   }

   @Override
   public DeclaredType getDeclaredType(DeclaredType containing, TypeDeclaration decl,
                                       TypeMirror... typeArgs) {
      throw new UnsupportedOperationException();
   }
}
