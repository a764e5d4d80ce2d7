// Stand-in for the apt tool: runs the project's factory inside the JDK compiler.
package apt;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.TypeParameterElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.util.SourcePosition;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.LineMap;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TypeParameterTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.SourcePositions;
import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;

/**
 * Presents the compiler's elements and types as com.sun.mirror declarations and types: one
 * declaration object per element, so declarations compare with ==.
 */
class Mirrors {
   private final Elements _elements;
   private final Types _types;
   private final Trees _trees;
   private final Map<Element, Decl> _declarations = new HashMap<Element, Decl>();
   private final Map<String, PackageDeclaration> _barePackages =
      new HashMap<String, PackageDeclaration>();
   private final Map<CompilationUnitTree, String> _texts =
      new HashMap<CompilationUnitTree, String>();

   Mirrors(ProcessingEnvironment env) {
      _elements = env.getElementUtils();
      _types = env.getTypeUtils();
      _trees = Trees.instance(env);
   }

   Elements elements() {
      return _elements;
   }

   Types types() {
      return _types;
   }

   /** The declaration of an element, made once; null for kinds the mirror API has none for. */
   Decl declaration(Element element) {
      if (!_declarations.containsKey(element)) {
         _declarations.put(element, create(element));
      }
      return _declarations.get(element);
   }

   private Decl create(Element element) {
      switch (element.getKind()) {
      case CLASS:
         return new Decl.ClassDecl(this, (TypeElement) element);
      case ENUM:
         return new Decl.EnumDecl(this, (TypeElement) element);
      case INTERFACE:
         return new Decl.InterfaceDecl(this, (TypeElement) element);
      case ANNOTATION_TYPE:
         return new Decl.AnnotationTypeDecl(this, (TypeElement) element);
      case FIELD:
         return new Decl.FieldDecl(this, (VariableElement) element);
      case ENUM_CONSTANT:
         return new Decl.EnumConstantDecl(this, (VariableElement) element);
      case METHOD:
         if (element.getEnclosingElement().getKind() == ElementKind.ANNOTATION_TYPE) {
            return new Decl.AnnotationTypeElementDecl(this, (ExecutableElement) element);
         }
         return new Decl.MethodDecl(this, (ExecutableElement) element);
      case CONSTRUCTOR:
         return new Decl.ConstructorDecl(this, (ExecutableElement) element);
      case PARAMETER:
         return new Decl.ParameterDecl(this, (VariableElement) element);
      case TYPE_PARAMETER:
         return new Decl.TypeParameterDecl(this, (TypeParameterElement) element);
      case PACKAGE:
         return new Decl.PackageDecl(this, element,
                                     ((PackageElement) element).getQualifiedName().toString());
      default:
         return null;
      }
   }

   /**
    * The package of that name. The compiler knows no package that has only subpackages; such a
    * name (as any unknown one: callers never test for null) gets a package without annotations.
    */
   PackageDeclaration packageDeclaration(String name) {
      PackageElement element = _elements.getPackageElement(name);
      if (element != null) {
         return (PackageDeclaration) declaration(element);
      }
      // Unlike apt's getPackage, which returns null for a package it cannot find, any name the
      // compiler does not know gets a declaration here.
      if (!_barePackages.containsKey(name)) {
         _barePackages.put(name, new Decl.PackageDecl(this, null, name));
      }
      return _barePackages.get(name);
   }

   /** A new mirror of a type; mirrors of one type are equal. */
   TypeImpl type(TypeMirror type) {
      switch (type.getKind()) {
      case BOOLEAN:
      case BYTE:
      case SHORT:
      case INT:
      case LONG:
      case CHAR:
      case FLOAT:
      case DOUBLE:
         return new TypeImpl.Primitive(this, type);
      case VOID:
         return new TypeImpl.Void(this, type);
      case ARRAY:
         return new TypeImpl.Array(this, type);
      case ERROR:
         return new TypeImpl.ClassTypeImpl(this, type);
      case DECLARED:
         switch (((DeclaredType) type).asElement().getKind()) {
         case ENUM:
            return new TypeImpl.EnumTypeImpl(this, type);
         case INTERFACE:
            return new TypeImpl.InterfaceTypeImpl(this, type);
         case ANNOTATION_TYPE:
            return new TypeImpl.AnnotationTypeImpl(this, type);
         default:
            return new TypeImpl.ClassTypeImpl(this, type);
         }
      case TYPEVAR:
         return new TypeImpl.Variable(this, type);
      case WILDCARD:
         return new TypeImpl.Wildcard(this, type);
      default:
         throw new UnsupportedOperationException("type " + type);
      }
   }

