/*
 * Turns the EVDATIX declarations seen by an apt run into an object model and passes it to code
 * emitters chosen by -A options. getProcessorFor sends each option through an ordered list of
 * processors, which create emitters, fill per-emitter option maps or collect file sets, and then
 * returns the single EvdatixAp. Its process() fixes the target version and runs each emitter list
 * and the XML/WSDL generators in separate passes. Each pass rebuilds and checks the model in
 * processInt, sorts top-level objects and calls the emitters. Passes share global VersionUtil
 * state, the static _evdatixAp and _packageMap, and reset() clears per-pass data between them.
 */
import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.apt.Filer;
import com.sun.mirror.apt.Messager;
import com.sun.mirror.declaration.AnnotationMirror;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.MirroredTypeException;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.VoidType;
import com.sun.mirror.util.DeclarationVisitors;
import com.sun.mirror.util.SimpleDeclarationVisitor;
import com.sun.mirror.util.SimpleTypeVisitor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import evdatix.Any;
import evdatix.Binary;
import evdatix.DataObject;
import evdatix.DateTime;
import evdatix.DynamicArray;
import evdatix.DynamicData;
import evdatix.DynamicProperty;
import evdatix.ManagedObject;
import evdatix.MaturityLevel;
import evdatix.MethodName;
import evdatix.PropertyPath;
import evdatix.TypeName;
import evdatix.URI;
import evdatix.constants;
import evdatix.data;
import evdatix.dynamic;
import evdatix.feature;
import evdatix.internal;
import evdatix.legacy;
import evdatix.link;
import evdatix.linkable;
import evdatix.list;
import evdatix.localizable;
import evdatix.managed;
import evdatix.map;
import evdatix.multibody;
import evdatix.optional;
import evdatix.privilege;
import evdatix.readonly;
import evdatix.secret;
import evdatix.service;
import evdatix.set;
import evdatix.silent;
import evdatix.skip;
import evdatix.subprivilege;
import evdatix.subprivileges;
import evdatix.task;
import evdatix.versionedSupertype;
import evdatix.versionedSupertypes;
import evdatix.evdatix2.model;
import evdatix.evdatix2.resource;
import evdatix.wsdlName;

/**
 * Annotation processor factory that reads the EVDATIX type declarations and
 * runs the emitters requested on the command line over them.
 */
public class EvdatixApf implements AnnotationProcessorFactory
{
   /**
    * Holds the raw -Aemit values until getProcessorInt replaces the set with canonical paths from
    * resolve. When non-empty, processInt keeps only the top-level objects whose getFilename() is
    * in it.
    */
   private Set<String> _emitFileSet = new HashSet<String>();   // cmdline -Aemit=...   name eg xxx_xyz.evdatix
   /**
    * Raw -Anoemit values, canonicalized the same way. Top-level objects whose filename is listed
    * are left out, but only while _emitFileSet is empty; giving both options is rejected in
    * getProcessorInt.
    */
   private Set<String> _noEmitFileSet = new HashSet<String>(); // cmdline: -Anoemit=...
   /**
    * Every -Aver-is-default value collected by an OptionSet; process() passes the set unchanged to
    * VersionUtil.init.
    */
   private Set<String> _defaultVersions = new HashSet<String>(); // cmdline: -Aver-is-default=xyz
   /**
    * When non-null, process() merges the unfiltered emitter lists into the filtered ones, so every
    * emitter runs once after moveToFilteredVersion instead of in a separate earlier pass.
    */
   private String _verTarget = null;         // cmdline: -Aver-target=xyz
   private String _taskTypeName;             // cmdline: -Atask-return-type=xyz
   /**
    * Checked before _wsdlRequested in processXmlEmitters, so when both are set only WSDLGenerator2
    * runs.
    */
   boolean        _wsdl2Requested;           // cmdline: -Awsdl-sharing
   /**
    * Set by any -A key starting with "wsdl" or "xsd" other than exactly "wsdl-sharing", which is
    * matched earlier; the option value itself is ignored.
    */
   boolean        _wsdlRequested;            // cmdline: -Awsdl... or -Axsd...
   /**
    * Assigned at the start of getProcessorInt, before the EvdatixAp is built, because that
    * constructor's init() reads it to create ServiceUtil and the WSDL formatter.
    */
   private AnnotationProcessorEnvironment _env = null;
   private Filer _filer;
   private Messager _messager;
   /**
    * Replaced by a new ServiceUtil on each EvdatixAp.init(), so each processing pass starts with
    * its own instance; processInt also calls its init() at the start of the pass.
    */
   private ServiceUtil _serviceUtil = null;
   /**
    * Looked up in process() before any pass runs. Versions are compared against it by reference
    * throughout, for example to pin the root types and to forbid explicit version0 tags.
    */
   private Version _evdatixVersion0 = null;  // evdatix.version.version0, implicit for all evdatix base types

   /**
    * Filled by -Aver-prefix-<prefix>=<version>. The reverse-ordered TreeMap iterates keys from
    * largest to smallest, so when one prefix starts another, the longer one comes first. For
    * example, "a.b.c" is seen before "a.b", and getDefaultVersion(TypeDeclaration) stops at the
    * first match.
    */
   private Map<String, String> _prefixDefaultVersionMap =
      new java.util.TreeMap<String, String>(
                                          java.util.Collections.reverseOrder());

   /**
    * Static because the static namespace() reads it. -Apackage-<segment>=<name> entries fill it,
    * and the contents persist across factory instances in the same JVM.
    */
   private static Map<String, String> _packageMap = new HashMap<String, String>();
   /**
    * Each of these maps receives the options of one OptionGroup with the group prefix removed.
    * Several emitter classes can share one map through _emitterOptions, so they see the same
    * entries.
    */
   private Map<String, String> _cppOptions = new HashMap<String, String>();
   private Map<String, String> _cppPrivOptions = new HashMap<String, String>();
   private Map<String, String> _ldapPrivOptions = new HashMap<String, String>();
   private Map<String, String> _csOptions = new HashMap<String, String>();
   private Map<String, String> _dotOptions = new HashMap<String, String>();
   private Map<String, String> _cOptions = new HashMap<String, String>();
   private Map<String, String> _cPrivOptions = new HashMap<String, String>();
   private Map<String, String> _javaOptions = new HashMap<String, String>();
   private Map<String, String> _xmlOptions = new HashMap<String, String>();
   /**
    * Besides -Aversions- options, emitBackwardCompatibilityCheckXMLs writes keys into this map.
    * Its "compat-filename" entry is what triggers that extra step at the end of process().
    */
   private Map<String, String> _versionsOptions = new HashMap<String, String>();
   /**
    * Lookup table for getEmitterOptions, keyed by exact emitter class. Classes not registered in
    * the constructor get null, and several emitter classes share the same map instance.
    */
   Map<Class<? extends EvdatixEmitter>, Map<String, String>> _emitterOptions =
      new HashMap<Class<? extends EvdatixEmitter>, Map<String, String>>();
   /**
    * Tried in array order by parseWithProcessors, and the first processor that accepts a key
    * consumes it.
    */
   private OptionProcessor[] _optionProcessors;
   /**
    * Static and replaced by every getProcessorInt call. EmitterFactory registers emitters on it
    * while options are parsed, and getObject and getObjectMap delegate to it.
    */
   private static EvdatixAp _evdatixAp = null;

   /** supported annotation types: we support all */
   private static final Collection<String> supportedAnnotations =
      Collections.unmodifiableCollection(Arrays.asList(new String[] { "*" }));

   /** supported options */
   private static final Collection<String> supportedOptions =
      Collections.unmodifiableCollection(
         Arrays.asList(new String[] { "-Ahpp-dir", "-Acpp",
                                      "-Aprivhpp", "-Acs" }));

   /**
    * The "*" entry declares that this factory handles every annotation type, so the tool offers it
    * all declarations.
    */
   @Override
   public Collection<String> supportedAnnotationTypes() {
      return supportedAnnotations;
   }

   /**
    * Returns a fixed list of four names; getProcessorInt accepts a wider set of -A keys
    * independently of this list.
    */
   @Override
   public Collection<String> supportedOptions() {
      return supportedOptions;
   }

   /**
    * Each emitter that defines its own options corresponds to a
    * group of commandline options, like -Acpp-FOO=BAR, which can be
    * stored in a Map<String, String>.
    * Each Map<String, String> corresponds to a list of command-line options
    * that should be made accessible to the emitters on the basis of their
    * Class.
    */
   public EvdatixApf() {

      // Both C++ emitters share _cppOptions, so one -Acpp-X=Y option is visible to each. The C#
      // emitters likewise share _csOptions, and the Java emitters share _javaOptions.
      _emitterOptions.put(CppInterfaceEmitter.class, _cppOptions);
      _emitterOptions.put(CppImplementationEmitter.class, _cppOptions);
      _emitterOptions.put(CppPrivilegeEmitter.class, _cppPrivOptions);
      _emitterOptions.put(CsStubEmitter.class, _csOptions);
      _emitterOptions.put(CsMetaTypeEmitter.class, _csOptions);
      _emitterOptions.put(CsPrivilegeEmitter.class, _csOptions);
      _emitterOptions.put(DotEmitter.class, _dotOptions);
      _emitterOptions.put(GObjectInterfaceEmitter.class, _cOptions);
      _emitterOptions.put(GObjectImplementationEmitter.class, _cOptions);
      _emitterOptions.put(GObjectPrivilegeEmitter.class, _cPrivOptions);
      _emitterOptions.put(JtoolkitStubEmitter.class, _javaOptions);
      _emitterOptions.put(JavaServerEmitter.class, _javaOptions);
      _emitterOptions.put(ViJavaStubEmitter.class, _javaOptions);
      _emitterOptions.put(VersionsEmitter.class, _versionsOptions);

      // The exact-name EmitterFactory entries come before the prefix groups, and that order
      // matters. For example, the key "cpp-dir" would also match the "cpp-" group, but it creates
      // a CppImplementationEmitter first, while "cpp-foo" reaches the group and is stored as "foo"
      // in _cppOptions.
      _optionProcessors = new OptionProcessor[] {
         new EmitterFactory("hpp-dir") {
            @Override
            EvdatixEmitter newInstance(EvdatixApf evdatixApf, String dir) {
               return new CppInterfaceEmitter(evdatixApf, dir);
            }
         },
         new EmitterFactory("cpp") {
            @Override
            EvdatixEmitter newInstance(EvdatixApf evdatixApf, String dir) {
               // "cpp" and "cpp-dir" build the same emitter class and differ only in this flag,
               // which tells it whether the value names a directory.
               return new CppImplementationEmitter(evdatixApf, dir,
                                                        false /*isDir*/);
            }
         },
         new EmitterFactory("cpp-dir") {
            @Override
            EvdatixEmitter newInstance(EvdatixApf evdatixApf, String dir) {
               return new CppImplementationEmitter(evdatixApf, dir,
                                                        true /*isDir*/);
            }
         },
         new EmitterFactory("privhpp") {
            @Override
            EvdatixEmitter newInstance(EvdatixApf evdatixApf, String dir) {
               return new CppPrivilegeEmitter(evdatixApf, dir);
            }
         },
         new EmitterFactory("cs") {
            @Override
            EvdatixEmitter newInstance(EvdatixApf evdatixApf, String dir) {
               return new CsEmitter(evdatixApf, dir);
            }
         },
         new EmitterFactory("cs-priv-consts") {
            @Override
            EvdatixEmitter newInstance(EvdatixApf evdatixApf, String dir) {
               return new CsPrivilegeEmitter(evdatixApf, dir);
            }
         },
         new EmitterFactory("py") {
            @Override
            EvdatixEmitter newInstance(EvdatixApf evdatixApf, String dir) {
               // "py" and "pypublic" build the same emitter and differ only in the boolean third
               // argument.
               return new PythonStubEmitter(evdatixApf, dir, false);
            }
         },
         new EmitterFactory("pypublic") {
            @Override
            EvdatixEmitter newInstance(EvdatixApf evdatixApf, String dir) {
               return new PythonStubEmitter(evdatixApf, dir, true);
            }
         },
         new EmitterFactory("js") {
            @Override
            EvdatixEmitter newInstance(EvdatixApf evdatixApf, String dir) {
               return new JavaScriptStubEmitter(evdatixApf, dir);
            }
         },
         new EmitterFactory("dot") {
            @Override
            EvdatixEmitter newInstance(EvdatixApf evdatixApf, String dir) {
               return new DotEmitter(evdatixApf, dir);
            }
         },
         new EmitterFactory("xti") {
            @Override
            EvdatixEmitter newInstance(EvdatixApf evdatixApf, String dir) {
               return new XMLTypeInfoEmitter(evdatixApf, dir);
            }
         },
         new EmitterFactory("header-dir") {
            @Override
            EvdatixEmitter newInstance(EvdatixApf evdatixApf, String dir) {
               return new GObjectInterfaceEmitter(evdatixApf, dir);
            }
         },
         new EmitterFactory("c") {
            @Override
            EvdatixEmitter newInstance(EvdatixApf evdatixApf, String dir) {
               return new GObjectImplementationEmitter(evdatixApf, dir);
            }
         },
         new EmitterFactory("privheader") {
            @Override
            EvdatixEmitter newInstance(EvdatixApf evdatixApf, String dir) {
               return new GObjectPrivilegeEmitter(evdatixApf, dir);
            }
         },
         new EmitterFactory("java-package") {
            @Override
            EvdatixEmitter newInstance(EvdatixApf evdatixApf, String dir) {
               return new JtoolkitStubEmitter(evdatixApf, dir);
            }
         },
         new EmitterFactory("java-vmomi") {
            @Override
            EvdatixEmitter newInstance(EvdatixApf evdatixApf, String dir) {
               return new JavaServerEmitter(evdatixApf, dir);
            }
         },
         new EmitterFactory("vijava") {
            @Override
            EvdatixEmitter newInstance(EvdatixApf evdatixApf, String dir) {
               return new ViJavaStubEmitter(evdatixApf, dir);
            }
         },
         new EmitterFactory("versions") {
            @Override
            EvdatixEmitter newInstance(EvdatixApf evdatixApf, String dir) {
               return new VersionsEmitter(evdatixApf, dir);
            }
         },
         new OptionGroup("ver-prefix-",
                         _prefixDefaultVersionMap),
         new OptionGroup("package-", _packageMap),
         new OptionGroup("cpp-", _cppOptions),
         new OptionGroup("privhpp-", _cppPrivOptions),
         new OptionGroup("cs-", _csOptions),
         new OptionGroup("dot-", _dotOptions),
         new OptionGroup("c-", _cOptions),
         new OptionGroup("privheader-", _cPrivOptions),
         new OptionGroup("java-", _javaOptions),
         new OptionGroup("xml-", _xmlOptions),
         new OptionGroup("versions-", _versionsOptions),
         new OptionSet("emit", _emitFileSet),
         new OptionSet("noemit", _noEmitFileSet),
         new OptionSet("ver-is-default", _defaultVersions)
      };
   }

