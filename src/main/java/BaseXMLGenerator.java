import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.Messager;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MemberDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.MirroredTypeException;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.PrimitiveType.Kind;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.util.SimpleDeclarationVisitor;
import com.sun.mirror.util.SimpleTypeVisitor;
import com.sun.mirror.util.SourcePosition;
import com.sun.mirror.util.Types;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import evdatix.data;
import evdatix.internal;
import evdatix.internalBefore;
import evdatix.link;
import evdatix.managed;
import evdatix.readonly;
import evdatix.task;
import evdatix.undocumented;
import evdatix.wsdlName;

/**
 * This is the base generator class for processing EVDATIX types and methods and
 * generating XML output from them.
 * It provides common functionality that is shared across the concrete
 * generators.
 */
public abstract class BaseXMLGenerator {
   static class OptionException extends RuntimeException {
      private String _option;

      /**
       * Constructor that takes an option String.
       *
       * @param  option  the option String that is in error
       */
      public
      OptionException(
         String option
      ) {
         _option = option;
      }

      /**
       * Returns the option String that is in error.
       *
       * @return  the option String
       */
      public String
      getOption() {
         return _option;
      }
   }

   static class MissingRequiredOptionException extends OptionException {
      /**
       * Constructor that takes an option String.
       *
       * @param  option  the option String that is missing
       */
      public
      MissingRequiredOptionException(
         String option
      ) {
         super(option);
      }
   }

   static class InvalidOptionValueException extends OptionException {
      private String _value;

      /**
       * Constructor that takes an option String and its mal-formated value.
       *
       * @param  option  the option String containing an error
       * @param  value   the value that is in error
       */
      public
      InvalidOptionValueException(
         String option,
         String value
      ) {
         super(option);
         _value = value;
      }

      /**
       * Returns the value String of the option which is in error.
       *
       * @return  the value String of the option
       */
      public String
      getValue() {
         return _value;
      }
   }

   /**
    * A list of package namespaces that imply that a type is internal.
    */
   private static final String[] INTERNAL_NAMESPACES = {
      "vpx.",
      "telnetix.",
      "integrity."
   };

   /**
    * The annotation processing environment.
    */
   AnnotationProcessorEnvironment _env;

   /**
    * The annotation processing used to get information on the processed
    * source files.
    */
   EvdatixApf _evdatixApf;

   /**
    * The type util object used for type mirrors generation
    * and type equivalence testing.
    */
   Types _typesUtil;

   /**
    * The reporter used for signalling errors and warnings.
    */
   Messager _messager;

   /**
    * The indentation level.  The number of "unmatched" calls to
    * {@link #indent}.
    * The number of spaces emitted is three times the indentation level.
    */
   int _indentationLevel;

   /**
    * The number of errors detected during processing, including both
    * input errors and failures within the annotation processor.
    * Used for detecting whether errors occurred.
    */
   int _errorCount;

   /**
    * A convenience variable caching the value of #TypesUtil.getDeclaredType(...)
    * for "java.lang.Object".
    */
   DeclaredType _objectMirror;

   /**
    * A convenience variable caching the value of #TypesUtil.getDeclaredType(...)
    * for "java.lang.String".
    */
   DeclaredType _stringMirror;

   /**
    * A convenience variable caching the value of #TypesUtil.getDeclaredType(...)
    * for "evdatix.Any".
    */
   DeclaredType _anyMirror;

   /**
    * A convenience variable caching the value of #TypesUtil.getDeclaredType(...)
    * for "evdatix.ManagedObject".
    */
   DeclaredType _managedObjectMirror;

   // EVDATIX built-in types
   DeclaredType _dateTimeMirror;
   DeclaredType _propertyPathMirror;
   DeclaredType _typeNameMirror;
   DeclaredType _methodNameMirror;
   DeclaredType _uriMirror;
   DeclaredType _binaryMirror;

   // EVDATIX built-in type or interface declarations
   TypeDeclaration _objectDeclaration;
   TypeDeclaration _managedObjectDeclaration;
   TypeDeclaration _dataObjectDeclaration;
   TypeDeclaration _methodFaultDeclaration;
   TypeDeclaration _localizedMethodFaultDeclaration;
   TypeDeclaration _runtimeFaultDeclaration;
   TypeDeclaration _dynamicArrayDeclaration;
   TypeDeclaration _dynamicDataDeclaration;
   TypeDeclaration _dynamicPropertyDeclaration;
   TypeDeclaration _taskDeclaration;

   /**
    * A mapping between EVDATIX primitive types and their equivalent XML schema
    * types.
    */
   static Map<Kind, String> _primitiveTypeMap;

   /**
    * A mapping between a String representing a type and a set of type
    * declarations that have the same type name. It is used to detect
    * and report type name conflicts. It is keyed by a type's XML
    * schema name.
    */
   Map<String, Set<TypeDeclaration>> _types;

   /**
    * A mapping between a String representing an operation and a set of method
    * declarations that have the same operation name. It is used to detect
    * and report method name conflicts. It is keyed by a operation's WSDL
    * name.
    */
   Map<String, Set<MethodDeclaration>> _operations;

   /**
    * A collection of boolean variables that controls a set of EVDATIX compiler
    * options w.r.t. code generation.
    *
    * _synthesizeArrayTypes enables the generation of array types based on
    *                       the use of java arrays in declarations and
    *                       method signatures
    * _wrapArrayTypeParameters enables the generation of XSD wrapper types for
    *                          array types
    * _importAutoPrepTypes controls whether to import transport specific types
    * _mapManagedObjectsToXsdString controls whether managed object references
    *                               are mapped to xsd:string
    * _addThisParameterToOperations controls whether to add a this parameter
    *                               to every operation
    * _addRuntimeFaultToOPerations controls whether to add runtime faults
    *                               to every operation
    * _hideInternalDecls controls whether to hide internal declarations
    * _hideUndocumentedDecls controls whether to hide declarations annotated
    *                        with @undocumented
    * _singleFault controls whether a method throws one fault only or a union
    *              of faults
    */
   boolean _synthesizeArrayTypes = true;
   boolean _wrapArrayTypeParameters = false;
   boolean _importAutoPrepTypes = false;
   boolean _mapManagedObjectsToXsdString = false;
   boolean _addThisParameterToOperations = true;
   boolean _addRuntimeFaultToOPerations = true;
   boolean _hideInternalDecls = true;
   boolean _hideUndocumentedDecls = true;
   boolean _singleFault = false;

   /**
    * A collection of booleans denoting which array types need to be
    * synthesized during code generation.
    */
   boolean _needManagedObjectReferenceType;
   Set<TypeDeclaration> _declaredTypesNeedingArrayTypes;
   Set<PrimitiveType> _primitiveTypesNeedingArrayTypes;
   boolean _needStringArrayType;
   boolean _needAnyTypeArrayType;
   boolean _needDateTimeArrayType;
   boolean _needUriArrayType;
   boolean _needManagedObjectReferenceArrayType;
   boolean _needBinaryArrayType;

   private boolean _initialized = false;

   /**
    * The prefix for the option to control task return types.
    */
   private static final String taskReturnType  = "-Atask-return-type=";

   /*
    * The base directory for generated output.
    */
   protected String _outputDirPath;

   protected String _changingDirPath;

