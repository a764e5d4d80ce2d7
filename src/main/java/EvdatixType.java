import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import evdatix.MethodFault;
import evdatix.RuntimeFault;
import evdatix.internal;
import evdatix.sessionSpecific;

/**
 * EVDATIX type.
 *
 */
class EvdatixType {

   /**
    * {@code MessageDigest} algorithm used to create EVDATIX version digest.
    */
   public static final String VERSION_DIGEST = "SHA-1";

   /**
    * Character set used to create EVDATIX version digest.
    * Related to {@code String.getBytes(String)}.
    */
   public static final String EVDATIX_CHARSET = "UTF-8";

   /**
    * Max allowable nesting level for indenting when logging.
    */
   private static final int MAX_DEPTH = 10;

   /**
    * Strings used for indenting by number of whitespaces indexed by nesting
    * level.
    */
   static final String[] WS = new String[MAX_DEPTH];

   // Current nesting level.
   static int _nestingLevel = 0;

   // If set, log the statements going towards the digest.
   static boolean _logDigesting = false;

   // Precompute the indentation strings for each nesting level.
   static {
      StringBuilder nestingLevel = new StringBuilder();
      for (int i = 0; i < WS.length; i++) {
         // WS[i] holds i spaces, e.g. WS[3] is "   ", so the entries run from empty to 9 spaces.
         WS[i] = nestingLevel.toString();
         nestingLevel.append(' ');
      }
   }

   /**
    * Print a logged statement to the console.
    */
   static void log(String str) {
      // Assumes _nestingLevel stays between 0 and MAX_DEPTH - 1; deeper nesting throws
      // ArrayIndexOutOfBoundsException.
      System.out.println(WS[_nestingLevel] + str);
   }

   // What we are going to generate the digest for.
   private static Version.Kind _digestTarget;

   /**
    * Set the target for which we are generating the digest.
    */
   static void setDigestTarget(Version version) {
      _digestTarget = version.getKind();
   }

   /**
    * Returns true if this element should be skipped when generating the
    * version digest.
    * Rules: legacy elements are always excluded.
    * If digesting for release: only include released elements.
    * If digesting for proposed: include released and proposed elements.
    * If digesting for changing: include all elements.
    */
   static boolean skipDigesting(Version version) {
      final Version.Kind kind = version.getKind();

      // Legacy elements are skipped whatever the target kind.
      if (kind == Version.Kind.LEGACY) {
         return true;
      }

      // The target must be set through setDigestTarget first; a target kind not listed here skips
      // everything.
      switch (_digestTarget) {
         case RELEASED:
            return kind != Version.Kind.RELEASED;

         case PROPOSED:
            return kind == Version.Kind.CHANGING;

         case CHANGING:
            return false;
      }
      return true;
   }

   enum TypeFlag {
      ARRAY,      // List type
      LINK,       // Managed type
      LINKABLE,   // Managed or data type
      OPTIONAL,   // Optional property
      LIST,
      SET,
      MAP,
      SECRET,
      SILENT;

      private byte _seqNumber;

      // Set the logical sequence number so we have a canonical ordering.
      static {
         // Numbering starts at 1, so the flags digest as bytes 1 through 9 in declaration order;
         // inserting or reordering a constant changes every later byte and the digest.
         byte seqNumber = 0;

         for (TypeFlag flag : EnumSet.allOf(TypeFlag.class)) {
            seqNumber += 1;
            flag._seqNumber = seqNumber;
         }
      }

      void updateDigest(MessageDigest digest) {
         if (_logDigesting) {
            log("TypeFlag " + Integer.toString(_seqNumber));
         }
         digest.update(_seqNumber);
      }
   }

   enum TypeId {
      VOID(true),
      BOOLEAN(true),
      BYTE(true),
      SHORT(true),
      INT(true),
      LONG(true),
      FLOAT(true),
      DOUBLE(true),
      STRING(true),
      DATETIME(true),
      URI(true),
      BINARY(true),
      ENUM(true),
      TYPENAME(true),
      PROPPATH(true),
      METHODNAME(true),
      MANAGED(false),   // May have NULL object
      DATA(false),
      ANY(false);       // This is untyped object

      private final boolean _isPrimitive;
      private byte _seqNumber;

      // Set the logical sequence number so we have a canonical order.
      static {
         // Ids digest as bytes 1 through 19 in declaration order (VOID is 1, ANY is 19);
         // reordering the constants changes every version digest.
         byte seqNumber = 0;

         for (TypeId id : EnumSet.allOf(TypeId.class)) {
            seqNumber += 1;
            id._seqNumber = seqNumber;
         }
      }

      TypeId(boolean isPrimitive) {
         _isPrimitive = isPrimitive;
      }

      boolean isPrimitive() {
         return _isPrimitive;
      }

      void updateDigest(MessageDigest digest) {
         if (_logDigesting) {
            log("TypeId " + Integer.toString(_seqNumber));
         }
         digest.update(_seqNumber);
      }
   }

   private TypeId _typeId;
   private Object _object;
   private EnumSet<TypeFlag> flags = EnumSet.noneOf(TypeFlag.class);

   // Used to remove extra flags when setting a collection flag.
   private static final Set<TypeFlag> COLLECTION_FLAGS = EnumSet.of(
         TypeFlag.LIST, TypeFlag.SET, TypeFlag.MAP);

   private static final EvdatixType _voidType = new EvdatixType(TypeId.VOID);

   /**
    * Get type for void.
    */
   static EvdatixType getVoidType() {
      return _voidType;
   }

   EvdatixType(TypeId id) {
      this(id, null);
   }

   /**
    * Rep of EVDATIX type from reflection.
    *
    * @param id  type identifier.
    * @param object  type reflection object (required for enum and data).
    */
   EvdatixType(TypeId id, Object object) {
      _typeId = id;
      _object = object;
      // Managed types may carry an object or not; enum and data types need one, and every other
      // type must not have one.
      if (!isManaged()) {
         final boolean expectObject = isEnum() || isData();

         if (expectObject && _object == null ||
             !expectObject && _object != null) {
            throw new RuntimeException("Invalid type specification");
         }
      }
   }

   /**
    * Return type identifier.
    */
   TypeId getTypeId() {
      return _typeId;
   }

   /**
    * Return type object.
    *
    * @return non-null value for data and enum, or null otherwise.
    */
   Object getObject() {
      return _object;
   }

   boolean isData() {
      return _typeId == TypeId.DATA;
   }

   boolean isManaged() {
      return _typeId == TypeId.MANAGED;
   }

   boolean isAny() {
      return _typeId == TypeId.ANY;
   }

   boolean isVoid() {
      return _typeId == TypeId.VOID;
   }

   boolean isBoolean() {
      return _typeId == TypeId.BOOLEAN;
   }

   boolean isEnum() {
      return _typeId == TypeId.ENUM;
   }

