// Stand-in for the apt tool: runs the project's factory inside the JDK compiler.
package apt;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.TypeParameterElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;

import com.sun.mirror.declaration.AnnotationMirror;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.AnnotationTypeElementDeclaration;
import com.sun.mirror.declaration.AnnotationValue;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.ConstructorDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.ExecutableDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MemberDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.Modifier;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.declaration.TypeParameterDeclaration;
import com.sun.mirror.type.AnnotationType;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.util.DeclarationVisitor;
import com.sun.mirror.util.SourcePosition;

/**
 * A declaration over a compiler element. There is one per element (Mirrors.declaration), so
 * equals and hashCode are Object's identity.
 */
abstract class Decl implements Declaration {
   final Mirrors _mirrors;
   final Element _element;
   private SourcePosition _position;
   private boolean _positionKnown = false;

   Decl(Mirrors mirrors, Element element) {
      _mirrors = mirrors;
      _element = element;
   }

   /** The declarations of those elements that are of the given kind, in order. */
   <D> List<D> declarations(List<? extends Element> elements, Class<D> kind) {
      List<D> declarations = new ArrayList<D>();
      for (Element element : elements) {
         Decl declaration = _mirrors.declaration(element);
         if (kind.isInstance(declaration)) {
            declarations.add(kind.cast(declaration));
         }
      }
      return declarations;
   }

   @Override
   public String getDocComment() {
      return _mirrors.elements().getDocComment(_element);
   }

   @Override
   public Collection<AnnotationMirror> getAnnotationMirrors() {
      List<AnnotationMirror> mirrors = new ArrayList<AnnotationMirror>();
      for (javax.lang.model.element.AnnotationMirror mirror : _element.getAnnotationMirrors()) {
         mirrors.add(new AnnotationMirrorImpl(_mirrors, mirror));
      }
      return mirrors;
   }

   @Override
   public <A extends Annotation> A getAnnotation(Class<A> annotationType) {
      return _mirrors.annotation(_element.getAnnotation(annotationType));
   }

   @Override
   public Collection<Modifier> getModifiers() {
      Collection<Modifier> modifiers = EnumSet.noneOf(Modifier.class);
      for (javax.lang.model.element.Modifier modifier : _element.getModifiers()) {
         for (Modifier m : Modifier.values()) {
            if (m.name().equals(modifier.name())) {
               modifiers.add(m);
            }
         }
      }
      return modifiers;
   }

   @Override
   public String getSimpleName() {
      return _element.getSimpleName().toString();
   }

   @Override
   public SourcePosition getPosition() {
      if (!_positionKnown) {
         _position = _mirrors.position(_element);
         _positionKnown = true;
      }
      return _position;
   }

   @Override
   public String toString() {
      return getSimpleName();
   }

   /** A member: field, method, constructor or type. */
   abstract static class MemberDecl extends Decl implements MemberDeclaration {
      MemberDecl(Mirrors mirrors, Element element) {
         super(mirrors, element);
      }

      /** The enclosing type, null for a top-level type. */
      @Override
      public TypeDeclaration getDeclaringType() {
         Element enclosing = _element.getEnclosingElement();
         return enclosing instanceof TypeElement
            ? (TypeDeclaration) _mirrors.declaration(enclosing) : null;
      }
   }

   /** A class, enum, interface or annotation type. */
   abstract static class TypeDecl extends MemberDecl implements TypeDeclaration {
      TypeDecl(Mirrors mirrors, TypeElement element) {
         super(mirrors, element);
      }

      TypeElement type() {
         return (TypeElement) _element;
      }

      /** The declared members of the given kind, in source order. */
      <D> List<D> members(Class<D> kind) {
         return declarations(_element.getEnclosedElements(), kind);
      }

      @Override
      public PackageDeclaration getPackage() {
         Element pkg = _mirrors.elements().getPackageOf(_element);
         return (PackageDeclaration) _mirrors.declaration(pkg);
      }

      @Override
      public String getQualifiedName() {
         return type().getQualifiedName().toString();
      }

      @Override
      public Collection<TypeParameterDeclaration> getFormalTypeParameters() {
         return declarations(type().getTypeParameters(), TypeParameterDeclaration.class);
      }