   /**
    * Constructor intializes and stores command-line args in data-members.
    *
    * @param env  the annotation processing environment
    * @param apf  the EVDATIX annotation processing framework
    */
   public
   BaseXMLGenerator(
      AnnotationProcessorEnvironment env,
      EvdatixApf apf
   ) throws InvalidOptionValueException {
      // Initialize command-line option data-members.
      _messager = env.getMessager();

      _env = env;
      _evdatixApf = apf;
      _typesUtil = env.getTypeUtils();

      // This flag is an instance field initialized to false, so the block runs once for every new
      // generator; the shared static primitive map is rebuilt each time.
      if (!_initialized) {
         _initialized = true;

         // Cache several common type mirrors for use elsewhere.
         _objectMirror = getTypeMirror("java.lang.Object");
         // Assumes java.lang.Object always resolves; the other lookups may return null when the
         // type is not on the processing path.
         _objectDeclaration = _objectMirror.getDeclaration();
         _stringMirror = getTypeMirror("java.lang.String");
         _anyMirror = getTypeMirror("evdatix.Any");
         _managedObjectMirror = getTypeMirror("evdatix.ManagedObject");

         // EVDATIX builtin types
         _dateTimeMirror = getTypeMirror("evdatix.DateTime");
         _propertyPathMirror = getTypeMirror("evdatix.PropertyPath");
         _typeNameMirror = getTypeMirror("evdatix.TypeName");
         _methodNameMirror = getTypeMirror("evdatix.MethodName");
         _uriMirror = getTypeMirror("evdatix.URI");
         _binaryMirror = getTypeMirror("evdatix.Binary");

         // EVDATIX builtin types or interfaces
         _managedObjectDeclaration = _env.getTypeDeclaration(
            "evdatix.ManagedObject");
         _dataObjectDeclaration = _env.getTypeDeclaration("evdatix.DataObject");
         _methodFaultDeclaration = _env.getTypeDeclaration(
            "evdatix.MethodFault");
         _localizedMethodFaultDeclaration = _env.getTypeDeclaration(
            "evdatix.LocalizedMethodFault");
         _runtimeFaultDeclaration = _env.getTypeDeclaration(
            "evdatix.RuntimeFault");
         _dynamicArrayDeclaration = _env.getTypeDeclaration(
            "evdatix.DynamicArray");
         _dynamicDataDeclaration = _env.getTypeDeclaration(
            "evdatix.DynamicData");
         _dynamicPropertyDeclaration = _env.getTypeDeclaration(
            "evdatix.DynamicProperty");

         // Built up the primitive type mapping
         Map<Kind, String> primitiveTypeMap =
            new EnumMap<Kind, String>(Kind.class);
         primitiveTypeMap.put(Kind.BOOLEAN, "xsd:boolean");
         primitiveTypeMap.put(Kind.BYTE,    "xsd:byte");
         primitiveTypeMap.put(Kind.SHORT,   "xsd:short");
         primitiveTypeMap.put(Kind.INT,     "xsd:int");
         primitiveTypeMap.put(Kind.LONG,    "xsd:long");
         primitiveTypeMap.put(Kind.FLOAT,   "xsd:float");
         primitiveTypeMap.put(Kind.DOUBLE,  "xsd:double");
         // Wrapped as unmodifiable because the map is static and shared by all generators; char
         // has no entry, so lookups for it return null.
         _primitiveTypeMap = Collections.unmodifiableMap(primitiveTypeMap);
      }

      _types = new TreeMap<String, Set<TypeDeclaration>>();
      _operations = new TreeMap<String, Set<MethodDeclaration>>();

      // The managed object reference type is always wanted, while each array type is only turned
      // on as array uses are found.
      _needManagedObjectReferenceType = true;
      // Sorted sets make the synthesized array types come out in a stable alphabetical order
      // between runs.
      _declaredTypesNeedingArrayTypes =
         new TreeSet<TypeDeclaration>(alphaOrderTypeComparator);
      _primitiveTypesNeedingArrayTypes =
         new TreeSet<PrimitiveType>(alphaOrderTypeMirrorComparator);
      _needStringArrayType = false;
      _needAnyTypeArrayType = false;
      _needDateTimeArrayType = false;
      _needUriArrayType = false;
      _needManagedObjectReferenceArrayType = false;
      _needBinaryArrayType = false;

      // Pick-up the task return type option, if given.
      for (String key : env.getOptions().keySet()) {
         // The type name is carried inside the option key itself, e.g.
         // "-Atask-return-type=evdatix.Task" names evdatix.Task.
         if (key.startsWith(taskReturnType)) { 
            String typeName = key.substring(taskReturnType.length());
            // If the option is given more than once, the last key visited wins.
            _taskDeclaration = _env.getTypeDeclaration(typeName);
            if (_taskDeclaration == null) {
               // Drops the trailing "=" so the error reports the option name alone.
               String option = taskReturnType.substring(0, taskReturnType.length() - 1);
               throw new InvalidOptionValueException(option, typeName);
            }
         }
      }
   }

   boolean
   isChangingRequested() {
      return _changingDirPath != null;
   }

   void
   setChangingOutputDirPath() {
      _outputDirPath = _changingDirPath;
   }

   /**
    * Record the fact that type is being generated.
    * It will be added to #_types which is used for detecting type
    * name conflicts.
    *
    * @param decl  the type declaration
    */
   void
   collectType(
      TypeDeclaration decl
   ) {
      // Check XML Schema name in case annotations have adjusted it.
      String typeName = schemaTypeName(decl);
      // Types whose schema names collide end up in one set; checkForTypeNameConflicts reports any
      // set that holds more than one type.
      Set<TypeDeclaration> typeSet = _types.get(typeName);
      if (typeSet == null) {
         typeSet = new HashSet<TypeDeclaration>(1);
         typeSet.add(decl);
         _types.put(typeName, typeSet);
      } else {
         typeSet.add(decl);
      }
   }

   /**
    * Get a mirror for a type known by name.  If the type does not
    * exist, a mirror for it cannot be created, so this function returns null.
    *
    * @param typeName  a fully-qualified class name
    *
    * @return  a declared type mirror for the named type
    */
   DeclaredType
   getTypeMirror(
      String typeName
   ) {
      TypeDeclaration td = _env.getTypeDeclaration(typeName);
      if (td == null) {
         return null;
      }

      // Resolves through the environment's type utilities; the constructor calls this before
      // relying on _typesUtil.
      return _env.getTypeUtils().getDeclaredType(td);
   }

   /**
    * Check our collected types and the synthesized array types for name
    * conflicts.  Report errors for any conflicting names found.
    */
   void
   checkForTypeNameConflicts() {
      for (Map.Entry<String, Set<TypeDeclaration>> entry : _types.entrySet()) {
         Set<TypeDeclaration> typeSet = entry.getValue();
         int numConflicts = typeSet.size();
         if (numConflicts > 1) {
            // Create the error message.
            StringBuilder message = new StringBuilder("The types");
            int typeNum = 0;
            for (TypeDeclaration type : typeSet) {
               ++typeNum;
               message.append(" ");
               message.append(type.getQualifiedName());
               // Puts "and" before the final name and commas before the others, e.g. three types
               // give "A, B and C".
               if (typeNum + 1 == numConflicts) {
                  message.append(" and");
               } else if (typeNum < numConflicts) {
                  message.append(',');
               }
            }
            // Never true inside this branch, since numConflicts is above 1 here.
            if (numConflicts == 1) {
               message.append(" has ");
            } else {
               message.append(" have ");
            }
            message.append("the same unqualified name.");

            _messager.printError(message.toString());
            ++_errorCount;
         }
      }

      // Check whether any of the synthesized array types conflict with
      // any named types.
      if (_needStringArrayType) {
         checkForSynthesizedTypeNameConflicts("ArrayOfString");
      }
      if (_needAnyTypeArrayType) {
         checkForSynthesizedTypeNameConflicts("ArrayOfAnyType");
      }
      if (_needDateTimeArrayType) {
         checkForSynthesizedTypeNameConflicts("ArrayOfDateTime");
      }
      if (_needUriArrayType) {
         checkForSynthesizedTypeNameConflicts("ArrayOfAnyURI");
      }
      if (_needBinaryArrayType) {
         checkForSynthesizedTypeNameConflicts("ArrayOfBase64Binary");
      }
      if (_needManagedObjectReferenceArrayType) {
         checkForSynthesizedTypeNameConflicts("ArrayOfManagedObjectReference");
      }
      for (PrimitiveType primitiveType : _primitiveTypesNeedingArrayTypes) {
         checkForSynthesizedTypeNameConflicts(
            "ArrayOf" + capitalize(primitiveType.toString()));
      }
      for (TypeDeclaration arrayElementType : _declaredTypesNeedingArrayTypes) {
         checkForSynthesizedTypeNameConflicts("ArrayOf" +
                                              schemaTypeName(arrayElementType));
      }
   }