   boolean isString() {
      return _typeId == TypeId.STRING;
   }

   boolean isPropPath() {
      return _typeId == TypeId.PROPPATH;
   }

   /**
    * Checks if this is a primitive type.
    */
   boolean isPrimitive() {
      return _typeId.isPrimitive();
   }

   /**
    * Checks if this is a value type (primitive or link).
    */
   boolean isValue() {
      return isPrimitive() || isLink();
   }

   /**
    * SingleValue is set iff type is a value, and is not a variable-length
    * collection.
    */
   boolean isSingleValue() {
      return isValue() && !isArray();
   }

   /**
    * Checks if this has the array flag.
    */
   boolean isArray() {
      return flags.contains(TypeFlag.ARRAY);
   }

   /**
    * Checks if this is a managed type link.
    */
   boolean isLink() {
      return flags.contains(TypeFlag.LINK);
   }

   boolean isLinkable() {
      return flags.contains(TypeFlag.LINKABLE);
   }

   boolean isOptional() {
      return flags.contains(TypeFlag.OPTIONAL);
   }

   boolean isList() {
      return flags.contains(TypeFlag.LIST);
   }

   boolean isSet() {
      return flags.contains(TypeFlag.SET);
   }

   boolean isMap() {
      return flags.contains(TypeFlag.MAP);
   }

   boolean isSecret() {
      return flags.contains(TypeFlag.SECRET);
   }

   boolean isSilent() {
      return flags.contains(TypeFlag.SILENT);
   }

   void setArray() {
      setFlag(TypeFlag.ARRAY);
   }

   void setLink() {
      setFlag(TypeFlag.LINK);
   }

   void setLinkable() {
      setFlag(TypeFlag.LINKABLE);
   }

   void setOptional() {
      setFlag(TypeFlag.OPTIONAL);
   }

   void setList() {
      setCollectionFlag(TypeFlag.LIST);
   }

   void setSet() {
      setCollectionFlag(TypeFlag.SET);
   }

   void setMap() {
      setCollectionFlag(TypeFlag.MAP);
   }

   void setSecret() {
      setFlag(TypeFlag.SECRET);
   }

   void setSilent() {
      setFlag(TypeFlag.SILENT);
   }

   private void setFlag(TypeFlag flag) {
      // EnumSet.add returns false when the flag is already present, so setting the same flag twice
      // is an error.
      if (!flags.add(flag)) {
         throw new RuntimeException("Invalid type specification:  multiple use"
               + " of " + flag.toString().toLowerCase());
      }
   }

   private void setCollectionFlag(TypeFlag flag) {
      // Because all collection flags are removed first, setting a second collection flag throws,
      // and the set is left with none of them.
      if (flags.removeAll(COLLECTION_FLAGS)) { // Remove previous collection flags
         throw new RuntimeException("Invalid type specification:  multiple use"
               + " of @list, @set, or @map");
      }

      flags.add(flag);
   }

   void updateDigest(MessageDigest digest) {
      _typeId.updateDigest(digest);
      // EnumSet iterates in declaration order, so the flag bytes follow a fixed order regardless
      // of the order in which flags were set.
      for (TypeFlag flag : flags) {
         flag.updateDigest(digest);
      }
      if (_object != null) {
         // Only the object's own name goes into the digest here, not its contents, which stops the
         // recursion on self-referencing types.
         _object.updateDigest(digest);
      }
   }

   /**
    * Encode string as bytes to be used for digesting.
    *
    * @param str  string to encode.
    * @return encoded string.
    */
   static byte[] toBytes(String str) {
      try {
         // Use getBytes(String) whose behavior is defined in the spec.
         return str.getBytes(EVDATIX_CHARSET);
      } catch (UnsupportedEncodingException e) {
         // UTF-8 support is required of every Java platform, so this is not expected to throw.
         throw new RuntimeException("UTF-8 is not supported");
      }
   }

   /**
    * Data field for various EVDATIX objects.
    */
   public static class Field {
      private final String _name;
      private final EvdatixType _type;
      private final String _privId;
      private final Version _version;
      private final String _comment;
      private final String _resourceName;

      Field(String name, EvdatixType type, String privId, Version version,
            String comment, String resourceName) {
         _name = name;
         _type = type;
         _privId = privId;
         _version = version;
         _comment = comment;
         _resourceName = resourceName;
      }

      String getName() {
         return _name;
      }

      EvdatixType getType() {
         return _type;
      }

      String getPrivilegeId() {
         return _privId;
      }

      Version getVersion() {
         return _version;
      }

      String getComment() {
         return _comment;
      }

      String getResourceName() {
         return _resourceName;
      }

      void updateDigest(MessageDigest digest) {
         if (skipDigesting(getVersion())) {
            return;
         }
         if (_logDigesting) {
            log("Field " + _name);
         }
         digest.update(toBytes(_name));
         // Nesting only changes the indent of logged lines; each increment is paired with a
         // decrement so the level comes back to where it started.
         _nestingLevel++;
         _type.updateDigest(digest);
         _nestingLevel--;
      }
   }

   /**
    * Parameter for EVDATIX operations.
    */
   public static class Parameter extends Field {

      Parameter(String name, EvdatixType type, Version version, String comment,
            String resourceName) {
         super(name, type, null, version, comment, resourceName);
      }

      Parameter(String name, EvdatixType type, String privId, Version version,
            String comment, String resourceName) {
         super(name, type, privId, version, comment, resourceName);
      }
   }

   /**
    * Abstract property for EVDATIX objects.
    */
   public abstract static class Property extends Field {
      private final String _className;
      private final boolean _readonly;
      private final String _wsdlName;
      // msgIdFormat is specific to DataProperty; hence, null for managed.
      private final String _msgIdFormat;

      Property(String className, String name, String wsdlName, EvdatixType type,
            boolean readonly, String privId, Version version,
            String msgIdFormat, String comment, String resourceName) {
         super(name, type, privId, version, comment, resourceName);
         _className = className;
         _readonly = readonly;
         _msgIdFormat = msgIdFormat;
         _wsdlName = wsdlName;
      }

      // Clone a property into the container specified by version.
      Property(Property reference, Version version, String resourceName) {
         super(reference.getName(), reference.getType(),
               reference.getPrivilegeId(), version, reference.getComment(),
               resourceName);
         _className = reference.getClassName();
         _readonly = reference.isReadonly();
         _msgIdFormat = reference.getMsgIdFormat();
         _wsdlName = reference.getWsdlName();
      }

      boolean isReadonly() {
         return _readonly;
      }

      String getWsdlName() {
         return _wsdlName;
      }

      String getClassName() {
         return _className;
      }

      String getQualifiedName() {
         return _className + "." + getName();
      }

      String getMsgIdFormat() {
         return _msgIdFormat;
      }