   public AnnotationProcessorEnvironment getApfEnvironment() {
      return _env;
   }

   public ServiceUtil getServiceUtil() {
      return _serviceUtil;
   }

   /**
    * Looks up the exact prefix string, not a prefix match; DataObjectVisitor uses it with the
    * literal "converter".
    */
   public String getDefaultVersion(String prefix) {
      return _prefixDefaultVersionMap.containsKey(prefix)
             ? _prefixDefaultVersionMap.get(prefix) : null;
   }

   /**
    * Returns the shared map itself, so entries seen by an emitter are those written by the option
    * parsing and by emitBackwardCompatibilityCheckXMLs.
    */
   public Map<String, String>
   getEmitterOptions(Class<? extends EvdatixEmitter> emitterClass) {
      return _emitterOptions.get(emitterClass);
   }

   /**
    * Any RuntimeException raised during setup, including SyntaxException and the
    * unsupported-option error, is reported through the messager and then rethrown, so the
    * processing tool still fails.
    */
   @Override
   public AnnotationProcessor
   getProcessorFor(Set<AnnotationTypeDeclaration> annoTypeDecls,
                   AnnotationProcessorEnvironment env) {
      try {
         return getProcessorInt(annoTypeDecls, env);
      } catch(RuntimeException e) {
         // log as error too so build process sees it
         env.getMessager().printError(e.getMessage());
         throw e;
      }
   }

   /**
    * Resets the environment references, builds a fresh EvdatixAp, parses every option, and then
    * resolves the emit and noemit sets against -Adir. Calling it again replaces the static
    * _evdatixAp, along with any emitters registered on the previous one.
    */
   private AnnotationProcessor
   getProcessorInt(Set<AnnotationTypeDeclaration> annoTypeDecls,
                   AnnotationProcessorEnvironment env) {
      _env = env;
      _filer = _env.getFiler();
      _messager = _env.getMessager();
      // The EvdatixAp must exist before options are parsed, because EmitterFactory registers
      // emitters on it while parsing. _env must also be set first, since the EvdatixAp constructor
      // reads it.
      _evdatixAp = new EvdatixAp(this);
      // Set from -Adir and used only afterwards, to resolve the emit and noemit file sets.
      String outputDir = null;
      // options arrive as map keys of the form -Aname=value
      for (String option : env.getOptions().keySet()) {
         // The limit of 2 keeps any '=' in the value intact. For example, "-Acpp-def=A=B" gives
         // key "cpp-def" and value "A=B". Options with no '=' or without the -A prefix fall
         // through the if and are silently ignored.
         String[] keyValue = option.split("=", 2);
         if (keyValue.length == 2 && keyValue[0].startsWith("-A")) {
            String key = keyValue[0].substring(2);
            String value = keyValue[1];
            // Processors are consulted before the named keys below, so any key they claim never
            // reaches those checks. For example, "xml-foo" goes to the xml- group, while exactly
            // "xml" falls through to its own branch.
            if (parseWithProcessors(key, value)) {
               continue;
            }
            if (key.equals("dir")) {
               outputDir = value;
               continue;
            }
            if (key.equals("task-return-type")) {
               _taskTypeName = value;
               continue;
            }
            if (key.equals("ver-target")) {
               _verTarget = value;
               continue;
            }
            if (key.equals("two-operations-for-task-methods")) {
               VersionUtil.setTwoOperationsForTaskMethod(Boolean.parseBoolean(value));
               continue;
            }
            if (key.equals("wsdl-sharing")) {
               _wsdl2Requested = true;
               continue;
            }
            // Reached only by keys that the processors and the exact checks above did not take;
            // "wsdl-sharing" has already returned, so it sets only _wsdl2Requested.
            if (key.startsWith("wsdl") || key.startsWith("xsd")) {
               _wsdlRequested = true;
               continue;
            }
            if (key.equals("xml")) {
               // Stored under the empty key; any entry makes _xmlOptions non-empty, which is what
               // processXmlEmitters tests to run XMLGenerator.
               _xmlOptions.put("", value);
               continue;
            }
            if (key.equals("debug-digest")) {
               EvdatixType._logDigesting = Boolean.parseBoolean(value);
               continue;
            }
            // Every -A key that nothing above claimed ends processing here; getProcessorFor
            // reports the message before rethrowing.
            throw new RuntimeException("Unsupported option -A" + key);
         }
      }
      // Resolution waits until after the loop because the option map gives no order, and -Adir may
      // come after -Aemit or -Anoemit.
      _emitFileSet = resolve(_emitFileSet, outputDir);
      _noEmitFileSet = resolve(_noEmitFileSet, outputDir);
      if (!_emitFileSet.isEmpty() && !_noEmitFileSet.isEmpty()) {
         throw new RuntimeException("Cannot specify both -Aemit and -Anoemit");
      }
      return _evdatixAp;
   }

   /**
    * Returns true as soon as one processor accepts the key, so later processors never see it;
    * false means the caller must try its own named keys.
    */
   boolean parseWithProcessors(String name, String value) {
      for (OptionProcessor processor : _optionProcessors) {
         if (processor.processOption(name, value)) {
            return true;
         }
      }
      return false;
   }

   /**
    * processOption returns true when it consumed the option and false to let the next processor
    * try.
    */
   abstract class OptionProcessor {
      abstract boolean processOption(String name, String value);
   }

   /** Creates an emitter when its option is given. */
   abstract class EmitterFactory extends OptionProcessor {
      private final String _optionName;

      EmitterFactory(String optionName) {
         _optionName = optionName;
      }

      @Override
      boolean processOption(String name, String value) {
         if (!_optionName.equals(name)) {
            return false;
         }
         // The option value becomes the emitter's location argument. Giving the same option twice
         // creates and registers two emitters.
         EvdatixEmitter emitter = newInstance(EvdatixApf.this, value);
         _evdatixAp.addEmitter(emitter);
         return true;
      }

      abstract EvdatixEmitter newInstance(EvdatixApf evdatixApf, String dir);
   }

   /** Collects all options starting with a prefix into a map. */
   class OptionGroup extends OptionProcessor {
      private final String _prefix;
      private final Map<String, String> _optionsList;

      OptionGroup(String prefix, Map<String, String> optionsList) {
         _prefix = prefix;
         _optionsList = optionsList;
      }

      @Override
      boolean processOption(String name, String value) {
         if (!name.startsWith(_prefix)) {
            return false;
         }
         String key = name.substring(_prefix.length());
         _optionsList.put(key, value);
         return true;
      }
   }

   /** Collects all values of a repeatable option into a set. */
   class OptionSet extends OptionProcessor {
      private final String _optionName;
      private final Set<String> _set;

      OptionSet(String optionName, Set<String> set) {
         _optionName = optionName;
         _set = set;
      }

      @Override
      boolean processOption(String name, String value) {
         if (!name.equals(_optionName)) {
            return false;
         }
         _set.add(value);
         return true;
      }
   }

   /**
    * The single AnnotationProcessor returned by the factory. Emitters are split into four lists by
    * two flags. Binding emitters go to the unfiltered lists, which process() can run before the
    * filtered version is selected. Emitters whose nonDynamicEmitter() is true go to lists run with
    * skipDynamic set.
    */
   private class EvdatixAp implements AnnotationProcessor {
      private Collection<EvdatixEmitter> _filteredEmitters;
      private Collection<EvdatixEmitter> _filteredNonDynamicEmitters;
      private Collection<EvdatixEmitter> _unfilteredEmitters;
      private Collection<EvdatixEmitter> _unfilteredNonDynamicEmitters;
      private Collection<EvdatixType.Object> _topLevelObjects;
      private Map<TypeDeclaration, EvdatixType.Object> _objDeclMap;
      private Map<String, EvdatixType.Object> _objNameMap;
      private EmitterUtils.WsdlFormatter _wsdlFormatter;
      final EvdatixApf _evdatixApf;

      EvdatixAp(EvdatixApf evdatixApf) {
         _evdatixApf = evdatixApf;
         _filteredEmitters = new ArrayList<EvdatixEmitter>();
         _filteredNonDynamicEmitters = new ArrayList<EvdatixEmitter>();
         _unfilteredEmitters = new ArrayList<EvdatixEmitter>();
         _unfilteredNonDynamicEmitters = new ArrayList<EvdatixEmitter>();
         init();
      }

      /**
       * Recreates every structure a pass fills. _visited is usable here even though it is declared
       * further down, because instance field initializers run before the constructor body that
       * calls init().
       */
      void init() {
         _serviceUtil = new ServiceUtil(_env);
         _topLevelObjects = new ArrayList<EvdatixType.Object>();
         _objDeclMap = new HashMap<TypeDeclaration, EvdatixType.Object>();
         _objNameMap = new HashMap<String, EvdatixType.Object>();
         _wsdlFormatter = new EmitterUtils.WsdlFormatter(_env);
         _visited.clear();
      }

      /**
       * Each emitter lands in exactly one list: isBindingEmitter picks unfiltered or filtered, and
       * nonDynamicEmitter picks the list processed with skipDynamic true.
       */
      private void addEmitter(EvdatixEmitter emitter) {
         if (emitter.isBindingEmitter()) {
            if (emitter.nonDynamicEmitter()) {
               _unfilteredNonDynamicEmitters.add(emitter);
            } else {
               _unfilteredEmitters.add(emitter);
            }
         } else {
            if (emitter.nonDynamicEmitter()) {
               _filteredNonDynamicEmitters.add(emitter);
            } else {
               _filteredEmitters.add(emitter);
            }
         }
      }

      /**
       * Resets the task return type and the per-run data structures
       * before the next processing pass.
       */
      private void reset() {
         // Clearing the static task return type matters because processInt sets it only when
         // _taskTypeName is given; the next pass would otherwise see a value built from the
         // previous pass's objects.
         EvdatixType.Method.resetTaskReturnType();
         init();
      }