   /**
    * Helper for #checkForTypeNameConflicts that checks for
    * synthesized array type name conflicts. The subclass may
    * choose to overwrite this method to make the name conflict check
    * API specific.
    *
    * @param synthesizedTypeName  the name of a type that will be
    *                             synthesized
    */
   void
   checkForSynthesizedTypeNameConflicts(
      String synthesizedTypeName
   ) {
      // Any type already collected under the synthesized name clashes with it, so even one match
      // is an error.
      Set<TypeDeclaration> typeSet = _types.get(synthesizedTypeName);
      if (typeSet != null) {
         // Create the error message.
         int numConflicts = typeSet.size();
         StringBuilder message = new StringBuilder("The unqualified");
         if (numConflicts == 1) {
            message.append(" name ");
         } else {
            message.append(" names ");
         }
         message.append("of the type");
         if  (numConflicts > 1) {
            message.append('s');
         }
         int typeNum = 0;
         for (TypeDeclaration type : typeSet) {
            ++typeNum;
            message.append(" ");
            message.append(type.getQualifiedName());
            if (typeNum + 1 == numConflicts) {
               message.append(" and");
            } else if (typeNum < numConflicts) {
               message.append(",");
            }
         }
         if (numConflicts == 1) {
            message.append(" conflicts");
         } else {
            message.append(" conflict");
         }
         message.append(
            " with the name of the synthesized type ").append(
                         synthesizedTypeName).append('.');

         _messager.printError(message.toString());
         ++_errorCount;
      }
   }

   /**
    * Record the fact that method is being exported.
    * It is added to #_operations that are used for detecting operation
    * name conflicts.
    *
    * @param decl  the method declaration
    */
   void
   collectMethod(
      MethodDeclaration decl
   ) {
      String operationName = capitalizedEvdatixName(decl);
      Set<MethodDeclaration> methodSet = _operations.get(operationName);
      if (methodSet == null) {
         methodSet = new HashSet<MethodDeclaration>(1);
         methodSet.add(decl);
         _operations.put(operationName, methodSet);
      } else {
         methodSet.add(decl);
      }
   }

   /**
    * Check our collected methods for operation name conflicts. Report
    * errors accordingly.
    */
   void
   checkForMethodNameConflicts() {
      for (Map.Entry<String, Set<MethodDeclaration>> entry :
              _operations.entrySet()) {
         String operationName = entry.getKey();
         Set<MethodDeclaration> methodSet = entry.getValue();
         int numConflicts = methodSet.size();
         if (numConflicts > 1) {
            // We have a method name conflict. Look for a method that
            // carries a @wsdlName annotation; there should be at most one
            // such method for a conflicting operation name.
            MethodDeclaration decl = null;
            // Only the first @wsdlName method found is picked; set iteration order decides which
            // one if several carry the annotation.
            for (MethodDeclaration method : methodSet) {
               if (method.getAnnotation(wsdlName.class) != null) {
                  decl = method;
                  break;
               }
            }
            // With no @wsdlName method the conflict is reported but not counted in _errorCount, so
            // it does not fail the run; wsdlOperationName then qualifies the names with the type
            // name.
            if (decl == null) {
               StringBuilder message = new StringBuilder("The methods");
               int methodNum = 0;
               for (MethodDeclaration method : methodSet) {
                  ++methodNum;
                  message.append(" ");
                  message.append(method.getDeclaringType().
                                 getQualifiedName());
                  message.append(".");
                  message.append(method.getSimpleName());
                  if (methodNum + 1 == numConflicts) {
                     message.append(" and");
                  } else if (methodNum < numConflicts) {
                     message.append(",");
                  }
               }
               message.append(" map to the same operation name.");
               message.append(" The WSDL operation names will be qualified with");
               message.append(" the type name. Rename the methods or use");
               message.append(" @wsdlName to resolve the conflict.");
               _messager.printError(message.toString());
            } else {
               // It is an operation name conflict involving
               // @wsdlName so report it as an error.
               StringBuilder message =
                  new StringBuilder("The operation name ");
               message.append(operationName);
               message.append(" specified by @wsdlName conflicts with");
               message.append(" the name");
               // Plural only past two members, since one of the set is the @wsdlName method being
               // reported and the rest are listed.
               if  (numConflicts > 2) {
                  message.append('s');
               }
               message.append(" for the method");
               if  (numConflicts > 2) {
                  message.append('s');
               }
               // Counting starts at 1 because the @wsdlName method is left out of the list, so the
               // "and" goes before the last remaining method.
               int methodNum = 1;
               for (MethodDeclaration method : methodSet) {
                  if (method != decl) {
                     ++methodNum;
                     message.append(" ");
                     message.append(method.getDeclaringType().
                                    getQualifiedName());
                     message.append(".");
                     message.append(method.getSimpleName());
                     if (methodNum + 1 == numConflicts) {
                        message.append(" and");
                     } else if (methodNum < numConflicts) {
                        message.append(",");
                     }
                  }
               }
               _messager.printError(decl.getPosition(),
                                    message.toString());
               ++_errorCount;
            }
         }
      }
   }

   /**
    * Records which array types have to be synthesized for the given type,
    * if it is an array type.
    *
    * @param declaration  the declaration using the type
    * @param typeMirror   the type to check
    */
   void
   checkIfSynthesizedArrayTypeNeeded(
      final Declaration declaration,
      TypeMirror typeMirror
   ) {
      // Only array types need a synthesized wrapper; scalar types and disabled synthesis leave all
      // the need-flags untouched.
      if (_synthesizeArrayTypes && typeMirror instanceof ArrayType) {
         // Record the array type needed for the component type.
         ArrayType arrayType = (ArrayType) typeMirror;
         TypeMirror elementType = arrayType.getComponentType();
         elementType.accept(
            new SimpleTypeVisitor() {
               public void
               visitDeclaredType(
                  DeclaredType type
               ) {
                  TypeDeclaration decl = type.getDeclaration();
                  // Special-case some built-in types.
                  if (_stringMirror.equals(type)) {
                     _needStringArrayType = true;
                  } else if (_anyMirror.equals(type)) {
                     _needAnyTypeArrayType = true;
                  } else if (_managedObjectMirror.equals(type)) {
                     _needManagedObjectReferenceArrayType = true;
                  } else if (_dateTimeMirror.equals(type)) {
                     _needDateTimeArrayType = true;
                  } else if (_propertyPathMirror.equals(type)) {
                     _needStringArrayType = true;
                  } else if (_typeNameMirror.equals(type)) {
                     _needStringArrayType = true;
                  } else if (_methodNameMirror.equals(type)) {
                     _needStringArrayType = true;
                  } else if (_uriMirror.equals(type)) {
                     _needUriArrayType = true;
                  } else if (_binaryMirror.equals(type)) {
                     _needBinaryArrayType = true;
                  } else if (decl.getAnnotation(managed.class) == null) {
                     _declaredTypesNeedingArrayTypes.add(decl);
                  } else {
                     _needManagedObjectReferenceArrayType = true;
                  }
               }

            public void
            visitPrimitiveType(
               PrimitiveType type
            ) {
               // The set is ordered by each type's string form, so repeat uses of the same
               // primitive are kept once.
               _primitiveTypesNeedingArrayTypes.add(type);
            }

            public void
            visitTypeMirror(
               TypeMirror type
            ) {
               // Covers component types not handled above, e.g. nested arrays, which count as an
               // error.
               _messager.printError(
               declaration.getPosition(),
                  "Synthesizing a list type for  " + type +" is not implemented");
                  ++_errorCount;
            }
         });
      }
   }

