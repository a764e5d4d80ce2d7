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
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import evdatix.link;
import evdatix.managed;
import evdatix.optional;
import evdatix.ssoToken;

public class WSDLGenerator2 extends BaseXMLGenerator
{
    // Files to be generated.
    private String _wsdlServiceFilename = null;
    private String _wsdlInterfaceFilename = null;
    private String _xsdFilename = null;

    // Service name (required when generating WSDL).
    private String _serviceName = null;

    // Service Util for the target EVDATIX
    private ServiceUtil _serviceUtil = null;

    // Buffered schema element declarations, keyed by service
    private HashMap<String, String> _elementMap =
        new HashMap<String, String>();

    // Target namespace
    private String _targetNamespace = null;

    // Prefix for the target namespace.
    private String _targetNSPrefix = null;

    // Service location
    private String _serviceLocation = "https://localhost/";

    // Command-line options.
    private static final String wsdlService = "-Awsdl-service=";
    private static final String wsdlInterface = "-Awsdl-interface=";
    private static final String xsd = "-Axsd=";
    private static final String wsdlOutputDir = "-Awsdl-outputDir=";
    private static final String wsdlUnstableDir = "-Awsdl-unstableDir=";
    private static final String wsdlName = "-Awsdl-name=";
    private static final String wsdlNamespace = "-Awsdl-namespace=";
    private static final String wsdlNamespacePrefix = "-Awsdl-Nnamespace-prefix=";
    private static final String wsdlCompatibleWith = "-Awsdl-compatible-with=";
    private static final String wsdlServiceLocation = "-Awsdl-service-location=";
    private static final String wsdlShowInternal = "-Awsdl-show-internal=";
    private static final String twoOperationsForTaskMethods = "-Atwo-operations-for-task-methods=";
    private static final String wsdlAddSecurityPolicies = "-Awsdl-add-security-policies=";

    // Special names
    private static final String samlHokTokenPolicyId = "SecPolicy_HoKToken";
    private static final String samlBearerTokenPolicyId = "SecPolicy_BearerToken";
    private static final String samlAllAltPolicyId = "SecPolicy_All";

    // FLags to indicate that fault types need to be generated.
    private boolean _needMethodFaultType;
    private boolean _needRuntimeFaultType;

    // Whether data types extend DynamicData and whether DynamicData is emitted;
    // both are disabled for 1.2 compatibility.
    private boolean _extendDynamicDataType = true;
    private boolean _emitDynamicDataType = true;

    // Whether task methods get a second operation that returns the task
    private boolean _twoOperationsForTaskMethod = false;

    // Whether to generate wsdl with WS-Security Policies.
    private boolean _wsdlAddSecurityPolicies = false;

    /**
     * Constructs and returns a new WSDL generator instance.
     *
     * @param env  the compiler environment.
     */
    public WSDLGenerator2(AnnotationProcessorEnvironment env, EvdatixApf apf)
    {
        super(env, apf);

        for (String option : env.getOptions().keySet()) {
            if (option.startsWith(wsdlService)) {
                _wsdlServiceFilename = option.substring(wsdlService.length());
            } else if (option.startsWith(wsdlInterface)) {
                _wsdlInterfaceFilename = option.substring(wsdlInterface.length());
            } else if (option.startsWith(xsd)) {
                _xsdFilename = option.substring(xsd.length());
            } else if (option.startsWith(wsdlOutputDir)) {
                _outputDirPath = option.substring(wsdlOutputDir.length());
            } else if (option.startsWith(wsdlUnstableDir)) {
                _changingDirPath = option.substring(wsdlUnstableDir.length());
            } else if (option.startsWith(wsdlName)) {
                _serviceName = option.substring(wsdlName.length());
            } else if (option.startsWith(wsdlNamespace)) {
                _targetNamespace =  option.substring(wsdlNamespace.length());
            } else if (option.startsWith(wsdlNamespacePrefix)) {
                _targetNSPrefix = option.substring(wsdlNamespacePrefix.length());
            } else if (option.startsWith(wsdlServiceLocation)) {
                _serviceLocation = option.substring(wsdlServiceLocation.length());
            } else if (option.startsWith(wsdlCompatibleWith)) {
                String compatibleWith = option.substring(wsdlCompatibleWith.length());
                // "1.2" is the only accepted value; any other value is reported and aborts
                // construction.
                if ("1.2".equals(compatibleWith)) {
                    // Mimic 1.2 behavior.
                    _mapManagedObjectsToXsdString = true;
                    _addThisParameterToOperations = false;
                    _addRuntimeFaultToOPerations = false;
                    _synthesizeArrayTypes = false;
                    _wrapArrayTypeParameters = false;
                    _importAutoPrepTypes = true;
                    _singleFault = true;
                    _extendDynamicDataType = false;
                    _emitDynamicDataType = false;
                } else {
                    // The trailing "=" is dropped so messages show the bare option name, for
                    // example "-Awsdl-compatible-with".
                    String name = wsdlCompatibleWith.substring(0, wsdlCompatibleWith.length() - 1);
                    _messager.printError("Invalid value: " + compatibleWith + " for " + name);
                    throw new InvalidOptionValueException(name, compatibleWith);
                }
            } else if (option.startsWith(wsdlShowInternal)) {
                // The option says whether to show internal declarations, so its value is inverted
                // into the hide flag. Any value other than "true", ignoring case, hides them.
                _hideInternalDecls = !Boolean.parseBoolean(option.substring(wsdlShowInternal.length()));
            } else if (option.startsWith(twoOperationsForTaskMethods)) {
                _twoOperationsForTaskMethod = Boolean.parseBoolean(option.substring(twoOperationsForTaskMethods.length()));
            } else if (option.startsWith(wsdlAddSecurityPolicies)) {
                _wsdlAddSecurityPolicies = Boolean.parseBoolean(option.substring(wsdlAddSecurityPolicies.length()));
            }
        }

        // Check for required options.
        if (_wsdlServiceFilename == null && _xsdFilename == null) {
            String option1 = wsdlService.substring(0, wsdlService.length() - 1);
            String option2 = xsd.substring(0, xsd.length() - 1);
            _messager.printError("Options " + option1 + " and " + option2 + " are both missing.  At least one must be specified.");
            throw new MissingRequiredOptionException(option1);
        }
        // A service WSDL needs a service name for its portType, binding and service elements.
        if (_wsdlServiceFilename != null && _serviceName == null) {
            String name = wsdlName.substring(0, wsdlName.length() - 1);
            _messager.printError("Required option " + name + " is missing");
            throw new MissingRequiredOptionException(name);
        }

        // Decide whether to generate various types.
        _needMethodFaultType = _addRuntimeFaultToOPerations;
        _needRuntimeFaultType = _addRuntimeFaultToOPerations;
    }

    @Override
    public void process()
    {
        // Compute target namespace and its prefix if one was not specified.
        if (_targetNamespace == null) {
            Version targetVersion = VersionUtil.getTargetVersion();
            _targetNamespace = _evdatixApf.getServiceUtil().effectiveNamespaceId(targetVersion);
            // Empty namespace only reports an error; processing goes on, and the error count is
            // what suppresses generation.
            if (_targetNamespace.isEmpty()) {
                _messager.printError("The target version " + targetVersion.getName() +
                                     "must have an @wsdlName annotation or " +
                                     "some containing scope scope must have an @service annotation.");
            }
            // Internal output gets its own namespace by prefixing "internal". schemaNamespaceId
            // and getFilePrefix do the same, so names stay consistent.
            if (!_hideInternalDecls) {
                _targetNamespace = "internal" + _targetNamespace;
            }
        }
        if (_targetNSPrefix == null) {
            _targetNSPrefix = _targetNamespace;
        }
        // Prepend "urn:"
        _targetNamespace = "urn:" + _targetNamespace;

        // Set up client-specific stuff.
        _serviceUtil = _evdatixApf.getServiceUtil();
        // Separate generated wsdl files for each service; without -Awsdl-outputDir, under the
        // output root.
        _outputDirPath = new File(_outputDirPath, _serviceUtil.getTargetService()).getPath();

        // Clear error count for this invocation of the annotation processor.
        _errorCount = 0;

        // Check for EVDATIX declaration in violation of restrictions and
        // collect up declarations of interest.
        CheckAndCollectVisitor checkAndCollectVisitor =
            new CheckAndCollectVisitor();
        checkAndCollectVisitor.InitCheckAndCollectVisitor(sourceOrderComparator);
        for (TypeDeclaration decl : _env.getTypeDeclarations()) {
            if (!(decl instanceof AnnotationTypeDeclaration)) {
                decl.accept(checkAndCollectVisitor);
            }
        }

        // Check for conflicts among type names and method names
        checkForTypeNameConflicts();
        checkForMethodNameConflicts();

        // Generate WSDL and schema if no errors.
        if (_errorCount == 0) {
            // Per-service schemas are always generated first, because they fill the element
            // buffers that the target schema uses.
            generateSchemas();
            // Without a service WSDL, only an XSD is written, and methods are ignored apart from a
            // warning.
            if (_wsdlServiceFilename == null) {
                if (_xsdFilename != null) {
                    if (!_operations.isEmpty()) {
                        _messager.printWarning("Generating XML Schema (not WSDL) but EVDATIX contains methods");
                    }
                    generateTargetSchema(_xsdFilename, _targetNSPrefix, _targetNamespace);
                }
            } else if (_wsdlInterfaceFilename == null) {
                if (_xsdFilename == null) {
                    generateServiceWSDL(_wsdlServiceFilename, null, null, _targetNSPrefix, _targetNamespace);
                } else {
                    // Generate WSDL file with inline schema and separate XSD file.
                    generateServiceWSDL(_wsdlServiceFilename, null, _xsdFilename, _targetNSPrefix, _targetNamespace);
                    generateTargetSchema(_xsdFilename, _targetNSPrefix, _targetNamespace);
                }
            } else {
                if (_xsdFilename == null) {
                    // Generate two WSDL files (service and interface) with inline schema.
                    generateServiceWSDL(_wsdlServiceFilename, _wsdlInterfaceFilename, null, _targetNSPrefix, _targetNamespace);
                    generateInterfaceWSDL(_wsdlInterfaceFilename, null, _targetNSPrefix, _targetNamespace);
                } else {
                    // Generate two WSDL files (service and interface) and a separate XSD file.
                    generateServiceWSDL(_wsdlServiceFilename, _wsdlInterfaceFilename, _xsdFilename, _targetNSPrefix, _targetNamespace);
                    generateInterfaceWSDL(_wsdlInterfaceFilename, _xsdFilename, _targetNSPrefix, _targetNamespace);
                    generateTargetSchema(_xsdFilename, _targetNSPrefix, _targetNamespace);
                }
            }
        }
    }