      /**
       * Writes one versions XML per non-CHANGING version into previous/<version name>/ under
       * VersionsEmitter.VERSIONS_DIR. For each version it retargets VersionUtil, rebuilds the
       * model, and runs an XMLGenerator with _versionsOptions. The options keep the values from
       * the last version afterwards.
       */
      private void
      emitBackwardCompatibilityCheckXMLs(String backwardCompatCheckFileName) {
         ArrayList<EvdatixEmitter> emitters = new ArrayList<EvdatixEmitter>();
         _versionsOptions.put("", backwardCompatCheckFileName);
         final String VERSIONS_PREVIOUS_DIR = VersionsEmitter.VERSIONS_DIR + "previous" + File.separator;
         Iterable<Version> versions = VersionUtil.enumerateVersions();
         for (Version version: versions) {
            if (version.getKind() == Version.Kind.CHANGING) {
               continue;
            }
            VersionUtil.moveToTargetVersion(version);
            // The emitter list is empty, so this call only builds and checks the model for the
            // current target version before the generator runs.
            processInt(emitters, true /*skipDynamic*/);
            final String versionName = version.getName();
            final String outputDir = VERSIONS_PREVIOUS_DIR + versionName + File.separator;
            _versionsOptions.put("output-dir", outputDir);
            // Internal declarations are shown for every kind except RELEASED; for example, a
            // LEGACY version gets "true".
            final boolean showInternalDecls = version.getKind() != Version.Kind.RELEASED;
            _versionsOptions.put("show-internal-decls", Boolean.toString(showInternalDecls));
            _versionsOptions.put("emit-version-id-refs", Boolean.toString(false));

            // invoke XMLGenerator
            BaseXMLGenerator xmlGenerator = new XMLGenerator(_env, _evdatixApf, _versionsOptions);
            xmlGenerator.process();

            // Each version's pass is followed by reset(), so the next moveToTargetVersion starts
            // from empty maps.
            reset();
         }
      }

      /**
       * The pass order is: unfiltered lists at the initial target, an optional CHANGING XML pass
       * for a LEGACY target, the filtered lists and XML generators after moveToFilteredVersion,
       * and finally the optional backward-compatibility XMLs. Each pass rebuilds the whole model.
       */
      @Override
      public void process() {
         try {
            VersionUtil.init(_env, _versionsOptions, _defaultVersions,
                             _verTarget);
            _evdatixVersion0 =
                  VersionUtil.getVersion("evdatix.version.version0");
            if (_verTarget != null) {
               // Process both lists of emitters together so there's only
               // one call to emitObjects() for each.
               _filteredEmitters.addAll(_unfilteredEmitters);
               _filteredNonDynamicEmitters.addAll(_unfilteredNonDynamicEmitters);
            } else {
               // first up are the unfiltered emitters
               processList(_unfilteredEmitters, false);
               processList(_unfilteredNonDynamicEmitters, true);
            }
            // The lists are cleared so a later process() call on the same processor does not run
            // them again, whether or not they were merged.
            _unfilteredEmitters.clear();
            _unfilteredNonDynamicEmitters.clear();
            Version versionTarget = VersionUtil.getTargetVersion();
            // For a LEGACY target, XML generators that requested CHANGING output first run against
            // the namespace parent, writing to their changing output directory.
            if (versionTarget.getKind() == Version.Kind.LEGACY) {
               VersionUtil.moveToTargetVersion(
                  VersionUtil.getNamespaceParent(versionTarget));
               processXmlEmitters(true /*forChanging*/);
            }
            VersionUtil.moveToFilteredVersion();
            processList(_filteredEmitters, false);
            processList(_filteredNonDynamicEmitters, true);
            processXmlEmitters(false /*forChanging*/);
            // Present only when a -Aversions-compat-filename option was given.
            String backwardCompatCheckFileName =
                  _versionsOptions.get("compat-filename");
            if (backwardCompatCheckFileName != null) {
               emitBackwardCompatibilityCheckXMLs(backwardCompatCheckFileName);
            }
         } catch(RuntimeException e) {
            // log as error too so build process sees it
            _messager.printError(e.getMessage());
            throw e;
         }
      }

      /**
       * Runs the XML and WSDL generators, if any were requested.
       * @param forChanging: {@code true} if processing only the CHANGING
       *        version
       */
      void processXmlEmitters(boolean forChanging) {
         if (_xmlOptions.isEmpty() && !_wsdl2Requested && !_wsdlRequested) {
            return;
         }
         ArrayList<EvdatixEmitter> emitters = new ArrayList<EvdatixEmitter>();
         // No emitters are passed, so this pass only builds the model that the generators below
         // read through the factory.
         processInt(emitters, true /*skipDynamic*/);

         if (!_xmlOptions.isEmpty()) {
            BaseXMLGenerator xmlGenerator =
                  new XMLGenerator(_env, _evdatixApf, _xmlOptions);
            runXmlEmitter(xmlGenerator, forChanging);
         }
         if (_wsdl2Requested) {
            runXmlEmitter(new WSDLGenerator2(_env, _evdatixApf), forChanging);
         } else if(_wsdlRequested) {
            runXmlEmitter(new WSDLGenerator(_env, _evdatixApf), forChanging);
         }
         reset();
      }

      /**
       * In the CHANGING pass, generators that did not ask for changing output are skipped, and the
       * rest have their output directory switched before running.
       */
      private
      void runXmlEmitter(BaseXMLGenerator generator, boolean forChanging) {
         if (forChanging) {
            if (!generator.isChangingRequested()) {
               return;
            }
            generator.setChangingOutputDirPath();
         }
         generator.process();
      }

      /**
       * Emit objects for a list of non-XML emitters in a single pass.
       * @param emitters
       *         The list of emitters whose associated output files are to
       *         be generated.
       */
      private
      void processList(Iterable<EvdatixEmitter> emitters, boolean skipDynamic) {
         // An empty list returns before processInt, so it neither builds a model nor resets.
         if (!emitters.iterator().hasNext()) {
            // nothing to do for an empty list
            return;
         }
         processInt(emitters, skipDynamic);
         reset();
      }

