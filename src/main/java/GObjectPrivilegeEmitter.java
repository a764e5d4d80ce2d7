/*
 * Loads the privilege definitions from the XML file named by the "xml" option and checks every
 * privilege named on the given objects' properties, methods and parameters against them. If those
 * checks pass, it writes a C header, a C source file and a makefile fragment into the output
 * directory. emitObjects sets the order: it fills the id sets, walks the object tree recursively
 * through the process and check helpers, and opens output files only after validation succeeds.
 * The generated C keeps a GHashTable that maps each privilege id string to a boolean stored
 * directly in the pointer value. processOptions must run before emitObjects, because loading
 * throws when no file name was set.
 */
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Emitter class to generate the glib object code for
 * VMOMI Privileges.
 */
public class GObjectPrivilegeEmitter extends GObjectEmitter {
   private final String _directory;

   /**
    * Holds the definitions in the order the builder found them; the same order is used for the
    * #define list and the table initialisation. The empty list made in the constructor is replaced
    * in emitObjects.
    */
   private ArrayList<Privilege> _privList;
   private ArrayList<String> _noPrivMethods;
   /**
    * Ids of the loaded definitions; checkPrivilege accepts a name found here or in _systemPrivs.
    */
   private Set<String> _privs;
   /**
    * Starts as a copy of _privs, and checkPrivilege removes each id that an annotation references.
    */
   private Set<String> _unusedPrivs;
   private Set<String> _systemPrivs;

   /**
    * Stays null until processOptions sees the "xml" key.
    */
   private String _privXml;

   // Emitter constructor
   GObjectPrivilegeEmitter(EvdatixApf apf, String directory) {
      super(apf);
      _directory = directory;
      _privList = new ArrayList<>();
      _noPrivMethods = new ArrayList<>();
      _privs = new HashSet<>();
      _unusedPrivs = new HashSet<>();
      _systemPrivs = new HashSet<>();
   }

   // Is this emitter a binding emitter?
   public boolean isBindingEmitter() {
      return true;
   }

   @Override
   public void processOptions() {
      // The entry is raw, so keys and values are cast; a non-String value throws
      // ClassCastException. Keys other than "xml" are ignored.
      for (Map.Entry opt: _emitterOptions.entrySet()) {
         String key = (String)opt.getKey();
         String value = (String)opt.getValue();
         if(key.equals("xml")) {
            _privXml = value;
         }
      }
   }

   // Validate the privilege annotations and emit the C privilege
   // table code and its makefile fragment
   public void emitObjects(ArrayList<EvdatixType.Object> objects) {
      PrivilegeDefinitionBuilder builder = new PrivilegeDefinitionBuilder();
      // System names can be referenced by annotations without appearing in the XML, but they get
      // no #define and no table entry.
      _systemPrivs.addAll(builder.systemDefinedPrivileges());
      _privList = builder.loadPrivileges(_privXml);

      for (Privilege priv: _privList) {
         _privs.add(priv.GetId());
         _unusedPrivs.add(priv.GetId());
      }

      // All validation runs before the first beginFile call, so an unknown privilege or a missing
      // annotation throws before any output file is begun.
      for (EvdatixType.Object obj: objects) {
         processObject(obj);
      }

      // Missing annotations are collected rather than thrown on the first one, so a single run
      // prints every offending method.
      if (_noPrivMethods.size() > 0) {
         System.out.println("Methods without a privilege annotation:");
         for (String method: _noPrivMethods) {
            System.out.println("    " + method);
         }
         throw new RuntimeException("Fix managed methods missing privileges.");
      }
      // emit C code
      beginFile(_directory + "/EvdatixPrivilege.h");
      emitHeader();
      emitPrivilegeDecl();
      emitFooter();
      endFile();
      beginFile(_directory + "/EvdatixPrivilege.c");
      emitLine("#include " + qq("EvdatixPrivilege.h"));
      emitLine();
      emitPrivilegeInit();
      emitLine();
      emitPrivilegeUpdate();
      emitLine();
      emitPrivilegeCheck();
      emitLine();
      endFile();

      // Emit makefile
      beginFile(_directory + "/Subdir.mk");
      emitLine("SUBDIR_FILES += EvdatixPrivilege.c");
      endFile();
   }

   // Emit the file header and start header guards.
   // Should be only called once.
   private void emitHeader() {
      emitFileHeader();
      emitLine();
      emitLine("#ifndef _EVDATIX_PRIVILEGE_H_");
      emitLine("#define _EVDATIX_PRIVILEGE_H_");
      emitLine("#include <glib-object.h>");
      emitLine();
      emitLine("G_BEGIN_DECLS");
      emitLine();
   }

   // Emit end of the guards.
   // Should be only called once.
   private void emitFooter() {
      emitLine();
      emitLine("G_END_DECLS");
      emitLine();
      emitLine("#endif /* _EVDATIX_PRIVILEGE_H_ */");
   }

   private void emitPrivilegeDecl() {
      emitLine();
      for (Privilege priv : _privList) {
         // replaceAll takes a regex, so the dot is escaped. For example, "Host.Config.Storage"
         // becomes #define PRIV_HOST_CONFIG_STORAGE "Host.Config.Storage".
         String capitalPrivName = priv.GetId().toUpperCase().replaceAll("\\.", "_");
         emitLine("#define PRIV_" + capitalPrivName + " " + qq(priv.GetId()));
      }

      emitLine();
      emitLine("GHashTable *evdatix_privilege_create_table(void);");

      emitLine();
      emitLine("void evdatix_privilege_update(GHashTable *table, "
                     + "const gchar *privilege, gboolean value);");

      emitLine();
      emitLine("gboolean evdatix_privilege_check(GHashTable *table, "
                     + "const gchar *privilege);");
   }