   /**
    * Increase the indentation level by one.
    */
   void
   indent() {
      ++_indentationLevel;
   }

   /**
    * Decrease the indentation level by one.
    */
   void
   unindent() {
      --_indentationLevel;
      // The level is lowered before the check, so an unmatched call leaves it at -1 after
      // throwing.
      if (_indentationLevel < 0) {
         throw new IllegalStateException("negative indentation level");
      }
   }

   /**
    * Emit indentation for the current indentation level using
    * three spaces per level.
    *
    * @param out  the PrintWriter for output
    */
   void
   emitIndentation(
      PrintWriter out
   ) {
      for (int i = 0; i < _indentationLevel; ++i) {
         out.print("   ");
      }
   }

   /**
    * Emit a newline.
    *
    * @param out  the PrintWriter for output
    */
   static void
   emitNewline(
      PrintWriter out
   ) {
      out.print("\n");
   }

   /**
    * Emits the string text.
    * This method is useful in combination with {@link #emitIndentedLine}.
    *
    * @param out  the PrintWriter for output
    * @param text the text to output
    */
   static void
   emitString(
      PrintWriter out,
      String text
   ) {
      out.print(text);
   }

   /**
    * Emits the string formatted with format and formatArgs.
    *
    * @param out         the PrintWriter for output
    * @param format      the String specifying a Java Formatter syntax
    * @param formatArgs  the element to be replaced in the format pattern
    */
   static void
   emitFormattedString(
      PrintWriter out,
      String format,
      Object... formatArgs
   ) {
      out.printf(format, formatArgs);
   }

   /**
    * Convenience function that combines emitIndentation, a formatted
    * print to out and emitNewline.
    *
    * @param out         the PrintWriter for output
    * @param format      the String specifying a Java Formatter syntax
    * @param formatArgs  the element to be replaced in the format pattern
    */
   void
   emitIndentedLine(
      PrintWriter out,
      String format,
      Object... formatArgs
   ) {
      emitIndentation(out);
      out.printf(format, formatArgs);
      emitNewline(out);
   }

   /**
    * Test whether a class declaration is a {@link managed} type.
    *
    * @param decl  the class declaration to test
    *
    * @return  {@code true} for a managed type; {@code false} otherwise
    */
   static boolean
   classIsManagedObjectType(
      ClassDeclaration decl
   ) {
      return decl.getAnnotation(managed.class) != null;
   }

   /**
    * Test whether a class declaration is a Fault type.
    * A Fault is a subtype of either evdatix.MethodFault or evdatix.RuntimeFault.
    *
    * @param decl  the class declaration to test
    *
    * @return  {@code true} for a fault type; {@code false} otherwise
    */
   boolean
   isFaultType(
      ClassDeclaration decl
   ) {
      // True for subtypes of either fault root, including the roots themselves, since a type is a
      // subtype of itself.
      return
         _typesUtil.isSubtype(
            _typesUtil.getDeclaredType(decl),
            _typesUtil.getDeclaredType(_methodFaultDeclaration)) ||
         _typesUtil.isSubtype(
            _typesUtil.getDeclaredType(decl),
            _typesUtil.getDeclaredType(_runtimeFaultDeclaration));
   }

   /**
    * Test whether a method is actually a property.
    *
    * @param decl  the method declaration to test
    *
    * @return {@code true} if the method has a {@link readonly} or
    *         {@link link} annotation, {@code false} otherwise
    */
   static boolean
   methodIsProperty(
      MethodDeclaration decl
   ) {
      return decl.getAnnotation(readonly.class) != null ||
             decl.getAnnotation(link.class) != null;
   }

   /**
    * Test whether a method is a task method.
    *
    * @param decl  the method declaration to test
    *
    * @return {@code true} if the method is a task, {@code false} otherwise
    */
   static boolean
   isTaskMethod(
      MethodDeclaration decl
   ) {
      return decl.getAnnotation(task.class) != null;
   }

   /**
    * Test whether a declaration is deprecated.
    *
    * @param decl  the declaration to test
    *
    * @return {@code true} if the declaration has a {@link Deprecated}
    *         annotation, {@code false} otherwise
    */
   static boolean
   declIsDeprecated(
      Declaration decl
   ) {
      return decl.getAnnotation(Deprecated.class) != null;
   }

   /**
    * Finds out when this declaration was declared internal for consumers.
    *
    * @param decl the declaration to check
    *
    * @return the version specified by @internalBefore annotation, null if the
    *         annotation does not exist.
    */
   Version
   getInternalBefore(
      Declaration decl
   ) {

      internalBefore iBefore =
         decl.getAnnotation(internalBefore.class);
      if (iBefore != null) {
         try {
            // Accessing the class value throws with the mirrored type name.
            iBefore.value();
         } catch (MirroredTypeException e) {
            // Annotation members of type Class cannot be read during apt processing; the thrown
            // MirroredTypeException is the only way here to get the referenced type's qualified
            // name.
            return VersionUtil.getVersion(e.getQualifiedName());
         }
      }

      return null;
   }

   private boolean
   declIsInternal(
      Declaration decl,
      TypeDeclaration contextClass
   ) {
      return EmitterUtils.declIsInternal(decl, contextClass, _evdatixApf);
   }

   /**
    * Test whether a declaration is undocumented.
    *
    * @param decl  the declaration to test
    *
    * @return {@code true} if the declaration has a {@link undocumented}
    *         annotation, {@code false} otherwise
    */
   private boolean
   declIsUndocumented(
      Declaration decl
   ) {
      return decl.getAnnotation(undocumented.class) != null;
   }