      /**
       * @param emitters: the list of emitters to be called back
       * @param skipDynamic: {@code true} if @dynamic objects need to be excluded from output XML
       */
      private void processInt(Iterable<EvdatixEmitter> emitters, boolean skipDynamic) {
         // processInt builds the model in phases whose order matters. It creates objects, places
         // them in the hierarchy, links base objects, computes versions, sets the task type and
         // collects managed methods. It then fills members through the visitors, checks links and
         // subprivileges, assigns wire ids, sorts the top-level objects and calls the emitters.
         _serviceUtil.init();
         // fill map of type decls to objects
         for (TypeDeclaration typeDecl : _env.getTypeDeclarations()) {
            if (!isEvdatixType(typeDecl))
               continue;
            EvdatixType.Object o = createObject(typeDecl);
            _objDeclMap.put(typeDecl, o);
            _objNameMap.put(o.getQualifiedEvdatixType(), o);
         }

         // Figure out top-level objects and set up containment hierarchy
         for (TypeDeclaration typeDecl : _env.getTypeDeclarations()) {
            if (!isEvdatixType(typeDecl))
               continue;
            EvdatixType.Object o = getObject(typeDecl);
            TypeDeclaration declaringType = typeDecl.getDeclaringType();
            if (declaringType == null) {
               // Filenames are compared with the canonical paths built by resolve. A non-empty
               // emit set is an allow-list; otherwise the noemit set is a deny-list, and both
               // empty keeps every top-level object.
               String evdatixFile = o.getFilename();
               if (!_emitFileSet.isEmpty()) {
                  if (_emitFileSet.contains(evdatixFile)) {
                     _topLevelObjects.add(o);
                  }
               } else if (!_noEmitFileSet.contains(evdatixFile)) {
                  _topLevelObjects.add(o);
               }
            } else {
               // The declaring type is itself an EVDATIX type, because isEvdatixType rejects a
               // declaration whenever any outer declaration is a version; its object therefore
               // already exists from phase one.
               EvdatixType.Object containingObject = getObject(declaringType);
               o.setContainer(containingObject);
            }
         }

         // link objects with their base objects
         for (TypeDeclaration typeDecl : _env.getTypeDeclarations()) {
            if (!isEvdatixType(typeDecl))
               continue;
            String declName = typeDecl.getQualifiedName();
            EvdatixType.Object o = getObject(typeDecl);
            switch (o.getKind()) {
            case DataObject:
               ClassDeclaration classDecl = (ClassDeclaration) typeDecl;
               ClassDeclaration superclassDecl =
                  classDecl.getSuperclass().getDeclaration();
               EvdatixType.Object base = null;
               // DataObject is the root and has no base, and the three dynamic types hang directly
               // under it. Any other class uses its superclass. A class with no explicit
               // superclass reaches java.lang.Object, which getObject maps to the DynamicData
               // object.
               if (declName.equals(DataObject.class.getName())) {
                  base = null;
               } else if (declName.equals(DynamicData.class.getName())
                          || declName.equals(DynamicProperty.class.getName())
                          || declName.equals(DynamicArray.class.getName())) {
                  base = getObject(DataObject.class.getName(), typeDecl);
               } else if (superclassDecl == null) {
                  throw new RuntimeException("Type <" + declName
                                             + ">: cannot find declaration for base type: <"
                                             + classDecl.getSuperclass().toString()
                                             + ">");
               } else {
                  base = getObject(superclassDecl);
               }
               o.setBaseObject(base);
               break;
            case ManagedObject:
               InterfaceDeclaration interfaceDecl = (InterfaceDeclaration) typeDecl;
               Collection<InterfaceType> superInterfaces =
                  interfaceDecl.getSuperinterfaces();
               // A managed interface may extend at most one interface. With none, it is based on
               // the ManagedObject root, except the root itself.
               if (superInterfaces.size() > 1) {
                  throw new RuntimeException("ManagedObject cannot have multiple superinterfaces");
               } else if (superInterfaces.size() == 1) {
                  base = getObject(superInterfaces.iterator().next().getDeclaration()); 
                  o.setBaseObject(base);
               } else if (!declName.equals(ManagedObject.class.getName())) {
                  base = getObject(ManagedObject.class.getName(), typeDecl);
                  o.setBaseObject(base);
               }
               break;
            default:
               break;
            }
         }

         // for each object created should have a decl - double check
         for (TypeDeclaration typeDecl : _env.getTypeDeclarations()) {
            if (isEvdatixType(typeDecl) && getObject(typeDecl) == null) {
               String declName = typeDecl.getQualifiedName();
               throw new RuntimeException("Type " + declName + " does not have an object");
            }
         }

         // Assign each object a version, propagating down the type hierarchy.
         computeVersions();

         // Resolves the configured name through _objNameMap, which throws if the name is unknown.
         // A data object gives TypeId.DATA and a managed object gives TypeId.MANAGED; any other
         // kind is a syntax error.
         if (_taskTypeName != null) {
            EvdatixType.Object taskTypeObject =
               getObject(_taskTypeName, null /*classDecl*/);
            EvdatixType.TypeId taskTypeId;
            switch (taskTypeObject.getKind()) {
            case DataObject:
               taskTypeId = EvdatixType.TypeId.DATA;
               break;
            case ManagedObject:
               taskTypeId = EvdatixType.TypeId.MANAGED;
               break;
            default:
               String err = "Task return type "
                            + taskTypeObject.getQualifiedEvdatixType()
                            + " isn't a data or managed object "
                            + getDeclarationInfo(
                               taskTypeObject.getTypeDeclaration());
               throw new SyntaxException(err);
            }
            EvdatixType taskReturnType =
               new EvdatixType(taskTypeId, taskTypeObject);
            EvdatixType.Method.setTaskReturnType(taskReturnType);
         }

         // Managed methods are collected into the WSDL formatter before the visitor pass below
         // asks that formatter for operation names.
         for (TypeDeclaration typeDecl : _objDeclMap.keySet()) {
            EvdatixType.Object o = getObject(typeDecl);
            if (o != null &&
                o.getKind() == EvdatixType.Object.Kind.ManagedObject) {
               InterfaceDeclaration interfaceDecl = (InterfaceDeclaration) typeDecl;
               processManagedMethods(interfaceDecl);
            }
         }

         Map<String,EvdatixType.ManagedObject> managedObjects =
            new HashMap<String,EvdatixType.ManagedObject>();
         Map<String,EvdatixType.DataObject> dataObjects =
            new HashMap<String,EvdatixType.DataObject>();
         // Records the @dynamic data objects prepared in this pass so their dynamic property can
         // be updated and later removed.
         ArrayList<EvdatixType.DataObject> dynamicDataObjects = new ArrayList<EvdatixType.DataObject>();

         // go through all fields and methods and fill in the details
         for (TypeDeclaration typeDecl : _objDeclMap.keySet()) {
            if (!isEvdatixType(typeDecl))
               continue;
            EvdatixType.Object o = getObject(typeDecl);
            // null for java.* types
            if (o == null || !VersionUtil.isAncestorTargetVersion(o.getVersion())) {
               continue;
            }
            switch(o.getKind()) {
            case DataObject:
               EvdatixType.DataObject dataObject = (EvdatixType.DataObject) o;
               // @dynamic data objects are set up only in skipDynamic passes; the setup is undone
               // at the end of processInt.
               if (skipDynamic && EvdatixApf.isType(typeDecl, dynamic.class)) {
                  dataObject.setupDynamicProperty();
                  dynamicDataObjects.add(dataObject);
               }
               ClassDeclaration classDecl = (ClassDeclaration) typeDecl;
               processDataObject(dataObject, classDecl, skipDynamic);
               dataObjects.put(dataObject.getQualifiedEvdatixType(), dataObject);
               break;
            case ManagedObject:
               EvdatixType.ManagedObject managedObject = (EvdatixType.ManagedObject) o;
               InterfaceDeclaration interfaceDecl = (InterfaceDeclaration) typeDecl;
               processManagedObject(managedObject, interfaceDecl);
               managedObjects.put(managedObject.getQualifiedEvdatixType(), managedObject);
               break;
            case Enum:
               EnumDeclaration enumDecl = (EnumDeclaration) typeDecl;
               processEnum((EvdatixType.Enum) o, enumDecl);
               break;
            default:
               break;
            }
         }

         // DynamicData's "dynamicProperty" is searched for in its digest property list. If no such
         // property exists, null is passed to each updateDynamicProperty call.
         if (skipDynamic) {
            EvdatixType.Object dynamicDataObject = getObject(DynamicData.class.getName(), null);

            EvdatixType.Property dynamicProperty = null;
            for ( EvdatixType.Property p : dynamicDataObject._propertyListDigest ) {
               if ( p.getName().equals("dynamicProperty") ) {
                  dynamicProperty = p;
                  break;
               }
            }

            for (EvdatixType.DataObject o : dynamicDataObjects) {
               o.updateDynamicProperty(dynamicProperty);
            }
         }

         // Versioned supertypes: for each listed version, the named class acts as the base in
         // addition to the ordinary base object.
         for (TypeDeclaration typeDecl : _objDeclMap.keySet()) {
            if (!isEvdatixType(typeDecl))
               continue;
            EvdatixType.Object o = getObject(typeDecl);
            // handle the versioned base!=parent classes
            versionedSupertypes vtypesAnno =
               typeDecl.getAnnotation(versionedSupertypes.class);
            if (vtypesAnno != null) {
               versionedSupertype[] vtypes = vtypesAnno.value();
               if (vtypes.length == 0) {
                  String errStr = "Class " + o.getClassName() + ": " +
                                  "@versionedSupertypes array must have" +
                                  " at least one element" +
                                  getDeclarationInfo(typeDecl);
                  throw new SyntaxException(errStr);
               }
               // Make sure only one is defined for a given evdatix version
               // and both version and base classes are valid.
               Map<Version,String> versionBaseClasses = new HashMap<Version, String>();
               for (int ii = 0; ii < vtypes.length; ii++) {
                  Version vers = null;
                  String versName = null;
                  // Reading a Class-valued annotation element during apt processing throws
                  // MirroredTypeException, so the qualified name is taken from the exception
                  // rather than the return value.
                  try {
                     vtypes[ii].version();
                  } catch(MirroredTypeException ee) {
                     versName = ee.getQualifiedName();
                     vers =
                        VersionUtil.getVersion(versName);
                  }
                  String baseClassName = null;
                  try {
                     vtypes[ii].baseClass();
                  } catch(MirroredTypeException ee) {
                     baseClassName = ee.getQualifiedName();
                  }
                  if (!VersionUtil.isVersion(vers)) {
                     String errStr = "Class " + o.getClassName() + ": " +
                                     "Unknown version " + versName +
                                     getDeclarationInfo(typeDecl);
                     throw new SyntaxException(errStr);
                  }
                  // At most one base class per version; a second entry for the same version is
                  // rejected.
                  if (versionBaseClasses.containsKey(vers)) {
                     String errStr = "Class " + o.getClassName() + ": " +
                                     "@versionedSupertypes array " +
                                     "not unique" +
                                     getDeclarationInfo(typeDecl);
                     throw new SyntaxException(errStr);
                  }
                  versionBaseClasses.put(vers, baseClassName);
                  EvdatixType.Object baseClassObject =
                     getObject(baseClassName, typeDecl);
                  if (baseClassObject == null) {
                     String errStr = "Class " + o.getClassName() + ": " +
                                     "Unknown base class " + baseClassName +
                                     getDeclarationInfo(typeDecl);
                     throw new SyntaxException(errStr);
                  }
                  // addVersionedBaseObject returns false when the base contributes no methods or
                  // properties, and that is treated as a syntax error.
                  if (!o.addVersionedBaseObject(baseClassObject, vers)) {
                     String errStr = "Versioned (" + vers.getName() +
                                     ") base class " + baseClassName +
                                     " does not provide any methods or" +
                                     " properties" +
                                     getDeclarationInfo(typeDecl);
                     throw new SyntaxException(errStr);
                  }
               }
            }
         }

         // Check that the EVDATIX tags dependent on returning a key from a
         // referenced object (@linkable) are self-consistent.
         Collection<EvdatixType.DataObject> allDataObjects = dataObjects.values();
         for (EvdatixType.DataObject dataObj : allDataObjects) {
            for (EvdatixType.Property prop : dataObj.getPropertyList()) {
               if (prop.getType().isLinkable()) {
                  EvdatixType evdatixType = prop.getType();

                  // for linkable, the object they are pointing to should be dataObject
                  if (evdatixType.isData() && evdatixType.getObject().getKind() == EvdatixType.Object.Kind.DataObject ) {
                     // the referenced data object must have a key property
                     EvdatixType.DataObject dataObjectKeyHolder =
                        (EvdatixType.DataObject) evdatixType.getObject();
                     if (!dataObjectKeyHolder.hasKey()) {
                        String err = "@linkable property " + prop.getName()
                              + " of DataObject " + dataObj.getClassName()
                              + " must refer to a DataObject that"
                              + " contains a String key property"
                              + getDeclarationInfo(
                                    dataObjectKeyHolder.getTypeDeclaration());
                        throw new SyntaxException(err);
                     }
                  } else {
                     String err = "@linkable property " + prop.getName()
                           + " of DataObject " + dataObj.getClassName()
                           + " must refer to a DataObject"
                           + getDeclarationInfo(
                                 evdatixType.getObject().getTypeDeclaration());
                     throw new SyntaxException(err);
                  }

               }
            }
         }

         // Check that the EVDATIX subprivileges tags are consistent with
         // their referenced class names.
         Collection<EvdatixType.ManagedObject> allManagedObjects = managedObjects.values();
         // For each subprivilege entry on a method, the named class must be a managed object in
         // this pass whose base chain reaches the method's own object. For example, with B extends
         // C extends A, an entry for B on an A method passes. An entry naming A itself also
         // passes, because the walk starts at A.
         for (EvdatixType.ManagedObject managedObj : allManagedObjects) {
            ArrayList<EvdatixType.Method> methods = managedObj.getMethodList();
            for (int i = 0; i < methods.size(); i++)
            {
               Map<String,String> subclassPrivs = methods.get(i).getSubclassPrivileges();
               if (subclassPrivs != null)
               {
                  Set<String> subclassSet = subclassPrivs.keySet();
                  for (String refMoType: subclassSet)
                  {
                     EvdatixType.ManagedObject refMo = null;
                     if (!managedObjects.containsKey(refMoType))
                     {
                        String err = managedObj.getQualifiedEvdatixType()
                           + ": unknown subclass " + refMoType
                           + getDeclarationInfo(
                                    managedObj.getTypeDeclaration());
                        throw new SyntaxException(err);
                     } else {
                        refMo = managedObjects.get(refMoType);
                        EvdatixType.Object aMo = refMo;
                        // Follows getBaseObject upward and stops on reaching managedObj or running
                        // off the top with null.
                        while (aMo != null)
                        {
                           if (aMo != managedObj)
                              aMo = aMo.getBaseObject();
                           else
                              break;
                        }
                        if (aMo != managedObj)
                        {
                           String err = managedObj.getQualifiedEvdatixType()
                              + ": " + refMoType + " is not a "
                              + "subclass of this object"
                              + getDeclarationInfo(
                                    managedObj.getTypeDeclaration());
                           throw new SyntaxException(err);
                        }
                    }
                  }
               }
            }
         }

         //update the wire Id's of each version.
         if (VersionUtil.getMaturityLevel() != MaturityLevel.RELEASED) {
            calcSyntheticWireIds();
         }

         // Set nested list so you only visit types that are actually included
         ArrayList<EvdatixType.Object> myTopLevels = new ArrayList<EvdatixType.Object>();
         for (EvdatixType.Object o : _topLevelObjects) {
            if (VersionUtil.isAncestorTargetVersion(o.getVersion())) {
               filterNestedObjects(o);
               myTopLevels.add(o);
            }
         }

      // sort objects
         ArrayList<EvdatixType.Object> sortedObjects = sortObjects(myTopLevels);

      // call emitters
         for (EvdatixEmitter emitter : emitters) {
            emitter.processOptions();
            emitter.emitObjects(sortedObjects);
         }

         // Undoes setupDynamicProperty on each object prepared in this pass.
         if (skipDynamic) {
             for (EvdatixType.DataObject dataObject : dynamicDataObjects) {
               dataObject.removeDynamicProperty();
            }
         }
      }

      /**
       * Sets the wire ids of the public, proposed and meta versions of the
       * target namespace from digests of the object declarations.
       */
      void calcSyntheticWireIds() {
         String ns = VersionUtil.getTargetVersion().getNamespace();
         MetaVersion metaVersion =
               VersionUtil.getMetaVersion(ns);
         Version proposedVersion = metaVersion.getProposedVersion();
         Version publicVersion = VersionUtil.getVersionsPack().publicVersion;
         // the public version of the csi namespace keeps its id
         if (!ns.equals("csi")) {
            String wireId = calcVersionDigest(publicVersion, "r");
            publicVersion.setVersionId(wireId);
         }
         String wireId = calcVersionDigest(proposedVersion, "s");
         proposedVersion.setVersionId(wireId);
         wireId = calcVersionDigest(metaVersion, "u");
         metaVersion.setVersionId(wireId);
      }

      /**
       * Computes a unique versionId based on the version's content.
       *
       * @param version target version for which the wire Id is created.
       * @param prefix a one digit prefix used to identify the kind of wire id.
       */
      String calcVersionDigest(Version version, String prefix) {
         // Objects are ordered by qualified name in a TreeMap, so the digest does not depend on
         // HashMap iteration order. Null entries, which stand for java.* types, are skipped.
         try {
            Map<String, EvdatixType.Object> objMap =
               new TreeMap<String,EvdatixType.Object>();
            for (EvdatixType.Object o : _objDeclMap.values()) {
               if (o == null) continue;
               objMap.put(o.getQualifiedEvdatixType(), o);
            }

            MessageDigest sha1 = MessageDigest.getInstance(EvdatixType.VERSION_DIGEST);
            // The digest target is static state on EvdatixType and must be set before
            // updateDigestRecursive runs over the objects.
            EvdatixType.setDigestTarget(version);
            for (EvdatixType.Object obj : objMap.values()) {
               if (EvdatixType._logDigesting) {
                  System.out.println("=== " + obj.getQualifiedEvdatixType());
               }
               obj.updateDigestRecursive(sha1);
            }
            byte[] hash = sha1.digest();
            // The id is the prefix, the first two hash bytes as two uppercase hex digits each,
            // then the low nibble of the third byte. For example, prefix "s" with bytes 0x0A,
            // 0xFF, 0x3C gives "s0AFFC", six characters in all.
            String wireId = String.format("%s%02X%02X%X", prefix, hash[0],
                                          hash[1], hash[2]&0xf);
            if (EvdatixType._logDigesting) {
               System.out.println(version.getName() + " wire id: "
                  + version.getWsdlName()
                  + "/" + wireId);
            }
            return wireId;
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Message digest SHA-1 is not supported");
         }
      }