    private void generateServiceWSDL(
            String wsdlFilename, String interfaceWsdlFilename, String xsdFilename, String targetPrefix, String targetNS)
    {
        _indentationLevel = 0;
        PrintWriter out = _evdatixApf.createTextFile(new File(_outputDirPath, wsdlFilename));
        emitXMLDeclaration(out);
        emitCopyrightNotice(out);
        // With no interface file, one WSDL holds everything. Otherwise the service WSDL only
        // imports the interface WSDL under the "interface" prefix and binds to it.
        if (interfaceWsdlFilename == null) {
            // "True" at the end requests the security policy namespaces.
            emitDefinitionsStartTag(out, targetPrefix, targetNS, null, null,
                "http://schemas.xmlsoap.org/wsdl/", true, true, true, true);
            if (_wsdlAddSecurityPolicies) {
                emitSecurityPolicies(out);
            }
            emitInterfaceSections(out, xsdFilename, targetPrefix, targetNS);
            emitServiceSection(out, targetPrefix);
        } else {
            // Create a separate service wsdl that contain the <import> to the interface wsdl.
            emitDefinitionsStartTag(out, null, targetNS + "Service", "interface", targetNS,
                                    "http://schemas.xmlsoap.org/wsdl/", false, true, false, false);
            emitIndentedLine(out, "<import location=\"%s\" namespace=\"%s\" />", interfaceWsdlFilename, targetNS);
            emitServiceSection(out, "interface");
        }
        emitDefinitionsEndTag(out);
        out.close();
        // Each emitted start tag must be balanced by an unindent. A nonzero level here means some
        // emitter is unbalanced, so the output is rejected.
        if (_indentationLevel != 0) {
            throw new IllegalStateException("non-zero indentation level");
        }
    }

    private void generateInterfaceWSDL(
            String wsdlFilename, String xsdFilename, String targetPrefix, String targetNS)
    {
        _indentationLevel = 0;
        PrintWriter out = _evdatixApf.createTextFile(new File(_outputDirPath, wsdlFilename));
        emitXMLDeclaration(out);
        emitCopyrightNotice(out);
        // True at the end requests the security policy namespaces.
        emitDefinitionsStartTag(out, targetPrefix, targetNS, null, null,
                                "http://schemas.xmlsoap.org/wsdl/", true, true, true, true);
        // Policies are written into the WSDL that holds the bindings that refer to them: this one,
        // or the service WSDL in single-file mode.
        if (_wsdlAddSecurityPolicies) {
            emitSecurityPolicies(out);
        }
        emitInterfaceSections(out, xsdFilename, targetPrefix, targetNS);
        emitDefinitionsEndTag(out);
        out.close();
        if (_indentationLevel != 0) {
            throw new IllegalStateException("non-zero indentation level");
        }
    }

    /**
     * Returns true if the operations of the given type declaration should be included.
     */
    boolean shouldGenerateForOps(TypeDeclaration scope)
    {
        // Operations are emitted only if the scope's version is allowed for operations and the
        // scope passes the general filter.
        Version version = _evdatixApf.getObject(scope).getVersion();

        if (!_serviceUtil.shouldGenerateForOps(version)) {
            return false;
        }

        return super.shouldGenerateFor(scope, scope);
    }

    /**
     * Returns true if a declaration should be generated for the given service.
     */
    boolean shouldGenerateFor(
            Declaration decl,
            TypeDeclaration scope,
            String service)
    {
        if (!super.shouldGenerateFor(decl, scope)) {
            return false;
        }

        // Only type declarations are also checked against the service's schema version. Members
        // and parameters get the base check only.
        if (decl instanceof TypeDeclaration) {
            Version version = _evdatixApf.getObject((TypeDeclaration) decl).getVersion();
            if (!_serviceUtil.shouldGenerateForSchema(service, version)) {
                return false;
            }
        }
        return true;
    }

    @Override
    String schemaNamespaceId(TypeDeclaration decl)
    {
        String result = super.schemaNamespaceId(decl);

        // If showing internal types, prepend that to the namespace id.
        if (!_hideInternalDecls) {
            result = "internal" + result;
        }

        return result;
    }

    /**
     * Same internal prefixing as the declaration-based overload, but keyed by service name.
     */
    private String schemaNamespaceId(String service)
    {
        String result = _serviceUtil.schemaNamespaceId(service);
        // If showing internal types, prepend that to the namespace id.
        if (!_hideInternalDecls) {
            result = "internal" + result;
        }

        return result;
    }

    /**
     * generate schemas for all the types depended upon
     * by the target schema
     */
    private void generateSchemas()
    {
        // Generate schemas for all the types in the import types map
        Set<String> serviceSet = _serviceUtil.getImportTypesMap().keySet();
        for (String service : serviceSet) {
            String prefix = schemaNamespaceId(service);
            // Each imported service gets a schema whose namespace is "urn:" followed by its
            // prefix.
            generateSchema(service, prefix, "urn:" + prefix);
        }
    }

    private void generateTargetSchema(
        String xsdFilename, String targetPrefix, String targetNS)
    {
        _indentationLevel = 0;
        PrintWriter out = _evdatixApf.createTextFile(new File(_outputDirPath, xsdFilename));
        emitXMLDeclaration(out);
        emitCopyrightNotice(out);
        emitTargetSchema(out, targetPrefix, targetNS);
        out.close();
        if (_indentationLevel != 0) {
            throw new IllegalStateException("non-zero indentation level");
        }
    }

    private String getFilePrefix(String service)
    {
        String serviceNamePrefix = "";
        // For example, service "core" gives "internalcore" when internal declarations are shown,
        // and "core" otherwise.
        if (!_hideInternalDecls) {
            serviceNamePrefix = "internal";
        }

        return serviceNamePrefix + service;
    }

    /**
     * Generate schema xsd files.  There may be two schema files for each service.
     * One is always generated with following naming convention:
     *    serviceName-types.xsd
     * If the service contains any methods of types that are defined in the service,
     * then another schema file is generated with following naming convention:
     *   servciceName-messagetypes.xsd
     */
    private void generateSchema(String service, String prefix, String targetNS)
    {
        // The indentation level is shared by all writers, so it is reset before each file.
        _indentationLevel = 0;
        // Prepend the internal prefix (if any) to the service name.
        PrintWriter typesOut = _evdatixApf.createTextFile(new File(_outputDirPath,
                                                     getFilePrefix(service) + "-types.xsd"));

        // Serialize methods of each service into its own messagetypes.xsd file.
        PrintWriter messageTypesOut = null;
        // A messagetypes file is created only for services that need message types. Every null
        // check on messageTypesOut below depends on this.
        if (_serviceUtil.shouldGenerateForMessages(service)) {
            messageTypesOut = _evdatixApf.createTextFile(new File(_outputDirPath,
                                                     getFilePrefix(service) + "-messagetypes.xsd"));
        }

        emitXMLDeclaration(typesOut);
        emitCopyrightNotice(typesOut);
        if (messageTypesOut != null) {
            emitXMLDeclaration(messageTypesOut);
            emitCopyrightNotice(messageTypesOut);
        }

        // Accumulate elements in buffer for later emission into target schema.
        StringWriter sw = new StringWriter();
        PrintWriter elementOut = new PrintWriter(sw);
        emitSchema(service, typesOut, elementOut, messageTypesOut, prefix, targetNS);
        elementOut.close();
        // Buffered elements are collected before the files are closed and stored per service. A
        // service that appears again replaces its earlier buffer.
        if (messageTypesOut != null) {
            messageTypesOut.close();
        }
        typesOut.close();
        // The buffered element declarations for each service are later written out, all together,
        // by emitTargetSchema. For this reason generateSchemas must run before any target schema
        // or WSDL is generated, which process ensures.
        _elementMap.put(service, sw.getBuffer().toString());
        if (_indentationLevel != 0) {
            throw new IllegalStateException("non-zero indentation level");
        }
    }