      @Override
      void updateDigest(MessageDigest digest) {
         if (skipDigesting(getVersion())) {
            return;
         }
         if (_logDigesting) {
            log("Property " + _wsdlName);
         }
         digest.update(toBytes(_wsdlName));
         _nestingLevel++;
         // Field.updateDigest checks the version again; the outcome is the same, so a skipped
         // property adds nothing.
         super.updateDigest(digest);
         _nestingLevel--;
      }

      abstract Method getAccessor();

      abstract Method getMutator();

      abstract Method getUnsetter();

      abstract Method getPeeker();

      abstract Method getSwapper();

      protected abstract String getAccessorPrefix();

      protected abstract String getMutatorPrefix();

      protected abstract String getUnsetterPrefix();

      protected abstract String getPeekerPrefix();

      protected abstract String getSwapperPrefix();
   }

   /**
    * Managed property for EVDATIX objects.
    */
   public static class ManagedProperty extends Property {

      ManagedProperty(String className, String name, String wsdlName,
            EvdatixType type, String privId, Version version, String comment) {
         super(className, name, wsdlName, type, true, privId, version, null,
               comment, null);
      }

      // Clone a property into the container specified by version.
      ManagedProperty(ManagedProperty reference, Version version) {
         super(reference, version, null); // null: managed type
      }

      /*
       * Construct a shadow remote managed property accessor which
       * is a managed method with the getter signature:
       *    <retType> (Get|Is)<capPropName>()
       */
      @Override
      Method getAccessor() {
         final String accessorName = getAccessorPrefix()
               + EvdatixApf.capitalize(getName());
         // Unlike the data accessor, the managed accessor gets a wsdl name of "Get" plus the
         // property wsdl name, and keeps the privilege id.
         return new Method(getClassName(), accessorName, "Get" + getWsdlName(),
               getType(), getPrivilegeId(), getVersion(), getComment());
      }

      /*
       * Construct a shadow remote managed property mutator which
       * is a managed method with the setter signature:
       *    void Set<capPropName>(val)
       */
      @Override
      Method getMutator() {
         final String mutatorName = getMutatorPrefix()
               + EvdatixApf.capitalize(getName());
         final Method mutator = new Method(getClassName(), mutatorName,
               "Set" + getWsdlName(), getVoidType(), getVersion(), getComment());
         mutator.addParameter(new Parameter("val", getType(), getPrivilegeId(),
               getVersion(), getComment(), null));
         return mutator;
      }

      /*
       * Managed properties do not have unsetters.
       */
      @Override
      Method getUnsetter() {
         throw new RuntimeException("Managed properties have no unsetter");
      }

      /*
       * Construct a peeker for this managed property:
       *    <retType> Peek<capPropName>()
       */
      @Override
      Method getPeeker() {
         final String peekerName = getPeekerPrefix()
               + EvdatixApf.capitalize(getName());

         return new Method(getClassName(), peekerName, null, getType(),
               getVersion(), getComment());
      }

      /*
       * Construct a void swapper:
       *    void Swap<capPropName>(val)
       */
      @Override
      Method getSwapper() {
         final String swapperName = getSwapperPrefix()
               + EvdatixApf.capitalize(getName());

         final Method swapper = new Method(getClassName(), swapperName, null,
               getVoidType(), getVersion(), getComment());

         swapper.addParameter(new Parameter("val", getType(), getVersion(),
               getComment(), super.getResourceName()));

         return swapper;
      }

      @Override
      protected String getAccessorPrefix() {
         return getType().isBoolean() ? "Is" : "Get";
      }

      @Override
      protected String getMutatorPrefix() {
         // A readonly managed property throws here, and every ManagedProperty is built readonly,
         // so getMutator always throws.
         if (isReadonly()) {
            throw new RuntimeException(
                  "Readonly managed property has no mutator");
         }
         return "Set";
      }

      @Override
      protected String getUnsetterPrefix() {
         final EvdatixType type = getType();
         // Only an optional primitive that is not an array can be unset; any other type throws.
         if (type.isOptional() && type.isPrimitive() && !type.isArray()) {
            return "Unset";
         }
         throw new RuntimeException(
               "Unset used for non-optional-primitive type");
      }

      @Override
      protected String getPeekerPrefix() {
         return "Peek";
      }

      @Override
      protected String getSwapperPrefix() {
         return "Swap";
      }
   }

   /**
    * Data property for EVDATIX objects.
    */
   public static class DataProperty extends Property {

      // Index of the property; -1 for cloned properties.
      private final int _propertyIndex;

      DataProperty(String className, String name, String wsdlName,
            EvdatixType type, boolean readonly, String privId, Version version,
            String msgIdFormat, String comment, String resourceName,
            int propertyIndex) {
         super(className, name, wsdlName, type, readonly, privId, version,
               msgIdFormat, comment, resourceName);
         _propertyIndex = propertyIndex;
      }

      // Clone a property into the container specified by version.
      DataProperty(DataProperty reference, Version version,
            String resourceName) {
         super(reference, version, resourceName);
         // A clone has no index of its own; getPropIndex throws for it.
         _propertyIndex = -1;
      }

      /*
       * Construct a shadow remote data property accessor which is a managed
       * method with the getter signature:
       *    <retType> (Get|Is)<capPropName>()
       */
      @Override
      Method getAccessor() {
         final String accessorName = getAccessorPrefix()
               + EvdatixApf.capitalize(getName());
         return new Method(getClassName(), accessorName, null, getType(),
               getVersion(), getComment());
      }

      /*
       * Construct a shadow remote array property setting query:
       *    IsSet<capPropName>()
       */
      Method getIsSet() {
         final String isSetName = getIsSetPrefix()
               + EvdatixApf.capitalize(getName());
         return new Method(getClassName(), isSetName, null, getType(),
               getVersion(), getComment());
      }

      /*
       * Construct a shadow remote data property mutator which
       * is a managed method with the setter signature:
       *    void Set<capPropName>(val)
       */
      @Override
      Method getMutator() {
         final String mutatorName = getMutatorPrefix()
               + EvdatixApf.capitalize(getName());
         final Method mutator = new Method(getClassName(), mutatorName, null,
               getVoidType(), getVersion(), getComment());
         mutator.addParameter(new Parameter("val", getType(), getVersion(),
               getComment(), super.getResourceName()));
         return mutator;
      }

      /*
       * Construct a shadow remote data property unsetter which
       * is a managed method with the unsetter signature:
       *    void Unset<capPropName>()
       */
      @Override
      Method getUnsetter() {
         final String unsetterName = getUnsetterPrefix()
               + EvdatixApf.capitalize(getName());
         return new Method(getClassName(), unsetterName, null, getVoidType(),
               getVersion(), getComment());
      }

      /*
       * Construct a shadow remote pointer accessor which is a managed method
       * with the getter signature:
       *    <retType> GetPtr<capPropName>()
       */
      Method getGetPtr() {
         final String accessorName = getGetPtrPrefix()
               + EvdatixApf.capitalize(getName());
         return new Method(getClassName(), accessorName, null, getType(),
               getVersion(), getComment());
      }