      /**
       * Fixed-point loop: each sweep assigns versions that can be derived and repeats while
       * anything was newly set or is still unknown. Roots are pinned to version0. A type whose
       * base is at version0 takes its default version, and any other untagged type inherits its
       * base's version. An explicit tag must descend from the base's version.
       */
      private void computeVersions() {
         boolean done = false;
         while (!done) {
            done = true;
            for (TypeDeclaration typeDecl : _env.getTypeDeclarations()) {
               if (!isEvdatixType(typeDecl))
                  continue;
               String declName = typeDecl.getQualifiedName();
               EvdatixType.Object o = getObject(typeDecl);
               Version version = o.getVersion();
               EvdatixType.Object base = o.getBaseObject();
               switch (o.getKind()) {
               case DataObject:
               case ManagedObject:
               case Enum:
                  // These evdatix root types are pinned to version0. An explicit version on them is
                  // rejected because getDeclarationVersion forbids tagging version0.
                  if (declName.equals(ManagedObject.class.getName()) ||
                      declName.equals(DataObject.class.getName()) ||
                      declName.equals(DynamicData.class.getName()) ||
                      declName.equals(DynamicProperty.class.getName()) ||
                      declName.equals(DynamicArray.class.getName())) {
                     if (version == null) {
                        version = _evdatixVersion0;
                     } else if (version != _evdatixVersion0) {
                        throw new RuntimeException("Version of class " +
                                                   declName + " (" + o.getVersion().getName() +
                                                   ") should be version0");
                     }
                  } else if (base != null) {
                     Version baseVer = base.getVersion();
                     if (baseVer != null) {
                        if (version == null) {
                           // For example, a class that directly extends DataObject has a base at
                           // version0, so it gets getDefaultVersion rather than version0. A class
                           // extending that class then inherits the class's version in the same or
                           // a later sweep.
                           if (baseVer == _evdatixVersion0) {
                              version = getDefaultVersion(typeDecl);
                           } else {
                              version = baseVer;
                           }
                        } else if (!VersionUtil.isAncestor(version,
                                                           baseVer)) {
                           throw new RuntimeException("Version of Type " +
                                                      declName + " (" +
                                                      o.getVersion().getName() +
                                                      ") is not a child of the parent" +
                                                      " class " +
                                                      base.getQualifiedEvdatixType() +
                                                      " version (" + baseVer.getName() + ")");
                        }
                     }
                  } else if (version == null) {
                     version = getDefaultVersion(typeDecl);
                  }
                  // A still-unknown version means the base has not been resolved yet, so another
                  // sweep is needed.
                  if (version == null) {
                     done = false;
                  } else {
                     if (o.getVersion() != null && !o.getVersion().equals(version)) {
                        throw new RuntimeException("Type " + declName + " already has a version"
                                                   + o.getVersion() + " attempted to set" + version);
                     }
                     // Setting a version forces one more sweep, so types derived from this one can
                     // pick it up.
                     if (o.getVersion() == null) {
                        o.setVersion(version);
                        done = false;
                     }
                  }
                  break;
               default: {
                  throw new RuntimeException("Type " + declName + " is not a ManagedObject, DataObject" +
                                             " or Enum");
               }
               }
            }
         }

         // if the version does not have a service annotation, it should have a wsdlname
         for (Version version: VersionUtil.getVersions()) {
            String wsdlName = version.getWsdlName();
            if (wsdlName != null && !wsdlName.isEmpty()) {
               continue;
            }
            service serviceAnno = null;
            try {
               serviceAnno = _serviceUtil.getService(version);
            } catch (Exception e) {
               // e.g. TypeNotPresentException; treated as no service
            }
            if (serviceAnno == null) {
               throw new SyntaxException("Either @wsdlName or service information is required for version " + version.getName());
            }
         }
      }

      /**
       * Filter a tree of nested objects by removing any non-evdatix types and
       * types outside the target version.
       */
      private void filterNestedObjects(EvdatixType.Object o) {
         ArrayList<EvdatixType.Object> myNested = new ArrayList<EvdatixType.Object>();
         for (EvdatixType.Object curNested : o.getNestedList()) {
            if (VersionUtil.isAncestorTargetVersion(curNested.getVersion())) {
               filterNestedObjects(curNested);
               if (isEvdatixType(curNested.getTypeDeclaration())) {
                  myNested.add(curNested);
               }
            }
         }
         o.setNestedList(myNested);
      }

      /**
       * The kind is chosen in this order: service, managed, enum, model, data. An interface counts
       * as managed, and a class counts as data. In this API an enum declaration is also a
       * ClassDeclaration, so it is checked before the data branch. The version may be null here
       * and is filled in by computeVersions.
       */
      private EvdatixType.Object createObject(TypeDeclaration typeDecl) {
         Version version = getDeclarationVersion(typeDecl, typeDecl);
         boolean isEnum = typeDecl instanceof EnumDeclaration;
         boolean isService = isType(typeDecl, evdatix.evdatix2.service.class);
         boolean isManaged = isType(typeDecl, managed.class)
                             || typeDecl instanceof InterfaceDeclaration;
         boolean isModel = isType(typeDecl, model.class);
         boolean isData = isType(typeDecl, data.class)
                          || typeDecl instanceof ClassDeclaration;
         String comment = typeDecl.getDocComment();
         if (isManaged && isData) {
            throw new SyntaxException("Type declaration " + typeDecl.toString() +
                                      " is both @managed/interface and" +
                                      " @data/class/enum" +
                                      getDeclarationInfo(typeDecl));
         }
         if (isService) {
            String serviceResource =
               typeDecl.getAnnotation(evdatix.evdatix2.service.class).resource();
            InterfaceDeclaration interfaceDecl = (InterfaceDeclaration) typeDecl;
            return new EvdatixType.ServiceObject(interfaceDecl,
                                               _wsdlFormatter.schemaTypeName(interfaceDecl),
                                               version, comment, serviceResource);
         }
         if (isManaged) {
            InterfaceDeclaration interfaceDecl = (InterfaceDeclaration) typeDecl;
            return new EvdatixType.ManagedObject(interfaceDecl,
                                               _wsdlFormatter.schemaTypeName(interfaceDecl),
                                               version, comment);
         }
         if (isEnum) {
            EnumDeclaration enumDecl = (EnumDeclaration) typeDecl;
            return new EvdatixType.Enum(enumDecl,
                                      _wsdlFormatter.schemaTypeName(enumDecl),
                                      version, comment);
         }
         if (isModel) {
            String modelResource = typeDecl.getAnnotation(model.class).resource();
            ClassDeclaration classDecl = (ClassDeclaration) typeDecl;
            return new EvdatixType.ResourceModel(classDecl,
                                               _wsdlFormatter.schemaTypeName(classDecl),
                                               version, comment, modelResource);
         }
         if (isData) {
            ClassDeclaration classDecl = (ClassDeclaration) typeDecl;
            return new EvdatixType.DataObject(classDecl,
                                            _wsdlFormatter.schemaTypeName(classDecl),
                                            version, comment);
         }
         throw new SyntaxException("Type declaration " + typeDecl.toString() +
                                   " is neither @managed/interface nor" +
                                   " @data/class/enum" +
                                   getDeclarationInfo(typeDecl));
      }

      /**
       * Resolves a declaration lazily and caches the answer, including null. java.lang.Object maps
       * to the DynamicData object, other java.* types map to null, and any other unknown
       * declaration is a syntax error.
       */
      private EvdatixType.Object getObject(TypeDeclaration typeDecl) {
         if (!_objDeclMap.containsKey(typeDecl)) {
            String declName = typeDecl.getQualifiedName();
            EvdatixType.Object o;
            if (declName.equals(Object.class.getName())) {
               o = getObject(DynamicData.class.getName(), typeDecl);
            } else {
               if (!declName.startsWith("java.")) {
                  throw new SyntaxException("Can't find declaration of class " + declName +
                                            getDeclarationInfo(typeDecl));
               }
               // java.* types have no object
               o = null;
            }
            _objDeclMap.put(typeDecl, o);
         }
         return _objDeclMap.get(typeDecl);
      }

      /**
       * Name lookup that never returns a missing entry: an unknown name throws, with position info
       * when a declaration is supplied.
       */
      private EvdatixType.Object getObject(String className, TypeDeclaration typeDecl) {
         if (!_objNameMap.containsKey(className)) {
            String err = "Can't find declaration of class " + className +
                         getDeclarationInfo(typeDecl);
            throw new SyntaxException(err);
         }
         return _objNameMap.get(className);
      }

      Map<String, EvdatixType.Object> getObjectMap() {
         return _objNameMap;
      }

      private void processManagedObject(EvdatixType.ManagedObject obj,
                                        InterfaceDeclaration interfaceDecl) {
         // The source-order scanner walks the interface's members, and the visitor handles only
         // method declarations; DeclarationVisitors.NO_OP does nothing after each member.
         interfaceDecl.accept(DeclarationVisitors.getSourceOrderDeclarationScanner(
            new ManagedObjectVisitor(obj, interfaceDecl), DeclarationVisitors.NO_OP));
      }

      private final Map<String, InterfaceDeclaration> _visited =
         new HashMap<String, InterfaceDeclaration>();

      /**
       * This is memoised by qualified name so each interface's methods are collected once per pass;
       * init() clears the memo together with the formatter it fills.
       */
      private void processManagedMethods(InterfaceDeclaration interfaceDecl) {
         // Keyed by qualified name, so the same interface seen through several map entries is
         // collected once per pass. Methods that BaseXMLGenerator classifies as properties are not
         // given to the formatter.
         if (_visited.get(interfaceDecl.getQualifiedName()) == null) {
            _visited.put(interfaceDecl.getQualifiedName(), interfaceDecl);
            for (MethodDeclaration methodDecl : interfaceDecl.getMethods()) {
               if (!BaseXMLGenerator.methodIsProperty(methodDecl)) {
                  _wsdlFormatter.collectMethod(methodDecl);
               }
            }
         }
      }

      private void processDataObject(EvdatixType.DataObject obj,
                                     ClassDeclaration classDecl,
                                     boolean skipDynamic) {
         classDecl.accept(DeclarationVisitors.getSourceOrderDeclarationScanner(
            new DataObjectVisitor(obj, classDecl, skipDynamic), DeclarationVisitors.NO_OP));
      }

      private void processEnum(EvdatixType.Enum enumObj, EnumDeclaration enumDecl) {
         enumDecl.accept(DeclarationVisitors.getSourceOrderDeclarationScanner(
            new EnumVisitor(enumObj, enumDecl), DeclarationVisitors.NO_OP));
      }

      private class EnumVisitor extends SimpleDeclarationVisitor
      {
         private final EvdatixType.Enum _enumObj;

         EnumVisitor(EvdatixType.Enum enumObj, EnumDeclaration enumDecl)
         {
            _enumObj = enumObj;
         }

         @Override
         public void visitEnumConstantDeclaration(EnumConstantDeclaration constDecl)
         {
            if (isType(constDecl, wsdlName.class))
            {
               throw new SyntaxException("Enum value " + _enumObj.getClassName() + "." +
                              constDecl.getSimpleName() + " has @wsdlName annotation" +
                              getDeclarationInfo(constDecl));
            }
            EnumDeclaration enumDecl = constDecl.getDeclaringType();
            _enumObj.addValue(constDecl.getSimpleName(), constDecl.getDocComment(),
                              getDeclarationVersion(constDecl, enumDecl));
         }
      }

      private class ManagedObjectVisitor extends SimpleDeclarationVisitor
      {
         private final EvdatixType.ManagedObject _obj;
         private final TypeDeclaration _typeDecl;

         ManagedObjectVisitor(EvdatixType.ManagedObject obj,
                              TypeDeclaration typeDecl)
         {
            _obj = obj;
            _typeDecl = typeDecl;
         }