   /** The mirrors of a list of types. */
   <T> List<T> types(List<? extends TypeMirror> types, Class<T> kind) {
      List<T> mirrors = new ArrayList<T>();
      for (TypeMirror type : types) {
         mirrors.add(kind.cast(type(type)));
      }
      return mirrors;
   }

   /** The annotation with Class members throwing com.sun.mirror's exceptions; null stays null. */
   <A extends Annotation> A annotation(A annotation) {
      return annotation == null ? null : AnnotationHandler.wrap(this, annotation);
   }

   /**
    * The position of the element's name in its source file (apt's preferred position), or null
    * when the element comes from a class file.
    */
   SourcePosition position(Element element) {
      TreePath path = _trees.getPath(element);
      if (path == null) {
         return null;
      }
      CompilationUnitTree unit = path.getCompilationUnit();
      long offset = namePosition(unit, path.getLeaf(), element);
      LineMap lines = unit.getLineMap();
      return new Position(new File(unit.getSourceFile().toUri()),
                          (int) lines.getLineNumber(offset), (int) lines.getColumnNumber(offset));
   }

   /**
    * The first occurrence of the name as a word after the modifiers, type parameters and type
    * that precede it (in "int a, b;" both fields share the type); else the tree's start.
    */
   private long namePosition(CompilationUnitTree unit, Tree tree, Element element) {
      SourcePositions positions = _trees.getSourcePositions();
      long start = positions.getStartPosition(unit, tree);
      long from = start;
      List<Tree> before = new ArrayList<Tree>();
      if (tree instanceof ClassTree) {
         before.add(((ClassTree) tree).getModifiers());
      } else if (tree instanceof MethodTree) {
         MethodTree method = (MethodTree) tree;
         before.add(method.getModifiers());
         before.addAll(method.getTypeParameters());
         if (method.getReturnType() != null) {
            before.add(method.getReturnType());
         }
      } else if (tree instanceof VariableTree) {
         before.add(((VariableTree) tree).getModifiers());
         // an enum constant's type tree sits on its name
         if (element.getKind() != ElementKind.ENUM_CONSTANT) {
            before.add(((VariableTree) tree).getType());
         }
      } else if (!(tree instanceof TypeParameterTree)) {
         return start;
      }
      for (Tree t : before) {
         from = Math.max(from, positions.getEndPosition(unit, t));
      }
      String name = (element.getKind() == ElementKind.CONSTRUCTOR
                     ? element.getEnclosingElement() : element).getSimpleName().toString();
      String text = text(unit);
      int i = (int) from;
      while (i < text.length()) {
         char c = text.charAt(i);
         if (text.startsWith("//", i)) {
            int end = text.indexOf('\n', i);
            i = end < 0 ? text.length() : end;
         } else if (text.startsWith("/*", i)) {
            int end = text.indexOf("*/", i + 2);
            i = end < 0 ? text.length() : end + 2;
         } else if (c == '"' || c == '\'') {
            i++;
            while (i < text.length() && text.charAt(i) != c) {
               i += text.charAt(i) == '\\' ? 2 : 1;
            }
            i++;
         } else if (Character.isJavaIdentifierStart(c)) {
            int word = i;
            while (i < text.length() && Character.isJavaIdentifierPart(text.charAt(i))) {
               i++;
            }
            if (text.substring(word, i).equals(name)) {
               return word;
            }
         } else {
            i++;
         }
      }
      return start;
   }

   private String text(CompilationUnitTree unit) {
      if (!_texts.containsKey(unit)) {
         try {
            _texts.put(unit, unit.getSourceFile().getCharContent(true).toString());
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
      }
      return _texts.get(unit);
   }
}
