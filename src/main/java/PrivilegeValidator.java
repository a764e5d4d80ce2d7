/*
 * Abstract base for emitters that write privilege definitions into one file. It first runs the
 * same validation of object annotations against the XML definitions, then hands output to the
 * subclass's emitPrivileges. Besides method, parameter and property privileges, each value in a
 * method's subclass privilege map must also name a known privilege. Subclasses read the loaded
 * definitions through the protected _privList, which is filled before emitPrivileges is called.
 * processOptions must supply the "xml" option before emitObjects runs, or loading throws.
 */
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base class for emitter classes which export the evdatix
 * privilege definitions.
 */
public abstract class PrivilegeValidator extends EvdatixEmitter {
   private final String _filename;

   /**
    * Replaced by the builder's list in emitObjects before emitPrivileges runs; before that it is
    * the empty list from the constructor.
    */
   protected ArrayList<Privilege> _privList;

   private ArrayList<String> _noPrivMethods;
   private Set<String> _privs;
   private Set<String> _unusedPrivs;
   private Set<String> _systemPrivs;

   /**
    * Null until processOptions sees the "xml" key.
    */
   private String _privXml;

   // Emitter constructor
   PrivilegeValidator(EvdatixApf apf, String filename) {
      super(apf);
      _filename = filename;
      _privList = new ArrayList<>();
      _noPrivMethods = new ArrayList<>();
      _privs = new HashSet<>();
      _unusedPrivs = new HashSet<>();
      _systemPrivs = new HashSet<>();
   }

   @Override
   public void processOptions() {
      // The entry is typed, so no casts are needed here; keys other than "xml" are ignored.
      for (Map.Entry<String, String> opt: _emitterOptions.entrySet()) {
         String key = opt.getKey();
         String value = opt.getValue();
         if(key.equals("xml")) {
            _privXml = value;
         }
      }
   }

   public void emitObjects(ArrayList<EvdatixType.Object> objects) {
      PrivilegeDefinitionBuilder builder = new PrivilegeDefinitionBuilder();
      // System names pass checkPrivilege without being defined in the XML, but they are not added
      // to _privList.
      _systemPrivs.addAll(builder.systemDefinedPrivileges());
      _privList = builder.loadPrivileges(_privXml);

      for (Privilege priv: _privList) {
         _privs.add(priv.GetId());
         _unusedPrivs.add(priv.GetId());
      }

      for (EvdatixType.Object obj: objects) {
         processObject(obj);
      }

      if (_noPrivMethods.size() > 0) {
         System.out.println("Methods without a privilege annotation:");
         for (String method: _noPrivMethods) {
            System.out.println("    " + method);
         }
         throw new RuntimeException("Fix managed methods missing privileges.");
      }

      // The output file is begun only after every object has validated and no method lacks an
      // annotation.
      beginFile(_filename);
      emitPrivileges();
      endFile();
   }

   /**
    * Called between beginFile and endFile, with _privList already holding the loaded definitions
    * in file order.
    */
   protected abstract void emitPrivileges();

   /**
    * Throws on an id that is neither loaded nor system-defined; otherwise it drops the id from the
    * unreferenced set.
    */
   private void checkPrivilege(String entityName, String entityMember,
                               String priv) {
      if(!(_privs.contains(priv) || _systemPrivs.contains(priv))) {
         throw new RuntimeException("Method/Property \"" +
                                    entityName + "." + entityMember +
                                    "\" refers to unknown privilege " +
                                    priv);
      }
      if(_unusedPrivs.contains(priv)) {
         _unusedPrivs.remove(priv);
      }
   }

   private void checkIsManagedObject(String name,
                                     EvdatixType.Object obj) {
      if(!(obj instanceof EvdatixType.ManagedObject)) {
        throw new RuntimeException(name + ": not a managed object and cannot have an" +
                " associated privilege");
      }
   }

   private void processObject(EvdatixType.Object obj) {
      for (EvdatixType.Object nested : obj.getNestedList()) {
         processObject(nested);
      }

      if (obj instanceof EvdatixType.DataObject) {
         processDataObject((EvdatixType.DataObject)obj);
      } else if (obj instanceof EvdatixType.ManagedObject) {
         processManagedObject((EvdatixType.ManagedObject)obj);
      }
   }

   private void processDataObject(EvdatixType.DataObject dataObject) {
      for (EvdatixType.Property prop : dataObject.getPropertyList()) {
         String priv = prop.getPrivilegeId();
         if (priv != null) {
              checkPrivilege(dataObject.getQualifiedEvdatixType(),
                             prop.getName(), priv);
         }
      }
   }

   private void processManagedObject(EvdatixType.ManagedObject mo) {
      String moName = mo.getQualifiedEvdatixType();
      for (EvdatixType.Method method : mo.getMethodList()) {
         boolean hasPriv = false;
         String priv = method.getPrivilegeId();
         if (priv != null) {
            hasPriv = true;
            checkPrivilege(moName, method.getName(), priv);
         }

         // Only the map's values are checked, not its keys. Any non-null map, even an empty one,
         // exempts the method from the missing-annotation list below, although it does not set
         // hasPriv.
         Map<String, String> privs = method.getSubclassPrivileges();
         if(privs != null) {
            for(String p : privs.values()) {
               checkPrivilege(moName, method.getName(), p);
            }
         }

         for (EvdatixType.Parameter param : method.getParameterList()) {
            String paramPriv = param.getPrivilegeId();
            if (paramPriv != null) {
               hasPriv = true;
               if (!param.getType().isManaged()) {
                 throw new RuntimeException(method.getName() + "." + param.getName() +
                                            ": not a managed object and cannot have " + "an associated privilege");
               }

               checkPrivilege(moName, method.getName() + "." + param.getName(), paramPriv);
            }
         }

         // All id checks above run first, so an unknown method privilege is reported as unknown
         // before the session-specific rule applies. Parameter and subclass privileges are still
         // allowed here.
         if (mo.isSessionSpecific()) {
            // Methods of session specific managed objects cannot declare privileges

            if (priv != null) {
               throw new RuntimeException(moName + "." + method.getName() +
                                          ": Session specific" + " managed " +
                                          "object methods cannot declare " + "privileges");
            }
         } else {
            if (!hasPriv && method.getSubclassPrivileges() == null && !method.isDynamicPrivs()) {
               _noPrivMethods.add(moName + "." + method.getName());
            }
         }
      }
   }
}