         @Override
         public void visitMethodDeclaration(MethodDeclaration methodDecl)
         {
            // Only methods of this declaring type are handled; any method the scanner reaches with
            // a different declaring type is ignored.
            if (methodDecl.getDeclaringType() != _typeDecl)
            {
               // only interested in the methods it itself directly declared.
               return;
            }
            String name = methodDecl.getSimpleName();
            EvdatixTypeVisitor visitor = new EvdatixTypeVisitor();
            // Operation and property checks both start from the return type. A null result means
            // the visitor had no mapping for it.
            methodDecl.getReturnType().accept(visitor);
            EvdatixType type = visitor.getType();
            if (type == null)
            {
               throw new SyntaxException("Can't parse property method declaration " +
                              methodDecl + getDeclarationInfo(methodDecl));
            }
            EvdatixType.Object otype = type.getObject();
            setFieldFlags(methodDecl, type);
            String comment = methodDecl.getDocComment();
            privilege privilegeAnno = methodDecl.getAnnotation(privilege.class);
            String privilegeid = privilegeAnno != null ? privilegeAnno.value() : null;
            boolean ctxDependentPrivs = false;
            // Only the case-insensitive value "dynamic" is special: it sets the context-dependent
            // flag and leaves the method with no privilege id.
            if (privilegeid != null) {
              if (privilegeid.equalsIgnoreCase("dynamic")) {
                // @privilege("dynamic") marks context dependent privileges
                ctxDependentPrivs = true;
                privilegeid = null;
              }
            }

            String wsdlOperationName = _wsdlFormatter.wsdlOperationName(methodDecl);
            subprivileges subprivAnno =
                  methodDecl.getAnnotation(subprivileges.class);
            Map<String,String> subprivs = null; // "normally" null
            if (subprivAnno != null)
            {
               subprivilege subprivList[] = subprivAnno.value();
               if (subprivList.length == 0)
               {
                  throw new SyntaxException("Method " + _obj.getClassName() + "." +
                     methodDecl + ": @subprivileges array must have at " +
                     "least one element" + getDeclarationInfo(methodDecl));
               }

               // Entries whose class lies outside the target version are dropped without error.
               // Even if all are dropped, the map stays non-null, so the readonly check below
               // still rejects it.
               subprivs = new HashMap<String,String>();
               for (int subprivListIndex = 0; subprivListIndex < subprivList.length; subprivListIndex++)
               {
                  String className = subprivList[subprivListIndex].className();
                  String privid = subprivList[subprivListIndex].privilegeId();
                  if (subprivs.containsKey(className))
                  {
                     throw new SyntaxException("Method " + _obj.getClassName() + "." +
                        methodDecl + ": @subprivileges: duplicate subclass" +
                        getDeclarationInfo(methodDecl));
                  }
                  TypeDeclaration classTypeDecl =
                     _env.getTypeDeclaration(className);
                  if (classTypeDecl == null)
                  {
                     throw new SyntaxException("Method " + _obj.getClassName() + "." +
                        methodDecl + ": unknown className " + className +
                        " in subprivilege" + getDeclarationInfo(methodDecl));
                  }
                  if (!VersionUtil.isAncestorTargetVersion(
                        getObject(classTypeDecl).getVersion()) ) {
                     continue;
                  }
                  subprivs.put(className, privid);
               }
            }
            // An untagged method inherits its object's version; a tagged one must be a descendant
            // of that version.
            Version version =
               getDeclarationVersion(methodDecl,_typeDecl);
            if (version == null)
            {
               version = _obj.getVersion();
            }
            else if (!VersionUtil.isAncestor(version,_obj.getVersion()))
            {
               throw new SyntaxException("Version of method " + _obj.getClassName() + "." +
                              methodDecl + " (" + version.getName() + ")" +
                              " is not a child of " + _obj.getClassName() +
                              " version (" + _obj.getVersion().getName() + ")" +
                              getDeclarationInfo(methodDecl));
            }
            // A null return object, as for primitives, strings or the ManagedObject root, is
            // treated as version0, so that check passes against any method version.
            Version otypeVersion = null;
            if (otype == null)
               otypeVersion = _evdatixVersion0;
            else
               otypeVersion = otype.getVersion();
            if (!VersionUtil.isAncestor(version,otypeVersion))
            {
               throw new SyntaxException("Version of method " + _obj.getClassName() + "." +
                              methodDecl + " (" + version.getName() + ")" +
                              " is not a child of the return type " +
                              otype.getClassName() + " version (" +
                              otypeVersion.getName() + ")" +
                              getDeclarationInfo(methodDecl));
            }
            // Outside RELEASED versions an array return must be @optional; RELEASED versions are
            // exempt.
            if (version.getKind() != Version.Kind.RELEASED
                  && type.isArray() && !type.isOptional()) {
               throw new SyntaxException("The array returned from method " +
                              _obj.getClassName() + "." + methodDecl +
                              " must be declared as @optional");
            }
            if (isType(methodDecl,link.class))
            {
               throw new SyntaxException("Managed object method " + _obj.getClassName() + "." +
                              methodDecl + " cannot be a link" +
                              getDeclarationInfo(methodDecl));
            }
            if (isType(methodDecl,linkable.class))
            {
               throw new SyntaxException("Managed object method " + _obj.getClassName() + "." +
                              methodDecl + " cannot be linkable" +
                              getDeclarationInfo(methodDecl));
            }

            // A @readonly method becomes a managed property, not an operation. It must take no
            // parameters and may not carry subprivileges or @wsdlName.
            if (isType(methodDecl,readonly.class))
            {
               if (!methodDecl.getParameters().isEmpty())
               {
                  throw new SyntaxException("Property method " + _obj.getClassName() + "." +
                                 methodDecl + " cannot take any arguments" +
                                 getDeclarationInfo(methodDecl));
               }
               if (subprivs != null)
               {
                  throw new SyntaxException("Property method " + _obj.getClassName() + "." +
                     methodDecl + ": @subprivileges/@contextDependentPrivs " +
                     " only valid for managed methods" +
                     getDeclarationInfo(methodDecl));
               }

                if (isType(methodDecl,wsdlName.class))
                {
                   throw new SyntaxException("Property method " + _obj.getClassName() + "." +
                                 methodDecl + ": @wsdlName only valid for" +
                                 " managed methods" +
                                 getDeclarationInfo(methodDecl));
                }
               if (VersionUtil.isAncestorTargetVersion(version)) {
                  EvdatixType.ManagedProperty prop =
                     new EvdatixType.ManagedProperty(
                           _obj.getQualifiedEvdatixType(),
                           name, wsdlOperationName, type,
                           privilegeid,
                           version,
                           comment);
                  _obj.addProperty(prop);
               }
            }
            else
            {
               // Every other method becomes an operation with its own parameters, faults and
               // flags; @resource on the method supplies its REST binding.
               String restBinding = null;
               if (isType(methodDecl,resource.class))
               {
                  resource restInfo = methodDecl.getAnnotation(resource.class);
                  restBinding = restInfo.value();
               }
               EvdatixType.Method meth = new EvdatixType.Method(_obj.getQualifiedEvdatixType(),
                           name, wsdlOperationName, type, privilegeid,
                           version, comment, restBinding);
               meth.setSubclassPrivileges(subprivs);
               meth.setIsDynamicPrivs(ctxDependentPrivs);
               for (ParameterDeclaration param : methodDecl.getParameters())
               {
                  // The same visitor is reused for each parameter, so init() must clear the
                  // previous result first.
                  visitor.init();
                  param.getType().accept(visitor);
                  type = visitor.getType();
                  if (type == null)
                  {
                     throw new SyntaxException("Can't parse method declaration " +
                                    methodDecl + getDeclarationInfo(methodDecl));
                  }
                  if (isType(param,wsdlName.class))
                  {
                     throw new SyntaxException("Method " + _obj.getClassName() + "." +
                        methodDecl + " has wsdlName annotation for a" +
                        " parameter " + param + getDeclarationInfo(param));
                  }
                  setFieldFlags(param, type);

                  privilege paramPrivilegeAnno = param.getAnnotation(privilege.class);
                  String paramPrivilegeid = paramPrivilegeAnno != null ? paramPrivilegeAnno.value() : null;
                  if (paramPrivilegeid != null) {
                    if (paramPrivilegeid.equalsIgnoreCase("dynamic")) {
                      throw new SyntaxException("Property method " + _obj.getClassName() + "." +
                          methodDecl + ": @privilege(\"dynamic\") is only "
                          + "valid on methods"
                          + getDeclarationInfo(methodDecl));
                    }
                  }

                  String parametername = param.getSimpleName();

                  // Parameter versions are resolved as follows. An untagged parameter takes the
                  // method's version, and its type must fit that version. A tagged parameter must
                  // be @optional and must descend from both its type's version and the method's
                  // version. For example, a v2 parameter on a v1 method passes when v2 descends
                  // from v1 and from its type's version.
                  Version parameterVersion;
                  Version parameterTypeVersion;
                  if (type.getObject() == null)
                  {
                     parameterTypeVersion = VersionUtil.getVersion("evdatix.version.version0");
                  }
                  else
                  {
                     parameterTypeVersion = type.getObject().getVersion();
                  }
                  if ((parameterVersion =
                         getDeclarationVersion(param,_typeDecl)) == null) {
                     // A parameter without an explicit version takes the
                     // version of its method.
                     parameterVersion = version;
                     if (!VersionUtil.isAncestor(version, parameterTypeVersion))
                     {
                        throw new SyntaxException("Version of method " + _obj.getClassName() + "." +
                                       methodDecl + " (" + version.getName() + ")" +
                                       " is not a child of the parameter's type " +
                                       type.getObject().getClassName() + " version (" +
                                       parameterTypeVersion.getName() + ")" +
                                       getDeclarationInfo(methodDecl));
                     }
                  } else if (!type.isOptional()) {
                     throw new SyntaxException("Method " + _obj.getClassName() + "." +
                        methodDecl + " has version annotation for a" +
                        " non-optional parameter " + param + getDeclarationInfo(param));
                  } else {
                     if (!VersionUtil.isAncestor(parameterVersion, parameterTypeVersion))
                     {
                        throw new SyntaxException("Version of method parameter " + _obj.getClassName() + "." +
                                       methodDecl + ":" + param + " (" + parameterVersion.getName() + ")" +
                                       " is not a child of the parameter's type " +
                                       type.getObject().getClassName() + " version (" +
                                       parameterTypeVersion.getName() + ")" +
                                       getDeclarationInfo(param));
                     }
                     if (!VersionUtil.isAncestor(parameterVersion,version))
                     {
                        throw new SyntaxException("Version of method parameter " + _obj.getClassName() + "." +
                                       methodDecl + ":" + param + " (" + parameterVersion.getName() + ")" +
                                       " is not a child of the methods's version (" +
                                       version.getName() + ")" +
                                       getDeclarationInfo(param));
                     }
                  }

                  if (parameterVersion.getKind() != Version.Kind.RELEASED
                        && type.isArray() && !type.isOptional()) {
                     throw new SyntaxException("The array parameter \"" +
                                    parametername + "\" in " + _obj.getClassName() +
                                    "." + methodDecl + " must be declared as @optional");
                  }

                  restBinding = null;
                  if (isType(param,resource.class))
                  {
                     resource restInfo = param.getAnnotation(resource.class);
                     restBinding = restInfo.value();
                  }

                  // Parameters outside the target version are dropped only after all the checks
                  // above have run on them.
                  if (!VersionUtil.isAncestorTargetVersion(parameterVersion)) {
                     continue;
                  }

                  meth.addParameter(new EvdatixType.Parameter(parametername, type,
                                    paramPrivilegeid, parameterVersion, comment,
                                    restBinding));
               }
               java.util.Collection<ReferenceType> thrownTypes =
                  methodDecl.getThrownTypes();
               // Only class types among the thrown types are recorded, through addFault. Their
               // version must fit the method's version, and each is cast to a data object.
               for (ReferenceType refType : thrownTypes)
               {
                  if (refType instanceof ClassType)
                  {
                     ClassType clazz = (ClassType)refType;
                     ClassDeclaration cl = clazz.getDeclaration();
                     if (cl == null)
                     {
                        throw new SyntaxException("method " + _obj.getClassName() + "." +
                                       methodDecl + " (" + version.getName() + ")" +
                                       " throw fault of unknown " +
                                       "class type: " + clazz +
                                       getDeclarationInfo(methodDecl));
                     }
                     EvdatixType.Object faultObj = getObject(cl);
                     if (!VersionUtil.isAncestor(version, faultObj.getVersion()))
                     {
                        throw new SyntaxException("Version of method " + _obj.getClassName() + "." +
                                       methodDecl + " (" + version.getName() + ")" +
                                       " is not a child of the fault type " +
                                       faultObj.getClassName() + " version (" +
                                       faultObj.getVersion().getName() + ")" +
                                       getDeclarationInfo(methodDecl));
                     }
                     meth.addFault((EvdatixType.DataObject)faultObj);
                  }
               }
               // @task needs -Atask-return-type, because processInt builds the task return type
               // only from that name.
               if (isType(methodDecl,task.class))
               {
                  if (_evdatixApf._taskTypeName == null)
                  {
                     throw new SyntaxException("Method " + meth.getQualifiedName() + " is @task, " +
                                                "but no task type defined" +
                                                getDeclarationInfo(methodDecl));
                  }
                  meth.setTask();
               }
               if (isType(methodDecl,internal.class))
               {
                  meth.setInternal();
               }
               if (isType(methodDecl,java.lang.Deprecated.class))
               {
                  meth.setDeprecated();
               }
               if (isType(methodDecl,multibody.class))
               {
                  meth.setMultibody();
               }
               // The fully built method is attached only when its version is within the target,
               // though all its checks have already run.
               if (VersionUtil.isAncestorTargetVersion(version)) {
                  _obj.addMethod(meth);
               }
            }
         }
      }

      private class DataObjectVisitor extends SimpleDeclarationVisitor
      {
         private final EvdatixType.DataObject _obj;
         private final TypeDeclaration _typeDecl;
         private final boolean _skipDynamic;

         DataObjectVisitor(EvdatixType.DataObject obj,
                           TypeDeclaration typeDecl,
                           boolean skipDynamic)
         {
            _obj = obj;
            _typeDecl = typeDecl;
            _skipDynamic = skipDynamic;
         }

         boolean shouldSkip(Declaration decl) {
            if (!_skipDynamic) {
               return false;  // caller didn't request it, so no skipping.
            }

            return EvdatixApf.shouldSkip(decl);
         }

         /**
          * Readonly correctness is enforced unless a default version for
          * the "converter" prefix is given.
          * @return {@code true} if readonly correctness is enforced
          */
         boolean enforceReadonlyCorrectness() {
            // Any -Aver-prefix-converter=... option turns the @readonly check off; without it, a
            // @readonly data field is an error.
            if (getDefaultVersion("converter") != null) {
               return false;
            }
            return true;
         }