      @Override
      public Collection<InterfaceType> getSuperinterfaces() {
         List<InterfaceType> interfaces = new ArrayList<InterfaceType>();
         for (TypeMirror type : type().getInterfaces()) {
            TypeImpl mirror = _mirrors.type(type);
            // an unresolved name is no interface type; the compiler reports it
            if (mirror instanceof InterfaceType) {
               interfaces.add((InterfaceType) mirror);
            }
         }
         return interfaces;
      }

      /** Fields including statics and, for an enum, its constants. */
      @Override
      public Collection<FieldDeclaration> getFields() {
         return members(FieldDeclaration.class);
      }

      @Override
      public Collection<? extends MethodDeclaration> getMethods() {
         return members(MethodDeclaration.class);
      }

      @Override
      public Collection<TypeDeclaration> getNestedTypes() {
         return members(TypeDeclaration.class);
      }

      /** The qualified name with the type parameters, as "a.B<T>". */
      @Override
      public String toString() {
         List<? extends TypeParameterElement> parameters = type().getTypeParameters();
         if (parameters.isEmpty()) {
            return getQualifiedName();
         }
         StringBuilder s = new StringBuilder(getQualifiedName()).append('<');
         for (TypeParameterElement parameter : parameters) {
            s.append(parameter == parameters.get(0) ? "" : ",").append(parameter.getSimpleName());
         }
         return s.append('>').toString();
      }
   }

   static class ClassDecl extends TypeDecl implements ClassDeclaration {
      ClassDecl(Mirrors mirrors, TypeElement element) {
         super(mirrors, element);
      }

      /** Null only for java.lang.Object. */
      @Override
      public ClassType getSuperclass() {
         TypeMirror superclass = type().getSuperclass();
         return superclass.getKind() == TypeKind.NONE
            ? null : (ClassType) _mirrors.type(superclass);
      }

      /** Includes the implicit default constructor. */
      @Override
      public Collection<ConstructorDeclaration> getConstructors() {
         return members(ConstructorDeclaration.class);
      }

      @Override
      public Collection<MethodDeclaration> getMethods() {
         return members(MethodDeclaration.class);
      }

      @Override
      public void accept(DeclarationVisitor visitor) {
         visitor.visitClassDeclaration(this);
      }
   }

   static class EnumDecl extends ClassDecl implements EnumDeclaration {
      EnumDecl(Mirrors mirrors, TypeElement element) {
         super(mirrors, element);
      }

      @Override
      public Collection<EnumConstantDeclaration> getEnumConstants() {
         return members(EnumConstantDeclaration.class);
      }

      /** The declared methods, without the implicit values() and valueOf(String). */
      @Override
      public Collection<MethodDeclaration> getMethods() {
         List<MethodDeclaration> methods = new ArrayList<MethodDeclaration>();
         for (MethodDeclaration method : super.getMethods()) {
            // a source enum cannot declare methods with these signatures itself
            String signature = method.toString();
            if (!signature.equals("values()") && !signature.equals("valueOf(java.lang.String)")) {
               methods.add(method);
            }
         }
         return methods;
      }

      @Override
      public void accept(DeclarationVisitor visitor) {
         visitor.visitEnumDeclaration(this);
      }
   }

   static class InterfaceDecl extends TypeDecl implements InterfaceDeclaration {
      InterfaceDecl(Mirrors mirrors, TypeElement element) {
         super(mirrors, element);
      }

      @Override
      public void accept(DeclarationVisitor visitor) {
         visitor.visitInterfaceDeclaration(this);
      }
   }

   static class AnnotationTypeDecl extends InterfaceDecl implements AnnotationTypeDeclaration {
      AnnotationTypeDecl(Mirrors mirrors, TypeElement element) {
         super(mirrors, element);
      }

      @Override
      public Collection<AnnotationTypeElementDeclaration> getMethods() {
         return members(AnnotationTypeElementDeclaration.class);
      }

      @Override
      public void accept(DeclarationVisitor visitor) {
         visitor.visitAnnotationTypeDeclaration(this);
      }
   }

   static class FieldDecl extends MemberDecl implements FieldDeclaration {
      FieldDecl(Mirrors mirrors, VariableElement element) {
         super(mirrors, element);
      }

      @Override
      public com.sun.mirror.type.TypeMirror getType() {
         return _mirrors.type(_element.asType());
      }

      @Override
      public Object getConstantValue() {
         // This stub always throws UnsupportedOperationException here, unlike the com.sun.mirror
         // FieldDeclaration, which returns the field's compile-time constant value, or null when
         // the field is not a constant.
         throw new UnsupportedOperationException();
      }