   // Emit Init Function
   private void emitPrivilegeInit() {
      emitLine("GHashTable *");
      emitLine("evdatix_privilege_create_table(void)");
      emitLine("{");
        indent();

        emitLine("GHashTable *table;");
        // Keys are freed with g_free because every insertion passes a g_strdup copy. Values get no
        // destroy function because they are booleans cast to pointers, not allocations.
        emitLine("table = g_hash_table_new_full(g_str_hash, g_str_equal, g_free, NULL);");
        // If creation failed, this returns the NULL table to the caller.
        emitLine("g_return_val_if_fail(table != NULL, table);");

        emitLine();
        for (Privilege priv : _privList) {
           // Each definition's on-parent flag becomes its initial value. Because the call is a
           // replace, a repeated id keeps the flag of its last occurrence.
           emitLine("g_hash_table_replace(table, g_strdup(" + qq(priv.GetId()) +
                          "), (gpointer)" + (priv.IsOnParent() ? "TRUE" : "FALSE") + ");");
        }

        emitLine();
        emitLine("return table;");

       unindent();
       emitLine("}");
   }

   private void emitPrivilegeUpdate() {
      emitLine("void");
      emitLine("evdatix_privilege_update(GHashTable *table,");
      emitLine("                       const gchar *privilege,");
      emitLine("                       gboolean value)");
      emitLine("{");

         indent();

         emitLine("g_assert(table != NULL);");
         emitLine();
         // Replace frees the old key copy through the table's g_free destroy function when the key
         // already exists. An id not yet in the table is added as a new entry.
         emitLine("g_hash_table_replace(table, g_strdup(privilege), (gpointer)(size_t)value);");

      unindent();
      emitLine("}");
   }

   private void emitPrivilegeCheck() {
      emitLine("gboolean");
      emitLine("evdatix_privilege_check(GHashTable *table,");
      emitLine("                      const gchar *privilege)");
      emitLine("{");

         indent();

         emitLine("g_assert(table != NULL);");
         emitLine();
         // The lookup yields NULL for an absent key, so an unknown privilege checks as FALSE; the
         // size_t cast undoes the pointer packing used on insert.
         emitLine("return (gboolean)(size_t)g_hash_table_lookup(table, privilege);");

      unindent();
      emitLine("}");
   }

   /**
    * Throws with the entity.member name for an id that is neither loaded nor system-defined.
    * Otherwise it marks the id as referenced.
    */
   private void checkPrivilege(String entityName, String entityMember, String priv) {
      if(! (_privs.contains(priv) || _systemPrivs.contains(priv))) {
         throw new RuntimeException("Method/Property \"" +
                                    entityName + "." + entityMember +
                                    "\" refers to unknown privilege " +
                                    priv);
      }
      if(_unusedPrivs.contains(priv)) {
         _unusedPrivs.remove(priv);
      }
   }

   private void checkIsManagedObject(String name, EvdatixType.Object obj) {
      if(!(obj instanceof EvdatixType.ManagedObject)) {
        throw new RuntimeException(name + ": not a managed object and cannot have an" +
                " associated privilege");
      }
   }

   /**
    * Recursion handles nested objects before the enclosing one, depth first, so errors in nested
    * types are raised first. Objects that are neither data nor managed are skipped.
    */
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

   /**
    * Property privileges are optional and are only checked for existence.
    */
   private void processDataObject(EvdatixType.DataObject dataObject) {
      for (EvdatixType.Property prop : dataObject.getPropertyList()) {
         String priv = prop.getPrivilegeId();
         if (priv != null) {
              checkPrivilege(dataObject.getQualifiedEvdatixType(),
                             prop.getName(), priv);
         }
      }
   }

   /**
    * A method counts as annotated if the method or any of its parameters names a privilege. A
    * parameter privilege is only allowed on a managed-typed parameter.
    */
   private void processManagedObject(EvdatixType.ManagedObject mo) {
      String moName = mo.getQualifiedEvdatixType();
      for (EvdatixType.Method method : mo.getMethodList()) {
         boolean hasPriv = false;
         String priv = method.getPrivilegeId();
         if (priv != null) {
            hasPriv = true;
            checkPrivilege(moName, method.getName(), priv);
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

         // The unknown-id checks above run first, so on a session-specific object an unknown
         // method privilege is reported as unknown, not as forbidden. Parameter privileges remain
         // allowed there.
         if (mo.isSessionSpecific()) {
            // Methods of session specific managed objects cannot declare privileges

            if (priv != null) {
               throw new RuntimeException(moName + "." + method.getName() +
                            ": Session specific" + " managed " +
                            "object methods cannot declare " + "privileges");
            }
         } else {
            // Example: a method with no privilege, no parameter privileges, no subclass privilege
            // map and no dynamic privileges is recorded; giving any one of these keeps it off the
            // list.
            if (!hasPriv && method.getSubclassPrivileges() == null && !method.isDynamicPrivs()) {
              _noPrivMethods.add(moName + "." + method.getName());
            }
         }
      }
   }
}
