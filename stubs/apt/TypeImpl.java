// Stand-in for the apt tool: runs the project's factory inside the JDK compiler.
package apt;

import java.util.Collection;

import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeKind;

import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.declaration.TypeParameterDeclaration;
import com.sun.mirror.type.AnnotationType;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.EnumType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.type.TypeVariable;
import com.sun.mirror.type.VoidType;
import com.sun.mirror.type.WildcardType;
import com.sun.mirror.util.TypeVisitor;

/**
 * A type over a compiler type. Several objects may stand for one type; they are equal.
 */
abstract class TypeImpl implements TypeMirror {
   final Mirrors _mirrors;
   final javax.lang.model.type.TypeMirror _type;

   TypeImpl(Mirrors mirrors, javax.lang.model.type.TypeMirror type) {
      _mirrors = mirrors;
      _type = type;
   }

   /** The same type; an unresolved name only equals the same unresolved name. */
   @Override
   public boolean equals(Object o) {
      if (!(o instanceof TypeImpl)) {
         return false;
      }
      javax.lang.model.type.TypeMirror other = ((TypeImpl) o)._type;
      if (_type.getKind() == TypeKind.ERROR || other.getKind() == TypeKind.ERROR) {
         return _type.getKind() == other.getKind() && toString().equals(o.toString());
      }
      return _mirrors.types().isSameType(_type, other);
   }

   @Override
   public int hashCode() {
      return toString().hashCode();
   }

   /**
    * The compiler's spelling, which is Java's: "int", "a.B.C", "java.util.List<a.B>", "T[]", and
    * the name as written for an unresolved one.
    */
   @Override
   public String toString() {
      return _type.toString();
   }

   static class Primitive extends TypeImpl implements PrimitiveType {
      Primitive(Mirrors mirrors, javax.lang.model.type.TypeMirror type) {
         super(mirrors, type);
      }

      @Override
      public Kind getKind() {
         return Kind.valueOf(_type.getKind().name());
      }

      @Override
      public void accept(TypeVisitor visitor) {
         visitor.visitPrimitiveType(this);
      }
   }

   static class Void extends TypeImpl implements VoidType {
      Void(Mirrors mirrors, javax.lang.model.type.TypeMirror type) {
         super(mirrors, type);
      }

      @Override
      public void accept(TypeVisitor visitor) {
         visitor.visitVoidType(this);
      }
   }

   static class Array extends TypeImpl implements ArrayType {
      Array(Mirrors mirrors, javax.lang.model.type.TypeMirror type) {
         super(mirrors, type);
      }

      @Override
      public TypeMirror getComponentType() {
         return _mirrors.type(((javax.lang.model.type.ArrayType) _type).getComponentType());
      }

      @Override
      public void accept(TypeVisitor visitor) {
         visitor.visitArrayType(this);
      }
   }

   /** A class, enum, interface or annotation type, or an unresolved name (as a class type). */
   abstract static class Declared extends TypeImpl implements DeclaredType {
      Declared(Mirrors mirrors, javax.lang.model.type.TypeMirror type) {
         super(mirrors, type);
      }

      Element element() {
         return ((javax.lang.model.type.DeclaredType) _type).asElement();
      }

      /** Null for an unresolved name. */
      @Override
      public TypeDeclaration getDeclaration() {
         return _type.getKind() == TypeKind.ERROR
            ? null : (TypeDeclaration) _mirrors.declaration(element());
      }

      /** The enclosing type (raw if this one is static), null for a top-level type. */
      @Override
      public DeclaredType getContainingType() {
         javax.lang.model.type.TypeMirror enclosing =
            ((javax.lang.model.type.DeclaredType) _type).getEnclosingType();
         if (enclosing.getKind() == TypeKind.DECLARED) {
            return (DeclaredType) _mirrors.type(enclosing);
         }
         Element outer = element().getEnclosingElement();
         return outer instanceof TypeElement
            ? (DeclaredType) _mirrors.type(_mirrors.types().erasure(outer.asType())) : null;
      }

      @Override
      public Collection<TypeMirror> getActualTypeArguments() {
         // Throws here; apt returns the actual type arguments, an empty collection when there are
         // none.
         throw new UnsupportedOperationException();
      }

      @Override
      public Collection<InterfaceType> getSuperinterfaces() {
         // Throws here; apt returns the interface types that are direct supertypes of this type.
         throw new UnsupportedOperationException();
      }
   }

   static class ClassTypeImpl extends Declared implements ClassType {
      ClassTypeImpl(Mirrors mirrors, javax.lang.model.type.TypeMirror type) {
         super(mirrors, type);
      }

      @Override
      public ClassDeclaration getDeclaration() {
         return (ClassDeclaration) super.getDeclaration();
      }

      @Override
      public ClassType getSuperclass() {
         // Throws here; apt returns the direct superclass type, or null when there is none.
         throw new UnsupportedOperationException();
      }

      @Override
      public void accept(TypeVisitor visitor) {
         visitor.visitClassType(this);
      }
   }

   static class EnumTypeImpl extends ClassTypeImpl implements EnumType {
      EnumTypeImpl(Mirrors mirrors, javax.lang.model.type.TypeMirror type) {
         super(mirrors, type);
      }

      @Override
      public EnumDeclaration getDeclaration() {
         return (EnumDeclaration) super.getDeclaration();
      }

      @Override
      public void accept(TypeVisitor visitor) {
         visitor.visitEnumType(this);
      }
   }

   static class InterfaceTypeImpl extends Declared implements InterfaceType {
      InterfaceTypeImpl(Mirrors mirrors, javax.lang.model.type.TypeMirror type) {
         super(mirrors, type);
      }

      @Override
      public InterfaceDeclaration getDeclaration() {
         return (InterfaceDeclaration) super.getDeclaration();
      }

      @Override
      public void accept(TypeVisitor visitor) {
         visitor.visitInterfaceType(this);
      }
   }

   static class AnnotationTypeImpl extends InterfaceTypeImpl implements AnnotationType {
      AnnotationTypeImpl(Mirrors mirrors, javax.lang.model.type.TypeMirror type) {
         super(mirrors, type);
      }

      @Override
      public AnnotationTypeDeclaration getDeclaration() {
         return (AnnotationTypeDeclaration) super.getDeclaration();
      }

      @Override
      public void accept(TypeVisitor visitor) {
         visitor.visitAnnotationType(this);
      }
   }

   static class Variable extends TypeImpl implements TypeVariable {
      Variable(Mirrors mirrors, javax.lang.model.type.TypeMirror type) {
         super(mirrors, type);
      }

      @Override
      public TypeParameterDeclaration getDeclaration() {
         // Throws here; apt returns the type parameter declaration that declares this variable.
         throw new UnsupportedOperationException();
      }

      @Override
      public void accept(TypeVisitor visitor) {
         visitor.visitTypeVariable(this);
      }
   }

   static class Wildcard extends TypeImpl implements WildcardType {
      Wildcard(Mirrors mirrors, javax.lang.model.type.TypeMirror type) {
         super(mirrors, type);
      }

      @Override
      public Collection<ReferenceType> getUpperBounds() {
         // Throws here; apt returns the upper bounds declared on the wildcard.
         throw new UnsupportedOperationException();
      }

      @Override
      public Collection<ReferenceType> getLowerBounds() {
         // Throws here; apt returns the lower bounds declared on the wildcard.
         throw new UnsupportedOperationException();
      }

      @Override
      public void accept(TypeVisitor visitor) {
         visitor.visitWildcardType(this);
      }
   }
}