   /**
    * This function tests whether the WSDL for given declaration should be
    * generated for the target version.
    *
    * @param decl         the declaration to test
    * @param contextClass the class providing the context of the declaration
    *
    * @return true if the WSDL should be generated and false otherwise
    */
   boolean
   shouldGenerateFor(
      final Declaration decl,
      final TypeDeclaration contextClass
   ) {
      // Get the target version.
      final Version targetVersion = VersionUtil.getTargetVersion();

      // Check whether the member is hidden via one or more annotations.
      if ((declIsInternal(decl, contextClass) && _hideInternalDecls) ||
          (declIsUndocumented(decl) && _hideUndocumentedDecls)) {
         return false;
      }
      if (targetVersion == null) {
         // Don't hide anything based on version.
         return true;
      }

      class ShouldGenerateForVistor extends SimpleDeclarationVisitor {
         boolean _result;

         @Override
         public void
         visitMemberDeclaration(
            MemberDeclaration decl
         ) {
            final Version memberVersion =
               _evdatixApf.getDeclarationVersion(decl, contextClass);
            // A member with no version of its own inherits its declaring type's version.
            if (memberVersion == null) {
               // The member does not specify a version,
               // check the version of the type's declaration
               TypeDeclaration declClass = decl.getDeclaringType();
               EvdatixType.Object obj = _evdatixApf.getObject(declClass);
               _result = VersionUtil.isAncestor(targetVersion,
                                                obj.getVersion());
            } else {
               // Check the member's version
               _result = VersionUtil.isAncestor(targetVersion,
                                                memberVersion);
            }
         }

         @Override
         public void
         visitParameterDeclaration(
            ParameterDeclaration decl
         ) {
            final Version paramVersion =
               _evdatixApf.getDeclarationVersion(decl, contextClass);
            if (paramVersion == null) {
               // The parameter does not specify a version,
               // we can't check any version in this case
               // because the parameter doesn't have a
               // declaring type.
               _result = true;
            } else {
               // Check the parameter's version
               _result = VersionUtil.isAncestor(targetVersion,
                                                paramVersion);
            }
         }

         @Override
         public void
         visitTypeDeclaration(
            TypeDeclaration tdecl
         ) {
            // Check the version of the evdatix type itself.

            if (!EvdatixApf.isEvdatixType(tdecl)) {
               // This is not a evdatix type. We should not generate
               // for normal defined java types.
               _result = false;
            } else {
               EvdatixType.Object obj = _evdatixApf.getObject(tdecl);
               final Version declClassVersion  = obj.getVersion();
               _result = VersionUtil.isAncestor(targetVersion,
                                             declClassVersion);
            }
         }
      }
      // Declarations not handled by the visitor leave _result at its default, false.
      ShouldGenerateForVistor v = new ShouldGenerateForVistor();
      decl.accept(v);
      return v._result;
   }

   /**
    * Capitalize the provided string.
    *
    * @param str  the string to capitalize
    *
    * @return  the capitalized string
    */
   static StringBuilder
   capitalize(
      String str
   ) {
      StringBuilder capStr = new StringBuilder(str);
      // Throws StringIndexOutOfBoundsException on an empty string, so callers must pass a
      // non-empty name.
      if (!Character.isUpperCase(str.charAt(0))) {
         capStr.setCharAt(0, Character.toUpperCase(capStr.charAt(0)));
      }
      return capStr;
   }

   /**
    * Returns the unqualified name of the declaration specified
    * by {@link wsdlName} annotation if it exists, the simple name
    * of the declaration otherwise.
    *
    * @param decl   the declaration
    *
    * @return  the simple name specified {@link wsdlName} annotation
    *          of the declaration; the simple name of the declaration
    *          if the annotation does not exist
    */
   static String
   evdatixName(
      Declaration decl
   ) {
      wsdlName annotation = decl.getAnnotation(wsdlName.class);
      if (annotation != null) {
         return annotation.value();
      } else {
         return decl.getSimpleName();
      }
   }

   /**
    * Returns the unqualified name of the declaration specified
    * by {@link wsdlName} annotation if it exists, the simple name
    * of the declaration in uppercase otherwise.
    * <p>
    * WSDL methods start with an upper case letter.
    *
    * @param decl   the declaration
    *
    * @return  the simple name specified {@link wsdlName} annotation
    *          of the declaration; the simple name of the declaration
    *          in uppercase if the annotation does not exist
    */
   static String
   capitalizedEvdatixName(
      MethodDeclaration decl
   ) {
      wsdlName annotation = decl.getAnnotation(wsdlName.class);
      if (annotation != null) {
         return annotation.value();
      } else {
         return capitalize(decl.getSimpleName()).toString();
      }
   }

   /**
    * Returns a qualified name for the type mirror by user-defined id, if
    * provided by the user, concatenating the qualified representation of
    * the enclosing package or type otherwise.
    *
    * @param env    the processing encironment
    * @param decl   the type declaration
    *
    * @return  a string builder representing qualified name
    */
   static StringBuilder
   schemaTypeNameBuilder(
      AnnotationProcessorEnvironment env,
      TypeDeclaration decl
   ) {
      // If an id is provided, use it.
      wsdlName annotation = decl.getAnnotation(wsdlName.class);
      // A @wsdlName value replaces the whole qualified name, including any enclosing package and
      // type prefixes.
      if (annotation != null) {
         return new StringBuilder(annotation.value());
      }

      return schemaQualifiedTypeName(env, decl);
   }

   /**
    * Returns the qualified XML Schema type name of the method
    * argument or result.
    *
    * @param decl   the type declaration
    *
    * @return  the XML Schema type name
    */
   String
   schemaTypeName(
      TypeDeclaration decl
   ) {
      return schemaTypeName(_env, decl);
   }

   /**
    * Returns the XML Schema namespace id for the version of this type.
    *
    * @param decl   the type declaration
    *
    * @return  the XML Schema namespace id
    */
   String
   schemaNamespaceId(
      TypeDeclaration decl
   ) {
      final EvdatixType.Object obj = _evdatixApf.getObject(decl);
      final Version version = obj.getVersion();
      return _evdatixApf.getServiceUtil().schemaNamespaceId(version);
   }

   /**
    * Returns the fully-qualified name of the declaration in CamelCase context.
    *
    * This method returns the unqualified name of the declaration specified
    * by {@link wsdlName} annotation if it exists. Otherwise, the name construct
    * using the fully-qualified name in CamelCase context specified by
    * {@link #schemaQualifiedTypeName} method.
    *
    * @param env    the processing encironment
    * @param decl   the type declaration
    *
    * @return  the object naame
    */
   static String
   schemaTypeName(
      AnnotationProcessorEnvironment env,
      TypeDeclaration decl
   ) {
      return schemaTypeNameBuilder(env, decl).toString();
   }

   /**
    * Returns a qualified type name using CamelCase naming convention:
    * capitalize the simple name and use CamelCase to separate the simple
    * name from the qualified name of the enclising namespace.
    *
    * @param env    the processing encironment
    * @param decl   the type declaration
    *
    * @return  a string builder representing qualified name
    */
   static StringBuilder
   schemaQualifiedTypeName(
      AnnotationProcessorEnvironment env,
      TypeDeclaration decl
   ) {
      StringBuilder typeName = capitalize(decl.getSimpleName());
      TypeDeclaration declaringType = decl.getDeclaringType();
      // A nested type takes its enclosing type's schema name as prefix, including that type's
      // @wsdlName, e.g. Outer.Inner in package foo becomes FooOuterInner.
      if (declaringType == null) {
         return schemaQualifiedPackageName(env, decl.getPackage()).
            append(typeName);
      } else {
         return schemaTypeNameBuilder(env, declaringType).append(typeName);
      }
   }

   /**
    * Returns a qualified package name using CamelCase naming convention:
    * capitalize the simple name and use CamelCase to separate the simple
    * name of the package from the simple name of its parent package.
    *
    * For example, package foo.bar will be converted to FooBar.
    *
    * @param env    the processing encironment
    * @param decl   the package declaration
    *
    * @return  a string builder representing qualified name
    */
   static StringBuilder
   schemaQualifiedPackageName(
      AnnotationProcessorEnvironment env,
      PackageDeclaration decl
   ) {
      wsdlName annotation = decl.getAnnotation(wsdlName.class);
      if (annotation != null) {
         return new StringBuilder(annotation.value());
      }

      String packageName = decl.getQualifiedName();
      // The unnamed package adds no prefix, so a top-level type in it is named by its capitalized
      // simple name alone.
      if (packageName.length() == 0) {
         return new StringBuilder();
      }

      int lastDotIdx = packageName.lastIndexOf('.');
      if (lastDotIdx == -1) {
         // Unqualified package name.
         return capitalize(packageName);
      }

      // Builds the name recursively from the parent package, e.g. package foo.bar gives "Foo" then
      // "Bar", joined as FooBar.
      return
         schemaQualifiedPackageName(
            env,
            env.getPackage(packageName.substring(0, lastDotIdx))).append(
               capitalize(packageName.substring(lastDotIdx + 1)));
   }