      /*
       * Construct a peeker for this data property:
       *    <retType> Peek<capPropName>()
       */
      @Override
      Method getPeeker() {
         final String peekerName = getPeekerPrefix()
               + EvdatixApf.capitalize(getName());
         return new Method(getClassName(), peekerName, null, getType(),
               getVersion(), getComment());
      }

      /*
       * Construct a void swapper for this data property:
       *    void Swap<capPropName>(val)
       */
      @Override
      Method getSwapper() {
         final String swapperName = getSwapperPrefix()
               + EvdatixApf.capitalize(getName());

         final Method swapper = new Method(getClassName(), swapperName,
               null, getVoidType(), getVersion(), getComment());

         swapper.addParameter(new Parameter("val", getType(), getVersion(),
               getComment(), super.getResourceName()));

         return swapper;
      }

      /*
       * Retrieve the property index
       */
      int getPropIndex() {
         // Any negative index, not just -1, counts as unset.
         if (_propertyIndex < 0) {
            throw new RuntimeException("The property index has not been set");
         }
         return _propertyIndex;
      }

      @Override
      protected String getAccessorPrefix() {
         return getType().isBoolean() ? "Is" : "Get";
      }

      protected String getIsSetPrefix() {
         // The IsSet query exists only for array types; calling getIsSet on anything else throws.
         if (!getType().isArray()) {
            final String errMsg =
               "IsSet accessor applies only to arrays";
            throw new RuntimeException(errMsg);
         }
         return "IsSet";
      }

      @Override
      protected String getMutatorPrefix() {
         return "Set";
      }

      @Override
      protected String getUnsetterPrefix() {
         final EvdatixType type = getType();
         // Unset requires an optional, single-valued type: a primitive or link that is not an
         // array.
         if (type.isOptional() && type.isSingleValue()) {
            return "Unset";
         }
         throw new RuntimeException("Unset used for non-optional value type");
      }

      protected String getGetPtrPrefix() {
         return "GetPtr";
      }

      @Override
      protected String getPeekerPrefix() {
         return "Peek";
      }

      @Override
      protected String getSwapperPrefix() {
         return "Swap";
      }
   }

   /**
    * Method for ManagedObject.
    */
   public static class Method {
      private final String _className;
      private final String _name;
      private final String _wsdlName;
      private final EvdatixType _returnType;
      private final List<Parameter> _parameterList;
      private final List<DataObject> _faultList;
      private final String _privId;
      private final Version _version;
      private final String _comment;
      private final String _resourceName;

      // <className, privilegeId> pairs of classes derived from 'className'
      private Map<String, String> _subclassPrivs;

      private boolean _isDynamicPrivs;
      private boolean _isTask;

      // The method takes multiple objects with the same type and returns
      // multiple objects.
      private boolean _isMultibody;
      private boolean _isInternal;
      private boolean _isDeprecated;

      private static EvdatixType _taskReturnType;

      Method(String className, String name, String wsdlName,
            EvdatixType returnType, String privId, Version version,
            String comment) {
         this(className, name, wsdlName, returnType, privId, version, comment,
               null);
      }

      Method(String className, String name, String wsdlName,
            EvdatixType returnType, Version version, String comment) {
         this(className, name, wsdlName, returnType, null, version, comment,
               null);
      }

      Method(String className, String name, String wsdlName,
            EvdatixType returnType, String privId, Version version,
            String comment, String resourceName) {
         _className = className;
         _name = name;
         _wsdlName = wsdlName;
         _returnType = returnType;
         _parameterList = new ArrayList<Parameter>();
         _faultList = new ArrayList<DataObject>();
         _privId = privId;
         _version = version;
         _comment = comment;
         _resourceName = resourceName;
      }

      /**
       * Creates a copy of a parent method that requires a different
       * privilege.
       */
      Method(Method parent, String privId) {

         _className = parent._className;
         _name = parent._name;
         _wsdlName = parent._wsdlName;
         _returnType = parent._returnType;
         // Parameter and fault lists are copied shallowly, so adding to one method does not change
         // the other, but the entries are shared.
         _parameterList = new ArrayList<Parameter>(parent._parameterList);
         _faultList = new ArrayList<DataObject>(parent._faultList);
         _privId = privId;
         _version = parent._version;
         _comment = parent._comment;
         _resourceName = parent._resourceName;
         // The subclass privilege map and the dynamic-privilege flag are not copied, so the copy
         // starts with neither.
         _isTask = parent.isTask();
         _isMultibody = parent.isMultibody();
         _isInternal = parent.isInternal();
         _isDeprecated = parent.isDeprecated();
      }

      /*
       * Set the subclass privileges for this method.
       */
      void setSubclassPrivileges(Map<String, String> subclassPrivs) {
         _subclassPrivs = subclassPrivs;
      }

      /*
       * Get the subclass privileges for this method.
       */
      Map<String, String> getSubclassPrivileges() {
         return _subclassPrivs;
      }

      /*
       * Used for returning the WSDL name for shadow accessors.
       */
      String getWsdlName() {
         return _wsdlName;
      }

      /**
       * Sets whether this method uses dynamic privileges.
       */
      void setIsDynamicPrivs(boolean value) {
         _isDynamicPrivs = value;
      }

      /**
       * Returns whether this method uses dynamic privileges.
       */
      boolean isDynamicPrivs() {
         return _isDynamicPrivs;
      }

      /**
       * Set this method with multibody.
       */
      void setMultibody() {
         _isMultibody = true;
      }

      /**
       * Returns whether this method is multibody.
       */
      boolean isMultibody() {
         return _isMultibody;
      }

      /**
       * Reset the task return type.
       */
      static void resetTaskReturnType() {
         _taskReturnType = null;
      }

      /**
       * Set the task return type to be returnType.  It may only be set once
       * until it is reset.
       */
      static void setTaskReturnType(EvdatixType returnType) {
         // Set at most once between resets; call resetTaskReturnType before setting it again.
         if (_taskReturnType != null) {
            throw new RuntimeException(
                  "Task return type should only be set once.");
         }
         _taskReturnType = returnType;
      }

      /**
       * Get the task return type.
       */
      static EvdatixType taskReturnType() {
         return _taskReturnType;
      }

      /**
       * Set the return type to be task.
       */
      void setTask() {
         _isTask = true;
      }

      /**
       * Returns whether the method is a task.
       */
      boolean isTask() {
         return _isTask;
      }

      /**
       * Sets whether the method is an {@link internal} method.
       */
      void setInternal() {
         _isInternal = true;
      }

      /**
       * Returns whether this method is an {@link internal} method.
       */
      boolean isInternal() {
         return _isInternal;
      }