         @Override
         public void visitFieldDeclaration(FieldDeclaration fieldDecl)
         {
            if (fieldDecl.getDeclaringType() != _typeDecl)
            {
               // only interested in the fields it itself directly declared.
               return;
            }
            if (isType(fieldDecl,readonly.class)
                  && enforceReadonlyCorrectness()) {
               // @readonly is only meant for managed properties
               throw new SyntaxException("Data property " + _obj.getClassName()
                                           + "." + fieldDecl
                                           + " is improperly tagged as @readonly. This tag can be used"
                                           + " only to denote managed properties. See declaration at "
                                           + getDeclarationInfo(fieldDecl));
            }
            privilege privilegeAnno = fieldDecl.getAnnotation(privilege.class);
            String privilegeid = privilegeAnno != null ? privilegeAnno.value() : null;
            localizable localizableAnno = fieldDecl.getAnnotation(localizable.class);
            String messageid = localizableAnno != null ? localizableAnno.value() : null;
            EvdatixTypeVisitor visitor = new EvdatixTypeVisitor();
            try {
               // A SyntaxException from type parsing is rethrown with the field name and position,
               // so the message points at the field.
               fieldDecl.getType().accept(visitor);
            } catch(SyntaxException sEx) {
               String errMsg = "Parsing field " + _obj.getClassName() + "."
                             + fieldDecl + " caught: " + sEx.toString()
                             + getDeclarationInfo(fieldDecl);
               throw new SyntaxException(errMsg);
            }
            EvdatixType type = visitor.getType();
            if (type == null)
            {
               throw new SyntaxException("Can't parse field declaration " +
                              fieldDecl + getDeclarationInfo(fieldDecl));
            }
            if (isType(fieldDecl,wsdlName.class))
            {
               throw new SyntaxException("Field " + _obj.getClassName() + "." + fieldDecl +
                              " has @wsdlName annotation" +
                              getDeclarationInfo(fieldDecl));
            }
            // Link flags are set here because setFieldFlags handles only the shared flags. The
            // managed visitor rejects both link annotations instead.
            if (isType(fieldDecl,link.class))
            {
               type.setLink();
            }
            if (isType(fieldDecl,linkable.class))
            {
               type.setLinkable();
            }
            setFieldFlags(fieldDecl, type);

            Version fieldVersion = getDeclarationVersion(fieldDecl,_typeDecl);
            if (fieldVersion == null)
            {
               fieldVersion = _obj.getVersion();
            }
            else if (!VersionUtil.isAncestor(fieldVersion,_obj.getVersion()))
            {
               throw new SyntaxException("Version of field " + _obj.getClassName() + "." +
                              fieldDecl + " (" + fieldVersion.getName() + ")" +
                              " is not a child of " + _obj.getClassName() +
                              " version (" + _obj.getVersion().getName() + ")" +
                              getDeclarationInfo(fieldDecl));
            }
            Version typeVersion = null;
            if (type.getObject() != null)
            {
               typeVersion = type.getObject().getVersion();
            }
            else
            {
               typeVersion = _evdatixVersion0;
            }
            if (!VersionUtil.isAncestor(fieldVersion,typeVersion))
            {
               throw new SyntaxException("Version of field " + _obj.getClassName() + "." +
                              fieldDecl + " (" + fieldVersion.getName() + ")" +
                              " is not a child of the type " +
                              type.getObject().getClassName() + " version (" +
                              typeVersion.getName() + ")" +
                              getDeclarationInfo(fieldDecl));
            }
            // For a field in a PROPOSED or CHANGING version, an array must be @optional. So must
            // any field whose version differs from its object's. For example, a field tagged with
            // a proposed feature on an object released earlier must be @optional.
            if ((fieldVersion.getKind() == Version.Kind.PROPOSED
                  || fieldVersion.getKind() == Version.Kind.CHANGING)
                  && type.isArray()
                  && !type.isOptional()) {
               throw new SyntaxException("The array \"" + fieldDecl +
                     "\" in " + _obj.getClassName() + " must be declared as @optional");
            }
            if ((fieldVersion.getKind() == Version.Kind.PROPOSED
                  || fieldVersion.getKind() == Version.Kind.CHANGING)
                  && !type.isOptional() && fieldVersion != _obj.getVersion()) {
               throw new SyntaxException("The field \"" + fieldDecl +
                     "\" in " + _obj.getClassName() + " must be declared as @optional");
            }

            String restBinding = null;
            if (isType(fieldDecl,resource.class))
            {
               resource restInfo = fieldDecl.getAnnotation(resource.class);
               restBinding = restInfo.value();
            }

            // Property indexes are taken from getNextPropIndex only for fields within the target,
            // so skipped versions leave no gaps. Fields marked for skipping go to a separate list.
            if (VersionUtil.isAncestorTargetVersion(fieldVersion)) {
               String fieldName = fieldDecl.getSimpleName();
               String fieldComment = fieldDecl.getDocComment();

               EvdatixType.DataProperty dataProperty = new EvdatixType.DataProperty(
                   _obj.getQualifiedEvdatixType(), fieldName,
                   BaseXMLGenerator.evdatixName(fieldDecl), type, /*isID*/false, privilegeid,
                   fieldVersion, messageid, fieldComment, restBinding,
                   _obj.getNextPropIndex());

               if (shouldSkip(fieldDecl)) {
                  _obj.addSkippedProperty(dataProperty);
               } else {
                  _obj.addProperty(dataProperty);
               }
            }
         }
      }


      /**
       * Maps an apt type to an EvdatixType in _type. Type kinds without an override here, such as
       * type variables, leave _type null, and callers report that.
       */
      private class EvdatixTypeVisitor extends SimpleTypeVisitor
      {
         private EvdatixType _type;

         EvdatixTypeVisitor()
         {
            init();
         }

         public void init()
         {
            _type = null;
         }

         /**
          * it may be null, when no supported type was visited.
          */
         public EvdatixType getType()
         {
            return _type;
         }

         @Override
         public void visitVoidType(VoidType voidType)
         {
            _type = new EvdatixType(EvdatixType.TypeId.VOID);
         }

         @Override
         public void visitPrimitiveType(PrimitiveType primitiveType)
         {
            PrimitiveType.Kind kind = primitiveType.getKind();
            switch(kind)
            {
            case BOOLEAN: _type = new EvdatixType(EvdatixType.TypeId.BOOLEAN); break;
            case BYTE:    _type = new EvdatixType(EvdatixType.TypeId.BYTE); break;
            case SHORT:   _type = new EvdatixType(EvdatixType.TypeId.SHORT); break;
            case INT:     _type = new EvdatixType(EvdatixType.TypeId.INT); break;
            case LONG:    _type = new EvdatixType(EvdatixType.TypeId.LONG); break;
            case FLOAT:   _type = new EvdatixType(EvdatixType.TypeId.FLOAT); break;
            case DOUBLE:  _type = new EvdatixType(EvdatixType.TypeId.DOUBLE); break;
            default:      throw new SyntaxException("Unknown primitive type: " + primitiveType);
            }
         }

         @Override
         public void visitClassType(ClassType classType)
         {
            // The listed library classes map to fixed type ids. Any other class goes through
            // getObject, so a java.* class outside the list yields a DATA type with a null object,
            // and java.lang.Object yields DynamicData.
            ClassDeclaration classDecl = classType.getDeclaration();
            if (classDecl == null)
            {
               String err = "Unknown class type: " + classType;
               if (classType.getContainingType() != null) {
                  err += getDeclarationInfo(
                         classType.getContainingType().getDeclaration());
               }
               throw new SyntaxException(err);
            }
            String declName = classDecl.getQualifiedName();
            if (declName.equals(String.class.getName()))
            {
               _type = new EvdatixType(EvdatixType.TypeId.STRING);
            }
            else if (declName.equals(DateTime.class.getName()))
            {
              _type = new EvdatixType(EvdatixType.TypeId.DATETIME);
            }
            else if (declName.equals(TypeName.class.getName()))
            {
               _type = new EvdatixType(EvdatixType.TypeId.TYPENAME);
            }
            else if (declName.equals(MethodName.class.getName()))
            {
               _type = new EvdatixType(EvdatixType.TypeId.METHODNAME);
            }
            else if (declName.equals(PropertyPath.class.getName()))
            {
               _type = new EvdatixType(EvdatixType.TypeId.PROPPATH);
            }
            else if (declName.equals(Any.class.getName()))
            {
               _type = new EvdatixType(EvdatixType.TypeId.ANY);
            }
            else if (declName.equals(URI.class.getName()))
            {
               _type = new EvdatixType(EvdatixType.TypeId.URI);
            }
            else if (declName.equals(Binary.class.getName()))
            {
               _type = new EvdatixType(EvdatixType.TypeId.BINARY);
            }
            else
            {
               EvdatixType.Object o = getObject(classDecl);
               if (classDecl instanceof EnumDeclaration)
               {
                  // @constants enums can be used only by name, not as the type of a field,
                  // parameter or return value.
                  if (isType(classDecl, constants.class)) {
                     throw new SyntaxException("Cannot reference @constants type " +
                                    classDecl.toString() + getDeclarationInfo(classDecl));
                  }

                  _type = new EvdatixType(EvdatixType.TypeId.ENUM, o);
               }
               else
               {
                  _type = new EvdatixType(EvdatixType.TypeId.DATA, o);
               }
            }
         }

         @Override
         public void visitInterfaceType(InterfaceType interfaceType)
         {
            InterfaceDeclaration interfaceDecl = interfaceType.getDeclaration();
            String declName = interfaceDecl.getQualifiedName();
            EvdatixType.Object o = null;
            // The ManagedObject root maps to MANAGED with a null object; callers treat a null
            // object as version0.
            if (!declName.equals(ManagedObject.class.getName()))
            {
               o = getObject(interfaceDecl);
            }
            _type = new EvdatixType(EvdatixType.TypeId.MANAGED, o);
         }

         @Override
         public void visitArrayType(ArrayType t)
         {
            // The component type is visited first, so _type holds the element type before the
            // array flag is set; for example, String[] becomes STRING with its array flag on.
            t.getComponentType().accept(this);
            _type.setArray();
         }
      }
   }

   private static void setFieldFlags(Declaration decl, EvdatixType type)
   {
      if (isType(decl,optional.class))
      {
         type.setOptional();
      }
      if (isType(decl,secret.class))
      {
         checkString(decl, type);
         type.setSecret();
      }
      if (isType(decl, silent.class))
      {
         type.setSilent();
      }
      if (isType(decl,list.class))
      {
         checkArray(decl, type);
         type.setList();
      }
      if (isType(decl,set.class))
      {
         checkArray(decl, type);
         type.setSet();
      }
      if (isType(decl,map.class))
      {
         checkArray(decl, type);
         type.setMap();
      }
   }

   private static void checkArray(Declaration decl, EvdatixType type)
   {
      if (!type.isArray()) {
         throw new SyntaxException("Error: @list, @set, and @map only apply to array types" +
                        getDeclarationInfo(decl));
      }
   }

   private static void checkString(Declaration decl, EvdatixType type)
   {
      if ((!type.isString()) || type.isArray()) {
         throw new SyntaxException("Error: @secret only supported on String" +
                        getDeclarationInfo(decl));
      }
   }