   /**
    * The WSDL operation name of a method is its {@link wsdlName} or its
    * capitalized simple name, qualified with the schema name of the
    * declaring type when several methods map to the same name.
    *
    * @param decl   the method declaration
    *
    * @return  the WSDL operation name
    */
   String
   wsdlOperationName(
      MethodDeclaration decl
   ) {
      String operationName;
      wsdlName annotation = decl.getAnnotation(wsdlName.class);
      if (annotation != null) {
         operationName = annotation.value();
      } else {
         operationName = capitalize(decl.getSimpleName()).toString();
      }
      // Relies on collectMethod having recorded this operation name first; an uncollected name
      // makes the lookup return null and the call throws a NullPointerException.
      if (_operations.get(operationName).size() == 1) {
         return operationName;
      } else {
         // With two or more methods sharing the name, the declaring type's schema name is
         // prefixed, e.g. "Folder_Rename" for a method rename declared in a type whose schema name
         // is Folder.
         return schemaTypeName(decl.getDeclaringType()) + '_' +
                operationName;
      }
   }

/**
    * The WSDL task operation name of a method is method name suffixed with
    * "_Task".
    *
    * @param decl   the method declaration
    *
    * @return  the WSDL task operation name
    */
   String
   wsdlTaskOperationName(
      MethodDeclaration decl
   ) {
      if (isTaskMethod(decl)) {
         return wsdlOperationName(decl) + "_Task";
      } else {
         throw new IllegalArgumentException("Method " +
                                            decl.getDeclaringType().
                                                 getQualifiedName() +
                                            "#" +
                                            decl.getSimpleName() +
                                            " does not have a task operation " +
                                            "name because it is not " +
                                            "annotated with @task.");
      }
   }