      /**
       * Sets whether the method is an {@link Deprecated} method.
       */
      void setDeprecated() {
         _isDeprecated = true;
      }

      /**
       * Returns whether this method is an {@link Deprecated} method.
       */
      boolean isDeprecated() {
         return _isDeprecated;
      }

      void addParameter(Parameter parameter) {
         _parameterList.add(parameter);
      }

      void addFault(DataObject fault) {
         _faultList.add(fault);
      }

      String getComment() {
         return _comment;
      }

      String getClassName() {
         return _className;
      }

      String getName() {
         return  _name;
      }

      Version getVersion() {
         return _version;
      }

      String getQualifiedName() {
         return _className + "." + _name;
      }

      /**
       * Return the 'real' EVDATIX return type (even if we are really a task).
       */
      EvdatixType getEvdatixReturnType() {
         return _returnType;
      }

      /**
       * Return the return type given EVDATIX semantics.
       */
      EvdatixType getReturnType() {
         return _returnType;
      }

      List<Parameter> getParameterList() {
         return _parameterList;
      }

      List<DataObject> getFaultList() {
         return _faultList;
      }

      String getPrivilegeId() {
         return _privId;
      }

      String getResourceName() {
         return _resourceName;
      }

      void updateDigest(MessageDigest digest) {
         if (skipDigesting(getVersion())) {
            return;
         }
         if (_logDigesting) {
            log("Method " + _wsdlName);
         }
         digest.update(toBytes(_wsdlName));
         _nestingLevel++;
         // Only a task method's digest takes in the task return type, which every task method
         // requires to be set through setTaskReturnType.
         if (_isTask) {
            _taskReturnType.updateDigest(digest);
         }
         _returnType.updateDigest(digest);
         for (Parameter parameter : _parameterList) {
            parameter.updateDigest(digest);
         }
         for (DataObject fault : _faultList) {
            fault.updateDigest(digest);
         }
         _nestingLevel--;
      }
   }

   /**
    * EVDATIX object.
    */
   public abstract static class Object {

      static enum Kind {
         DataObject,
         Enum,
         ManagedObject
      }

      private String _name;
      private String _package;
      private String _namespace;
      private String _wsdlName;
      private Version _version;
      private String _comment;
      private Object _base;
      private Object _container;
      private ArrayList<Object> _nestedList;

      protected ArrayList<Property> _propertyList;

      // Properties overriding inherited ones, and versioned base properties.
      protected ArrayList<Property> _propertyOverrideList;

      // Declaration this object was created from; kept for processing
      // annotations.
      private TypeDeclaration _typeDeclaration;

      // The source API file in which this object is defined.
      private String _filename;

      protected boolean _isFault;
      protected boolean _hasReadonlyProps;
      protected boolean _isInternal;
      protected boolean _isDeprecated;

      // List of properties with versions that are not legacy.
      private ArrayList<Property> _nonLegacyPropertyList;  // lazily populated

      // List of property overrides with versions that are not legacy.
      private ArrayList<Property> _nonLegacyPropertyOverrideList; // lazy filled

      // List of properties including skipped ones.
      // Used for generating digest.
      protected ArrayList<Property> _propertyListDigest;

      abstract Kind getKind();

      private Object(String name, String packageName, String wsdlName,
            Version version, String comment) {
         _name = name;
         _package = packageName;
         _namespace = EvdatixApf.namespace(packageName);
         _wsdlName = wsdlName;
         _version = version;
         _comment = comment;
         _nestedList = new ArrayList<Object>();
         _propertyList = new ArrayList<Property>();
         _propertyOverrideList = new ArrayList<Property>();
      }

      Object(TypeDeclaration typeDeclaration, String wsdlName, Version version,
            String comment) {
         this(typeDeclaration.getSimpleName(),
            typeDeclaration.getPackage().getQualifiedName(), wsdlName,
            version, comment);

         _typeDeclaration = typeDeclaration;

         if (typeDeclaration instanceof ClassDeclaration) {

            ClassDeclaration classDeclaration =
               (ClassDeclaration) typeDeclaration;

            // Walk up the superclass chain until MethodFault or RuntimeFault is found; the object
            // is a fault if either is an ancestor.
            while (classDeclaration != null) {
               final String superclassName =
                  classDeclaration.getQualifiedName();

               if (superclassName.equals(MethodFault.class.getName())
                     || superclassName.equals(RuntimeFault.class.getName())) {

                  _isFault = true;
                  break;

               } else if (classDeclaration.getSuperclass() != null) {
                  classDeclaration =
                     classDeclaration.getSuperclass().getDeclaration();
               } else {
                  break;
               }
            }
         }

         try {
            // The canonical path is preferred; if it cannot be resolved, the absolute path is used
            // and a warning is printed.
            _filename = typeDeclaration.getPosition().file()
               .getCanonicalPath();
         } catch (IOException e) {
            _filename = typeDeclaration.getPosition().file().getAbsolutePath();
            System.err.println("Could not determine canonical path for "
               + _filename + ": " + e);
         }

         if (typeDeclaration.getAnnotation(internal.class) != null) {
            _isInternal = true;
         }
         if (typeDeclaration.getAnnotation(Deprecated.class) != null) {
            _isDeprecated = true;
         }
      }

      void setBaseObject(Object base) {
         _base = base;
      }

      /**
       * Adds versioned properties from the base object.
       *
       * @param baseObject  base class.
       * @param version  version of the final derived class.
       * @return false if the base object has no properties; otherwise, true.
       */
      boolean addVersionedBaseObject(Object baseObject, Version version) {
         if (!baseObject.hasProperties()) {
            return false;
         }

         for (Property baseProp : baseObject.getPropertyList()) {
            boolean found = false;

            // A property of this class with the same name as a base property
            // is moved to the override list.
            for (int j = 0; j < _propertyList.size(); ++j) {
               final Property overridingProp = _propertyList.get(j);
               // Only the first same-named property is moved, and a moved property no longer
               // counts in hasProperties or the full property list.
               if (baseProp.getName().equals(overridingProp.getName())) {
                  _propertyOverrideList.add(overridingProp);
                  _propertyList.remove(j);
                  found = true;
                  break;
               }
            }

            // A base property that was not overridden is copied into the override list only when
            // the derived version descends from the base property's version.
            if (!found && VersionUtil.isAncestor(version, baseProp.getVersion())) {

               final Property version_prop;

               if (baseProp instanceof ManagedProperty) {
                  version_prop =
                        new ManagedProperty((ManagedProperty) baseProp,
                              version);

               } else if (baseProp instanceof DataProperty) {
                  // The clone does not carry over the property index.
                  final DataProperty baseDataProp =
                     (DataProperty) baseProp;

                  version_prop =
                        new DataProperty(baseDataProp, version,
                              baseDataProp.getResourceName());
               } else {
                  throw new RuntimeException(
                        "Unknown property type: "
                              + baseProp.getClass().getName());
               }

               _propertyOverrideList.add(version_prop);
            }
         }

         return true;
      }