   public static ArrayList<EvdatixType.Object>
   sortObjects(Collection<EvdatixType.Object> objects) {
      // Order specifies objects to occur after their dependencies
      // at the same level.
      int numObjs = objects.size();
      ArrayList<EvdatixType.Object> order = new ArrayList<EvdatixType.Object>();
      int index = 0;
      ArrayList<EvdatixType.Object> tmpObjs = new ArrayList<EvdatixType.Object>();
      Map<String, Integer> nameIndexMap = new HashMap<String, Integer>();
      for (EvdatixType.Object o : objects) {
         tmpObjs.add(o);
         nameIndexMap.put(o.getQualifiedEvdatixType(), index);
         index++;
      }
      boolean[][] dependencies = new boolean[numObjs][];

      // init dependencies matrix
      for (int ii = 0; ii < numObjs; ii++) {
         dependencies[ii] = new boolean[numObjs];
         for (int jj = 0; jj < numObjs; jj++) {
            dependencies[ii][jj] = false;
         }
      }

      // fill dependencies matrix
      for (int ii = 0; ii < numObjs; ii++) {
         for (EvdatixType.Object d : tmpObjs.get(ii).getHardDependencies()) {
            String otherObjName = d.getQualifiedEvdatixType();
            Integer otherIndex = nameIndexMap.get(otherObjName);

            if (otherIndex == null) continue;

            int other = otherIndex.intValue();
            // Only a direct two-way dependency is caught here; longer cycles are caught by the
            // stall check below.
            if (dependencies[other][ii]) {
               throw new RuntimeException("Circular dependency between " +
                                          otherObjName + " and " +
                                          tmpObjs.get(ii).getClassName());
            }
            dependencies[ii][other] = true;
         }
      }

      int numTmpObjs = 0;
      // Each sweep emits, in input order, every remaining object with no unresolved dependency and
      // clears its column. For example, with input A, B, C where A depends on B: sweep one emits B
      // and C, since A was checked before B's column was cleared; sweep two emits A. The result is
      // B, C, A.
      while (numTmpObjs < numObjs) {
         boolean foundOne = false;
         for (int ii = 0; ii < numObjs; ii++) {
            if (tmpObjs.get(ii) == null) {
               // already resolved
               continue;
            }
            boolean hasUnresolvedDependency = false;
            for (int jj = 0; jj < numObjs; jj++) {
               if (dependencies[ii][jj]) {
                  // found an unresolved dependency
                  hasUnresolvedDependency = true;
                  break;
               }
            }
            if (!hasUnresolvedDependency) {
               order.add(tmpObjs.get(ii));
               tmpObjs.set(ii, null);
               foundOne = true;
               numTmpObjs++;
               for (int jj = 0; jj < numObjs; jj++) {
                  dependencies[jj][ii] = false;
               }
            }
         }
         // A sweep that emits nothing means the remaining objects depend on one another, and all
         // of them are named in the error.
         if (!foundOne) {
            // No progress made, hence we have a circular dep
            String errStr = "Error: Circular dependency exists:";
            for (int ii = 0; ii < numObjs; ii++) {
               if (tmpObjs.get(ii) != null) {
                  errStr += " " + tmpObjs.get(ii).getClassName();
               }
            }
            throw new RuntimeException(errStr);
         }
      }
      return order;
   }

   public static class SyntaxException extends RuntimeException
   {
      SyntaxException()
      {
         super();
      }

      SyntaxException(String message)
      {
         super(message);
      }

      SyntaxException(Declaration decl, String message)
      {
         // Prefixes the declaration's text, so these messages name the declaration.
         this("Declaration " + decl + ": " + message);
      }
   }

   /**
    * Resolves the given file names against the output directory into
    * canonical paths.
    * @param cmdlineFileSet
    * @param outputDirStr
    * @return the set of resolved paths
    */
   public static Set<String> resolve(final Set<String> cmdlineFileSet, final String outputDirStr) {
      // A null or empty directory makes the paths below resolve relative to the working directory.
      File outputDir = null;
      if (outputDirStr != null && outputDirStr.length() > 0) {
         outputDir = new File(outputDirStr);
      }
      Set<String> fileSet = new HashSet<String>();
      for (String path : cmdlineFileSet) {
         // Paths are canonicalized so they compare equal to the filenames reported by
         // EvdatixType.Object.getFilename() in processInt. If canonicalization fails, the absolute
         // path is used instead and a warning is printed.
         File f = new File(outputDir, path);
         String canonicalPath;
         try {
            canonicalPath = f.getCanonicalPath();
         } catch(IOException ioEx) {
            canonicalPath = f.getAbsolutePath();
            System.err.println("Could not determine canonical path for "
                               + canonicalPath + ": " + ioEx);
         }
         // A null outputDir makes each path resolve on its own; the set keeps one entry per
         // distinct canonical path.
         fileSet.add(canonicalPath);
      }
      return fileSet;
   }

   /**
    * Maps each dotted segment through _packageMap or capitalizes it, and drops segments that end
    * up empty. For example, "evdatix.foo" with no options gives "Evdatix.Foo", and
    * -Apackage-evdatix= with an empty value gives "Foo".
    */
   public static String namespace(String namespace) {
      // map each package segment through the -Apackage- options, or capitalize it
      ArrayList<String> parts = new ArrayList<String>();
      String segments[] = namespace.split("[.]");

      for (String s : segments) {
         String key = (_packageMap.containsKey(s)
                       ? _packageMap.get(s)
                       : capitalize(s));

         if (key.length() > 0) {
            parts.add(key);
         }
      }
      return EvdatixEmitter.join(parts, ".");
   }

   public static String capitalize(String s) {
      // Null and empty strings come back unchanged; otherwise only the first character is
      // upper-cased, so "fooBar" becomes "FooBar".
      if ((s == null) || s.isEmpty()) {
         return s;
      }
      return s.substring(0, 1).toUpperCase() + s.substring(1);
   }

   private static <A extends Annotation> boolean
   isType(Declaration decl, Class<A> anno) {
      // True when the annotation is present, whatever its values.
      return (decl.getAnnotation(anno) != null);
   }

   private static <A extends Annotation> void
   checkType(Declaration typeDecl, Class<A> anno) throws SyntaxException {
      if (!isType(typeDecl, anno)) {
         throw new SyntaxException(typeDecl.toString() + " must be of type " +
                        anno.getName() + getDeclarationInfo(typeDecl));
      }
   }

   public static boolean isEvdatixType(TypeDeclaration typeDecl) {
      // A type nested anywhere under a version declaration, or the version itself, is not a EVDATIX
      // type. The check uses the binary name, for example "a.B$C".
      while (typeDecl != null) {
         // The walk goes outward one declaring type at a time, so a type nested two levels deep is
         // checked under three binary names.
         if (VersionUtil.isVersion(getBinaryName(typeDecl))) {
            return false;
         }
         typeDecl = typeDecl.getDeclaringType();
      }
      return true;
   }

   /**
    * Returned EvdatixType.Object map should be used and read only.  Since
    * multi-level nested objects may exist, caller should explicitly query
    * VersionUtil.isAncestorTargetVersion() to lexically "gate" as appropriate.
    * @return Returned map of qualifiedName -> type objects
    */
   Map<String, EvdatixType.Object> getObjectMap() {
      // Delegates to the current processor's name map, which is rebuilt by every pass.
      return _evdatixAp.getObjectMap();
   }

   /**
    * Get a declaration's version, either from a version annotation or from
    * a @feature/@legacy annotation resolved within the given type.
    * @return
    *        The version of the declaration, or {@code null} if untagged.
    */
   public Version
   getDeclarationVersion(Declaration decl, TypeDeclaration typeDecl) {
      // Any annotation whose type name VersionUtil knows as a version counts as a version tag. At
      // most one is allowed, version0 may not be used explicitly, and a version tag cannot be
      // combined with @feature or @legacy.
      Version declVersion = null;
      for (AnnotationMirror annoMirror : decl.getAnnotationMirrors()) {
         String annoName = annoMirror.getAnnotationType().
               getDeclaration().getQualifiedName();
         Version version = VersionUtil.getVersion(annoName);
         if (version != null) {
            if (version == _evdatixVersion0) {
               throw new SyntaxException(decl, _evdatixVersion0.getName() +
                     " can only be implicit");
            }
            if (declVersion != null) {
               throw new SyntaxException(decl, "tagged with multiple versions");
            }
            declVersion = version;
         }
      }

      // consider versions both for the already released and under development
      Version devVersion = getDevelopmentVersion(decl, typeDecl);

      if (declVersion != null) {
         if (devVersion != null) {
            // declaration being tagged both with a version and @feature/@legacy
            throw new SyntaxException(decl, "tagged as both released and under development");
         }
         return declVersion;
      }
      // get another version tagged through either the @legacy/@feature annotation
      return devVersion;
   }

   /**
    * @return the development version for a {@link Declaration} tagged with
    *         either the {@link legacy} or {@link feature} annotation;
    *         {@code null} for any other kind of declaration
    */
   Version getDevelopmentVersion(Declaration decl, TypeDeclaration typeDecl) {
      // Resolves @feature and @legacy against the meta version of typeDecl, which for members is
      // the enclosing type. A PROPOSED feature gives the proposed version, a CHANGING feature
      // gives the meta version itself, and @legacy gives the legacy version.
      feature featureAnno =
         decl.getAnnotation(feature.class);
      legacy legacyAnno =
         decl.getAnnotation(legacy.class);
      if (featureAnno != null &&
          legacyAnno != null) {
         throw new SyntaxException(decl, "tagged with multiple dev versions");
      }
      if (featureAnno == null && legacyAnno == null) {
         return null;
      }
      final MetaVersion metaVersion = VersionUtil.getMetaVersion(typeDecl.getQualifiedName());
      if (metaVersion == null) {
         throw new SyntaxException("Can't find meta version for " + typeDecl.getQualifiedName() + getDeclarationInfo(decl));
      }
      if (featureAnno != null) {
         // the feature's maturity selects the version
         MaturityLevel maturity =
            metaVersion.getFeatureMaturity(featureAnno.value());
         if (maturity == null) {
            throw new SyntaxException(decl, "unknown feature: " + featureAnno.value());
         }

         switch(maturity) {
            case PROPOSED:
               return metaVersion.getProposedVersion();
            case CHANGING:
               return metaVersion;
            default:
               throw new SyntaxException(decl, "invalid dev version maturity");
         }
      }
      // a version tagged with the @legacy annotation
      return metaVersion.getLegacyVersion();
   }

   /**
    * Return the default supported version for the Declaration type.  
    */
   protected Version getDefaultVersion(TypeDeclaration typeDecl) {
      // The package of the type picks a built-in default. A matching -Aver-prefix- entry then
      // overrides it, with the longest matching prefix winning because of the map's reverse order.
      // If no version results, the declaration is rejected.
      Version defaultVersion = null;     
      
      // The evdatix.query and evdatix.reflect subpackages are checked before the general "evdatix."
      // case. Any -Aver-prefix- match overrides all of them, with the longest prefix first.
      if (typeDecl.getQualifiedName().startsWith("evdatix.query"))
      {
         defaultVersion =
            VersionUtil.getVersion("evdatix.query.version.version1");
         
      }
      
      else if (typeDecl.getQualifiedName().startsWith("evdatix.reflect"))
      {
         defaultVersion =
            VersionUtil.getVersion("evdatix.reflect.version.version1");
         
      }
         
      else if (typeDecl.getQualifiedName().startsWith("evdatix.")) {
         defaultVersion = _evdatixVersion0; 
      }      

      // check if the type declaration name matches with any prefix given
      // through the -Aver-prefix- options.
      for (String prefix : _prefixDefaultVersionMap.keySet()) {
         if (typeDecl.getQualifiedName().startsWith(prefix)) {
            defaultVersion =
               VersionUtil.getVersion(_prefixDefaultVersionMap.get(prefix));
            break;
         }
      }
      if (defaultVersion == null) {
         throw new RuntimeException("Declaration " + typeDecl + ": does not have any default version");
      }
      return defaultVersion;
   }

   /**
    * the binary name of a declaration is its qualified name, with nested
    * types separated by '$'.
    */
   static String getBinaryName(TypeDeclaration decl) {
      // Nested names are joined with '$'. For example, C inside a.B gives "a.B$C", and D inside
      // that gives "a.B$C$D".
      TypeDeclaration outer = decl.getDeclaringType();
      if (outer != null) {
         String outerName = getBinaryName(outer);
         return outerName + "$" + decl.getSimpleName();
      } else {
         return decl.getQualifiedName();
      }
   }

   public EvdatixType.Object getObject(TypeDeclaration decl) {
      // Calls made before getProcessorFor has built the processor fail here instead of
      // dereferencing a null processor.
      if (_evdatixAp == null) {
         throw new RuntimeException("EvdatixApf.getObject called too early");
      }
      return _evdatixAp.getObject(decl);
   }

   public static String getDeclarationInfo(Declaration decl)
   {
      // A null declaration yields an empty string, so error messages can append the result
      // unconditionally.
      if (decl == null)
      {
         return "";
      }
      else
      {
         return " in " + decl.getPosition();
      }
   }

   protected static boolean shouldSkip(Declaration fieldDecl) {
      skip skipAnno = fieldDecl.getAnnotation(skip.class);
      return skipAnno != null && skipAnno.value() == skip.reason.dynamic;
   }

   /**
    * Creates a text file, retrying a few times when an IOException without
    * a message occurs.
    */
   PrintWriter createTextFile(File f) {
      // Makes up to four attempts. An IOException with a message throws at once. One without a
      // message is retried after a 2500 ms pause, so all attempts can take about 10 000 ms before
      // the final error. An interrupted pause still counts as an attempt.
      int tries = 0;
      while (tries < 4)
      {
          try {
              return _filer.createTextFile(Filer.Location.SOURCE_TREE, "", f, "UTF-8");
          }
          catch (IOException e) {
              String eStr = e.getMessage();
              if (eStr!=null) {
                  throw new RuntimeException("Can't create file "+f.getAbsolutePath()+": "+eStr);
              }
          }
          try {
              Thread.sleep(2500);
          }
          catch (InterruptedException ie) {
              // continue
          }
          tries++;
      }
      throw new RuntimeException("Can't create file "+f.getAbsolutePath()+" due to unknown reasons");
  }
}