    /**
     * Emits an XML declaration.
     *
     * @param out  the stream to which to write the declaration.
     */
    private void emitXMLDeclaration(PrintWriter out)
    {
        emitIndentedLine(out, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
    }

    /**
     * Emits a copyright notice.
     *
     * @param out  the stream to which to write the declaration.
     */
    private void emitCopyrightNotice(PrintWriter out)
    {
        emitIndentedLine(out, "<!--");
        indent();
        // The end year is the current year at generation time, so output changes with the build
        // year.
        emitIndentedLine(out, "Copyright 2005-" + Calendar.getInstance().get(Calendar.YEAR) +
                         " Example Corp.  All rights reserved.");
        unindent();
        emitIndentedLine(out, "-->");
    }

    /**
     * Emits the WSDL definitions start tag.
     *
     * @param out            the stream to which to write the start tag.
     * @param prefix         namespace prefix for elements of this WSDL.
     * @param wsdlUri        namespace URI for elements of this WSDL.
     *                       This is also the target namespace URI of the prefix.
     * @param importPrefix   namespace prefix for the import.
     * @param importUri      namespace URI for the import (with "urn:").  No import if null.
     * @param wsdlSchemaUri  WSDL schema URI.
     * @param mime           if true, emit register MIME namespace
     * @param soap           if true, emit register SOAP namespace
     * @param xsd            if true, emit register XSD namespace
     * @param addSecurityNamespaces  if true, add namespaces for security policies.
     */
    private void emitDefinitionsStartTag(PrintWriter out, String prefix, String wsdlUri,
                                         String importPrefix, String importUri,
                                         String wsdlSchemaUri,
                                         boolean mime, boolean soap, boolean xsd,
                                         boolean addSecurityNamespaces)
    {
        emitIndentedLine(out, "<definitions targetNamespace=\"%s\"", wsdlUri);
        indent();
        emitIndentedLine(out, "xmlns=\"%s\"", wsdlSchemaUri);
        if (mime) {
            emitIndentedLine(out, "xmlns:mime=\"http://schemas.xmlsoap.org/wsdl/mime/\"");
        }
        if (soap) {
            emitIndentedLine(out, "xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"");
        }
        if (prefix != null) {
            emitIndentedLine(out, "xmlns:%s=\"%s\"", prefix, wsdlUri);
        }
        if (xsd) {
            emitIndentedLine(out, "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
        }
        if (importUri != null) {
            if (importPrefix == null) {
                emitIndentedLine(out, "xmlns:import=\"%s\"", importUri);
            } else {
                emitIndentedLine(out, "xmlns:%s=\"%s\"", importPrefix, importUri);
            }
        }
        // Security namespaces need both the caller's request and the -Awsdl-add-security-policies
        // option.
        if (addSecurityNamespaces && _wsdlAddSecurityPolicies) {
            // Emit namespace declarations for WS-Policy and WS-Security (according to WS-Security Policy
            // specifications).
            emitIndentedLine(out, "xmlns:wsp=\"http://www.w3.org/ns/ws-policy\"");
            emitIndentedLine(out, "xmlns:wsu="
                             + "\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"");
            emitIndentedLine(out, "xmlns:sp="
                             + "\"http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702\"");
        }
        unindent();
        emitIndentedLine(out, ">");
        // This leaves the level one step in, so children nest under definitions.
        // emitDefinitionsEndTag undoes it.
        indent();
     }

    /**
     * Emits the WSDL definitions end tag.
     *
     * @param out  the stream to which to write the end tag.
     */
    private void emitDefinitionsEndTag(PrintWriter out)
    {
        unindent();
        emitIndentedLine(out, "</definitions>");
     }

    /**
     * Emits the interface sections (types, message, port type, and binding) of a WSDL file.
     *
     * @param out          the stream to which to write the sections.
     * @param xsdFilename  the schema file to import.
     *                     The schema is emitted inline if null.
     * @param targetPrefix the prefix of the target namespace.
     * @param targetNS     the target namespace
     */
    private void emitInterfaceSections(PrintWriter out, String xsdFilename, String targetPrefix, String targetNS)
    {
        emitTypesSection(out, xsdFilename, targetPrefix, targetNS);
        emitMessages(out);
        emitPortTypeSection(out);
        emitBindingSection(out);
    }

    /**
     * Emits the types section of a WSDL file.
     *
     * @param out          the stream to which to write the types element.
     * @param xsdFilename  the schema file to import.
     *                     The schema is emitted inline if null.
     * @param targetPrefix the prefix of the target namespace.
     * @param targetNS     the target namespace
     */
    private void emitTypesSection(PrintWriter out, String xsdFilename, String targetPrefix, String targetNS)
    {
        emitIndentedLine(out, "<types>");
        indent();
        // With no XSD file, the whole target schema is inlined under types. Otherwise a small
        // schema imports the target namespace from the XSD file.
        if (xsdFilename == null) {
            emitTargetSchema(out, targetPrefix, targetNS);
        } else {
            // xsd files will be included from a separate file
            emitIndentedLine(out, "<schema xmlns=\"http://www.w3.org/2001/XMLSchema\">");
            indent();
            emitIndentedLine(out, "<xsd:import namespace=\"%s\" schemaLocation=\"%s\" />", targetNS, xsdFilename);
            unindent();
            emitIndentedLine(out, "</schema>");
        }
        unindent();
        emitIndentedLine(out, "</types>");
    }

    /**
     * Emits the messages in a given file
     *
     * @param out           the stream to which to write the message elements.
     */
    private void emitMessages(PrintWriter out)
    {
        // Emit the messages for each type declaration
        GenerateMessagesVisitor genMsgElementVisitor =
            new GenerateMessagesVisitor();
        genMsgElementVisitor.InitGenerateMessagesVisitor(out, _serviceUtil.getTargetService());
        for (TypeDeclaration decl : _env.getTypeDeclarations()) {
            if (!(decl instanceof AnnotationTypeDeclaration)) {
                decl.accept(genMsgElementVisitor);
            }
        }
    }

    private class GenerateMessagesVisitor extends SimpleDeclarationVisitor
    {
        private PrintWriter _out;
        private String _service;
        private boolean _faultMessageEmitted;

        public void InitGenerateMessagesVisitor(
            PrintWriter out, String service)
        {
            _out = out;
            _service = service;
        }

        public void visitClassDeclaration(ClassDeclaration decl)
        {
            // Managed object classes get request and response messages. Fault classes get fault
            // messages, and other classes get none.
            if (classIsManagedObjectType(decl)) {
                if (!WSDLGenerator2.this.shouldGenerateForOps(decl)) {
                    return;
                }
                // Output elements for each of the method decls
                for (MethodDeclaration mdecl : sortedDeclarations(decl.getMethods(), sourceOrderComparator)) {
                    if (!WSDLGenerator2.this.shouldGenerateFor(mdecl, decl, _service)) {
                        continue;
                    }
                    if (!methodIsProperty(mdecl)) {
                        // In two-operation mode every method gets plain messages, and task methods
                        // get an extra set with the task operation name. Otherwise each method
                        // gets one set, named by whether it is a task.
                        if (_twoOperationsForTaskMethod) {
                            generateMessageElement(mdecl, "", "Request", false);
                            generateMessageElement(mdecl, "Response", "Response", false);
                            if (isTaskMethod(mdecl)) {
                                generateMessageElement(mdecl, "", "Request", true);
                                generateMessageElement(mdecl, "Response", "Response", true);
                            }
                        } else {
                            generateMessageElement(mdecl, "", "Request", isTaskMethod(mdecl));
                            generateMessageElement(mdecl, "Response", "Response", isTaskMethod(mdecl));
                        }
                    }
                }
            } else if (WSDLGenerator2.this.isFaultType(decl)){
                // The built-in fault types produce messages only when their standalone types are
                // needed.
                if ((decl != _methodFaultDeclaration || _needMethodFaultType) &&
                    (decl != _runtimeFaultDeclaration || _needRuntimeFaultType) &&
                    shouldGenerateFor(decl, decl)) {
                    generateFaultMessageElement(decl);
                }
            }
        }

        public void visitEnumDeclaration(EnumDeclaration decl)
        {
        }

        public void visitInterfaceDeclaration(InterfaceDeclaration decl)
        {
            if (!WSDLGenerator2.this.shouldGenerateForOps(decl)) {
                return;
            }
            for (MethodDeclaration mdecl : sortedDeclarations(decl.getMethods(),sourceOrderComparator)) {
                if (!WSDLGenerator2.this.shouldGenerateFor(mdecl, decl, _service)) {
                    continue;
                }
                if (!methodIsProperty(mdecl)) {
                    if (_twoOperationsForTaskMethod) {
                        generateMessageElement(mdecl, "", "Request", false);
                        generateMessageElement(mdecl, "Response", "Response", false);
                        if (isTaskMethod(mdecl)) {
                            generateMessageElement(mdecl, "", "Request", true);
                            generateMessageElement(mdecl, "Response", "Response", true);
                        }
                    } else {
                        generateMessageElement(mdecl, "", "Request", isTaskMethod(mdecl));
                        generateMessageElement(mdecl, "Response", "Response", isTaskMethod(mdecl));
                    }
                }
            }
        }

        private void generateMessageElement(
            MethodDeclaration mdecl,
            String elementSuffix,
            String messageSuffix,
            boolean isTaskForMethod)
        {
            String mname = isTaskForMethod ? wsdlTaskOperationName(mdecl) : wsdlOperationName(mdecl);
            emitIndentedLine(_out, "<message name=\"%s%sMsg\">", mname, messageSuffix);
            indent();
            emitIndentedLine(_out, "<part name=\"parameters\" element=\"%s:%s%s\" />",
                _targetNSPrefix, mname, elementSuffix);
            unindent();
            emitIndentedLine(_out, "</message>");
        }

        public void generateFaultMessageElement(ClassDeclaration decl)
        {
            String dname = schemaTypeName(decl);

            // In single-fault mode, only the first fault writes the message named FaultMessage,
            // whose part is its fault type element. Otherwise each fault has its own TypeFaultMsg
            // message and TypeFault element.
            if (_singleFault) {
                if (_faultMessageEmitted) {
                    return;
                }
                _faultMessageEmitted = true;
                emitIndentedLine(_out, "<message name=\"FaultMessage\">");
            } else {
                emitIndentedLine(_out, "<message name=\"%sFaultMsg\">", dname);
            }
            indent();

            if (_singleFault) {
                emitIndentedLine(_out, "<part name=\"fault\" element=\"%s:%s\" />",
                    _targetNSPrefix, dname);
            } else {
                emitIndentedLine(_out, "<part name=\"fault\" element=\"%s:%sFault\" />",
                    _targetNSPrefix, dname);
            }
            unindent();
            emitIndentedLine(_out, "</message>");
        }
    }

    /**
     * Emits the port type section of a WSDL file.
     *
     * @param out      the stream to which to write the port type element.
     */
    private void emitPortTypeSection(PrintWriter out)
    {
        emitIndentedLine(out, "<portType name=\"%sPortType\">", _serviceName);
        indent();
        GeneratePortTypeOperationsVisitor portTypeOperationVisitor =
            new GeneratePortTypeOperationsVisitor();
        portTypeOperationVisitor.InitGeneratePortTypeOperationsVisitor(out, _serviceUtil.getTargetService());
        // Emit the operations of each type declaration
        for (TypeDeclaration decl : _env.getTypeDeclarations()) {
            if (!(decl instanceof AnnotationTypeDeclaration)) {
                decl.accept(portTypeOperationVisitor);
            }
        }
        unindent();
        emitIndentedLine(out, "</portType>");
    }

    private class GeneratePortTypeOperationsVisitor extends SimpleDeclarationVisitor
    {
        private PrintWriter _out;
        private String _service;

        public void InitGeneratePortTypeOperationsVisitor(
            PrintWriter out, String service)
        {
            _out = out;
            _service = service;
        }

        public void visitClassDeclaration(ClassDeclaration decl)
        {
            if (classIsManagedObjectType(decl)) {
                if (!WSDLGenerator2.this.shouldGenerateForOps(decl)) {
                    return;
                }
                // Output elements for each of the method decls
                for (MethodDeclaration mdecl : sortedDeclarations(decl.getMethods(), sourceOrderComparator)) {
                    if (!WSDLGenerator2.this.shouldGenerateFor(mdecl, decl, _service)) {
                        continue;
                    }
                    if (!methodIsProperty(mdecl)) {
                        if (_twoOperationsForTaskMethod) {
                            generateOperationElement(mdecl, false);
                            if (isTaskMethod(mdecl)) {
                                generateOperationElement(mdecl, true);
                            }
                        } else {
                            generateOperationElement(mdecl, isTaskMethod(mdecl));
                        }
                    }
                }
            }
        }

        public void visitEnumDeclaration(EnumDeclaration decl)
        {
        }

        public void visitInterfaceDeclaration(InterfaceDeclaration decl)
        {
            if (!WSDLGenerator2.this.shouldGenerateForOps(decl)) {
                return;
            }
            // Output elements for each of the method decls
            for (MethodDeclaration mdecl : sortedDeclarations(decl.getMethods(), sourceOrderComparator)) {
                if (!WSDLGenerator2.this.shouldGenerateFor(mdecl, decl, _service)) {
                    continue;
                }
                if (!methodIsProperty(mdecl)) {
                    if (_twoOperationsForTaskMethod) {
                        generateOperationElement(mdecl, false);
                        if (isTaskMethod(mdecl)) {
                            generateOperationElement(mdecl, true);
                        }
                    } else {
                        generateOperationElement(mdecl, isTaskMethod(mdecl));
                    }
                }
            }
        }

        private void generateOperationElement(MethodDeclaration mdecl, boolean isTaskForMethod)
        {
            String mname = isTaskForMethod ? wsdlTaskOperationName(mdecl) : wsdlOperationName(mdecl);
            emitIndentedLine(_out, "<operation name=\"%s\">", mname);
            indent();
            emitIndentedLine(_out, "<input message=\"%s:%sRequestMsg\" />", _targetNSPrefix, mname);
            emitIndentedLine(_out, "<output message=\"%s:%sResponseMsg\" />", _targetNSPrefix, mname);
            // Only thrown class types become faults; other thrown reference types are skipped.
            for (ReferenceType exrt : mdecl.getThrownTypes()) {
                if(!(exrt instanceof ClassType)) {
                    continue;
                }
                ClassType ext = (ClassType) exrt;
                ClassDeclaration excDecl = ext.getDeclaration();
                // In single-fault mode, all faults reference the shared FaultMessage.
                if (_singleFault) {
                    emitIndentedLine(_out, "<fault name=\"%sFault\" message=\"%s:FaultMessage\"/>",
                        schemaTypeName(excDecl), _targetNSPrefix, schemaTypeName(excDecl));
                } else {
                    emitIndentedLine(_out, "<fault name=\"%sFault\" message=\"%s:%sFaultMsg\"/>",
                        schemaTypeName(excDecl), _targetNSPrefix, schemaTypeName(excDecl));
                }
            }

            // RuntimeFault is added to every operation when the option is on, besides its declared
            // throws.
            if (_addRuntimeFaultToOPerations) {
               emitIndentedLine(_out, "<fault name=\"RuntimeFault\" message=\"%s:RuntimeFaultFaultMsg\"/>",
                    _targetNSPrefix);
            }
            unindent();
            emitIndentedLine(_out, "</operation>");
        }
    }

    /**
     * Emits the binding section of a WSDL file.
     *
     * @param out      the stream to which to write the port type element.
     */
    private void emitBindingSection(PrintWriter out)
    {
        emitIndentedLine(out, "<binding name=\"%sBinding\" type=\"%s:%sPortType\">",
               _serviceName, _targetNSPrefix, _serviceName);
        indent();
        emitIndentedLine(out, "<soap:binding style=\"document\" %s",
               "transport=\"http://schemas.xmlsoap.org/soap/http\" />");

        // Emit the binding operations of each type declaration
        GenerateBindingOperationsVisitor bindingOperationVisitor =
            new GenerateBindingOperationsVisitor();
        bindingOperationVisitor.InitGenerateBindingOperationsVisitor(out, _serviceUtil.getTargetService());
        for (TypeDeclaration decl : _env.getTypeDeclarations()) {
            if (!(decl instanceof AnnotationTypeDeclaration)) {
                decl.accept(bindingOperationVisitor);
            }
        }
        unindent();
        emitIndentedLine(out, "</binding>");
    }

    private class GenerateBindingOperationsVisitor extends SimpleDeclarationVisitor
    {
        private PrintWriter _out;
        private String _service;

        public void InitGenerateBindingOperationsVisitor(
            PrintWriter out, String service)
        {
            _out = out;
            _service = service;
        }

        public void visitClassDeclaration(ClassDeclaration decl)
        {
            if (classIsManagedObjectType(decl)) {
                if (!WSDLGenerator2.this.shouldGenerateForOps(decl)) {
                    return;
                }
                // Output elements for each of the method decls
                for (MethodDeclaration mdecl : sortedDeclarations(decl.getMethods(), sourceOrderComparator)) {
                    if (!WSDLGenerator2.this.shouldGenerateFor(mdecl, decl, _service)) {
                        continue;
                    }
                    if (!methodIsProperty(mdecl)) {
                        if (_twoOperationsForTaskMethod) {
                            generateOperationElement(mdecl, false);
                            if (isTaskMethod(mdecl)) {
                                generateOperationElement(mdecl, true);
                            }
                        } else {
                            generateOperationElement(mdecl, isTaskMethod(mdecl));
                        }
                    }
                }
            }
        }

        public void visitEnumDeclaration(EnumDeclaration decl)
        {
        }

        public void visitInterfaceDeclaration(InterfaceDeclaration decl)
        {
            if (!WSDLGenerator2.this.shouldGenerateForOps(decl)) {
                return;
            }
            // Output elements for each of the method decls
            for (MethodDeclaration mdecl : sortedDeclarations(decl.getMethods(), sourceOrderComparator)) {
                if (!WSDLGenerator2.this.shouldGenerateFor(mdecl, decl, _service)) {
                    continue;
                }
                if (!methodIsProperty(mdecl)) {
                    if (_twoOperationsForTaskMethod) {
                        generateOperationElement(mdecl, false);
                        if (isTaskMethod(mdecl)) {
                            generateOperationElement(mdecl, true);
                        }
                    } else {
                        generateOperationElement(mdecl, isTaskMethod(mdecl));
                    }
                }
            }
        }

        private void generateOperationElement(MethodDeclaration mdecl, boolean isTaskForMethod)
        {
            emitIndentedLine(_out, "<operation name=\"%s\">",
                isTaskForMethod ? wsdlTaskOperationName(mdecl) : wsdlOperationName(mdecl));
            indent();
            String version = VersionUtil.getTargetVersion().getVersionId();
            // Without a version id, soapAction is empty; otherwise it is the target namespace
            // followed by "/" and the version id.
            if (version == null) {
                emitIndentedLine(_out,
                    "<soap:operation soapAction=\"\" style=\"document\" />");
            } else {
                emitIndentedLine(_out, "<soap:operation soapAction=\"%s\" style=\"document\" />",
                    _targetNamespace + "/" + version);
            }

            // Task variants of operations carry no policy reference. Only operations with
            // @ssoToken get one.
            if (_wsdlAddSecurityPolicies && !isTaskForMethod) {
                // Need to add security policy refs for all methods except
                // for the task methods.
                generateSecurityPolicyRef(mdecl);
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
            // Binding faults mirror the portType faults, so the names must match those used in
            // generateOperationElement above.
            for (ReferenceType exrt : mdecl.getThrownTypes()) {
                if(!(exrt instanceof ClassType)) {
                    continue;
                }
                ClassType ext = (ClassType) exrt;
                ClassDeclaration excDecl = ext.getDeclaration();
                emitIndentedLine(_out, "<fault name=\"%sFault\">", schemaTypeName(excDecl));
                indent();
                emitIndentedLine(_out, "<soap:fault name=\"%sFault\" use=\"literal\" />",
                    schemaTypeName(excDecl));
                unindent();
                emitIndentedLine(_out, "</fault>");
            }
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

        private void generateSecurityPolicyRef(MethodDeclaration mdecl) {
            // Check whether the op has @ssoToken annotation
            ssoToken tokenAnno = mdecl.getAnnotation(ssoToken.class);
            // Operations without @ssoToken are bound with no policy reference.
            if (tokenAnno == null) {
                return;
            }

            // Compute policy ID for ws:policyRef elements by token type
            String policyId = computeRefPolicyId(tokenAnno);
            emitIndentedLine(_out, "<wsp:PolicyReference URI=\"#%s\" />", policyId);
        }

        private String computeRefPolicyId(ssoToken tokenAnno) {
            ssoToken.TokenType ttype = tokenAnno.tokenType();
            switch (ttype) {
            case SAML20_HOK:
                return samlHokTokenPolicyId;
            case SAML20_Bearer:
                return samlBearerTokenPolicyId;
            case SAML20_ALL:
                return samlAllAltPolicyId;
            default:
                // This is reached only for a token type that has no policy defined here.
                throw new RuntimeException(String.format(
                        "Unsupported token type %s for annotation @%s",
                        ttype.name(), tokenAnno.annotationType().getSimpleName()));
            }
        }
    }

    /**
     * Emits a managed object type.
     *
     * @param out  the stream to which to write complex type definition.
     */
    private void emitManagedObjectReferenceType(PrintWriter out)
    {
        emitIndentedLine(out, "<complexType name=\"ManagedObjectReference\">");
        indent();

        emitIndentedLine(out, "<simpleContent>");
        indent();

        emitIndentedLine(out, "<extension base=\"xsd:string\">");
        indent();

        emitIndentedLine(out, "<attribute name=\"type\" type=\"xsd:string\"/>");
        // serverGuid is added only for internal output whose target version descends from the
        // version named here.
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

    /**
     * Emits a schema header for the namespaceId and targetNamespace provided as parameter
     *
     * @param out  the stream to which to write the header of the schema element:
     *             begin with "<schema" and end with ">".
     * @param service the service whose imported services get namespace declarations.
     * @param namespaceId the namespace id of this schema (without "urn:").
     * @param targetNamespace the target namespace for this schema (must be of the form urn:namespaceId)
     */
    private void emitSchemaHeader(PrintWriter out, String service, String namespaceId, String targetNamespace)
    {
        emitIndentedLine(out, "<schema");
        indent();

        emitIndentedLine(out, "targetNamespace=\"%s\"", targetNamespace);
        emitIndentedLine(out, "xmlns=\"http://www.w3.org/2001/XMLSchema\"");
        emitIndentedLine(out, "xmlns:%s=\"%s\"", namespaceId, targetNamespace);
        emitIndentedLine(out, "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");

        // Add service-specific namespaces for all the services imported
        // by this service.
        Set<String> importTypes = _serviceUtil.getImportTypesMap().get(service);
        HashSet<String> namespaceSet = new HashSet<String>();

        namespaceSet.add(namespaceId);
        for (String importedService : importTypes) {
            // Several imported services can share one namespace id. The set keeps each xmlns
            // declaration to one, and also skips the schema's own id, which was already declared
            // above.
            String importedNamespaceId = schemaNamespaceId(importedService);
            if (!namespaceSet.contains(importedNamespaceId)) {
                namespaceSet.add(importedNamespaceId);
                emitIndentedLine(out, "xmlns:%s=\"%s\"", importedNamespaceId, "urn:" + importedNamespaceId);
            }
        }
        emitIndentedLine(out, "elementFormDefault=\"qualified\"");
        unindent();
        emitIndentedLine(out, ">");
    }

    /**
     * Emits a schema for the namespaceId and targetNamespace provided as parameter
     *
     * @param out  the stream to which to write the target schema.
     * @param namespaceId the namespace id of this schema (without "urn:").
     * @param targetNamespace the target namespace for this schema (must be of the form urn:namespaceId)
     */
    private void emitTargetSchema(PrintWriter out, String namespaceId, String targetNamespace)
    {
        emitSchemaHeader(out, _serviceUtil.getTargetService(), namespaceId, targetNamespace);

        // Add service-specific named includes to the target xsd
        Set<String> importTypes = _serviceUtil.getImportTypesMap().get(
                                         _serviceUtil.getTargetService());
        indent();
        for (String importedService : importTypes) {
            String schemaLocation = getFilePrefix(importedService) + "-types.xsd";
            String messageTypeslocation = getFilePrefix(importedService) + "-messagetypes.xsd";
            String importedNamespaceId = schemaNamespaceId(importedService);
            // When a service has message types, its messagetypes file is referenced instead of its
            // types file. The messagetypes file itself includes that types file.
            if (_serviceUtil.shouldGenerateForMessages(importedService)) {
                // If importedNamespaceId and namespaceId are the same, include from
                // the current namespace.
                if (namespaceId.equals(importedNamespaceId)) {
                    emitIndentedLine(out, "<include schemaLocation=\"" + messageTypeslocation + "\" />");
                } else {
                    emitIndentedLine(out, "<import namespace=\"urn:" + importedNamespaceId + "\" "
                            + "schemaLocation=\"" + messageTypeslocation + "\" />");
                }
            } else {
                // If importedNamespaceId and namespaceId are the same, include from
                // the current namespace.
                if (namespaceId.equals(importedNamespaceId)) {
                    emitIndentedLine(out, "<include schemaLocation=\"" + schemaLocation + "\" />");
                } else {
                    emitIndentedLine(out, "<import namespace=\"urn:" + importedNamespaceId + "\" "
                            + "schemaLocation=\"" + schemaLocation + "\" />");
                }
            }
        }

        // Include method types for the target service
        emitIndentedLine(out, "<include schemaLocation=\"" + getFilePrefix(_serviceUtil.getTargetService()) + "-messagetypes.xsd\" />");

        // Emit versionURI element declaration if the target version is not a default version
        // and has no child default version.
        Version targetVersion = VersionUtil.getTargetVersion();
        // The versionURI element is declared only for a target version that is neither a default
        // version nor the parent of one.
        if (!VersionUtil.isDefault(targetVersion) &&
            !VersionUtil.hasDefaultChild(targetVersion)) {
            emitIndentedLine(out, "<element name=\"versionURI\" type=\"xsd:string\" />");
        }

        // Emit element information for current namespace
        for (String elementInfo : _elementMap.values()) {
             // Elements from every service's buffer are written into this one schema, in HashMap
             // order, which is not the order in which the services were processed.
             out.write(elementInfo);
        }

        unindent();
        emitIndentedLine(out, "</schema>");
    }

    private void emitSchema(
        String importedService, PrintWriter out, PrintWriter elementOut, PrintWriter messageTypesOut,
        String namespaceId, String targetNamespace)
    {
        emitSchemaHeader(out, importedService, namespaceId, targetNamespace);
         // Both files get the same header, namespace and imports, so message types can refer to
         // types by the same prefixes.
         if (messageTypesOut != null) {
            emitSchemaHeader(messageTypesOut, importedService, namespaceId, targetNamespace);
        }

        indent();

        if (_importAutoPrepTypes) {
            emitIndentedLine(out, "<import namespace=\"urn:sysimage-vmware-com:autoprep1\" %s",
                                    "schemaLocation=\"autoprep-types.xsd\" />");
        }

        // include all of the imported xsd names
        Set<String> importTypes = _serviceUtil.getImportTypesMap().get(importedService);
        for (String service : importTypes) {
            String importedNamespaceId = schemaNamespaceId(service);
            String schemaLocation = getFilePrefix(service) + "-types.xsd";
            if (namespaceId.equals(importedNamespaceId)) {
                emitIndentedLine(out, "<include schemaLocation=\"" + schemaLocation + "\" />");
                if (messageTypesOut != null) {
                    emitIndentedLine(messageTypesOut, "<include schemaLocation=\"" + schemaLocation + "\" />");
                }
            } else {
                emitIndentedLine(out, "<import namespace=\"urn:" + importedNamespaceId + "\" "
                        + "schemaLocation=\"" + schemaLocation + "\" />");
                if (messageTypesOut != null) {
                    emitIndentedLine(messageTypesOut, "<import namespace=\"urn:" + importedNamespaceId + "\" "
                            + "schemaLocation=\"" + schemaLocation + "\" />");
                }
            }
        }

        // Include types.xsd for current service into messagetypes.
        if (messageTypesOut != null) {
            emitIndentedLine(messageTypesOut, "<include schemaLocation=\"" +
                getFilePrefix(importedService) + "-types.xsd\" />");
        }

        // Emit each type declaration
        GenerateTypesVisitor v = new GenerateTypesVisitor();
        v.InitGenerateTypesVisitor(out, elementOut, messageTypesOut, importedService, namespaceId);
        for (TypeDeclaration decl : _env.getTypeDeclarations()) {
            if (!(decl instanceof AnnotationTypeDeclaration)) {
                decl.accept(v);
            }
        }

        // If this is core service, emit supporting types.
        if (importedService.equals("core")) {
            // ManagedObjectReference is emitted only when it was used and managed objects are not
            // mapped to plain strings (1.2 mode).
            if (_needManagedObjectReferenceType && !_mapManagedObjectsToXsdString) {
                emitManagedObjectReferenceType(out);
            }
            if (_emitDynamicDataType) {
                // Emit dynamicData base class data type.
                emitIndentedLine(out, "<complexType name=\"DynamicData\">");
                indent();
                emitIndentedLine(out, "<sequence>");
                indent();
                emitIndentedLine(out, "<element name=\"dynamicType\" type=\"xsd:string\" %s",
                    "minOccurs=\"0\" />");
                emitIndentedLine(out, "<element name=\"dynamicProperty\" type=\"%s:DynamicProperty\""
                        + " minOccurs=\"0\" maxOccurs=\"unbounded\" />", namespaceId);
                unindent();
                emitIndentedLine(out, "</sequence>");
                unindent();
                emitIndentedLine(out, "</complexType>");
            }

            // Emit any builtin array types that were used.
            if (_needStringArrayType) {
                emitBuiltinArrayType(
                        out, "ArrayOfString", "string", "xsd:string");
            }
            if (_needAnyTypeArrayType) {
                emitBuiltinArrayType(
                        out, "ArrayOfAnyType", "anyType", "xsd:anyType");
            }
            if (_needDateTimeArrayType) {
                emitBuiltinArrayType(
                        out, "ArrayOfDateTime", "dateTime", "xsd:dateTime");
            }
            if (_needUriArrayType) {
                emitBuiltinArrayType(
                        out, "ArrayOfAnyURI", "anyURI", "xsd:anyURI");
            }
            if (_needBinaryArrayType) {
                emitBuiltinArrayType(
                        out, "ArrayOfBase64Binary", "base64Binary", "xsd:base64Binary");
            }
            if (_needManagedObjectReferenceArrayType) {
                if (_mapManagedObjectsToXsdString) {
                    // In 1.2 mode, an array of managed objects is an array of strings that keeps
                    // the ArrayOfManagedObjectReference name.
                    emitBuiltinArrayType(
                            out, "ArrayOfManagedObjectReference", "string", "xsd:string");
                } else {
                    emitBuiltinArrayType(
                            out, "ArrayOfManagedObjectReference",
                            "ManagedObjectReference", namespaceId + ":ManagedObjectReference");
                }
            }

            // Emit any other primitive array types that were used.
            for (PrimitiveType ptype : _primitiveTypesNeedingArrayTypes) {
                String name = ptype.toString();
                emitBuiltinArrayType(
                        out, "ArrayOf" + capitalize(name), name, schemaTypeReference(null, ptype));
            }
        }

        unindent();
        emitIndentedLine(out, "</schema>");

        // The messagetypes file is not indented, so its closing tag is written at the current
        // level without a matching unindent.
        if (messageTypesOut != null) {
            emitIndentedLine(messageTypesOut, "</schema>");
        }
    }

    private class GenerateTypesVisitor extends SimpleDeclarationVisitor
    {
        private String _service;
        private String _NSPrefix;
        private PrintWriter _out;
        private PrintWriter _elementOut;
        private PrintWriter _messageOut;

        public void InitGenerateTypesVisitor(
            PrintWriter out, PrintWriter elementOut, PrintWriter messageOut,
            String service, String NSPrefix)
        {
            _out = out;
            _elementOut = elementOut;
            _messageOut = messageOut;
            _service = service;
            _NSPrefix = NSPrefix;
        }

        public void visitClassDeclaration(final ClassDeclaration cd)
        {
            if (!WSDLGenerator2.this.shouldGenerateFor(cd, cd, _service)) {
                return;
            }
            if (classIsManagedObjectType(cd)) {
                // Output elements for each of the method decls
                SortedSet<MemberDeclaration> memberDecls =
                    new TreeSet<MemberDeclaration>(sourceOrderComparator);
                memberDecls.addAll(cd.getFields());
                memberDecls.addAll(cd.getMethods());
                for (MemberDeclaration decl : memberDecls) {
                    if (!WSDLGenerator2.this.shouldGenerateFor(decl, cd, _service)) {
                        continue;
                    }
                    // Fields of managed object types produce no output; only non-property methods
                    // yield request and response types.
                    decl.accept(new SimpleDeclarationVisitor() {
                          public void visitFieldDeclaration(FieldDeclaration decl) {
                              // Fields of managed object types produce no output.
                          }
                          public void visitMethodDeclaration(MethodDeclaration decl) {
                              if (!methodIsProperty(decl)) {
                                  // Emit complex types for request and response elements
                                  // used for each operation representing the non-property
                                  // methods
                                  emitMethodRequestType(decl);
                                  if (_twoOperationsForTaskMethod) {
                                      emitMethodRequestAndResponse(cd, decl, false);
                                      if (isTaskMethod(decl)) {
                                          emitMethodRequestAndResponse(cd, decl, true);
                                      }
                                  } else {
                                      emitMethodRequestAndResponse(cd, decl, isTaskMethod(decl));
                                  }
                              }
                          }
                     });
                }
            } else {
                // && binds tighter than ||, so the three clauses are evaluated as three separate
                // exclusions. The two fault declarations are skipped only when their fault type is
                // not needed, and the data object is always skipped.
                if ((cd == _methodFaultDeclaration && !_needMethodFaultType) ||
                    (cd == _runtimeFaultDeclaration) && !_needRuntimeFaultType ||
                    cd == _dataObjectDeclaration) {
                    // Do not emit fault and data object.  They are built-in.
                    return;
                }

                emitIndentedLine(_out, "<complexType name=\"%s\">", schemaTypeName(cd));
                indent();

                ClassType superType = cd.getSuperclass();
                // The dynamic array and dynamic property classes never get an extension base,
                // whatever the compatibility settings.
                boolean extendBase = (cd != _dynamicArrayDeclaration) && (cd != _dynamicPropertyDeclaration);

                // DynamicData and MethodFault are emitted without a base type.
                if (cd == _dynamicDataDeclaration) {
                    extendBase = false;
                    // Once DynamicData comes from a EVDATIX declaration, the hand-written
                    // DynamicData in the core schema is switched off so it is not emitted twice.
                    // This works only because the type visitor runs before the core-service block
                    // in emitSchema.
                    _emitDynamicDataType = false;
                } else if (cd == _methodFaultDeclaration) {
                    extendBase = false;
                }

                if (extendBase && _extendDynamicDataType) {
                    // Emit extension portion for single inheritance.
                    emitIndentedLine(_out, "<complexContent>");
                    indent();
                    String extendTypeRef;
                    // A class whose superclass is Object extends DynamicData, and so does any
                    // fault when single-fault mode is on. Every other class extends the schema
                    // type of its declared superclass, except the runtime fault, which is handled
                    // just below.
                    if (!_objectMirror.equals(superType) && (!isFaultType(cd) || !_singleFault)) {
                        // A runtime fault extends 'MethodFault' rather than its declared superclass.
                        if (cd == _runtimeFaultDeclaration) {
                            extendTypeRef = schemaNamespaceId("core") + ":MethodFault";
                        } else {
                            extendTypeRef = schemaTypeReference(null, superType);
                        }
                    } else {
                        // Root data types, and faults in single-fault mode, extend DynamicData.
                        extendTypeRef = schemaNamespaceId("core") + ":DynamicData";
                    }

                    emitIndentedLine(_out, "<extension base=\"%s\">", extendTypeRef);
                    indent();
                }

                // Emit sequence of non-property method elements
                emitIndentedLine(_out, "<sequence>");
                indent();

                // MethodFault does not extend DynamicData, so the members of
                // DynamicData are inlined into it.
                SortedSet<MemberDeclaration> memberDecls = new TreeSet<MemberDeclaration>(sourceOrderComparator);
                if (cd == _methodFaultDeclaration) {
                    // MethodFault has no base type in the schema, so the fields and methods of
                    // DynamicData are merged in first. The comparator then puts them in source
                    // order together with MethodFault's own members.
                    memberDecls.addAll(_dynamicDataDeclaration.getFields());
                    memberDecls.addAll(_dynamicDataDeclaration.getMethods());
                }

                memberDecls.addAll(cd.getFields());
                memberDecls.addAll(cd.getMethods());
                for (MemberDeclaration decl : memberDecls) {
                    if (!WSDLGenerator2.this.shouldGenerateFor(decl, cd, _service)) {
                        continue;
                    }

                    decl.accept(new SimpleDeclarationVisitor() {
                         public void visitFieldDeclaration(FieldDeclaration decl) {
                             // Fields marked by EvdatixApf.shouldSkip produce no element.
                             if (EvdatixApf.shouldSkip(decl)) {
                                 return;
                             }
                             emitPropertyElementDecl(decl, cd, decl.getType(), _out);
                         }
                         public void visitMethodDeclaration(MethodDeclaration decl) {
                             // Only property methods become elements of a data type; other methods
                             // are ignored.
                             if (methodIsProperty(decl)) {
                                 emitPropertyElementDecl(decl, cd, decl.getReturnType(), _out);
                             }
                         }
                    });
                }
                unindent();
                emitIndentedLine(_out, "</sequence>");

                if (extendBase && _extendDynamicDataType) {
                    unindent();
                    emitIndentedLine(_out, "</extension>");
                    unindent();
                    emitIndentedLine(_out, "</complexContent>");
                }

                unindent();
                emitIndentedLine(_out, "</complexType>");
                // An ArrayOf type is emitted right after the complex type, only when the
                // declaration was used as an array.
                emitArrayType(cd);

                // Fault types also get a top-level element in the buffered element stream.
                if (WSDLGenerator2.this.isFaultType(cd)) {
                    emitFaultTypeElementDecl(cd);
                }
            }
        }

        public void visitEnumDeclaration(EnumDeclaration ed)
        {
            if (!WSDLGenerator2.this.shouldGenerateFor(ed, ed, _service)) {
                return;
            }

            emitIndentedLine(_out, "<simpleType name=\"%s\">", schemaTypeName(ed));
            indent();

            emitIndentedLine(_out, "<restriction base=\"xsd:string\">");
            indent();

            for (EnumConstantDeclaration ecd
                     : sortedDeclarations(ed.getEnumConstants(), sourceOrderComparator)) {
                // Enum constants excluded for this service are left out of the restriction.
                if (shouldGenerateFor(ecd, ed, _service)) {
                    emitIndentedLine(_out, "<enumeration value=\"%s\" />", evdatixName(ecd));
                }
            }

            unindent();
            emitIndentedLine(_out, "</restriction>");

            unindent();
            emitIndentedLine(_out, "</simpleType>");
            // Enums get an ArrayOf type under the same rule as classes.
            emitArrayType(ed);
        }

        public void visitInterfaceDeclaration(InterfaceDeclaration decl)
        {
            if (!WSDLGenerator2.this.shouldGenerateFor(decl, decl, _service)) {
                return;
            }
            // Iterate over method decls to produce complex request/response types
            for (MethodDeclaration mdecl : sortedDeclarations(
                     decl.getMethods(),
                     sourceOrderComparator)) {
                if (!WSDLGenerator2.this.shouldGenerateFor(mdecl, decl, _service)) continue;
                if (!methodIsProperty(mdecl)) {
                    emitMethodRequestType(mdecl);
                    if (_twoOperationsForTaskMethod) {
                        emitMethodRequestAndResponse(decl, mdecl, false);
                        if (isTaskMethod(mdecl)) {
                            emitMethodRequestAndResponse(decl, mdecl, true);
                        }
                    } else {
                        emitMethodRequestAndResponse(decl, mdecl, isTaskMethod(mdecl));
                    }
                }
            }
        }

        public void emitFaultTypeElementDecl(ClassDeclaration cd) {
            PrintWriter out = _elementOut;
            // Fault elements go to the buffered element stream and are replayed later into the
            // target schema. When that schema is inlined into a WSDL (no separate XSD), it sits
            // two levels deeper, under definitions and types, so two extra indents are added here
            // and removed after.
            if (_xsdFilename == null) {
                indent();
                indent();
            }
            if (_singleFault) {
                emitIndentedLine(out, "<element name=\"%s\" type=\"%s:%s\"/>",
                    schemaTypeName(cd), schemaNamespaceId(cd), schemaTypeName(cd));
            } else {
                // emit a fault element with a matching inherited type
                emitIndentedLine(out, "<element name=\"%sFault\" type=\"%s:%s\"/>",
                    schemaTypeName(cd), schemaNamespaceId(cd), schemaTypeName(cd));
            }
            if (_xsdFilename == null) {
                unindent();
                unindent();
            }
        }

        private void emitPropertyElementDecl(
            MemberDeclaration decl, TypeDeclaration containingType, TypeMirror type, PrintWriter out)
        {
            // Derive a hopefully suitable schema type name and use it to emit an element
            // for this member.
            String schemaType = schemaTypeOrLocalizedMethodFaultReference(decl, type);
            emitIndentation(out);
            emitFormattedString(out, "<element name=\"%s\" type=\"%s\"", evdatixName(decl), schemaType);
            int minOccurs = minOccurs(decl);
            // Elements declared in a version that is neither a default version nor has
            // a default child version are made optional.
            Version version = _evdatixApf.getDeclarationVersion(decl, containingType);
            if (version != null) {
                // Members introduced in a version that is neither default nor has a default child
                // are forced to minOccurs 0, overriding a missing @optional.
                if (!VersionUtil.isDefault(version) && !VersionUtil.hasDefaultChild(version)) {
                    minOccurs = 0;
                }
            }
            // The XSD default minOccurs is 1, so the attribute is written only for 0.
            if (minOccurs != 1) {
                emitFormattedString(out, " minOccurs=\"%d\"", minOccurs);
            }
            int maxOccurs = maxOccurs(type);
            // maxOccurs returns -1 for arrays, and -1 is written as "unbounded". Since maxOccurs
            // only returns -1 or 1, the numeric branch is never taken here.
            if (maxOccurs == -1) {
                emitString(out, " maxOccurs=\"unbounded\"");
            } else if (maxOccurs != 1) {
                emitFormattedString(out, " maxOccurs=\"%d\"", maxOccurs);
            }
            emitString(out, " />");
            emitNewline(out);
        }

        private void emitArrayType(TypeDeclaration decl)
        {
            // Only declarations recorded as used in arrays get an ArrayOf type.
            if (_declaredTypesNeedingArrayTypes.contains(decl)) {
                // Name of the item type.
                String itemName = schemaTypeName(decl);

                // Emit an array type definition.
                emitIndentedLine(_out, "<complexType name=\"ArrayOf%s\">", itemName);
                indent();
                emitIndentedLine(_out, "<sequence>");
                indent();
                emitIndentedLine(
                    _out, "<element name=\"%s\" type=\"%s:%s\" minOccurs=\"0\" %s",
                    itemName, schemaNamespaceId(decl), itemName, "maxOccurs=\"unbounded\" />");
                unindent();
                emitIndentedLine(_out, "</sequence>");
                unindent();
                emitIndentedLine(_out, "</complexType>");
            }
        }

        /**
         * Emits request types for the given method.
         *
         * @param mdecl  the method declaration.
         */
        private void emitMethodRequestType(MethodDeclaration mdecl)
        {
            if (_messageOut == null) {
                return;
            }
            PrintWriter out = _messageOut;
            // Emit request/response elements/complex-types for the operation
            String mname = wsdlOperationName(mdecl);
            Collection<ParameterDeclaration> params = mdecl.getParameters();

            // A method with no parameters and no _this gets an empty self-closing RequestType.
            if (params.isEmpty() && !_addThisParameterToOperations) {
                emitIndentedLine(out, "<complexType name=\"%sRequestType\" />", mname);
            } else {
                emitIndentedLine(out, "<complexType name=\"%sRequestType\">", mname);
                indent();
                emitIndentedLine(out, "<sequence>");
                indent();

                // _this is always the first element of the sequence, ahead of the declared
                // parameters.
                if (_addThisParameterToOperations) {
                    emitThisElementDecl(out);
                }

                // Emit each parameter of this method.
                TypeDeclaration scope = mdecl.getDeclaringType();
                for (ParameterDeclaration decl : params) {
                    // Parameters filtered out for this service are left out of the request, but
                    // the sequence wrapper is still emitted.
                    if (!WSDLGenerator2.this.shouldGenerateFor(decl, scope, _service)) {
                        continue;
                    }
                    emitParameterElementDecl(decl, out);
                }
                unindent();
                emitIndentedLine(out, "</sequence>");
                unindent();
                emitIndentedLine(out, "</complexType>");
            }
        }

        /**
         * Emits request and response types for the given method.
         *
         * @param decl   the type declaration containing the method.
         * @param mdecl  the method declaration.
         */
        private void emitMethodRequestAndResponse(
                TypeDeclaration decl, MethodDeclaration mdecl, boolean genTaskResult)
        {
            if (_messageOut == null) {
                // Request and response elements are produced only for services that get a
                // messagetypes file. Without one, the method adds nothing to the buffered
                // elements.
                return;
            }
            PrintWriter out = _elementOut;

            if (_xsdFilename == null) {
                indent();
                indent();
            }

            String mname = genTaskResult ? wsdlTaskOperationName(mdecl) : wsdlOperationName(mdecl);

            // Emit request element
            emitIndentedLine(out, "<element name=\"%s\"  type=\"%s:%sRequestType\" />", mname,
                    schemaNamespaceId(decl), wsdlOperationName(mdecl));

            // Emit response element
            emitIndentedLine(out, "<element name=\"%sResponse\">", mname);
            indent();

            TypeMirror returnType = mdecl.getReturnType();
            // The task variant of a task method always returns a ManagedObjectReference,
            // regardless of the declared return type.
            if (isTaskMethod(mdecl) && genTaskResult) {
                emitIndentedLine(out, "<complexType>");
                indent();
                emitIndentedLine(out, "<sequence>");
                indent();

                emitIndentedLine(out, "<element name=\"returnval\" type=\"%s:ManagedObjectReference\" />",
                        schemaNamespaceId("core"));

                unindent();
                emitIndentedLine(out, "</sequence>");
                unindent();
                emitIndentedLine(out, "</complexType>");
            } else if (returnType instanceof VoidType) {
                // If return type is void, do not generate return value element.
                emitIndentedLine(out, "<complexType />");
            } else {
                emitIndentedLine(out, "<complexType>");
                indent();

                emitIndentedLine(out, "<sequence>");
                indent();

                int minOccurs = minOccurs(mdecl);
                int maxOccurs = maxOccurs(returnType);

                // With array wrapping on, which is the default and off in 1.2 mode, an array
                // result becomes a single element of an ArrayOfX type. Otherwise it becomes a
                // repeated element of the component type.
                if (maxOccurs == -1 && _wrapArrayTypeParameters) {
                    TypeMirror componentType = ((ArrayType) returnType).getComponentType();
                    String schemaType = schemaArrayTypeReference(componentType, _NSPrefix);
                    emitIndentedLine(out, "<element name=\"returnval\" type=\"%s\" />", schemaType);
                } else {
                    String schemaType = schemaTypeOrLocalizedMethodFaultReference(mdecl, returnType);
                    emitIndentation(out);
                    emitFormattedString(out, "<element name=\"returnval\" type=\"%s\"", schemaType);
                    if (minOccurs != 1) {
                        emitFormattedString(out, " minOccurs=\"%d\"", minOccurs);
                    }
                    if (maxOccurs == -1) {
                        emitString(out, " maxOccurs=\"unbounded\"");
                    } else if (maxOccurs != 1) {
                        emitFormattedString(out, " maxOccurs=\"%d\"", maxOccurs);
                    }
                    emitString(out, " />");
                    emitNewline(out);
                }

                unindent();
                emitIndentedLine(out, "</sequence>");
                unindent();
                emitIndentedLine(out, "</complexType>");
            }

            unindent();
            emitIndentedLine(out, "</element>");
            if (_xsdFilename == null) {
                unindent();
                unindent();
            }
        }

        /**
         * Emits the "_this" xsd:element.
         *
         * @param out  the stream to which to write the element declaration.
         */
        private void emitThisElementDecl(PrintWriter out)
        {
            if (_mapManagedObjectsToXsdString) {
                emitIndentedLine(out, "<element name=\"_this\" type=\"xsd:string\" />");
            } else {
                emitIndentedLine(out, "<element name=\"_this\" type=\"%s:ManagedObjectReference\" />",
                    schemaNamespaceId("core"));
            }
        }

        /**
         * Emits an xsd:element for a method parameter.
         *
         * @param decl  the parameter declaration.  The parameter name is used
         *                  as the element name, with no namespace.
         * @param out   the stream to which to write the element declaration.
         */
        private void emitParameterElementDecl(
            ParameterDeclaration decl, PrintWriter out)
        {
            TypeMirror type = decl.getType();
            int minOccurs = minOccurs(decl);
            int maxOccurs = maxOccurs(type);
            // Parameters of array type are decapsulated as repeated elements;
            // otherwise, the type of the element is the parameter type.  Either
            // way, the element name is the parameter name, no namespace.
            if (maxOccurs == -1 && _wrapArrayTypeParameters) {
                TypeMirror componentType = ((ArrayType) type).getComponentType();
                String schemaType = schemaArrayTypeReference(componentType, _NSPrefix);
                emitIndentedLine(out, "<element name=\"%s\" type=\"%s\" />",
                    evdatixName(decl), schemaType);
            } else {
                String schemaType = schemaTypeOrLocalizedMethodFaultReference(decl, type);
                emitIndentation(out);
                emitFormattedString(out, "<element name=\"%s\" type=\"%s\"", evdatixName(decl), schemaType);
                if (minOccurs != 1) {
                    emitFormattedString(out, " minOccurs=\"%d\"", minOccurs);
                }
                if (maxOccurs == -1) {
                    emitString(out, " maxOccurs=\"unbounded\"");
                } else if (maxOccurs != 1) {
                    emitFormattedString(out, " maxOccurs=\"%d\"", maxOccurs);
                }
                emitString(out, " />");
                emitNewline(out);
            }
        }
    }

    private void emitServiceSection(PrintWriter out, String bindingPrefix)
    {
        emitIndentedLine(out, "<service name=\"%sService\">", _serviceName);
        indent();
        emitIndentedLine(out, "<port binding=\"%s:%sBinding\" name=\"%sPort\">",
            bindingPrefix, _serviceName, _serviceName);
        indent();
        emitIndentedLine(out, "<soap:address location=\"%s\" />", _serviceLocation);
        unindent();
        emitIndentedLine(out, "</port>");
        unindent();
        emitIndentedLine(out, "</service>");
    }

    /**
     * Emits a builtin array type; e.g., ArrayOfString.
     *
     * @param out       the stream to which to write the element declaration.
     * @param arrayName the name of the array type; e.g., "ArrayOfString".
     * @param itemName  the name of an array element; e.g. "string".
     * @param itemType  the type of the element; e.g., "xsd:string".
     */
    private void emitBuiltinArrayType(PrintWriter out, String arrayName,
                                      String itemName, String itemType)
    {
        emitIndentedLine(out, "<complexType name=\"%s\">", arrayName);
        indent();
        emitIndentedLine(out, "<sequence>");
        indent();
        emitIndentedLine(out, "<element name=\"%s\" type=\"%s\" %s",
             itemName, itemType, "minOccurs=\"0\" maxOccurs=\"unbounded\" />");
        unindent();
        emitIndentedLine(out, "</sequence>");
        unindent();
        emitIndentedLine(out, "</complexType>");
    }


    private void emitSecurityPolicies(PrintWriter out) {
        new SecurityPolicyGenerator().emitSecurityPolicies(out);
    }

    /**
     * Generate WS-Security policy definitions
     */
    private class SecurityPolicyGenerator {

        void emitSecurityPolicies(PrintWriter out) {
            emitHoKTokenPolicy(out);

            emitBearerTokenPolicy(out);

            emitAllAlternativesPolicy(out);
        }

        private void emitHoKTokenPolicy(PrintWriter out) {
            emitWsPolicyStart(out, samlHokTokenPolicyId);

            emitIndentedLine(out, "<sp:AsymmetricBinding>");
            indent();

            emitIndentedLine(out, "<wsp:Policy>");
            indent();

            emitIndentedLine(out, "<sp:InitiatorToken>");
            // Add the security token ref
            emitSamlTokenPolicy(out);
            emitIndentedLine(out, "</sp:InitiatorToken>");

            emitIndentedLine(out, "<sp:RecipientToken>");
            indent();
            emitIndentedLine(out, "<wsp:Policy />");
            unindent();
            emitIndentedLine(out, "</sp:RecipientToken>");

            emitIndentedLine(out, "<sp:AlgorithmSuite>");
            indent();
            emitIndentedLine(out, "<wsp:Policy>");
            indent();
            emitIndentedLine(out, "<sp:Basic128/>");
            unindent();
            emitIndentedLine(out, "</wsp:Policy>");
            unindent();
            emitIndentedLine(out, "</sp:AlgorithmSuite>");

            emitLayoutPolicy(out);

            emitIndentedLine(out, "<sp:IncludeTimestamp />");
            emitIndentedLine(out, "<sp:OnlySignEntireHeadersAndBody />");

            unindent();
            emitIndentedLine(out, "</wsp:Policy>");

            unindent();
            emitIndentedLine(out, "</sp:AsymmetricBinding>");

            emitSignedPartsPolicy(out);

            emitWsPolicyEnd(out);
        }

        private void emitBearerTokenPolicy(PrintWriter out) {
            emitWsPolicyStart(out, samlBearerTokenPolicyId);

            emitIndentedLine(out, "<sp:SupportingTokens>");
            // Add the security token ref
            emitSamlTokenPolicy(out);
            emitIndentedLine(out, "</sp:SupportingTokens>");

            emitWsPolicyEnd(out);
        }

        private void emitAllAlternativesPolicy(PrintWriter out) {
            emitWsPolicyStart(out, samlAllAltPolicyId);

            emitIndentedLine(out,
                    "<wsp:PolicyReference URI=\"#%s\"/>", samlHokTokenPolicyId);
            // This closes the first wsp:All alternative opened by emitWsPolicyStart and opens a
            // second one. emitWsPolicyEnd then closes that second alternative, so the two
            // references become separate choices inside wsp:ExactlyOne.
            unindent();
            emitIndentedLine(out, "</wsp:All>");

            emitIndentedLine(out, "<wsp:All>");
            indent();
            emitIndentedLine(out,
                    "<wsp:PolicyReference URI=\"#%s\"/>", samlBearerTokenPolicyId);

            emitWsPolicyEnd(out);
        }

        private void emitWsPolicyStart(PrintWriter out, String policyId) {
            emitIndentedLine(out, "<wsp:Policy wsu:Id=\"%s\">", policyId);
            indent();

            // Emit alternatives for policy
            emitIndentedLine(out, "<wsp:ExactlyOne>");
            indent();

            // Output the first alternative
            emitIndentedLine(out, "<wsp:All>");
            indent();
        }

        private void emitWsPolicyEnd(PrintWriter out) {
            unindent();
            emitIndentedLine(out, "</wsp:All>");

            unindent();
            emitIndentedLine(out, "</wsp:ExactlyOne>");

            unindent();
            emitIndentedLine(out, "</wsp:Policy>");
        }

        private void emitSamlTokenPolicy(PrintWriter out) {
            indent();
            emitIndentedLine(out, "<wsp:Policy>");
            indent();
            emitIndentedLine(out,
                    "<sp:SamlToken sp:IncludeToken="
                    + "\"http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702"
                    + "/IncludeToken/AlwaysToRecipient\">");
            indent();
            emitIndentedLine(out, "<sp:WssSamlV20Token11 />");
            unindent();
            emitIndentedLine(out, "</sp:SamlToken>");
            unindent();
            emitIndentedLine(out, "</wsp:Policy>");
            unindent();
        }

        private void emitLayoutPolicy(PrintWriter out) {
            emitIndentedLine(out, "<sp:Layout>");
            indent();
            emitIndentedLine(out, "<wsp:Policy>");
            indent();
            emitIndentedLine(out, "<sp:Strict />");
            unindent();
            emitIndentedLine(out, "</wsp:Policy>");
            unindent();
            emitIndentedLine(out, "</sp:Layout>");
        }

        private void emitSignedPartsPolicy(PrintWriter out) {
            emitIndentedLine(out, "<sp:SignedParts>");
            indent();
            emitIndentedLine(out, "<sp:Body />");
            unindent();
            emitIndentedLine(out, "</sp:SignedParts>");
        }
    }

    /**
     * Returns the XSD type string corresponding to a TypeMirror for
     * use in attribute type specifications.
     *
     * @param decl  the EVDATIX declaration associated with this type usage or null.
     * @param type  the type.
     *
     * @return  the corresponding XSD type as a string.
     */
    private String schemaTypeReference(Declaration decl, TypeMirror type)
    {
        // If the decl is a link, return type as string
        if (decl != null && decl.getAnnotation(link.class) != null)
            return "xsd:string";

        class ConvertToSchemaTypeVisitor extends SimpleTypeVisitor
        {
            String _result = null;

            public void visitPrimitiveType(PrimitiveType type)
            {
                // If the primitive kind is missing from the map, the result stays null.
                _result =  _primitiveTypeMap.get(type.getKind());
            }

            public void visitClassType(ClassType type)
            {
                ClassDeclaration typeDecl = type.getDeclaration();
                if (_stringMirror.equals(type)) {
                    _result = "xsd:string";
                } else if (_anyMirror.equals(type)) {
                    _result = "xsd:anyType";
                } else if (_managedObjectMirror.equals(type)) {
                    if (_mapManagedObjectsToXsdString) {
                        _result = "xsd:string";
                    } else {
                        _result = schemaNamespaceId("core") + ":" + "ManagedObjectReference";
                    }
                } else if (_dateTimeMirror.equals(type)) {
                    _result = "xsd:dateTime";
                } else if (_uriMirror.equals(type)) {
                    _result = "xsd:anyURI";
                } else if (_binaryMirror.equals(type)) {
                    _result = "xsd:base64Binary";
                } else if (_propertyPathMirror.equals(type)) {
                    _result = "xsd:string";
                } else if (_typeNameMirror.equals(type)) {
                    _result = "xsd:string";
                } else if (_methodNameMirror.equals(type)) {
                    _result = "xsd:string";
                } else if (classIsManagedObjectType(typeDecl)) {
                    if (_mapManagedObjectsToXsdString) {
                        _result = "xsd:string";
                    } else {
                        _result = schemaNamespaceId("core") + ":" + "ManagedObjectReference";
                    }
                } else {
                    _result = schemaNamespaceId(typeDecl) + ":" + schemaTypeName(typeDecl);
                }
            }

            public void visitEnumType(EnumType type)
            {
                EnumDeclaration typeDecl = type.getDeclaration();
                _result = schemaNamespaceId(typeDecl) + ":" +
                          schemaTypeName(typeDecl);
            }

            /**
             * Any interface type is treated as a managed object reference, or as a plain string in
             * 1.2 mode.
             */
            public void visitInterfaceType(InterfaceType type)
            {
                if (_mapManagedObjectsToXsdString) {
                    _result = "xsd:string";
                } else {
                    _result = schemaNamespaceId("core") + ":" + "ManagedObjectReference";
                }
            }

           public void visitArrayType(ArrayType type)
            {
                // For array types, return the schema type of the component
                // type.  For messages, arrays decapsulate, so this is
                // correct.
                type.getComponentType().accept(this);
            }
        }

        ConvertToSchemaTypeVisitor v = new ConvertToSchemaTypeVisitor();
        type.accept(v);
        return v._result;
    }

    /**
     * Utility method which returns the schema type reference adjusting for the case when method fault
     * is used.
     */
    private String schemaTypeOrLocalizedMethodFaultReference(Declaration decl, TypeMirror type)
    {
        // Apply the same rules as schemaTypeReference except when the type refers to class declaration
        // corresponding to _methodFault change the reference to core:LocalizedMethodFault or core:MethodFault.
        String result = schemaTypeReference(decl, type);
        TypeMirror componentType = type;
        // Arrays are unwrapped first, so a MethodFault[] member is rewritten the same way as a
        // single MethodFault.
        if (componentType instanceof ArrayType) {
            componentType = ((ArrayType) componentType).getComponentType();
        }
        if (componentType instanceof ClassType) {
            ClassDeclaration typeDecl = ((ClassType) componentType).getDeclaration();
            // This rewrite applies only when method fault types are generated, which is tied to
            // the option that adds runtime faults to operations. In 1.2 mode the plain schema type
            // reference is kept.
            if (_needMethodFaultType && isFaultType(typeDecl)) {
                if (typeDecl == _methodFaultDeclaration) {
                    String localName = "LocalizedMethodFault";
                    if (decl instanceof MemberDeclaration) {
                        TypeDeclaration declaringType = ((MemberDeclaration) decl).getDeclaringType();
                        // A member declared on LocalizedMethodFault that is typed as MethodFault
                        // refers to core MethodFault. Every other use of MethodFault is rewritten
                        // to LocalizedMethodFault.
                        if (declaringType == _localizedMethodFaultDeclaration) {
                            localName = "MethodFault";
                        }
                    }
                    result = schemaNamespaceId("core") + ":" + localName;
                } else {
                    // Not permitted to fault that is not MethodFault.
                    _messager.printError(decl.getPosition(), "Properties, parameters, and " +
                            "method results whose type is a fault that is not MethodFault are not supported");
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Returns the array type reference corresponding to a TypeMirror for attribute type specification.
     */
    private String schemaArrayTypeReference(TypeMirror type, String namespaceId)
    {
        StringBuilder reference = new StringBuilder(namespaceId);
        if (type instanceof DeclaredType) {
            TypeDeclaration typeDecl = ((DeclaredType) type).getDeclaration();
            // Built-in and managed types map to shared array types in the core namespace. Anything
            // else is named from the namespace id plus the type name.
            if (_anyMirror.equals(type)) {
                return schemaNamespaceId("core") + ":ArrayOfAnyType";
            } else if (_managedObjectMirror.equals(type)) {
                return schemaNamespaceId("core") + ":" + "ArrayOfManagedObjectReference";
            } else if (_dateTimeMirror.equals(type)) {
                return schemaNamespaceId("core") + ":" + "ArrayOfDateTime";
            } else if (_uriMirror.equals(type)) {
                return schemaNamespaceId("core") + ":" + "ArrayOfAnyURI";
            } else if (_binaryMirror.equals(type)) {
                return schemaNamespaceId("core") + ":" + "ArrayOfBase64Binary";
            } else if (_propertyPathMirror.equals(type)) {
                return schemaNamespaceId("core") + ":ArrayOfString";
            } else if (_typeNameMirror.equals(type)) {
                return schemaNamespaceId("core") + ":ArrayOfString";
            } else if (_methodNameMirror.equals(type)) {
                return schemaNamespaceId("core") + ":ArrayOfString";
            } else if (typeDecl.getAnnotation(managed.class) != null
                    || typeDecl instanceof InterfaceDeclaration) {
                return schemaNamespaceId("core") + ":" + "ArrayOfManagedObjectReference";
            }

            reference.append(schemaTypeName(typeDecl));
        } else {
            reference.append(type.toString());
        }

        // Capitalize the first character of the simple name of the type
        int upperLetterIdx = namespaceId.length();
        // The index equals the length of namespaceId, so the character uppercased is the first one
        // appended after the prefix. For example, with namespaceId "ns" and type "int", the
        // builder holds "nsint", index 2 is uppercased to give "nsInt", and ":ArrayOf" is then
        // inserted after the prefix, giving "ns:ArrayOfInt". The appended name must not be empty,
        // or setCharAt throws.
        reference.setCharAt(upperLetterIdx, Character.toUpperCase(reference.charAt(upperLetterIdx)));
        reference.insert(upperLetterIdx, ":ArrayOf");
        return reference.toString();
    }

    /**
     * Returns the minOccurs value for a parameter or field declaration.
     *
     * @param decl  the parameter or field declaration.
     * @return  1 if not optional; 0 otherwise.
     */
    private static int minOccurs(Declaration decl)
    {
        // Only @optional makes an element optional here; version rules may lower it to 0
        // elsewhere.
        if (decl.getAnnotation(optional.class) != null) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Returns the maxOccurs value for a type.
     *
     * @param type  the type.
     * @return  -1 if an array type; 1 otherwise.
     */
    private static int maxOccurs(TypeMirror type)
    {
        // -1 marks an array and means unbounded; callers must handle it before writing a number.
        if (type instanceof ArrayType) {
            return -1;
        } else {
            return 1;
        }
    }

}