      /**
       * Get the expected wsdl object name.
       */
      String getWsdlName() {
         return _wsdlName;
      }

      /**
       * Returns true if any property in this class (ancestors resolved) is
       * readonly.
       */
      boolean getHasReadonlyProps() {
         // Recursion up the base chain; a cycle of base objects would recurse without end.
         boolean hasReadonlyProps = _hasReadonlyProps;
         final Object base = getBaseObject();

         if (base != null) {
            hasReadonlyProps |= base.getHasReadonlyProps();
         }
         return hasReadonlyProps;
      }

      /**
       * Get object comment.
       */
      String getComment() {
         return _comment;
      }

      /**
       * Return the declaration this object was created from.
       */
      TypeDeclaration getTypeDeclaration() {
         return _typeDeclaration;
      }

      /**
       * Get object version identifier.
       */
      Version getVersion() {
         return _version;
      }

      void setVersion(Version version) {
         _version = version;
      }

      /**
       * Get object name.
       */
      String getClassName() {
         return _name;
      }

      /**
       * Return the namespace of this object.
       */
      String getNamespace() {
         return _namespace;
      }

      /**
       * Return the source file in which this object is defined.
       */
      String getFilename() {
         return _filename;
      }

      /**
       * Get object container.
       */
      Object getContainer() {
         return _container;
      }

      /**
       * Get extended (base) object.
       */
      Object getBaseObject() {
         return _base;
      }

      /**
       * Returns true if the Object is a Fault (e.g. derives from MethodFault)
       */
      boolean isFault() {
         return _isFault;
      }

      boolean isInternal() {
         return _isInternal;
      }

      boolean isDeprecated() {
         return _isDeprecated;
      }

      /**
       * Return the java-like package name.
       */
      String getPackage() {
         return _package;
      }

      void setContainer(Object container) {
         _container = container;
         // Registering with the container is part of setting it, so calling this twice adds this
         // object to the container's nested list twice.
         container._nestedList.add(this);
      }

      /**
       * @return list of nested of objects.
       */
      Collection<Object> getNestedList() {
         return _nestedList;
      }

      /**
       * Set nested list
       */
      void setNestedList(ArrayList<Object> nestedList) {
         _nestedList = nestedList;
      }


      /**
       * Return list of qualification names of object hierarchy (outside-in).
       */
      ArrayList<String> getContainerNameList() {
         final ArrayList<String> list = new ArrayList<String>();
         if (_container != null) {
            list.addAll(_container.getContainerNameList());
            list.add(_container.getClassName());
         }
         return list;
      }

      /**
       * Adds a property defined in this class.
       */
      void addProperty(Property property) {
         _propertyList.add(property);

         if (property.isReadonly()) {
            _hasReadonlyProps = true;
         }

         // Active properties reach the digest list only after a skipped property has created it;
         // before that, the digest uses _propertyList directly.
         if (property.getVersion().getKind() != Version.Kind.LEGACY
               && _propertyListDigest != null) {
            _propertyListDigest.add(property);
         }
      }

      /**
       * Adds a property for digesting.
       */
      void addSkippedProperty(Property property) {
         if (_propertyListDigest == null) {
            // Create a copy of active property list before adding any
            // skipped property.
            _propertyListDigest = new ArrayList<Property>(_propertyList);
         }

         _propertyListDigest.add(property);
      }

      /**
       * Create the list of non-legacy properties.
       * All base classes create this list as well.
       */
      void setupNonLegacyLists() {
         // Set up the base class first.
         final Object base = getBaseObject();
         if (base != null) {
            base.setupNonLegacyLists();
         }

         // Filled once; properties added after the first call are not reflected in the non-legacy
         // lists.
         if (_nonLegacyPropertyList == null) {
            _nonLegacyPropertyList = filterOutLegacyProperties(_propertyList);
            _nonLegacyPropertyOverrideList =
               filterOutLegacyProperties(_propertyOverrideList);
         }
      }

      /**
       * Filter out legacy properties.
       *
       * @return filtered list of properties.
       */
      private ArrayList<Property> filterOutLegacyProperties(
         List<Property> origList) {

         final ArrayList<Property> result = new ArrayList<Property>();
         for (Property p : origList) {
            if (p.getVersion().getKind() != Version.Kind.LEGACY) {
               result.add(p);
            }
         }
         return result;
      }

      /**
       * Return fully qualified java-like EVDATIX type, consisting of dot-separated
       * package/class names followed by dot-separated container names.
       */
      String getQualifiedEvdatixType() {
         if (_package.isEmpty()) {
            return getFullClassName();
         } else {
            return _package + "." + getFullClassName();
         }
      }

      /**
       * Gets the full class name including the container class names.
       */
      String getFullClassName() {
         if (_container == null) {
            return _name;
         } else {
            return EvdatixEmitter.join(getContainerNameList(), ".") + "."
               + _name;
         }
      }

      /**
       * Checks if this object has properties.
       */
      boolean hasProperties() {
         // Only takes into account the properties defined in this class.
         return !_propertyList.isEmpty();
      }

      /**
       * Return an iterator over the properties defined in this class, not
       * taking ancestor classes into account.
       */
      Iterable<Property> getPropertyList() {
         // Only returns the properties defined in this class. Allows caller to
         // filter by annotations without unnecessarily recursing.
         return _propertyList;
      }

      int getPropertiesCount() {
         // Only takes into account the properties defined in this class.
         return _propertyList.size();
      }

      /**
       * Returns the versioned non-legacy property list.
       */
      List<Property> getNonLegacyPropertyList() {
         // Null until setupNonLegacyLists has run.
         return _nonLegacyPropertyList;
      }

      /**
       * Return an iterator over the properties defined in this class,
       * including overrides but not taking ancestor classes into account.
       */
      List<Property> getPropertyListWithOverrides() {
         // Only returns the properties defined in this class. Allows caller to
         // filter by annotations without unnecessarily recursing.
         final ArrayList<Property> result = new ArrayList<Property>(
            _propertyList);
         result.addAll(_propertyOverrideList);
         return result;
      }

      /**
       * Return an iterator over the non-legacy properties with overrides
       * defined in this class, if any, but not taking ancestor classes into
       * account.
       */
      List<Property> getNonLegacyPropertyListWithOverrides() {
         // Throws if setupNonLegacyLists has not been called first.
         final ArrayList<Property> result = new ArrayList<Property>(
            _nonLegacyPropertyList);
         result.addAll(_nonLegacyPropertyOverrideList);
         return result;
      }

