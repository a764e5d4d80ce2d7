/*
 * Turns the non-annotation type declarations that the annotation processing environment reports
 * into WSDL 1.1 documents, an XML Schema, or both. The constructor reads the -A options into file
 * names, naming values and compatibility flags, and stops on invalid or missing options. process()
 * fills in the namespace and its prefix, runs a checking visitor and conflict checks, and writes
 * files only when no errors were counted. Every file is written through inherited emit helpers
 * that share one indentation level; each generate method resets that level to zero and checks that
 * it ends at zero. Four separate visitors produce schema types, messages, port type operations and
 * binding operations, and they must build the same operation, message and element names because
 * the output sections refer to each other by those names.
 */
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MemberDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.EnumType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.type.VoidType;
import com.sun.mirror.util.SimpleDeclarationVisitor;
import com.sun.mirror.util.SimpleTypeVisitor;

import java.io.File;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import evdatix.link;
import evdatix.managed;
import evdatix.optional;

/**
 * Extends BaseXMLGenerator, which supplies the compatibility fields assigned in the constructor
 * (such as _singleFault and _wrapArrayTypeParameters), the messager, error count, mirrors, name
 * helpers and the indent/emit methods. Call the constructor first and then process(); the
 * constructor leaves the options parsed and checked for process() to use.
 */