   /**
    * This class checks and collects types into #_types.
    */
   class CheckAndCollectVisitor
      extends SimpleDeclarationVisitor
   {
      /**
       * The comparator used to sort fields and methods.
       */
      Comparator<Declaration> _comparator;

      class InternalVisitor extends SimpleTypeVisitor {
         private final ClassDeclaration _cd;
         private final Declaration _decl;
         private final String _symbolType;
         private boolean _warningOnly;

         public
         InternalVisitor(
            ClassDeclaration cd,
            Declaration decl,
            String symbolType
         )
         {
            super();
            _cd = cd;
            _decl = decl;
            _symbolType = symbolType;
            _warningOnly = false;

            String currentNamespace = _cd.getQualifiedName();

            // Search the packages in the list INTERNAL_NAMESPACES. If any of
            // them match the current class, then we only produce a warning
            // when an arg/field/return type in one of its objects is marked
            // internal.
            for (String internalNS : INTERNAL_NAMESPACES) {
               // Matches by prefix of the class's qualified name, so any class under these package
               // roots only gets warnings.
               if (currentNamespace.startsWith(internalNS)) {
                  _warningOnly = true;
                  break;
               }
            }
         }

         @Override
         public void
         visitDeclaredType(
            DeclaredType dType
         )
         {
            TypeDeclaration declaration = dType.getDeclaration();
            // Guard for a type whose declaration cannot be resolved; nothing is reported for it.
            if (declaration == null) {
               return;
            }
            boolean isInternal = declaration.getAnnotation(internal.class) != null;
            if (!isInternal) {
               Version internalBefore = getInternalBefore(declaration);
               Version targetVersion = VersionUtil.getTargetVersion();

               // Without both versions there is no way to compare, so only the plain @internal
               // annotation decides.
               if (internalBefore != null && targetVersion != null) {

                  // 1) if targetVersion is before the @internalBefore version
                  // then we know that the declaration should be treated as
                  // internal.
                  isInternal =
                     !VersionUtil.isAncestor(targetVersion, internalBefore);

                  // 2) if the containing class was introduced after the
                  //    @internalBefore version, then the declaration will be
                  //    treated as internal.
                  if (isInternal) {
                     // Narrows the internal verdict: if the using declaration's version descends
                     // from the @internalBefore version, it was introduced after the type became
                     // public to it, so the use is allowed.
                     isInternal = !VersionUtil.isAncestor(
                        _evdatixApf.getDeclarationVersion(_decl, _cd),
                        internalBefore);
                  }
               }
            }

            if (isInternal) {

               String errMsg =
                  "The type " + declaration.getQualifiedName() +
                  " is " + "@internal, which is unacceptable in the public " +
                  _symbolType + " " +
                  _cd.getQualifiedName();

               if (_warningOnly) {
                  _messager.printWarning(_decl.getPosition(), errMsg);
               } else {
                  _messager.printError(_decl.getPosition(), errMsg);
                  ++_errorCount;
               }
            }
         }
      }

      class ManagedObjectDeclarationVisitor
         extends SimpleDeclarationVisitor
      {
         private final ClassDeclaration _cd; /* Class Declaration */
         private final boolean _moIsPublic;

         /**
          * init constructor
          *
          * @param cd the class declaration for this managed object
          */
         public
         ManagedObjectDeclarationVisitor(
            ClassDeclaration cd
         )
         {
            super();
            _cd = cd;
            // Computed once per class: an internal class or one nested in an internal type skips
            // the internal-type-use checks for its members.
            _moIsPublic = ! isInternal(cd);
         }

         @Override
         public void
         visitFieldDeclaration(
            FieldDeclaration decl
         )
         {
            if (declIsInternal(decl, _cd)) {
               _messager.printError(decl.getPosition(),
                                    "A property cannot be @internal");
               ++_errorCount;
            }

            TypeMirror type = decl.getType();
            checkTypeUse(decl, type);

            if (shouldGenerateFor(decl, _cd)) {
               checkIfSynthesizedArrayTypeNeeded(decl, type);
            }

            if (_moIsPublic) {
               type.accept(new InternalVisitor(_cd, decl, "Managed Object"));
            }
         }

         @Override
         public void
         visitMethodDeclaration(
            MethodDeclaration decl
         ) {
            if (methodIsProperty(decl)) {
               // Issue warning to move the property from a method to a field.
               _messager.printWarning(decl.getPosition(),
                                      "Property definitions in classes should be fields, not methods");

               if (!decl.getParameters().isEmpty()) {
                  _messager.printError(decl.getPosition(),
                                       "Property definitions must have no parameters");
                  ++_errorCount;
               }
               if (!decl.getThrownTypes().isEmpty()) {
                  _messager.printError(decl.getPosition(),
                                       "Property definitions must have no throws clause");
                  ++_errorCount;
               }
               if (declIsInternal(decl, _cd)) {
                  _messager.printError(decl.getPosition(),
                                       "A property cannot be @internal");
                  ++_errorCount;
               }
               TypeMirror type = decl.getReturnType();
               checkTypeUse(decl, type);

               if (shouldGenerateFor(decl, _cd)) {
                  checkIfSynthesizedArrayTypeNeeded(decl, type);
               }

               if (_moIsPublic) {
                  type.accept(new InternalVisitor(_cd, decl, "Managed Object"));
               }

            } else {
               // Collected before the parameter checks so wsdlOperationName later sees all methods
               // sharing a name.
               collectMethod(decl);

               for (ParameterDeclaration pdecl : decl.getParameters()) {
                  if (declIsInternal(pdecl, _cd)) {
                     _messager.printError(pdecl.getPosition(),
                                          "A parameter cannot be @internal");
                     ++_errorCount;
                  }
                  TypeMirror type = pdecl.getType();
                  checkTypeUse(pdecl, type);
                  // Parameters are version-checked on their own, so a parameter hidden for the
                  // target does not need its array type.
                  if (shouldGenerateFor(pdecl, _cd)) {
                     checkIfSynthesizedArrayTypeNeeded(pdecl, type);
                  }
                  if (_moIsPublic) {
                     type.accept(
                        new InternalVisitor(_cd, pdecl, "method"));
                  }
               }

               TypeMirror type = decl.getReturnType();
               checkTypeUse(decl, type);

               if (shouldGenerateFor(decl, _cd)) {
                  checkIfSynthesizedArrayTypeNeeded(decl, type);
               }

               checkTaskMethod(decl);

               if (_moIsPublic) {
                  type.accept(
                     new InternalVisitor(_cd, decl, "method"));
               }
            }
         }
      }

      class DataObjectDeclarationVisitor
         extends SimpleDeclarationVisitor
      {
         private final ClassDeclaration _cd; /* Class Declaration */
         private final boolean _doIsPublic;

         /**
          * init constructor
          *
          * @param cd the class declaration currently being processed
          */
         public
         DataObjectDeclarationVisitor(
            ClassDeclaration cd
         )
         {
            super();
            _cd = cd;
            _doIsPublic = ! isInternal(cd);
         }

         @Override
         public void
         visitFieldDeclaration(
            FieldDeclaration decl
         )
         {
            if (declIsInternal(decl, _cd)) {
               _messager.printError(decl.getPosition(),
                                    "A property cannot be @internal");
               ++_errorCount;
            }
            TypeMirror type = decl.getType();

            checkTypeUse(decl, type);

            // Synthesize an array if necessary.
            if (shouldGenerateFor(decl, _cd)) {
               checkIfSynthesizedArrayTypeNeeded(decl, type);
            }

            if (_doIsPublic) {
               type.accept(new InternalVisitor(_cd, decl, "Data Object"));
            }
         }

         @Override
         public void
         visitMethodDeclaration(
            MethodDeclaration decl
         )
         {
            if (methodIsProperty(decl)) {
               // Issue warning to move the property from a method to a field.
               _messager.printWarning(decl.getPosition(),
                                      "Property definitions in classes should be fields, not methods");

               if (!decl.getParameters().isEmpty()) {
                  _messager.printError(decl.getPosition(),
                                       "Property definitions must have no parameters");
                  ++_errorCount;
               }
               if (!decl.getThrownTypes().isEmpty()) {
                  _messager.printError(decl.getPosition(),
                                       "Property definitions must have no throws clause");
                  ++_errorCount;
               }

               TypeMirror type = decl.getReturnType();
               checkTypeUse(decl, type);

               if (shouldGenerateFor(decl, _cd)) {
                  checkIfSynthesizedArrayTypeNeeded(decl, type);
               }

               if (_doIsPublic) {
                  type.accept(new InternalVisitor(_cd, decl, "Data Object"));
               }

            } else {
               // The error is raised for any method on a data object that is not a property.
               _messager.printError(decl.getPosition(),
                                    "Data objects are not allow to have methods");
               ++_errorCount;
            }
         }
      }

      private boolean
      isInternal(
         TypeDeclaration type
      )
      {
         while (type != null) {
            // Walks outward through enclosing types; the type is passed as its own context.
            if (declIsInternal(type, type)) { return true; }
            type = type.getDeclaringType();
         }

         return false;
      }

      /**
       * Initializes the visitor with a comparator to sort evdatix types and
       * fields.
       *
       * @param comparator the comparator for sorting declarations
       */
      public void
      InitCheckAndCollectVisitor(
         Comparator<Declaration> comparator
      ) {
         _comparator = comparator;
      }

      @Override
      public void
      visitClassDeclaration(
         final ClassDeclaration decl
      ) {
         collectType(decl);

         checkDeprecatedConsistency(decl);
         checkTypeUse(decl, decl.getSuperclass());

         ClassDeclaration superClass = decl.getSuperclass().getDeclaration();
         // Fields and methods go into one sorted set, so the comparator must not call two distinct
         // members equal or one is lost.
         SortedSet<MemberDeclaration> members =
            new TreeSet<MemberDeclaration>(_comparator);
         members.addAll(decl.getFields());
         members.addAll(decl.getMethods());

         if (!decl.getSuperinterfaces().isEmpty()) {
            _messager.printError(decl.getPosition(),
                                 "Managed and Data object types may not implement any interfaces");
            ++_errorCount;
         }

         if (classIsManagedObjectType(decl)) {
            // Extending java.lang.Object directly is allowed for a root managed object type.
            if (!classIsManagedObjectType(superClass) &&
                !_objectDeclaration.equals(superClass)) {
               _messager.printError(decl.getPosition(),
                                    "A managed object type may only extend another managed object type");
               ++_errorCount;
            }

            for (MemberDeclaration mdecl : members) {
               checkDeprecatedConsistency(mdecl);
               mdecl.accept(
                  new ManagedObjectDeclarationVisitor(decl));
            }

         } else {
            // A data object may extend any non-managed class, including Object.
            if (classIsManagedObjectType(superClass)) {
               _messager.printError(decl.getPosition(),
                                    "A data object type may only extend another data object type");
               ++_errorCount;
            }

            for (MemberDeclaration mdecl : members) {
               checkDeprecatedConsistency(mdecl);
               mdecl.accept(
                  new DataObjectDeclarationVisitor(decl));
            }
         }
      }

      @Override
      public void
      visitEnumDeclaration(
         final EnumDeclaration decl
      ) {
         collectType(decl);

         checkDeprecatedConsistency(decl);

         // Sorted in source order so errors for enum constants are reported in their declared
         // order.
         for (EnumConstantDeclaration edecl :
                 sortedDeclarations(decl.getEnumConstants(),
                                    sourceOrderComparator)) {
            if (declIsInternal(edecl, decl)) {
               _messager.printError(edecl.getPosition(),
                                    "An enum constant cannot be @internal");
               ++_errorCount;
            }
         }
      }

      @Override
      public void
      visitInterfaceDeclaration(
         final InterfaceDeclaration decl
      ) {
         collectType(decl);

         checkDeprecatedConsistency(decl);

         // Java interface within evdatix
         if (decl.getAnnotation(data.class) != null) {
            // Stops here, so methods of a @data interface are not checked, and this error is not
            // counted in _errorCount.
            _messager.printError(decl.getPosition(),
                                 "A Java interface may not define a data object type");
            return;
         }

         for (MethodDeclaration mdecl : sortedDeclarations(decl.getMethods(),
                                                           _comparator)) {

            checkDeprecatedConsistency(mdecl);

            if (methodIsProperty(mdecl)) {
               if (!mdecl.getParameters().isEmpty()) {
                  _messager.printError(mdecl.getPosition(),
                                       "Property definitions must have no parameters");
                  ++_errorCount;
               }
               if (!mdecl.getThrownTypes().isEmpty()) {
                  _messager.printError(mdecl.getPosition(),
                                       "Property definitions must have no throws clause");
                  ++_errorCount;
               }
               if (declIsInternal(mdecl, decl)) {
                  _messager.printError(mdecl.getPosition(),
                                       "A property cannot be @internal");
                  ++_errorCount;
               }
               TypeMirror type = mdecl.getReturnType();
               checkTypeUse(mdecl, type);

               if (shouldGenerateFor(mdecl, decl)) {
                  checkIfSynthesizedArrayTypeNeeded(mdecl, type);
               }
            } else {
               collectMethod(mdecl);
               for (ParameterDeclaration pdecl : mdecl.getParameters()) {
                  if (declIsInternal(pdecl, decl)) {
                     _messager.printError(pdecl.getPosition(),
                                          "A parameter cannot be @internal");
                     ++_errorCount;
                  }
                  TypeMirror type = pdecl.getType();
                  checkTypeUse(pdecl, type);

                  // Uses the method's version, not the parameter's, unlike the managed object
                  // visitor.
                  if (shouldGenerateFor(mdecl, decl)) {
                     checkIfSynthesizedArrayTypeNeeded(pdecl, type);
                  }
               }
               TypeMirror type = mdecl.getReturnType();
               checkTypeUse(mdecl, type);

               if (shouldGenerateFor(mdecl, decl)) {
                  checkIfSynthesizedArrayTypeNeeded(mdecl, type);
               }
            }

            // Runs for property methods too, so a @task property is also checked for the task
            // return type option.
            checkTaskMethod(mdecl);
         }
      }

      private void
      checkTypeUse(
         Declaration decl,
         TypeMirror type
      ) {
         if (type instanceof DeclaredType) {
            if (_dynamicDataDeclaration.equals(
                   ((DeclaredType) type).getDeclaration())) {
               // Reported without raising _errorCount, like the task and deprecation checks below.
               _messager.printError(decl.getPosition(),
                                    type + " is not a legal EVDATIX type");
            }
         }
      }

      private void
      checkTaskMethod(
         MethodDeclaration decl
      ) {
         if (isTaskMethod(decl)) {
            if (_taskDeclaration == null) {
               _messager.printError(decl.getPosition(),
                                    "Method annotated with @task, but -Atask-return-type was not specified");
            }
         }
      }

      private void
      checkDeprecatedConsistency(
         Declaration decl
      ) {
         if (declIsDeprecated(decl)) {
            // @Deprecated needs a matching @deprecated JavaDoc tag, and the tag needs the
            // annotation; a missing doc comment counts as no tag.
            if (decl.getDocComment() == null) {
               _messager.printError(decl.getPosition(),
                                    decl.getSimpleName() + " has an @Deprecated annotation " +
                                    "but no JavaDoc comment and thus no @deprecated JavaDoc tag");
            } else if (!decl.getDocComment().contains("@deprecated")) {
               _messager.printError(decl.getPosition(),
                                    decl.getSimpleName() + " has an @Deprecated annotation " +
                                    "but no @deprecated JavaDoc tag");
            }
         } else if (decl.getDocComment() != null &&
                    decl.getDocComment().contains("@deprecated")) {
            _messager.printError(decl.getPosition(),
                                 decl.getSimpleName() + " has an @deprecated JavaDoc tag" +
                                 " but no @Deprecated annotation");
         }
      }
   }