      /**
       * Return list of all properties available in this object, with base
       * class properties first.
       */
      List<Property> getFullPropertyList() {
         final Object base = getBaseObject();
         if (base == null) {
            // With no base, the live list is returned rather than a copy.
            return _propertyList;
         }

         final List<Property> result = new ArrayList<Property>(
               base.getFullPropertyList());
         // Only base positions are searched, so a property replaces a base property of the same
         // name in place, and properties new to this class are appended.
         final int size = result.size();

         for (Property property : _propertyList) {
            boolean overridden = false;

            for (int j = 0; j < size; ++j) {
               if (result.get(j).getName().equals(property.getName())) {
                  result.set(j, property);
                  overridden = true;
                  break;
               }
            }

            if (!overridden) {
               result.add(property);
            }
         }

         return result;
      }

      /**
       * Return the set of objects that are required "hard" to be declared
       * before declaration of this object.
       */
      Set<Object> getHardDependencies() {
         return getDependencies(true, false, false, false);
      }

      /**
       * Return the set of objects that are required "soft" to be declared
       * before declaration of this object.
       */
      Set<Object> getSoftDependencies() {
         return getDependencies(false, true, false, false);
      }

      /**
       * Return the set of objects that are either required "hard" or "soft" to
       * be declared before declaration of this object, including faults.
       */
      Set<Object> getAllDependencies() {
         return getDependencies(true, true, true, false);
      }

      /**
       * Return the set of objects that are to be treated as toplevel for ordering
       * purposes, either required "hard" or "soft" to be declared before declaration
       * of this object.
       */
      Set<Object> getAllAsToplevelDependencies(boolean includeFaults) {
         return getDependencies(true, true, includeFaults, true);
      }

      /**
       * Return the set of objects that are dependencies of this object. The
       * dependencies may be "hard", "soft" or include fault data objects.
       */
      private Set<Object> getDependencies(boolean includeHard,
            boolean includeSoft, boolean includeFaults, boolean nestedAsToplevel) {
         // Fault types count only as soft dependencies, and nested-as-toplevel needs hard
         // dependencies.
         if (includeFaults && !includeSoft) {
            throw new RuntimeException("Cannot get faults without soft dependencies.");
         }
         if (nestedAsToplevel && !includeHard) {
            throw new RuntimeException("Cannot get nested as toplevel without hard dependencies.");
         }

         final Set<Object> referencedSet = new HashSet<Object>();
         final Set<Object> containerSet = new HashSet<Object>();
         final Object base = getBaseObject();
         if (includeHard && base != null) {
            containerSet.add(base);
         }

         for (EvdatixType refType : getReferencedTypes(includeFaults)) {
            final Object refObject = refType.getObject();
            if (refObject == null || refObject == this) {
               continue;
            }

            // Nested types and enums are hard dependencies, since they must be declared first;
            // other referenced toplevel objects are soft.
            if (refObject.getContainer() != null) {
               containerSet.add(refObject);
            } else if (refType.isEnum()) {
               // Enums are hard dependencies.
               containerSet.add(refObject);
            } else if (includeSoft) {
               referencedSet.add(refObject);
            }
         }

         if (nestedAsToplevel) {
            referencedSet.addAll(containerSet);
         } else if (includeHard) {
            // For each hard dependency, add its toplevel container (or
            // itself if it is toplevel).
            for (Object typeObj : containerSet ) {
               Object toplevelObj = typeObj;
               // A hard dependency on a nested type turns into a dependency on its outermost
               // container.
               while (toplevelObj.getContainer() != null) {
                  toplevelObj = toplevelObj.getContainer();
               }
               referencedSet.add(toplevelObj);
            }
         }

         // Nested objects' dependencies are merged in; this object is removed afterwards, so self
         // references through nested types are dropped.
         for (Object nested : getNestedList()) {
            referencedSet.addAll(nested.getDependencies(includeHard, includeSoft,
                  includeFaults, nestedAsToplevel));
         }

         // Prevents self dependency, e.g. recursion
         referencedSet.remove(this);
         return referencedSet;
      }

      /**
       * Generate digest for this object independent of the content.
       */
      void updateDigest(MessageDigest digest) {
         if (skipDigesting(getVersion())) {
            return;
         }
         if (_logDigesting) {
            log("Object " + _wsdlName);
         }
         digest.update(toBytes(_wsdlName));
      }

      /**
       * Generate digest for this object and all its descendants.
       */
      void updateDigestRecursive(MessageDigest digest) {
         updateDigest(digest);
         _nestingLevel++;

         // A DynamicData base is not included in the digest.
         if (_base != null && !_base.getWsdlName().equals("DynamicData")) {
            _base.updateDigest(digest);
         }

         // When skipped properties were recorded, the digest list is used instead of the active
         // list, so skipped properties still count toward the version digest.
         for (Property property :
              _propertyListDigest != null ? _propertyListDigest : _propertyList) {
            property.updateDigest(digest);
         }

         for (Property property : _propertyOverrideList) {
            property.updateDigest(digest);
         }

         for (Object object : _nestedList) {
            object.updateDigestRecursive(digest);
         }
         _nestingLevel--;
      }

      /**
       * Return a collection of types that this object refers to.
       *
       * @param includeFaults flag to include data types used in faults
       */
      abstract Collection<EvdatixType> getReferencedTypes(boolean includeFaults);
   }

   /**
    * Fault or data object.
    */
   public static class DataObject extends Object {
      private boolean _hasKey;
      private boolean _hasDynamicProperties;

      DataObject(ClassDeclaration classDeclaration, String wsdlName,
            Version version, String comment) {
         super(classDeclaration, wsdlName, version, comment);
      }

      @Override
      Kind getKind() {
         return Kind.DataObject;
      }

      void addProperty(DataProperty prop) {
         super.addProperty(prop);
         // Only a property named "key" of string type counts, and only when added through this
         // overload.
         if (prop.getName().equals("key")
               && prop.getType().getTypeId() == TypeId.STRING) {
            _hasKey = true;
         }
      }

      @Override
      Set<EvdatixType> getReferencedTypes(boolean includeFaults) {
         // includeFaults is not used here; only the types of this object's own properties are
         // returned.
         final Set<EvdatixType> referencedSet = new HashSet<EvdatixType>();
         for (Property property : _propertyList) {
            referencedSet.add(property.getType());
         }
         return referencedSet;
      }

      /**
       * Return true if (non-override) property called "key" of String type exists.
       */
      boolean hasKey() {
         return _hasKey;
      }

      /**
       * @return true if this object supports "dynamic" properties.
       */
      boolean hasDynamicProperties() {
         return _hasDynamicProperties;
      }

      /**
       * Reserves the first property slot for the dynamic property.
       */
      void setupDynamicProperty() {
         // Placeholder for the dynamic property.
         _propertyList.add(null);

         // Initialize property list for digest computation
         // for data object. See addSkippedProperty.
         _propertyListDigest = new ArrayList<Property>();

         _hasDynamicProperties = true;
      }

      /**
       * Called when processing dynamicProperty.
       */
      void updateDynamicProperty(Property prop) {
         _propertyList.set(0, prop);
      }