      @Override
      public String getConstantExpression() {
         // This stub always throws UnsupportedOperationException here, unlike the com.sun.mirror
         // FieldDeclaration, which returns the text of the field's constant expression, or null
         // when the field is not a constant.
         throw new UnsupportedOperationException();
      }

      @Override
      public void accept(DeclarationVisitor visitor) {
         visitor.visitFieldDeclaration(this);
      }
   }

   static class EnumConstantDecl extends FieldDecl implements EnumConstantDeclaration {
      EnumConstantDecl(Mirrors mirrors, VariableElement element) {
         super(mirrors, element);
      }

      @Override
      public EnumDeclaration getDeclaringType() {
         return (EnumDeclaration) super.getDeclaringType();
      }

      @Override
      public void accept(DeclarationVisitor visitor) {
         visitor.visitEnumConstantDeclaration(this);
      }
   }

   /** A method or constructor. */
   abstract static class ExecutableDecl extends MemberDecl implements ExecutableDeclaration {
      ExecutableDecl(Mirrors mirrors, ExecutableElement element) {
         super(mirrors, element);
      }

      ExecutableElement executable() {
         return (ExecutableElement) _element;
      }

      @Override
      public boolean isVarArgs() {
         // This stub always throws UnsupportedOperationException, unlike the com.sun.mirror
         // ExecutableDeclaration, which returns whether the method or constructor accepts a
         // variable number of arguments.
         throw new UnsupportedOperationException();
      }

      @Override
      public Collection<TypeParameterDeclaration> getFormalTypeParameters() {
         return declarations(executable().getTypeParameters(), TypeParameterDeclaration.class);
      }

      @Override
      public Collection<ParameterDeclaration> getParameters() {
         return declarations(executable().getParameters(), ParameterDeclaration.class);
      }

      @Override
      public Collection<ReferenceType> getThrownTypes() {
         return _mirrors.types(executable().getThrownTypes(), ReferenceType.class);
      }

      /** The name and the parameter types, as "name(java.lang.String,int)". */
      @Override
      public String toString() {
         StringBuilder s = new StringBuilder(getSimpleName()).append('(');
         String separator = "";
         for (VariableElement parameter : executable().getParameters()) {
            s.append(separator).append(parameter.asType());
            separator = ",";
         }
         return s.append(')').toString();
      }
   }

   static class MethodDecl extends ExecutableDecl implements MethodDeclaration {
      MethodDecl(Mirrors mirrors, ExecutableElement element) {
         super(mirrors, element);
      }

      @Override
      public com.sun.mirror.type.TypeMirror getReturnType() {
         return _mirrors.type(executable().getReturnType());
      }

      @Override
      public void accept(DeclarationVisitor visitor) {
         visitor.visitMethodDeclaration(this);
      }
   }

   static class AnnotationTypeElementDecl extends MethodDecl
      implements AnnotationTypeElementDeclaration {
      AnnotationTypeElementDecl(Mirrors mirrors, ExecutableElement element) {
         super(mirrors, element);
      }

      @Override
      public AnnotationValue getDefaultValue() {
         // This stub always throws UnsupportedOperationException, unlike the com.sun.mirror
         // AnnotationTypeElementDeclaration, which returns the element's default value, or null
         // when it has none.
         throw new UnsupportedOperationException();
      }

      @Override
      public AnnotationTypeDeclaration getDeclaringType() {
         return (AnnotationTypeDeclaration) super.getDeclaringType();
      }

      @Override
      public void accept(DeclarationVisitor visitor) {
         visitor.visitAnnotationTypeElementDeclaration(this);
      }
   }

   static class ConstructorDecl extends ExecutableDecl implements ConstructorDeclaration {
      ConstructorDecl(Mirrors mirrors, ExecutableElement element) {
         super(mirrors, element);
      }

      /** The class name. */
      @Override
      public String getSimpleName() {
         return _element.getEnclosingElement().getSimpleName().toString();
      }

      @Override
      public void accept(DeclarationVisitor visitor) {
         visitor.visitConstructorDeclaration(this);
      }
   }

   static class ParameterDecl extends Decl implements ParameterDeclaration {
      ParameterDecl(Mirrors mirrors, VariableElement element) {
         super(mirrors, element);
      }