   /**
    * Returns a sorted set from an iterable collection of unsorted elements,
    * given a comparator with which to sort them.
    *
    * @param c    comparator with which to sort the collection
    * @param i    iterable collection of unsorted elements
    *
    * @return  the newly sorted collection
    */
   static <T> SortedSet<T>
   sortedSet(
      Comparator<? super T> c,
      Collection<T> i
   ) {
      // Elements the comparator ranks equal collapse to one, so the result can be smaller than the
      // input.
      SortedSet<T> s = new TreeSet<T>(c);
      s.addAll(i);
      return s;
   }

   /**
    * Returns a sorted set from an iterable collection of unsorted
    * declarations, given a comparator with which to sort them.  This method
    * has the same functionality as sortedSet(c,i), but the type signature
    * allows the polymorphic derived type rather the parent-most type to be
    * used.
    * <p>
    * This overload should be used where possible.
    *
    * @param c   comparator with which to sort the collection
    * @param i   iterable collection of unsorted elements
    *
    * @return  the newly sorted collection
    */
   static <T extends Declaration> SortedSet<T>
   sortedDeclarations(
      Collection<T> i,
      Comparator<Declaration> c
   ) {
      return sortedSet(c, i);
   }

   /**
    * All the subclasses provide the routine to process the data collected
    * thus far in this class.
    */
   public abstract void
   process();

   /**
    * Compare two arbitrary nodes.  The ordering is by file, then line
    * within that file, then column of the same line.
    * <p/>
    * If an element's location information is not present (i.e.
    * {@link Declaration#getPosition} returns null) then the element is regarded
    * as syntactically coming first.
    */
   static class SourceOrderComparator
      implements Comparator<Declaration>
   {
      public int
      compare(
         Declaration e1,
         Declaration e2
      )
      {
         if (e1.equals(e2)) {
            return 0;
         }

         SourcePosition loc1 = e1.getPosition();
         SourcePosition loc2 = e2.getPosition();

         // Declarations without a position sort first; two without positions compare equal even
         // when distinct.
         if (loc1 == null) {
            return loc2 == null ? 0 : -1;
         } else if (loc2 == null) {
            return 1;
         }

         int result = loc1.file().compareTo(loc2.file());
         if (result == 0) {
            result = loc1.line() - loc2.line();
            if (result == 0) {
               result = loc1.column() - loc2.column();
               if (result == 0) {
                  // Same file, line and column but not equal: the identity hash keeps distinct
                  // declarations apart so a TreeSet built with this comparator does not drop one
                  // of them as a duplicate.
                  result =
                     System.identityHashCode(e1) - System.identityHashCode(e2);
               }
            }
         }

         return result;
      }
   }

   /**
    * Compare two declarations by their simple names.
    */
   static class AlphaOrderComparator
      implements Comparator<Declaration>
   {
      public int
      compare(
         Declaration e1,
         Declaration e2
      )
      {
         if (e1 == null) {
            return e2 == null ? 0 : -1;
         } else if (e2 == null) {
            return 1;
         }

         // Declarations with the same simple name compare equal and collapse to one in a sorted
         // set.
         return e1.getSimpleName().compareTo(e2.getSimpleName());
      }
   }

   /**
    * Compare two type decalarations by their qualified names.
    */
   static class AlphaOrderTypeComparator
      implements Comparator<TypeDeclaration>
   {
      public int
      compare(
         TypeDeclaration e1,
         TypeDeclaration e2
      )
      {
         if (e1 == null) {
            return e2 == null ? 0 : -1;
         } else if (e2 == null) {
            return 1;
         }

         return e1.getQualifiedName().compareTo(e2.getQualifiedName());
      }
   }

   /**
    * Compare two type mirrors by their string representations.
    */
   static class AlphaOrderTypeMirrorComparator
      implements Comparator<TypeMirror>
   {
      public int
      compare(
         TypeMirror e1,
         TypeMirror e2
      )
      {
         if (e1 == null) {
            return e2 == null ? 0 : -1;
         } else if (e2 == null) {
            return 1;
         }

         return e1.toString().compareTo(e2.toString());
      }
   }

   static AlphaOrderComparator alphaOrderComparator =
      new AlphaOrderComparator();
   static SourceOrderComparator sourceOrderComparator =
      new SourceOrderComparator();
   static AlphaOrderTypeComparator alphaOrderTypeComparator =
      new AlphaOrderTypeComparator();
   static AlphaOrderTypeMirrorComparator alphaOrderTypeMirrorComparator =
      new AlphaOrderTypeMirrorComparator();
}