      void removeDynamicProperty() {
         _propertyList.remove(0);
      }

      int getNextPropIndex() {
         return _propertyList.size();
      }
   }

   /**
    * Data object with a resource name.
    */
   public static class ResourceModel extends DataObject {

      private final String _resourceName;

      ResourceModel(ClassDeclaration classDeclaration,
            String wsdlName, Version version, String comment,
            String resourceName) {
         super(classDeclaration, wsdlName, version, comment);
         _resourceName = resourceName;
      }

      String getResourceName() {
         return _resourceName;
      }
   }

   /**
    * Managed object.
    */
   public static class ManagedObject extends Object {
      private ArrayList<Method> _methodList;
      private ArrayList<Method> _nonLegacyMethodList;

      private boolean _isSessionSpecific;

      ManagedObject(InterfaceDeclaration interfaceDeclaration,
            String wsdlName, Version version, String comment) {
         super(interfaceDeclaration, wsdlName, version, comment);
         _methodList = new ArrayList<Method>();
         _isSessionSpecific = interfaceDeclaration.getAnnotation(
               sessionSpecific.class) != null;
      }

      @Override
      Kind getKind() {
         return Kind.ManagedObject;
      }

      /**
       * @return whether instances of this managed object are session specific.
       */
      boolean isSessionSpecific() {
         return _isSessionSpecific;
      }

      void addMethod(Method method) {
         _methodList.add(method);
      }

      @Override
      void setupNonLegacyLists() {
         super.setupNonLegacyLists();

         if (_nonLegacyMethodList == null) {
            _nonLegacyMethodList = new ArrayList<Method>();
            for (Method m : _methodList) {
               if (m.getVersion().getKind() != Version.Kind.LEGACY) {
                  _nonLegacyMethodList.add(m);
               }
            }
         }
      }

      /**
       * Return the methods defined in this class, not including inherited
       * ones.
       */
      ArrayList<Method> getMethodList() {
         // Only returns the methods defined in this class. Allows caller to
         // filter by annotations without unnecessarily recursing.
         return _methodList;
      }

      /**
       * Return the versioned non-legacy method list.
       */
      ArrayList<Method> getNonLegacyMethodList() {
         return _nonLegacyMethodList;
      }

      /**
       * Return the methods defined in this class including those inherited
       * from base classes.
       */
      ArrayList<Method> getFullMethodList() {
         return getFullMethodList(getQualifiedEvdatixType());
      }

      ArrayList<Method> getFullMethodList(String objectName) {

         final Object base = getBaseObject();
         final ArrayList<Method> newList = new ArrayList<Method>();

         if (base != null) {
            // Assumes the base of a managed object is also a managed object; any other base throws
            // ClassCastException.
            newList.addAll(((ManagedObject) base)
                  .getFullMethodList(objectName));
         }
         for (Method method : _methodList) {

            final Map<String, String> subPrivs =
               method.getSubclassPrivileges();

            final String subPriv;
            // A privilege set for this subclass replaces the method's own privilege in a copy; the
            // original method is left unchanged.
            if (subPrivs != null
                  && (subPriv = subPrivs.get(objectName)) != null) {
               newList.add(new Method(method, subPriv));
            } else {
               newList.add(method);
            }
         }
         return newList;
      }

      @Override
      Set<EvdatixType> getReferencedTypes(boolean includeFaults) {
         return getReferencedTypes(includeFaults, true);
      }

      Set<EvdatixType> getReferencedTypes(boolean includeFaults,
            boolean includeReturnType) {
         final Set<EvdatixType> referencedSet = new HashSet<EvdatixType>();
         for (Property property : _propertyList) {
            referencedSet.add(property.getType());
         }
         for (Method method : _methodList) {
            if (includeReturnType) {
               referencedSet.add(method.getReturnType());
               if (method.isTask()) {
                  // The shared task type is referenced for every task method, so it must be set
                  // before dependencies are computed.
                  referencedSet.add(Method.taskReturnType());
               }
            }
            for (Parameter param : method.getParameterList()) {
               referencedSet.add(param.getType());
            }
            if (includeFaults) {
               for (DataObject fault : method.getFaultList()) {
                  // A new wrapper is created for each fault.
                  referencedSet.add(new EvdatixType(TypeId.DATA, fault));
               }
            }
         }

         return referencedSet;
      }

      @Override
      void updateDigestRecursive(MessageDigest digest) {
         super.updateDigestRecursive(digest);
         for (Method method : _methodList) {
            method.updateDigest(digest);
         }
      }
   }

   /**
    * Service object.
    */
   public static class ServiceObject extends ManagedObject {

      private final String _resourceName;

      ServiceObject(InterfaceDeclaration interfaceDeclaration,
            String wsdlName, Version version, String comment,
            String resourceName) {
         super(interfaceDeclaration, wsdlName, version, comment);
         _resourceName = resourceName;
      }

      String getResourceName() {
         return _resourceName;
      }
   }

   /**
    * Enumeration object.
    */
   public static class Enum extends Object {
      private ArrayList<String> _values;
      private HashMap<String, String> _comments;
      private ArrayList<Version> _valueVersions;

      Enum(EnumDeclaration enumDeclaration, String wsdlName, Version version,
         String comment) {
         super(enumDeclaration, wsdlName, version, comment);
         _values = new ArrayList<String>();
         _comments = new HashMap<String, String>();
         _valueVersions = new ArrayList<Version>();
      }

      @Override
      Kind getKind() {
         return Kind.Enum;
      }

      void addValue(String name, String comment, Version version) {
         _values.add(name);
         // Comments are keyed by value name, so a duplicate name overwrites the earlier comment
         // while both values stay in the list.
         _comments.put(name, comment);
         _valueVersions.add(version);
      }

      ArrayList<String> getValueList() {
         return _values;
      }

      ArrayList<Version> getValueVersionList() {
         return _valueVersions;
      }

      String getComment(String name) {
         return _comments.get(name);
      }

      String getValueString(String value) {
         // For example, class Color with value red gives "COLOR_RED".
         return (getClassName() + "_" + value).toUpperCase();
      }

      @Override
      Set<EvdatixType> getReferencedTypes(boolean includeFaults) {
         return new HashSet<EvdatixType>();
      }

      @Override
      void updateDigestRecursive(MessageDigest digest) {
         super.updateDigestRecursive(digest);
         _nestingLevel++;
         for (int idx = 0; idx < _values.size(); idx += 1) {
            Version version = _valueVersions.get(idx);
            // A value with no version of its own uses the enum's version when deciding whether to
            // digest it.
            if (version == null) {
               version = getVersion();
            }
            if (skipDigesting(version)) {
               continue;
            }
            final String item = _values.get(idx);
            if (_logDigesting) {
               log("enum " + item);
            }
            digest.update(toBytes(item));
         }
         _nestingLevel--;
      }
   }
}