public class WSDLGenerator
extends BaseXMLGenerator
{
   //
   // Instance variables
   //

   private String _wsdlServiceFilename;
   /**
    * Output file names, each resolved against _outputDirPath. Each stays null unless its option is
    * given, and process() chooses which files to write from which of these names are null.
    */
   private String _wsdlInterfaceFilename;
   private String _xsdFilename;

   /**
    * Required whenever a service WSDL is requested. It is used as a stem: a name "Foo" yields the
    * portType FooPortType, the binding FooBinding, the service FooService and the port FooPort.
    */
   private String _serviceName;
   /**
    * When no option sets this, process() derives it from the target version. process() then
    * prepends "urn:" to the namespace in both cases.
    */
   private String _targetNamespace;
   /**
    * When unset, process() copies the namespace into this field before adding "urn:". For example,
    * the namespace "foo" gives the prefix "foo" and the target namespace "urn:foo".
    */
   private String _targetNSPrefix;
   /**
    * Written as the soap:address location of the single service port. It can be overridden with
    * -Awsdl-service-location=.
    */
   private String _serviceLocation = "https://localhost/";

   // Option prefixes
   private static final String wsdlService =               "-Awsdl-service=";
   /**
    * Each option key is matched with startsWith against these prefixes, and the option value is
    * taken from the rest of the key after the '='. Error messages drop the trailing '=' with
    * substring(0, length - 1) to print the bare option name.
    */
   private static final String wsdlInterface =             "-Awsdl-interface=";
   private static final String xsd =                       "-Axsd=";
   private static final String wsdlOutputDir =             "-Awsdl-outputDir=";
   private static final String wsdlUnstableDir =           "-Awsdl-unstableDir=";
   private static final String wsdlName =                  "-Awsdl-name=";
   private static final String wsdlNamespace =             "-Awsdl-namespace=";
   private static final String wsdlNamespacePrefix =       "-Awsdl-Nnamespace-prefix=";
   private static final String wsdlCompatibleWith =        "-Awsdl-compatible-with=";
   private static final String wsdlServiceLocation =       "-Awsdl-service-location=";
   private static final String wsdlShowInternal =          "-Awsdl-show-internal=";
   // indicate whether generate two operations for
   // each method has returnType task
   private static final String twoOperationsForTaskMethods =
                                                     "-Atwo-operations-for-task-methods=";

   /**
    * Both flags are copied from _addRuntimeFaultToOPerations at the end of the constructor. When
    * they are false, the MethodFault and RuntimeFault declarations get no schema type and no fault
    * message, and fault-typed members are not rewritten to LocalizedMethodFault.
    */
   private boolean _needMethodFaultType;
   private boolean _needRuntimeFaultType;
   /**
    * When false, complex types are written as a plain sequence, with no complexContent/extension
    * wrapper around a base type. The 1.2 compatibility mode clears this flag.
    */
   private boolean _extendDynamicDataType = true;
   /**
    * Controls the built-in DynamicData complexType in emitSchema. The 1.2 compatibility mode
    * clears it, and so does the types visitor when it reaches a DynamicData class declared in the
    * processed source, so that the type is never defined twice.
    */
   private boolean _emitDynamicDataType = true;
   /**
    * When true, a task method produces both a plain operation and a task operation; otherwise it
    * produces one operation whose form depends on isTaskMethod.
    */
   private boolean _twoOperationsForTaskMethod = false;

   //
   // Constructors
   //

   public WSDLGenerator(AnnotationProcessorEnvironment env, EvdatixApf evdatixApf)
   {
      // The base constructor must run first, since the checks below use the inherited _messager
      // and overwrite inherited flags.
      super(env, evdatixApf);

      // Check all the options and validate them
      for (String key : env.getOptions().keySet()) {
         // An option key that matches no prefix is ignored. If the same prefix appears more than
         // once, the key seen last in iteration order wins.
         if (key.startsWith(wsdlService)) {
            _wsdlServiceFilename = key.substring(wsdlService.length());
         }
         else if (key.startsWith(wsdlInterface)) {
            _wsdlInterfaceFilename = key.substring(wsdlInterface.length());
         }
         else if (key.startsWith(xsd)) {
            _xsdFilename = key.substring(xsd.length());
         }
         else if (key.startsWith(wsdlOutputDir)) {
            // _outputDirPath and _changingDirPath are inherited fields. Every generated file is
            // created under _outputDirPath.
            _outputDirPath = key.substring(wsdlOutputDir.length());
         }
         else if (key.startsWith(wsdlUnstableDir)) {
            _changingDirPath = key.substring(wsdlUnstableDir.length());
         }
         else if (key.startsWith(wsdlName)) {
            _serviceName = key.substring(wsdlName.length());
         }
         else if (key.startsWith(wsdlNamespace)) {
            _targetNamespace = key.substring(wsdlNamespace.length());
         }
         else if (key.startsWith(wsdlNamespacePrefix)) {
            _targetNSPrefix = key.substring(wsdlNamespacePrefix.length());
         }
         else if (key.startsWith(wsdlServiceLocation)) {
            _serviceLocation = key.substring(wsdlServiceLocation.length());
         }
         else if (key.startsWith(wsdlCompatibleWith)) {
            String optVal = key.substring(wsdlCompatibleWith.length());
            // Only "1.2" is accepted. It switches on the legacy output form: managed objects
            // become xsd:string, there is no _this parameter and no RuntimeFault, array parameters
            // are not wrapped, autoprep types are imported, a single shared fault message is used,
            // and there is no DynamicData base or type.
            if ("1.2".equals(optVal)) {
               _mapManagedObjectsToXsdString = true;
               _addThisParameterToOperations = false;
               _addRuntimeFaultToOPerations = false;
               _synthesizeArrayTypes = false;
               _wrapArrayTypeParameters = false;
               _importAutoPrepTypes = true;
               _singleFault = true;
               _extendDynamicDataType = false;
               _emitDynamicDataType = false;
            }
            else {
               // Builds the bare option name for the message, for example
               // "-Awsdl-compatible-with". The exception then aborts construction.
               String opt = wsdlCompatibleWith.substring(0, wsdlCompatibleWith.length() - 1);
               _messager.printError("Invalid value: " + optVal + " for " + opt);
               throw new InvalidOptionValueException(opt, optVal);
            }
         }
         else if (key.startsWith(wsdlShowInternal)) {
            // Boolean.parseBoolean returns true only for "true", ignoring case. Any other value,
            // such as "yes", therefore hides internal declarations.
            boolean includeInternal = Boolean.parseBoolean(key.substring(wsdlShowInternal.length()));
            _hideInternalDecls = !includeInternal;
         }
         else if (key.startsWith(twoOperationsForTaskMethods)) {
            // Uses the same parsing as the option above, so only "true" in any case enables the
            // two-operation mode.
            _twoOperationsForTaskMethod = Boolean.parseBoolean(key
                  .substring(twoOperationsForTaskMethods.length()));
         }
      }

      // At least one of the service WSDL and the schema must be requested. An interface WSDL name
      // given alone is not enough, because the interface file is written only together with a
      // service WSDL.
      if (_wsdlServiceFilename == null && _xsdFilename == null) {
         String opt1 = wsdlService.substring(0, wsdlService.length() - 1);
         String opt2 = xsd.substring(0, xsd.length() - 1);
         _messager.printError("Options " + opt1 + " and " + opt2 + " are both missing.  At least one must be specified.");
         throw new MissingRequiredOptionException(opt1);
      }
      // The service name is checked only when a service WSDL is requested, because only the
      // portType, binding and service elements use it.
      if (_wsdlServiceFilename != null && _serviceName == null) {
         String opt = wsdlName.substring(0, wsdlName.length() - 1);
         _messager.printError("Required option " + opt + " is missing");
         throw new MissingRequiredOptionException(opt);
      }

      // These are set after the option loop, so the compatibility option affects them wherever it
      // appears among the keys.
      _needMethodFaultType = _addRuntimeFaultToOPerations;
      _needRuntimeFaultType = _addRuntimeFaultToOPerations;
   }

   //
   // BaseXMLGenerator methods
   //

   public void process()
   {
      // When no namespace option was given, it is derived from the effective namespace id of the
      // target version.
      if (_targetNamespace == null) {
         Version v = VersionUtil.getTargetVersion();
         _targetNamespace = _evdatixApf.getServiceUtil().effectiveNamespaceId(v);
         // An empty namespace is reported as an error on the target version's declaration, but
         // processing continues past this point.
         if (_targetNamespace.isEmpty()) {
            _messager.printError(_env.getTypeDeclaration(v.getName()).getPosition(),
               "The target version must have an @wsdlName annotation or some containing " +
               "scope scope must have an @service annotation.");
         }
         // When internal declarations are shown, the derived namespace gets an "internal" prefix,
         // so "foo" becomes "internalfoo". A namespace given by option is never changed this way.
         if (_hideInternalDecls) {
            // Nothing to do
         }
         else {
            _targetNamespace = "internal" + _targetNamespace;
         }
      }
      // Runs before "urn:" is added, so the default prefix has no scheme. For example, "foo"
      // becomes the prefix "foo" with the namespace "urn:foo".
      if (_targetNSPrefix == null) {
         _targetNSPrefix = _targetNamespace;
      }
      // Applied to the namespace whether it came from the option or was derived.
      _targetNamespace = "urn:" + _targetNamespace;

      // The count is reset here, so the files are written only if the checks that follow record no
      // errors.
      _errorCount = 0;

      // Visit all top-level type declarations and validate each declaration
      CheckAndCollectVisitor cacVisitor = new CheckAndCollectVisitor();
      // The comparator passed in is the same one the generating visitors use to sort members, so
      // the checks and the output see declarations in the same order.
      cacVisitor.InitCheckAndCollectVisitor(sourceOrderComparator);
      for (TypeDeclaration td : _env.getTypeDeclarations()) {
         // Annotation type declarations are skipped in this walk and in every generating walk
         // below.
         if (!(td instanceof AnnotationTypeDeclaration)) {
            td.accept(cacVisitor);
         }
      }
      // Name conflict checks run only after every declaration has been visited by the collecting
      // visitor.
      checkForTypeNameConflicts();
      checkForMethodNameConflicts();
      // Nothing is written if any error was counted. The branches below cover every combination of
      // service, interface and schema file names that the constructor allows.
      if (_errorCount == 0) {
         if (_wsdlServiceFilename == null) {
            // Just generating an XML Schema
            if (_xsdFilename != null) {
               // A schema-only run still writes the schema when methods exist; it only warns that
               // their operations will be absent.
               if (!_operations.isEmpty()) {
                  _messager.printWarning("Generating XML Schema (not WSDL) but EVDATIX contains methods");
               }
               // Schema-only output. This is the only branch reachable without a service name.
               generateSchema(_xsdFilename, _targetNSPrefix, _targetNamespace);
            }
         }
         else if (_wsdlInterfaceFilename == null) {
            // Generate all in service WSDL
            if (_xsdFilename == null) {
               // Just WSDL, schema embedded
               generateServiceWSDL(_wsdlServiceFilename, null,
                  null, _targetNSPrefix, _targetNamespace);
            }
            else {
               // Both WSDL and schema
               generateServiceWSDL(_wsdlServiceFilename, null,
                  _xsdFilename, _targetNSPrefix, _targetNamespace);
               // The service WSDL written just above imports this schema file by name instead of
               // embedding it.
               generateSchema(_xsdFilename, _targetNSPrefix, _targetNamespace);
            }
         }
         else if (_xsdFilename == null) {
            // Separate interface WSDL but no separate schema
            // Generate service WSDL first
            generateServiceWSDL(_wsdlServiceFilename, _wsdlInterfaceFilename,
               null, _targetNSPrefix, _targetNamespace);
            // Generate interface WSDL
            generateInterfaceWSDL(_wsdlInterfaceFilename, null,
               _targetNSPrefix, _targetNamespace);
         }
         else {
            // both WSDL and schema
            // Generate service WSDL first
            generateServiceWSDL(_wsdlServiceFilename, _wsdlInterfaceFilename,
               _xsdFilename, _targetNSPrefix, _targetNamespace);
            // Generate interface WSDL
            generateInterfaceWSDL(_wsdlInterfaceFilename, _xsdFilename,
               _targetNSPrefix, _targetNamespace);
            // Generate schema
            generateSchema(_xsdFilename, _targetNSPrefix, _targetNamespace);
         }
      }
   }

   //
   // Private methods
   //
   private void generateServiceWSDL(String serviceFilename,
                                    String interfaceFilename,
                                    String xsdFilename,
                                    String targetNSPrefix,
                                    String targetNamespace)
   {
      // Every output file starts at indentation zero, whatever state an earlier file left.
      _indentationLevel = 0;
      // The file is created through the processor's text file factory under the output directory.
      PrintWriter out = _evdatixApf.createTextFile(new File(_outputDirPath, serviceFilename));

      emitXMLDeclaration(out);
      emitCopyrightNotice(out);
      // With no separate interface file, the types, messages, portType and binding are written
      // inline in the service file. The target prefix is bound to the target namespace, and the
      // service section refers to the binding through that prefix.
      if (interfaceFilename == null) {
         emitDefinitionsStartTag(out, targetNSPrefix, targetNamespace, null,
            null, "http://schemas.xmlsoap.org/wsdl/", true, true, true);
         emitInterfaceSections(out, xsdFilename, targetNSPrefix, targetNamespace);
         emitServiceSection(out, targetNSPrefix);
      }
      else {
         // With a separate interface file, this document takes the namespace target + "Service"
         // (for example "urn:fooService"). It binds the interface namespace to the prefix
         // "interface" and declares no mime or xsd namespace, and the service section names its
         // binding as interface:<name>Binding.
         emitDefinitionsStartTag(out, null, targetNamespace + "Service",
            "interface", targetNamespace, "http://schemas.xmlsoap.org/wsdl/",
            false, true, false);
         // Brings in the interface WSDL, which holds the binding that the service section refers
         // to.
         emitIndentedLine(out, "<import location=\"%s\" namespace=\"%s\" />",
            interfaceFilename, targetNamespace);
         emitServiceSection(out, "interface");
      }
      // Closes the level that emitDefinitionsStartTag left open.
      emitDefinitionsEndTag(out);
      out.close();

      // Make sure that indentation level is 0 at the end
      if (_indentationLevel != 0) {
         // Checked after the file is closed, so an unbalanced indent/unindent anywhere in the
         // emitters throws, even though the file has already been written.
         throw new IllegalStateException("non-zero indentation level");
      }
   }

   /**
    * Writes the interface WSDL, which has types, messages, portType and binding but no service
    * element. A null xsdFilename embeds the schema; otherwise the types section imports that file.
    */
   private void generateInterfaceWSDL(String interfaceFilename,
                                      String xsdFilename,
                                      String targetNSPrefix,
                                      String targetNamespace)
   {
      // Resets the shared indentation, as every file generator does.
      _indentationLevel = 0;
      PrintWriter out = _evdatixApf.createTextFile(new File(_outputDirPath, interfaceFilename));

      emitXMLDeclaration(out);
      emitCopyrightNotice(out);
      emitDefinitionsStartTag(out, targetNSPrefix, targetNamespace, null, null,
         "http://schemas.xmlsoap.org/wsdl/", true, true, true);
      emitInterfaceSections(out, xsdFilename, targetNSPrefix, targetNamespace);
      emitDefinitionsEndTag(out);
      out.close();

      // Check indentation level
      if (_indentationLevel != 0) {
         throw new IllegalStateException("non-zero indentation level");
      }
   }

   /**
    * Writes the standalone schema file. It uses the same emitSchema as the embedded case, so the
    * two forms contain the same types.
    */
   private void generateSchema(String xsdFilename,
                               String targetNSPrefix,
                               String targetNamespace)
   {
      // The schema file starts from zero indentation, like the other generated files.
      _indentationLevel = 0;
      PrintWriter out = _evdatixApf.createTextFile(new File(_outputDirPath, xsdFilename));

      emitXMLDeclaration(out);
      emitCopyrightNotice(out);
      emitSchema(out, targetNSPrefix, targetNamespace);
      out.close();

      // Check indentation level
      if (_indentationLevel != 0) {
         throw new IllegalStateException("non-zero indentation level");
      }
   }

   private void emitXMLDeclaration(PrintWriter out)
   {
      // Written at the current indentation, which is zero at every call site.
      emitIndentedLine(out, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
   }

   private void emitCopyrightNotice(PrintWriter out)
   {
      emitIndentedLine(out, "<!--");
      indent();
      // A fresh Calendar gives the current year in the default time zone.
      Calendar now = Calendar.getInstance();
      emitIndentedLine(out, "Copyright 2005-%d Example Corp.  All rights reserved.",
         now.get(Calendar.YEAR));
      unindent();
      emitIndentedLine(out, "-->");
   }

   /**
    * Writes the opening definitions tag with each attribute on its own line, one level deeper. It
    * then closes the tag with ">" at the outer level and leaves the indentation one level deeper
    * for the body; emitDefinitionsEndTag undoes that extra level.
    */
   private void emitDefinitionsStartTag(PrintWriter out,
                                        String nsPrefix,
                                        String targetNamespace,
                                        String importPrefix,
                                        String importTNamespace,
                                        String xmlnsValue,
                                        boolean doMIME,
                                        boolean doSOAP,
                                        boolean doXSD)
   {
      // The opening tag stays unclosed here because the namespace attributes follow on separate
      // lines.
      emitIndentedLine(out, "<definitions targetNamespace=\"%s\"", targetNamespace);
      indent();
      emitIndentedLine(out, "xmlns=\"%s\"", xmlnsValue);
      if (doMIME) {
         emitIndentedLine(out, "xmlns:mime=\"http://schemas.xmlsoap.org/wsdl/mime/\"");
      }
      if (doSOAP) {
         emitIndentedLine(out, "xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"");
      }
      // A null prefix leaves the target namespace without a prefix binding. The separate-interface
      // service file relies on this and uses the import prefix instead.
      if (nsPrefix != null) {
         emitIndentedLine(out, "xmlns:%s=\"%s\"", nsPrefix, targetNamespace);
      }
      if (doXSD) {
         emitIndentedLine(out, "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
      }
      if (importTNamespace != null) {
         // A null import prefix falls back to the prefix "import".
         if (importPrefix == null) {
            emitIndentedLine(out, "xmlns:import=\"%s\"", importTNamespace);
         }
         else {
            emitIndentedLine(out, "xmlns:%s=\"%s\"", importPrefix, importTNamespace);
         }
      }
      // Steps back out so that ">" lines up with "<definitions", then steps back in for the child
      // elements.
      unindent();
      emitIndentedLine(out, ">");
      indent();
   }

   private void emitDefinitionsEndTag(PrintWriter out)
   {
      // Must be paired with emitDefinitionsStartTag, which leaves one extra level of indentation
      // open.
      unindent();
      emitIndentedLine(out, "</definitions>");
   }

   private void emitInterfaceSections(PrintWriter out,
                                      String xsdFilename,
                                      String targetNSPrefix,
                                      String targetNamespace)
   {
      // Order matters for readers of the output: types first, then messages that refer to its
      // elements, then the portType that refers to the messages, then the binding that refers to
      // the portType.
      emitTypesSection(out, xsdFilename, targetNSPrefix, targetNamespace);
      emitMessages(out);
      emitPortTypeSection(out);
      emitBindingSection(out);
   }

   private void emitTypesSection(PrintWriter out,
                                 String xsdFilename,
                                 String targetNSPrefix,
                                 String targetNamespace)
   {
      // The types section holds either the whole schema inline or a small schema that only imports
      // the external file.
      emitIndentedLine(out, "<types>");
      indent();
      if (xsdFilename == null) {
         emitSchema(out, targetNSPrefix, targetNamespace);
      }
      else {
         // This wrapper schema has no target namespace of its own; it only brings the external
         // schema's namespace into scope.
         emitIndentedLine(out, "<schema xmlns=\"http://www.w3.org/2001/XMLSchema\">");
         indent();
         // Uses the xsd: prefix, which both callers declare on the definitions tag by passing
         // doXSD as true.
         emitIndentedLine(out, "<xsd:import namespace=\"%s\" schemaLocation=\"%s\" />",
            targetNamespace, xsdFilename);
         unindent();
         emitIndentedLine(out, "</schema>");
      }
      unindent();
      emitIndentedLine(out, "</types>");
   }

   // Emit service messages
   private void emitMessages(PrintWriter out)
   {
      // Visit all top-level type declarations to generate service messages
      GenerateMessagesVisitor messagesVisitor = new GenerateMessagesVisitor();
      // The visitor is set up through this init method instead of a constructor, so it must be
      // called before any accept. The same pattern is used by every visitor below.
      messagesVisitor.InitGenerateMessagesVisitor(out);
      for (TypeDeclaration td : _env.getTypeDeclarations()) {
         if (!(td instanceof AnnotationTypeDeclaration)) {
            // Each visit writes message elements straight to the file in declaration iteration
            // order.
            td.accept(messagesVisitor);
         }
      }
   }

   // Emit port types section
   private void emitPortTypeSection(PrintWriter out)
   {
      // The portType name is the service name plus "PortType". emitBindingSection refers to it by
      // that exact name.
      emitIndentedLine(out, "<portType name=\"%sPortType\">", _serviceName);
      indent();
      // Visit all top-level type declarations to generate
      // service port type operations
      GeneratePortTypeOperationsVisitor portTypeOperationsVisitor =
         new GeneratePortTypeOperationsVisitor();
      // Uses the same init-before-visit pattern as the messages visitor.
      portTypeOperationsVisitor.InitGeneratePortTypeOperationsVisitor(out);
      for (TypeDeclaration td : _env.getTypeDeclarations()) {
         if (!(td instanceof AnnotationTypeDeclaration)) {
            td.accept(portTypeOperationsVisitor);
         }
      }
      unindent();
      emitIndentedLine(out, "</portType>");
   }

   // Emit bind service section
   private void emitBindingSection(PrintWriter out)
   {
      // The binding names the portType through the target prefix. Both must be built from
      // _serviceName the same way, or the reference breaks.
      emitIndentedLine(out, "<binding name=\"%sBinding\" " +
         "type=\"%s:%sPortType\">", _serviceName,
         _targetNSPrefix, _serviceName);
      indent();
      // The second format argument supplies the transport attribute and closes the tag.
      emitIndentedLine(out, "<soap:binding style=\"document\" %s",
         "transport=\"http://schemas.xmlsoap.org/soap/http\" />");

      // Visit all top-level type declarations to generate
      // all service binding operations
      GenerateBindingOperationsVisitor bindingOperationsVisitor =
         new GenerateBindingOperationsVisitor();
      // Each visited method contributes one binding operation per operation that the port type
      // visitor wrote for it.
      bindingOperationsVisitor.InitGenerateBindingOperationsVisitor(out);
      for (TypeDeclaration td : _env.getTypeDeclarations()) {
         if (!(td instanceof AnnotationTypeDeclaration)) {
            td.accept(bindingOperationsVisitor);
         }
      }
      unindent();
      emitIndentedLine(out, "</binding>");
   }

   /**
    * Writes ManagedObjectReference as string content with a "type" attribute.
    */
   private void emitManagedObjectReferenceType(PrintWriter out)
   {
      // Emit the ManagedObjectReference complexType
      emitIndentedLine(out, "<complexType name=\"ManagedObjectReference\">");
      indent();
      emitIndentedLine(out, "<simpleContent>");
      indent();
      emitIndentedLine(out, "<extension base=\"xsd:string\">");
      indent();
      emitIndentedLine(out, "<attribute name=\"type\" type=\"xsd:string\"/>");
      // The optional serverGuid attribute is added only when internal declarations are shown and
      // the target version descends from the named version.
      if (!_hideInternalDecls && VersionUtil.isAncestorTargetVersion("evdatix.version.version1")) {
         emitIndentedLine(out, "<attribute name=\"serverGuid\" type=\"xsd:string\" use=\"optional\"/>");
      }
      unindent();
      emitIndentedLine(out, "</extension>");
      unindent();
      emitIndentedLine(out, "</simpleContent>");
      unindent();
      emitIndentedLine(out, "</complexType>");
   }

   // Emit schema
   private void emitSchema(PrintWriter out,
                           String targetNSPrefix,
                           String targetNamespace)
   {
      // Builds the schema start tag the same way as the definitions tag: attributes one level
      // deeper, ">" at the outer level, then one level deeper for the content.
      emitIndentedLine(out, "<schema");
      indent();
      emitIndentedLine(out, "targetNamespace=\"%s\"", targetNamespace);
      emitIndentedLine(out, "xmlns=\"http://www.w3.org/2001/XMLSchema\"");
      emitIndentedLine(out, "xmlns:mime=\"http://schemas.xmlsoap.org/wsdl/mime/\"");
      emitIndentedLine(out, "xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"");
      emitIndentedLine(out, "xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\"");
      // Binds the target prefix so that every prefixed type reference in this schema resolves to
      // the target namespace.
      emitIndentedLine(out, "xmlns:%s=\"%s\"", targetNSPrefix, targetNamespace);
      emitIndentedLine(out, "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
      // Qualified element form makes local elements belong to the target namespace.
      emitIndentedLine(out, "elementFormDefault=\"qualified\"");
      unindent();
      emitIndentedLine(out, ">");
      indent();

      // Import autoprep namespace from autoprep-types.xsd
      if (_importAutoPrepTypes) {
         // Only in 1.2 compatibility mode. The second argument completes the tag with the schema
         // location.
         emitIndentedLine(out, "<import namespace=\"urn:sysimage-vmware-com:autoprep1\" %s",
            "schemaLocation=\"autoprep-types.xsd\" />");
      }

      // Visit all top-level type declarations to generate type schema
      GenerateTypesVisitor typesVisitor = new GenerateTypesVisitor();
      // Uses the same init-before-visit pattern as the other visitors.
      typesVisitor.InitGenerateTypesVisitor(out);
      // The types visitor must run before the DynamicData block below. Visiting a EVDATIX-declared
      // DynamicData clears _emitDynamicDataType, so the built-in definition is not emitted a
      // second time.
      for (TypeDeclaration td : _env.getTypeDeclarations()) {
         // Writes one complexType or simpleType per qualifying declaration, plus request/response
         // elements for methods.
         if (!(td instanceof AnnotationTypeDeclaration)) {
            td.accept(typesVisitor);
         }
      }

      // Emit type for managed object reference
      if (_needManagedObjectReferenceType && !_mapManagedObjectsToXsdString) {
         // Skipped under string mapping, since then nothing in the schema refers to the reference
         // type.
         emitManagedObjectReferenceType(out);
      }

      // The block below is indented one level less than its code, but it belongs to this if.
      if (_emitDynamicDataType) {
      // Emit DynamicData type
      emitIndentedLine(out, "<complexType name=\"DynamicData\">");
      indent();
      emitIndentedLine(out, "<sequence>");
      indent();
      emitIndentedLine(out, "<element name=\"dynamicType\" type=\"xsd:string\" %s",
         "minOccurs=\"0\" />");
      emitIndentedLine(out, "<element name=\"dynamicProperty\" " +
         "type=\"%s:DynamicProperty\" minOccurs=\"0\" maxOccurs=\"unbounded\" />",
         _targetNSPrefix);
      unindent();
      emitIndentedLine(out, "</sequence>");
      unindent();
      emitIndentedLine(out, "</complexType>");
      }

      // Emit array types for all built-in type
      if (_needStringArrayType) {
         // Each built-in array type is written once, only when its flag is set.
         emitBuiltinArrayType(out, "ArrayOfString", "string", "xsd:string");
      }
      if (_needAnyTypeArrayType) {
         emitBuiltinArrayType(out, "ArrayOfAnyType", "anyType", "xsd:anyType");
      }
      if (_needDateTimeArrayType) {
         emitBuiltinArrayType(out, "ArrayOfDateTime", "dateTime", "xsd:dateTime");
      }
      if (_needUriArrayType) {
         emitBuiltinArrayType(out, "ArrayOfAnyURI", "anyURI", "xsd:anyURI");
      }
      if (_needBinaryArrayType) {
         emitBuiltinArrayType(out, "ArrayOfBase64Binary", "base64Binary", "xsd:base64Binary");
      }
      if (_needManagedObjectReferenceArrayType) {
         // Under string mapping the array keeps the name ArrayOfManagedObjectReference but holds
         // strings, so references built by schemaArrayTypeReference still resolve.
         if (_mapManagedObjectsToXsdString) {
            emitBuiltinArrayType(out, "ArrayOfManagedObjectReference", "string", "xsd:string");
         }
         else {
            emitBuiltinArrayType(out, "ArrayOfManagedObjectReference", "ManagedObjectReference",
               targetNSPrefix + ":ManagedObjectReference");
         }
      }

      //Emit array types for all needed primitive types
      for (PrimitiveType pt : _primitiveTypesNeedingArrayTypes) {
         // For example, the primitive "int" yields ArrayOfInt with elements named "int", typed
         // through the primitive type map.
         final String pti = pt.toString();

         emitBuiltinArrayType(out, "ArrayOf" + capitalize(pti), pti,
            schemaTypeReference(null, pt));
      }

      // If the target version is versioned, emit the global versionURI element
      Version ver = VersionUtil.getTargetVersion();
      // The global versionURI element is added only for a target version that is not the default
      // and has no default child.
      if (!VersionUtil.isDefault(ver) && !VersionUtil.hasDefaultChild(ver)) {
         emitIndentedLine(out, "<element name=\"versionURI\" type=\"xsd:string\" />");
      }
      unindent();
      // Closes the level left open after the schema start tag's ">".
      emitIndentedLine(out, "</schema>");
   }

   // Emit service section at the bottom of the service wsdl file
   private void emitServiceSection(PrintWriter out, String bindingLocation)
   {
      // bindingLocation is the prefix used to name the binding: the target prefix when everything
      // is in one file, "interface" when the binding is in an imported interface file.
      emitIndentedLine(out, "<service name=\"%sService\">", _serviceName);
      indent();
      emitIndentedLine(out, "<port binding=\"%s:%sBinding\" name=\"%sPort\">",
         bindingLocation, _serviceName, _serviceName);
      indent();
      emitIndentedLine(out, "<soap:address location=\"%s\" />", _serviceLocation);
      unindent();
      emitIndentedLine(out, "</port>");
      unindent();
      emitIndentedLine(out, "</service>");
   }

   /**
    * Writes an ArrayOf complexType as a sequence of zero or more members. For example,
    * ("ArrayOfString", "string", "xsd:string") gives elements named string of type xsd:string.
    */
   private void emitBuiltinArrayType(PrintWriter out,
                                     String arrayTypeName,
                                     String memberName,
                                     String memberTypeName)
   {
      emitIndentedLine(out, "<complexType name=\"%s\">", arrayTypeName);
      indent();
      emitIndentedLine(out, "<sequence>");
      indent();
      emitIndentedLine(out, "<element name=\"%s\" type=\"%s\" %s",
         memberName, memberTypeName,
         "minOccurs=\"0\" maxOccurs=\"unbounded\" />");
      unindent();
      emitIndentedLine(out, "</sequence>");
      unindent();
      emitIndentedLine(out, "</complexType>");
   }

   private String schemaTypeReference(Declaration decl, TypeMirror typeMirror)
   {
      if (decl != null && decl.getAnnotation(link.class) != null) {
         return "xsd:string";
      }
      // A local class, so it reads this generator's mirrors, flags and prefix directly.
      class ConvertToSchemaTypeVisitor extends SimpleTypeVisitor
      {
         // The result of converting a EVDATIX type to a schema type
         String _result = null;

         public void visitPrimitiveType(PrimitiveType t)
         {
            // Primitive kinds are looked up in the inherited primitive type map.
            _result = _primitiveTypeMap.get(t.getKind());
         }

         public void visitClassType(ClassType t)
         {
            ClassDeclaration cd = t.getDeclaration();
            // The specific built-in mirrors are compared before the general managed object check,
            // so String, DateTime and similar types keep their xsd mappings.
            if (_stringMirror.equals(t)) {
               _result = "xsd:string";
            }
            else if (_anyMirror.equals(t)) {
               _result = "xsd:anyType";
            }
            else if (_managedObjectMirror.equals(t)) {
               if (_mapManagedObjectsToXsdString) {
                  _result = "xsd:string";
               }
               else {
                  _result = _targetNSPrefix + ":ManagedObjectReference";
               }
            }
            else if (_dateTimeMirror.equals(t)) {
               _result = "xsd:dateTime";
            }
            else if (_propertyPathMirror.equals(t)) {
               _result = "xsd:string";
            }
            else if (_typeNameMirror.equals(t)) {
               _result = "xsd:string";
            }
            else if (_methodNameMirror.equals(t)) {
               _result = "xsd:string";
            }
            else if (_uriMirror.equals(t)) {
               _result = "xsd:anyURI";
            }
            else if (_binaryMirror.equals(t)) {
               _result = "xsd:base64Binary";
            }
            else if (classIsManagedObjectType(cd)) {
               if (_mapManagedObjectsToXsdString) {
                  _result = "xsd:string";
               }
               else {
                  _result = _targetNSPrefix + ":ManagedObjectReference";
               }
            }
            else {
               // A data class maps to its own schema type in the target namespace. For example,
               // prefix "foo" and type name "Bar" give "foo:Bar".
               _result = _targetNSPrefix + ':' + schemaTypeName(cd);
            }
         }

         /**
          * Every interface type is treated as a managed object reference, with no check of the
          * interface itself.
          */
         public void visitInterfaceType(InterfaceType t)
         {
            if (_mapManagedObjectsToXsdString) {
               _result = "xsd:string";
            }
            else {
               _result = _targetNSPrefix + ":ManagedObjectReference";
            }
         }

         public void visitEnumType(EnumType t)
         {
            _result = _targetNSPrefix + ':' + schemaTypeName(t.getDeclaration());
         }

         /**
          * An array maps to its component's type. Multiplicity is expressed separately through
          * maxOccurs, or through an ArrayOf wrapper type.
          */
         public void visitArrayType(ArrayType t)
         {
            t.getComponentType().accept(this);
         }
      }

      ConvertToSchemaTypeVisitor visitor = new ConvertToSchemaTypeVisitor();
      typeMirror.accept(visitor);

      return visitor._result;
   }

   // Gets the schema reference for a typeMirror, converting a fault type
   // to MethodFault or LocalizedMethodFault as appropriate.
   private String schemaTypeOrLocalizedMethodFaultReference(Declaration decl,
                                                            TypeMirror typeMirror)
   {
      // Starts from the plain mapping and replaces it only for fault-typed values.
      String paramTypeName = schemaTypeReference(decl, typeMirror);
      TypeMirror componentType = typeMirror;
      // Unwraps one array level, so MethodFault[] is rewritten the same way as MethodFault.
      if (componentType instanceof ArrayType) {
         componentType = ((ArrayType) componentType).getComponentType();
      }
      if (componentType instanceof ClassType) {
         ClassDeclaration componentTypeDecl = ((ClassType) componentType).getDeclaration();
         // The rewrite applies only when MethodFault types are generated at all, which means
         // RuntimeFault support is on.
         if (_needMethodFaultType && isFaultType(componentTypeDecl)) {
            // A MethodFault value becomes LocalizedMethodFault. A member declared in
            // LocalizedMethodFault itself keeps MethodFault instead.
            if (componentTypeDecl == _methodFaultDeclaration) {
               String faultTypeName = "LocalizedMethodFault";
               if (decl instanceof MemberDeclaration) {
                  MemberDeclaration memberDecl = (MemberDeclaration) decl;
                  TypeDeclaration memberClass = memberDecl.getDeclaringType();
                  if (memberClass == _localizedMethodFaultDeclaration) {
                     // Members of LocalizedMethodFault refer to the plain MethodFault
                     faultTypeName = "MethodFault";
                  }
               }
               paramTypeName = _targetNSPrefix + ':' + faultTypeName;
            }
            else {
               // Any other fault type as a value is reported at the declaration, and null is
               // returned.
               _messager.printError(decl.getPosition(),
                  "Properties, parameters, and method results whose type is a " +
                  "fault that is not MethodFault are not supported");
               paramTypeName = null;
            }
         }
      }
      return paramTypeName;
   }

   /**
    * Builds the name of the ArrayOf wrapper type for a component type. Built-in mirrors and
    * managed types map to fixed names; other types take the schema type name, or the primitive's
    * name.
    */
   private String schemaArrayTypeReference(TypeMirror typeMirror)
   {
      StringBuilder sb = new StringBuilder(_targetNSPrefix);
      if (typeMirror instanceof DeclaredType) {
         DeclaredType dt = (DeclaredType) typeMirror;
         TypeDeclaration td = dt.getDeclaration();
         // These built-in cases must return the same names that emitSchema writes when the
         // matching flags are set.
         if (_anyMirror.equals(typeMirror)) {
            return _targetNSPrefix + ":ArrayOfAnyType";
         }
         if (_managedObjectMirror.equals(typeMirror)) {
            return _targetNSPrefix + ":ArrayOfManagedObjectReference";
         }
         if (_dateTimeMirror.equals(typeMirror)) {
            return _targetNSPrefix + ":ArrayOfDateTime";
         }
         if (_propertyPathMirror.equals(typeMirror)) {
            return _targetNSPrefix + ":ArrayOfString";
         }
         if (_typeNameMirror.equals(typeMirror)) {
            return _targetNSPrefix + ":ArrayOfString";
         }
         if (_methodNameMirror.equals(typeMirror)) {
            return _targetNSPrefix + ":ArrayOfString";
         }
         if (_uriMirror.equals(typeMirror)) {
            return _targetNSPrefix + ":ArrayOfAnyURI";
         }
         if (_binaryMirror.equals(typeMirror)) {
            return _targetNSPrefix + ":ArrayOfBase64Binary";
         }
         if (td.getAnnotation(managed.class) != null || td instanceof InterfaceDeclaration) {
            // When mapManagedObjectsToXsdString is true, managed references
            // are represented as strings.
            return _targetNSPrefix + ":ArrayOfManagedObjectReference";
         }
         sb.append(schemaTypeName(td));
      }
      else {
         // For a primitive, toString gives the keyword, for example "int".
         sb.append(typeMirror.toString());
      }
      // Seek past prefix and capitalize first char of name
      int pos = _targetNSPrefix.length();
      // With prefix "foo" and type "Bar", the builder holds "fooBar". Position 3 is 'B', which is
      // uppercased, and inserting ":ArrayOf" gives "foo:ArrayOfBar"; for int, "fooint" becomes
      // "foo:ArrayOfInt".
      sb.setCharAt(pos, Character.toUpperCase(sb.charAt(pos)));
      sb.insert(pos, ":ArrayOf");
      return sb.toString();
   }

   private static int minOccurs(Declaration decl)
   {
      int minOccurs = 1;
      if (decl.getAnnotation(optional.class) != null) {
         minOccurs = 0;
      }
      return minOccurs;
   }

   /**
    * Returns -1 for array types, which callers write as maxOccurs="unbounded", and 1 for all
    * others.
    */
   private static int maxOccurs(TypeMirror typeMirror)
   {
      int maxOccurs = 1;
      if (typeMirror instanceof ArrayType) {
         maxOccurs = -1;
      }
      return maxOccurs;
   }

   //
   // Visitor classes
   //

   private class GenerateTypesVisitor
   extends SimpleDeclarationVisitor
   {
      //
      // Instance variables
      //
      private PrintWriter _out;

      //
      // Initialization
      //
      public void InitGenerateTypesVisitor(PrintWriter    out)
      {
         // Must be called before the visitor is accepted; every emit in this visitor writes to
         // this writer.
         _out = out;
      }

      //
      // SimpleDeclarationVisitor methods
      //

      public void visitClassDeclaration(final ClassDeclaration cd)
      {
         // Declarations that shouldGenerateFor rejects produce nothing. It is called with the
         // class as its own container.
         if (!shouldGenerateFor(cd, cd)) {
            return;
         }

         // A managed class gets no complexType of its own. Only its non-property methods produce
         // request types and request/response elements.
         if (classIsManagedObjectType(cd)) {
            // This is a managed object
            // Emit a request/response for each method
            SortedSet<MemberDeclaration> sortedMemberDecls =
               new TreeSet<MemberDeclaration>(sourceOrderComparator);
            // Add all fields and methods to set
            sortedMemberDecls.addAll(cd.getFields());
            // Fields are added so that all members sort together, but the inner visitor ignores
            // them.
            sortedMemberDecls.addAll(cd.getMethods());

            for (MemberDeclaration d : sortedMemberDecls) {
               if (!shouldGenerateFor(d, cd)) {
                  continue;
               }
               d.accept(new SimpleDeclarationVisitor()
               {
                  public void visitFieldDeclaration(FieldDeclaration d)
                  {
                     // Ignore fields
                  }
                  public void visitMethodDeclaration(MethodDeclaration d)
                  {
                     if (!methodIsProperty(d)) {
                        // The request type is written once per method, even in two-operation mode,
                        // because both request elements share the type named after the plain
                        // operation name.
                        emitMethodRequestType(d);
                        // generate wsdl for sync and async methods separately
                        // when _twoOperationsForTaskMethod is true;
                        if (_twoOperationsForTaskMethod) {
                           // In two-operation mode every method gets a plain operation, and task
                           // methods also get a task variant. Otherwise there is one operation,
                           // with a task-style response when isTaskMethod holds.
                           emitMethodRequestAndResponse(d, false);
                           if (isTaskMethod(d)) {
                              emitMethodRequestAndResponse(d, true);
                           }
                        }
                        else {
                           emitMethodRequestAndResponse(d, isTaskMethod(d));
                        }
                     }
                  }
               });
            }
         }
         else {
            // MethodFault and RuntimeFault are skipped when their flags are off, and the
            // DataObject declaration gets no type.
            if ((cd == _methodFaultDeclaration && !_needMethodFaultType) ||
               (cd == _runtimeFaultDeclaration && !_needRuntimeFaultType) ||
               cd == _dataObjectDeclaration) {
               // Excluded type, do nothing
               return;
            }

            emitIndentedLine(_out, "<complexType name=\"%s\">", schemaTypeName(cd));
            indent();

            ClassType superType = cd.getSuperclass();
            // DynamicArray and DynamicProperty are written without a base type.
            boolean needBaseType = cd != _dynamicArrayDeclaration &&
                                   cd != _dynamicPropertyDeclaration;
            // DynamicData, defined here from its declaration, also has no base type.
            if (cd == _dynamicDataDeclaration) {
               // DynamicData has no base type
               needBaseType = false;
               // DynamicData is declared in EVDATIX; don't emit the built-in one
               _emitDynamicDataType = false;
            }
            else if (cd == _methodFaultDeclaration) {
               // MethodFault has no base type; it receives DynamicData's members inline further
               // down.
               needBaseType = false;
            }
            if (needBaseType && _extendDynamicDataType) {
               emitIndentedLine(_out, "<complexContent>");
               indent();
               final String baseTypeName;
               // Direct Object subclasses, and faults in single-fault mode, extend DynamicData.
               // RuntimeFault extends MethodFault. Any other class extends its superclass's schema
               // type, for example Foo extends Bar gives base "foo:Bar".
               if (_objectMirror.equals(superType) ||
                  (isFaultType(cd) && _singleFault)) {
                  baseTypeName = _targetNSPrefix + ":DynamicData";
               }
               else if (cd == _runtimeFaultDeclaration) {
                  baseTypeName = _targetNSPrefix + ":" + "MethodFault";
               }
               else {
                  baseTypeName = schemaTypeReference(null, superType);
               }
               emitIndentedLine(_out, "<extension base=\"%s\">", baseTypeName);
               indent();
            }
            emitIndentedLine(_out, "<sequence>");
            indent();

            // Collect members in source order
            SortedSet<MemberDeclaration> sortedMemberDecls =
               new TreeSet<MemberDeclaration>(sourceOrderComparator);
            // Because MethodFault has no base, DynamicData's fields and methods are sorted in with
            // its own members so that the same elements still appear.
            if (cd == _methodFaultDeclaration) {
               // Insert DynamicData fields
               sortedMemberDecls.addAll(_dynamicDataDeclaration.getFields());
               sortedMemberDecls.addAll(_dynamicDataDeclaration.getMethods());
            }
            // Fields and methods share one sorted set, so elements follow the comparator's order
            // and not field-before-method.
            sortedMemberDecls.addAll(cd.getFields());
            sortedMemberDecls.addAll(cd.getMethods());

            for (MemberDeclaration md : sortedMemberDecls) {
               // Each member is filtered against its containing class.
               if (!shouldGenerateFor(md, cd)) {
                  continue;
               }

               md.accept(new SimpleDeclarationVisitor()
               {
                  public void visitFieldDeclaration(FieldDeclaration fd)
                  {
                     // Fields that EvdatixApf marks to skip produce no element.
                     if (EvdatixApf.shouldSkip(fd)) {
                        // Skipped fields produce no element, although they still occupy a place in
                        // the sorted set.
                        return;
                     }

                     // The field's declared type drives the element type and its multiplicity.
                     emitPropertyElementDecl(fd, cd, fd.getType());
                  }

                  public void visitMethodDeclaration(MethodDeclaration md)
                  {
                     // Only property methods become elements; their return type is the element
                     // type. Operations are not written here.
                     if (methodIsProperty(md)) {
                        // This is a property
                        TypeMirror returnType = md.getReturnType();
                        emitPropertyElementDecl(md, cd, returnType);
                     }
                  }
               });
            }

            // Closes the sequence, then any extension wrapper, then the complexType, in reverse
            // order of opening.
            unindent();
            emitIndentedLine(_out, "</sequence>");
            if (needBaseType  && _extendDynamicDataType) {
               unindent();
               emitIndentedLine(_out, "</extension>");
               unindent();
               emitIndentedLine(_out, "</complexContent>");
            }
            unindent();
            emitIndentedLine(_out, "</complexType>");

            // Now emit array type (if it's needed)
            emitArrayType(cd);

            //Generate fault type element decl if cd is a fault type.
            if (isFaultType(cd)) {
               // Fault classes also get a top-level element, which the fault messages use as their
               // part.
               emitFaultTypeElementDecl(cd);
            }
         }
      }

      /**
       * An enum becomes a string restriction with one enumeration value per constant that passes
       * the filter, in comparator order, and then an optional ArrayOf type.
       */
      public void visitEnumDeclaration(EnumDeclaration d)
      {
         if (!shouldGenerateFor(d, d)) {
            return;
         }

         emitIndentedLine(_out, "<simpleType name=\"%s\">", schemaTypeName(d));
         indent();
         emitIndentedLine(_out, "<restriction base=\"xsd:string\">");
         indent();

         for (EnumConstantDeclaration ecd : sortedDeclarations(d.getEnumConstants(), sourceOrderComparator)) {
            if (shouldGenerateFor(ecd, d)) {
               // The value is the constant's evdatix name, which may differ from the Java constant
               // name.
               emitIndentedLine(_out, "<enumeration value=\"%s\" />",
                  evdatixName(ecd));
            }
         }
         unindent();
         emitIndentedLine(_out, "</restriction>");
         unindent();
         emitIndentedLine(_out, "</simpleType>");

         // Now emit array type (if it's needed)
         emitArrayType(d);
      }

      /**
       * An interface gets no complexType. Each non-property method produces the same request type
       * and elements that a managed class method produces.
       */
      public void visitInterfaceDeclaration(InterfaceDeclaration d)
      {
         if (!shouldGenerateFor(d, d)) {
            return;
         }

         // Emit request and response message for each function
         for (MethodDeclaration method : sortedDeclarations(d.getMethods(), sourceOrderComparator)) {
            // Uses the same filters as the message, port type and binding visitors, so that every
            // message refers to an element that exists.
            if (shouldGenerateFor(method, d) && !methodIsProperty(method)) {
               emitMethodRequestType(method);
               if (_twoOperationsForTaskMethod) {
                  emitMethodRequestAndResponse(method, false);
                  if (isTaskMethod(method)) {
                     emitMethodRequestAndResponse(method, true);
                  }
               }
               else {
                  emitMethodRequestAndResponse(method, isTaskMethod(method));
               }
            }
         }
      }

      /**
       * In single-fault mode the element is named after the type; otherwise it gets a "Fault"
       * suffix, for example Foo gives FooFault. generateFaultMessageElement uses the same rule for
       * its part element.
       */
      public void emitFaultTypeElementDecl(ClassDeclaration cd)
      {
         if (_singleFault) {
            emitIndentedLine(_out, "<element name=\"%s\" type=\"%s:%s\"/>",
               schemaTypeName(cd), _targetNSPrefix, schemaTypeName(cd));
         }
         else {
            emitIndentedLine(_out, "<element name=\"%sFault\" type=\"%s:%s\"/>",
               schemaTypeName(cd), _targetNSPrefix, schemaTypeName(cd));
         }
      }

      /**
       * Writes a property element in pieces. The name comes from evdatixName, the type from the
       * fault-aware mapping, and minOccurs and maxOccurs are added only when they differ from 1.
       */
      private void emitPropertyElementDecl(
         MemberDeclaration md,
         TypeDeclaration td,
         TypeMirror typeMirror)
      {
         String typeName =
            schemaTypeOrLocalizedMethodFaultReference(md, typeMirror);
         emitIndentation(_out);
         emitFormattedString(_out, "<element name=\"%s\" type=\"%s\"",
            evdatixName(md), typeName);
         // The starting value comes from @optional.
         int minOccurs = minOccurs(md);

         // A property whose declaration version is not the default and has no default child gets
         // minOccurs 0 even without @optional.
         Version vLevel = _evdatixApf.getDeclarationVersion(md, td);
         if (vLevel != null && !VersionUtil.isDefault(vLevel) &&
             !VersionUtil.hasDefaultChild(vLevel)) {
            // Set minOccurs to 0 for versioned properties
            minOccurs = 0;
         }
         // The attribute is left out when the value is 1, which is the XML Schema default.
         if (minOccurs != 1) {
            emitFormattedString(_out, " minOccurs=\"%d\"", minOccurs);
         }
         final int maxOccurs = maxOccurs(typeMirror);
         if (maxOccurs == -1) {
            // Unbounded
            emitString(_out, " maxOccurs=\"unbounded\"");
         }
         else {
            // maxOccurs() returns only 1 or -1, so this branch never writes anything.
            if (maxOccurs != 1) {
               emitFormattedString(_out, " maxOccurs=\"%d\"", maxOccurs);
            }
         }
         emitString(_out, " />");
         // Ends the element line, which was built without emitIndentedLine.
         emitNewline(_out);
      }

      private void emitArrayType(TypeDeclaration td)
      {
         // An ArrayOf type is written only for types recorded as needing one. For Foo it has
         // elements named Foo of type prefix:Foo, from zero to unbounded.
         if (_declaredTypesNeedingArrayTypes.contains(td)) {
            final String s = schemaTypeName(td);

            emitIndentedLine(_out, "<complexType name=\"ArrayOf%s\">", s);
            indent();
            emitIndentedLine(_out, "<sequence>");
            indent();
            emitIndentedLine(_out, "<element name=\"%s\" type=\"%s:%s\" minOccurs=\"0\" %s",
               s, _targetNSPrefix, s, "maxOccurs=\"unbounded\" />");
            unindent();
            emitIndentedLine(_out, "</sequence>");
            unindent();
            emitIndentedLine(_out, "</complexType>");
         }
      }

      /**
       * The request complexType is named after the plain operation name, for example
       * FooRequestType. It is empty when there are no parameters and no _this element.
       */
      private void emitMethodRequestType(MethodDeclaration md)
      {
         String wsdlOpName = wsdlOperationName(md);

         Collection<ParameterDeclaration> parameters = md.getParameters();
         // The emptiness test uses the raw parameter list, so when every parameter is filtered out
         // below, an empty sequence is written instead.
         if (parameters.isEmpty() && !_addThisParameterToOperations) {
            emitIndentedLine(_out, "<complexType name=\"%sRequestType\" />", wsdlOpName);
         }
         else {
            emitIndentedLine(_out, "<complexType name=\"%sRequestType\">", wsdlOpName);
            indent();
            emitIndentedLine(_out, "<sequence>");
            indent();

            // _this comes first in the sequence, before the method's parameters.
            if (_addThisParameterToOperations) {
               // Emit the _this element
               emitThisElementDecl();
            }
            // Emit a "request" element for each parameter of the method
            TypeDeclaration declaringType = md.getDeclaringType();
            // Parameters are filtered against the method's declaring type and kept in declaration
            // order, not sorted.
            for (ParameterDeclaration pd : parameters) {
               if (shouldGenerateFor(pd, declaringType)) {
                  emitParameterElementDecl(pd);
               }
            }

            unindent();
            emitIndentedLine(_out, "</sequence>");
            unindent();
            emitIndentedLine(_out, "</complexType>");
         }
      }

      private void emitMethodRequestAndResponse(MethodDeclaration md,
                                                boolean         forTask)
      {
         // The task variant uses the task operation name for both elements.
         String messageName = forTask ? wsdlTaskOperationName(md)
                                      : wsdlOperationName(md);
         // Generate a Request XML element using the complex type for this
         // operation
         emitIndentedLine(_out, "<element name=\"%s\"  type=\"%s:%sRequestType\" />", messageName, _targetNSPrefix, wsdlOperationName(md));

         // Generate the response XML element
         emitIndentedLine(_out, "<element name=\"%sResponse\">", messageName);
         indent();
         TypeMirror returnType = md.getReturnType();
         // A task response carries a single returnval that references the task, not the method's
         // own return type.
         if (isTaskMethod(md) && forTask) {
            // Emit a single "Task" return element
            emitIndentedLine(_out, "<complexType>");
            indent();
            emitIndentedLine(_out, "<sequence>");
            indent();
            // The task operation returns a reference to the task
            emitIndentedLine(_out, "<element name=\"returnval\" type=\"%s:ManagedObjectReference\" />",
               _targetNSPrefix);
            unindent();
            emitIndentedLine(_out, "</sequence>");
            unindent();
            emitIndentedLine(_out, "</complexType>");
         }
         else {
            // A void method gets an empty response complexType.
            if (returnType instanceof VoidType) {
               emitIndentedLine(_out, "<complexType />");
            }
            else {
               emitIndentedLine(_out, "<complexType>");
               indent();
               emitIndentedLine(_out, "<sequence>");
               indent();

               //Emit a single "return" parameter for the return value of the method
               // Now determine the schema type of the parameter

               int minOccurs = minOccurs(md);
               // minOccurs comes from @optional on the method itself.
               final int maxOccurs = maxOccurs(returnType);
               // With wrapping enabled, an array return becomes one returnval of the ArrayOf type,
               // and minOccurs is not written.
               if (maxOccurs == -1 && _wrapArrayTypeParameters) {
                  // Simply emit the arrayType from the Complex type
                  TypeMirror componentType =
                     ((ArrayType) returnType).getComponentType();
                  emitIndentedLine(_out, "<element name=\"returnval\" type=\"%s\" />", schemaArrayTypeReference(componentType));
               }
               else {
                  // The unwrapped form applies the fault rewrite and writes multiplicity on
                  // returnval itself.
                  String typeName =
                     schemaTypeOrLocalizedMethodFaultReference(md, returnType);
                  emitIndentation(_out);
                  emitFormattedString(_out, "<element name=\"returnval\" type=\"%s\"", typeName);
                  if (minOccurs != 1) {
                     emitFormattedString(_out, " minOccurs=\"%d\"", minOccurs);
                  }
                  if (maxOccurs == -1) {
                     // Unbounded
                     emitString(_out, " maxOccurs=\"unbounded\"");
                  }
                  else {
                     if (maxOccurs != 1) {
                        emitFormattedString(_out, " maxOccurs=\"%d\"", maxOccurs);
                     }
                  }
                  emitString(_out, " />");
                  emitNewline(_out);
               }

               unindent();
               emitIndentedLine(_out, "</sequence>");
               unindent();
               emitIndentedLine(_out, "</complexType>");
            }
         }
         unindent();
         emitIndentedLine(_out, "</element>");
      }

      private void emitThisElementDecl()
      {
         // Emit the _this element
         if (_mapManagedObjectsToXsdString) {
            // Under string mapping, _this is a plain string, matching how managed references are
            // typed everywhere else.
            emitIndentedLine(_out, "<element name=\"_this\" type=\"xsd:string\" />");
         }
         else {
            emitIndentedLine(_out, "<element name=\"_this\" type=\"%s:ManagedObjectReference\" />", _targetNSPrefix);
         }
      }

      /**
       * Writes a parameter element from evdatixName. It uses either an ArrayOf wrapper type or the
       * mapped type with minOccurs and maxOccurs, the same way as the return value.
       */
      private void emitParameterElementDecl(ParameterDeclaration pd)
      {
         TypeMirror typeMirror = pd.getType();
         int minOccurs = minOccurs(pd);
         final int maxOccurs = maxOccurs(typeMirror);

         // In the wrapped form a parameter marked @optional still has no minOccurs attribute.
         if (maxOccurs == -1 && _wrapArrayTypeParameters) {
            // Simply emit the arrayType from the Complex type
            TypeMirror componentType =
               ((ArrayType) typeMirror).getComponentType();
            emitIndentedLine(_out, "<element name=\"%s\" type=\"%s\" />", evdatixName(pd), schemaArrayTypeReference(componentType));
         }
         else {
            String typeName =
               schemaTypeOrLocalizedMethodFaultReference(pd, typeMirror);
            emitIndentation(_out);
            emitFormattedString(_out, "<element name=\"%s\" type=\"%s\"", evdatixName(pd), typeName);
            if (minOccurs != 1) {
               emitFormattedString(_out, " minOccurs=\"%d\"", minOccurs);
            }
            if (maxOccurs == -1) {
               // Unbounded
               emitString(_out, " maxOccurs=\"unbounded\"");
            }
            else {
               if (maxOccurs != 1) {
                  emitFormattedString(_out, " maxOccurs=\"%d\"", maxOccurs);
               }
            }
            emitString(_out, " />");
            emitNewline(_out);
         }
      }
   }

   /**
    * Writes one WSDL message per request and response element, plus fault messages. Operations and
    * managed methods are chosen with the same filters the types visitor uses.
    */
   private class GenerateMessagesVisitor
   extends SimpleDeclarationVisitor
   {
      //
      // Instance variables
      //
      private PrintWriter _out;
      /**
       * Each emitMessages call creates a new visitor, so this flag is reset for every WSDL file.
       * Each file written in single-fault mode therefore gets its own FaultMessage.
       */
      private boolean _faultMessageEmitted;

      //
      // Initialization
      //
      public void InitGenerateMessagesVisitor(PrintWriter    out)
      {
         // Must be called before accept, like the other visitors' init methods.
         _out = out;
      }

      //
      // SimpleDeclarationVisitor methods
      //

      public void visitClassDeclaration(ClassDeclaration d)
      {
         // The same class filter as in the types visitor keeps messages and elements matched.
         if (!shouldGenerateFor(d, d)) {
            return;
         }

         if (classIsManagedObjectType(d)) {
            // Emit request and response message for each function
            for (MethodDeclaration md : sortedDeclarations(d.getMethods(), sourceOrderComparator)) {
               if (shouldGenerateFor(md, d) && !methodIsProperty(md)) {
                  if (_twoOperationsForTaskMethod) {
                     // For operation Foo this gives FooRequestMsg with part element prefix:Foo,
                     // and FooResponseMsg with part element prefix:FooResponse. These match the
                     // elements the types visitor writes.
                     generateMessageElement(md, "", "Request", false);
                     generateMessageElement(md, "Response", "Response", false);
                     if (isTaskMethod(md)) {
                        generateMessageElement(md, "", "Request", true);
                        generateMessageElement(md, "Response", "Response", true);
                     }
                  }
                  else {
                     generateMessageElement(md, "", "Request", isTaskMethod(md));
                     generateMessageElement(md, "Response", "Response", isTaskMethod(md));
                  }
               }
            }
         }
         else if (isFaultType(d)) {
            // Uses the same exclusions as the types visitor, so no fault message refers to a fault
            // element that was never written.
            if ((d == _methodFaultDeclaration && !_needMethodFaultType) ||
               (d == _runtimeFaultDeclaration && !_needRuntimeFaultType)) {
               // Excluded type, do nothing
               return;
            }
            // Emit fault message type for each fault type
            generateFaultMessageElement(d);
         }
      }
      public void visitEnumDeclaration(EnumDeclaration d)
      {
         // Enums produce no messages.
         return;
      }
      public void visitInterfaceDeclaration(InterfaceDeclaration d)
      {
         if (!shouldGenerateFor(d, d)) {
            return;
         }

         // Emit request and response message for each function
         for (MethodDeclaration md : sortedDeclarations(d.getMethods(), sourceOrderComparator)) {
            // Interfaces produce messages exactly as managed classes do.
            if (shouldGenerateFor(md, d) && !methodIsProperty(md)) {
               if (_twoOperationsForTaskMethod) {
                  generateMessageElement(md, "", "Request", false);
                  generateMessageElement(md, "Response", "Response", false);
                  if (isTaskMethod(md)) {
                     generateMessageElement(md, "", "Request", true);
                     generateMessageElement(md, "Response", "Response", true);
                  }
               }
               else {
                  generateMessageElement(md, "", "Request", isTaskMethod(md));
                  generateMessageElement(md, "Response", "Response", isTaskMethod(md));
               }
            }
         }
      }
      /**
       * The message name is the operation name plus messageSuffix, and the part element is the
       * operation name plus elementSuffix.
       */
      private void generateMessageElement(MethodDeclaration md,
                                          String elementSuffix,
                                          String messageSuffix,
                                          boolean forTask)
      {
         String messageName = forTask ? wsdlTaskOperationName(md)
                                      : wsdlOperationName(md);
         // The "Msg" suffix must match the names built by the port type visitor, for example
         // FooRequestMsg.
         emitIndentedLine(_out, "<message name=\"%s%sMsg\">",
            messageName, messageSuffix);
         indent();
         emitIndentedLine(_out,
            "<part name=\"parameters\" element=\"%s:%s%s\" />",
            _targetNSPrefix, messageName, elementSuffix);
         unindent();
         emitIndentedLine(_out, "</message>");
      }
      /**
       * Writes the fault message for one fault type, or, in single-fault mode, the one shared
       * FaultMessage.
       */
      public void generateFaultMessageElement(ClassDeclaration cd)
      {
         final String schemaName = schemaTypeName(cd);

         // In single-fault mode only the first fault type emits the message named "FaultMessage".
         // Port types then refer to that one name for every fault.
         if (_singleFault) {
            if (_faultMessageEmitted) {
               return;
            }
            _faultMessageEmitted = true;
            emitIndentedLine(_out, "<message name=\"FaultMessage\">");
         }
         else {
            // For example, fault Foo gives FooFaultMsg, which the port type's fault entries refer
            // to.
            emitIndentedLine(_out, "<message name=\"%sFaultMsg\">", schemaName);
         }
         indent();

         if (_singleFault) {
            // In single-fault mode the part is the element of the first fault visited, named after
            // its type.
            emitIndentedLine(_out, "<part name=\"fault\" element=\"%s:%s\" />",
               _targetNSPrefix, schemaName);
         }
         else {
            emitIndentedLine(_out, "<part name=\"fault\" element=\"%s:%sFault\" />",
               _targetNSPrefix, schemaName);
         }
         unindent();
         emitIndentedLine(_out, "</message>");
      }
   }

   /**
    * Writes one portType operation per operation the messages visitor produced. Enums and
    * non-managed classes contribute nothing.
    */
   private class GeneratePortTypeOperationsVisitor
   extends SimpleDeclarationVisitor
   {
      //
      // Instance variables
      //
      private PrintWriter _out;

      //
      // Initialization
      //
      public void InitGeneratePortTypeOperationsVisitor(PrintWriter    out)
      {
         // Must run before accept.
         _out = out;
      }

      //
      // SimpleDeclarationVisitor methods
      //

      public void visitClassDeclaration(ClassDeclaration d)
      {
         if (!shouldGenerateFor(d, d)) {
            return;
         }

         // Only managed classes and interfaces have operations. Other classes, including faults,
         // write nothing here.
         if (classIsManagedObjectType(d)) {
            // Emit an operation for each function
            for (MethodDeclaration md : sortedDeclarations(d.getMethods(), sourceOrderComparator)) {
               if (shouldGenerateFor(md, d) && !methodIsProperty(md)) {
                  if (_twoOperationsForTaskMethod) {
                     generateOperationElement(md, false);
                     if (isTaskMethod(md)) {
                        generateOperationElement(md, true);
                     }
                  }
                  else {
                     generateOperationElement(md, isTaskMethod(md));
                  }
               }
            }
         }
      }

      /**
       * Enums produce no operations.
       */
      public void visitEnumDeclaration(EnumDeclaration d) {}

      public void visitInterfaceDeclaration(InterfaceDeclaration d)
      {
         if (!shouldGenerateFor(d, d)) {
            return;
         }

         // Emit an operation for each function
         for (MethodDeclaration md : sortedDeclarations(d.getMethods(), sourceOrderComparator)) {
            // Uses the same filters and two-operation logic as the messages visitor, so every
            // input and output names a message that exists.
            if (shouldGenerateFor(md, d) && !methodIsProperty(md)) {
               if (_twoOperationsForTaskMethod) {
                  generateOperationElement(md, false);
                  if (isTaskMethod(md)) {
                     generateOperationElement(md, true);
                  }
               }
               else {
                  generateOperationElement(md, isTaskMethod(md));
               }
            }
         }
      }

      /**
       * Writes one operation with its input, output and fault entries. The message names repeat
       * the messages visitor's pattern, for example FooRequestMsg and FooResponseMsg.
       */
      private void generateOperationElement(MethodDeclaration md,
                                            boolean forTask)
      {
         String operationName = forTask ? wsdlTaskOperationName(md)
                                        : wsdlOperationName(md);
         emitIndentedLine(_out, "<operation name=\"%s\">", operationName);
         indent();
         emitIndentedLine(_out, "<input message=\"%s:%sRequestMsg\" />",
            _targetNSPrefix, operationName);
         emitIndentedLine(_out, "<output message=\"%s:%sResponseMsg\" />",
            _targetNSPrefix, operationName);
         // Only class-typed thrown types become fault entries. Each fault is named after its type
         // plus "Fault", which the binding visitor repeats.
         for (ReferenceType throwType : md.getThrownTypes()) {
            if (throwType instanceof ClassType) {
               ClassDeclaration fault = ((ClassType) throwType).getDeclaration();
               // In single-fault mode every fault points to the shared FaultMessage.
               if (_singleFault) {
                  emitIndentedLine(_out, "<fault name=\"%sFault\" message=\"%s:FaultMessage\"/>",
                     schemaTypeName(fault), _targetNSPrefix,
                     schemaTypeName(fault));
               }
               else {
                  emitIndentedLine(_out, "<fault name=\"%sFault\" message=\"%s:%sFaultMsg\"/>",
                     schemaTypeName(fault), _targetNSPrefix,
                     schemaTypeName(fault));
               }
            }
         }
         // The RuntimeFault entry uses a fixed message name.
         if (_addRuntimeFaultToOPerations) {
            emitIndentedLine(_out, "<fault name=\"RuntimeFault\" message=\"%s:RuntimeFaultFaultMsg\"/>",
               _targetNSPrefix);
         }
         unindent();
         emitIndentedLine(_out, "</operation>");
      }
   }

   /**
    * Writes one SOAP document/literal binding operation per portType operation, with the same
    * names, fault names and filters.
    */
   private class GenerateBindingOperationsVisitor
   extends SimpleDeclarationVisitor
   {
      //
      // Instance variables
      //
      private PrintWriter _out;

      //
      // Initialization
      //
      public void InitGenerateBindingOperationsVisitor(PrintWriter    out)
      {
         // Must run before accept.
         _out = out;
      }

      //
      // SimpleDeclarationVisitor methods
      //

      public void visitClassDeclaration(ClassDeclaration d)
      {
         if (!shouldGenerateFor(d, d)) {
            return;
         }

         // Like the port type visitor, this visitor writes operations only for managed classes and
         // interfaces.
         if (classIsManagedObjectType(d)) {
            // Emit a binding operation for each function
            for (MethodDeclaration md : sortedDeclarations(d.getMethods(), sourceOrderComparator)) {
               if (shouldGenerateFor(md, d) && !methodIsProperty(md)) {
                  if (_twoOperationsForTaskMethod) {
                     generateOperationElement(md, false);
                     if (isTaskMethod(md)) {
                        generateOperationElement(md, true);
                     }
                  }
                  else {
                     generateOperationElement(md, isTaskMethod(md));
                  }
               }
            }
         }
      }
      /**
       * Enums produce no binding operations.
       */
      public void visitEnumDeclaration(EnumDeclaration d) {}
      public void visitInterfaceDeclaration(InterfaceDeclaration d)
      {
         if (!shouldGenerateFor(d, d)) {
            return;
         }

         // Emit an operation for each function
         for (MethodDeclaration md : sortedDeclarations(d.getMethods(), sourceOrderComparator)) {
            // This must match the port type visitor's selection, or the binding would list
            // operations the portType lacks.
            if (shouldGenerateFor(md, d) && !methodIsProperty(md)) {
               if (_twoOperationsForTaskMethod) {
                  generateOperationElement(md, false);
                  if (isTaskMethod(md)) {
                     generateOperationElement(md, true);
                  }
               }
               else {
                  generateOperationElement(md, isTaskMethod(md));
               }
            }
         }
      }

      /**
       * Writes one binding operation. Its input and output use literal SOAP bodies, and it has one
       * fault per class-typed thrown type, plus RuntimeFault when that option is on.
       */
      private void generateOperationElement(MethodDeclaration md,
                                            boolean forTask)
      {
         emitIndentedLine(_out, "<operation name=\"%s\">",
            forTask ? wsdlTaskOperationName(md)
                    : wsdlOperationName(md));

         indent();
         // The version id decides the soapAction. A null id gives an empty action; otherwise the
         // action is the namespace, a slash and the id, for example "urn:foo/X".
         String version = VersionUtil.getTargetVersion().getVersionId();
         if (version == null) {
            emitIndentedLine(_out, "<soap:operation soapAction=\"\" style=\"document\" />");
         }
         else {
            emitIndentedLine(_out, "<soap:operation soapAction=\"%s\" style=\"document\" />",
               _targetNamespace + "/" + version);
         }
         emitIndentedLine(_out, "<input>");
         indent();
         emitIndentedLine(_out, "<soap:body use=\"literal\" />");
         unindent();
         emitIndentedLine(_out, "</input>");
         emitIndentedLine(_out, "<output>");
         indent();
         emitIndentedLine(_out, "<soap:body use=\"literal\" />");
         unindent();
         emitIndentedLine(_out, "</output>");
         for (ReferenceType throwType : md.getThrownTypes()) {
            if (throwType instanceof ClassType) {
               ClassDeclaration fault = ((ClassType) throwType).getDeclaration();
               // Fault names must equal the "<Type>Fault" names the port type operation used.
               emitIndentedLine(_out, "<fault name=\"%sFault\">", schemaTypeName(fault));
               indent();
               emitIndentedLine(_out, "<soap:fault name=\"%sFault\" use=\"literal\" />",
                  schemaTypeName(fault));
               unindent();
               emitIndentedLine(_out, "</fault>");
            }
         }
         // Mirrors the RuntimeFault entry the port type visitor adds under the same flag.
         if (_addRuntimeFaultToOPerations) {
            emitIndentedLine(_out, "<fault name=\"RuntimeFault\">");
            indent();
            emitIndentedLine(_out, "<soap:fault name=\"RuntimeFault\" use=\"literal\" />");
            unindent();
            emitIndentedLine(_out, "</fault>");
         }
         unindent();
         emitIndentedLine(_out, "</operation>");
      }
   }
}