      @Override
      public com.sun.mirror.type.TypeMirror getType() {
         return _mirrors.type(_element.asType());
      }

      /** The type and the name, as "int count". */
      @Override
      public String toString() {
         return getType() + " " + getSimpleName();
      }

      @Override
      public void accept(DeclarationVisitor visitor) {
         visitor.visitParameterDeclaration(this);
      }
   }

   static class TypeParameterDecl extends Decl implements TypeParameterDeclaration {
      TypeParameterDecl(Mirrors mirrors, TypeParameterElement element) {
         super(mirrors, element);
      }

      @Override
      public Collection<ReferenceType> getBounds() {
         // This stub always throws UnsupportedOperationException, unlike the com.sun.mirror
         // TypeParameterDeclaration, which returns the bounds of the type parameter.
         throw new UnsupportedOperationException();
      }

      @Override
      public Declaration getOwner() {
         // This stub always throws UnsupportedOperationException, unlike the com.sun.mirror
         // TypeParameterDeclaration, which returns the type or method that declares the parameter.
         throw new UnsupportedOperationException();
      }

      @Override
      public void accept(DeclarationVisitor visitor) {
         visitor.visitTypeParameterDeclaration(this);
      }
   }

   /** A package; without element when the compiler knows it only as a parent of packages. */
   static class PackageDecl extends Decl implements PackageDeclaration {
      private final String _name;

      PackageDecl(Mirrors mirrors, Element element, String name) {
         super(mirrors, element);
         _name = name;
      }

      /** "" for the unnamed package. */
      @Override
      public String getQualifiedName() {
         return _name;
      }

      @Override
      public String getSimpleName() {
         return _name.substring(_name.lastIndexOf('.') + 1);
      }

      @Override
      public <A extends Annotation> A getAnnotation(Class<A> annotationType) {
         return _element == null ? null : super.getAnnotation(annotationType);
      }

      @Override
      public SourcePosition getPosition() {
         return _element == null ? null : super.getPosition();
      }

      @Override
      public String toString() {
         return _name;
      }

      @Override
      public Collection<ClassDeclaration> getClasses() {
         // This stub always throws UnsupportedOperationException, unlike the com.sun.mirror
         // PackageDeclaration, which returns the package's classes.
         throw new UnsupportedOperationException();
      }

      @Override
      public Collection<EnumDeclaration> getEnums() {
         // This stub always throws UnsupportedOperationException, unlike the com.sun.mirror
         // PackageDeclaration, which returns the package's enum types.
         throw new UnsupportedOperationException();
      }

      @Override
      public Collection<InterfaceDeclaration> getInterfaces() {
         // This stub always throws UnsupportedOperationException, unlike the com.sun.mirror
         // PackageDeclaration, which returns the package's interfaces.
         throw new UnsupportedOperationException();
      }

      @Override
      public Collection<AnnotationTypeDeclaration> getAnnotationTypes() {
         // This stub always throws UnsupportedOperationException, unlike the com.sun.mirror
         // PackageDeclaration, which returns the package's annotation types.
         throw new UnsupportedOperationException();
      }

      @Override
      public void accept(DeclarationVisitor visitor) {
         visitor.visitPackageDeclaration(this);
      }
   }

   /** An annotation as written on a declaration; only its type is read. */
   static class AnnotationMirrorImpl implements AnnotationMirror {
      private final Mirrors _mirrors;
      private final javax.lang.model.element.AnnotationMirror _mirror;

      AnnotationMirrorImpl(Mirrors mirrors, javax.lang.model.element.AnnotationMirror mirror) {
         _mirrors = mirrors;
         _mirror = mirror;
      }

      @Override
      public AnnotationType getAnnotationType() {
         return (AnnotationType) _mirrors.type(_mirror.getAnnotationType());
      }

      @Override
      public SourcePosition getPosition() {
         // This stub always throws UnsupportedOperationException, unlike the com.sun.mirror
         // AnnotationMirror, which returns the source position of the annotation.
         throw new UnsupportedOperationException();
      }

      @Override
      public Map<AnnotationTypeElementDeclaration, AnnotationValue> getElementValues() {
         // This stub always throws UnsupportedOperationException, unlike the com.sun.mirror
         // AnnotationMirror, which returns a map from the annotation's elements to their written
         // values.
         throw new UnsupportedOperationException();
      }
   }
}
