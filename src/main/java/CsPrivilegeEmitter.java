import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CsPrivilegeEmitter extends EvdatixEmitter
{
   class PrivilegeDefinition {
      public String name;  // just the last fragment of the compound name
   }

   class PrivilegeId extends PrivilegeDefinition {
      public String id;    // full hierarchical name

      public PrivilegeId(String name, String id) {
         this.name = name;
         this.id = id;
      }
   }

   class PrivilegeGroup extends PrivilegeDefinition {
      public ArrayList<PrivilegeDefinition> members = new ArrayList<PrivilegeDefinition>();

      public PrivilegeGroup(String name) {
         this.name = name;
      }
   }

   private final String PRIV_NAMESPACE_NAME   = "VmomiSupport.PrivilegeIds";
   private final String SYSTEM_GROUP          = "System";

   private String _privXmlFilename;
   private String _privCsFilename;
   private ArrayList<Privilege> _privilegeIds;
   private ArrayList<PrivilegeGroup> _topPrivGroups = new ArrayList<PrivilegeGroup>();
   private String _removeNamespace = null;
   private String _privNamespace = PRIV_NAMESPACE_NAME;

   CsPrivilegeEmitter(EvdatixApf apf, String privCsFilename)
   {
      super(apf);
      _privCsFilename = privCsFilename;
   }

   //
   //------------------------------------------------------------------------
   // EvdatixEmitter implementation
   //------------------------------------------------------------------------
   //
   // Process the emitter options
   public void processOptions()
   {
      Iterator i = _emitterOptions.entrySet().iterator();
      while (i.hasNext()) {
         Map.Entry option = (Map.Entry) i.next();
         String key = (String)option.getKey();
         String value = (String)option.getValue();
         if (key.equals("priv-xml")) {
            _privXmlFilename = value;
         }
         if (key.equals("priv-remove-ns")) {
            _removeNamespace = value;
         }
         if (key.equals("priv-ns")) {
            _privNamespace = value;
         }
      }
   }

   //
   // Run the emitter.
   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      // Extract privilege definitions from the input document.
      loadPrivilegeConstants();
      // Emit the privilege constants file.
      emitPrivilegeConstantsFile();
   }

   //------------------------------------------------------------------------
   // Private methods
   //------------------------------------------------------------------------
   //
   // Emit the standard file header.
   private void emitFileHeader()
   {
      emitLine("/******** WARNING - AUTO GENERATED CODE - DO NOT EDIT ********/");
      emitLine();
   }

   //
   // Parse the privileges file.
   private void loadPrivilegeConstants()
   {
      PrivilegeDefinitionBuilder privIdBuilder = new PrivilegeDefinitionBuilder();
      _privilegeIds = privIdBuilder.loadPrivileges(_privXmlFilename);
      // Manually add the SystemDefined privileges.
      for (String sysPrivId : privIdBuilder.systemDefinedPrivileges()) {
         _privilegeIds.add(new Privilege(sysPrivId, SYSTEM_GROUP, false));
      }
      // Group the privilege names hierarchically.
      groupPrivIds();
   }

   //
   // Emit the file that contains the C# definitions.
   private void emitPrivilegeConstantsFile()
   {
      beginFile(_privCsFilename);
      emitFileHeader();
      emitLine("namespace " + _privNamespace + " {");
      emitGroupedPrivIds();
      emitLine("} // namespace " + _privNamespace);
      endFile();
   }

   //
   // Group the privilege definitions
   private void groupPrivIds()
   {
      HashMap nameMap = new HashMap();
      String prevGroupId = "";
      StringBuffer groupName = new StringBuffer();
      StringBuffer memberName = new StringBuffer();
      PrivilegeGroup priv = null;
      for (int i = 0; i < _privilegeIds.size(); i++) {
         Privilege privId = _privilegeIds.get(i);
         String privName = privId.GetId();
         String groupId = privId.GetGroupId();
         memberName = new StringBuffer(privName.substring(groupId.length()+1));
         if (!groupId.equals(prevGroupId)) {
            // We've got to reset the top group
            String groupPathName = groupId;
            String groupPathNamePrefix = "";
            groupPathName = EmitterUtils.removeFirstWord(groupPathName, ".", groupName);
            groupPathNamePrefix += groupName;
            priv = (PrivilegeGroup) nameMap.get(groupPathNamePrefix);
            if (priv == null) {
               priv = new PrivilegeGroup(groupName.toString());
               nameMap.put(groupPathNamePrefix, priv);
               _topPrivGroups.add(priv);
            }
            while (groupPathName.length() > 0) {
               groupPathName = EmitterUtils.removeFirstWord(groupPathName, ".", groupName);
               groupPathNamePrefix += "." + groupName;
               PrivilegeGroup subGroup = (PrivilegeGroup) nameMap.get(groupPathNamePrefix);
               if (subGroup == null) {
                  subGroup = new PrivilegeGroup(groupName.toString());
                  nameMap.put(groupPathNamePrefix, subGroup);
                  priv.members.add(subGroup);
               }
               priv = subGroup;
            }
         }
         prevGroupId = groupId;
         priv.members.add(new PrivilegeId(memberName.toString(), privName));
      }
   }

   //
   // Emit the grouped privilege IDs
   private void emitGroupedPrivIds()
   {
      Iterator i = _topPrivGroups.iterator();
      while (i.hasNext()) {
         emitPrivGroup((PrivilegeGroup) i.next());
      }

   }

   //
   // Recursively emit a privileged group.
   private void emitPrivGroup(PrivilegeGroup privGroup)
   {
      emitLine("public class ", privGroup.name);
      emitLine("{");
      indent();
      Iterator i = privGroup.members.iterator();
      while (i.hasNext()) {
         PrivilegeDefinition subGroup = (PrivilegeDefinition) i.next();
         if (subGroup instanceof CsPrivilegeEmitter.PrivilegeId) {
            // Emit a privilege definition
            String name = subGroup.name;
            if ((_removeNamespace != null) &&
                name.startsWith(_removeNamespace)) {
               name = name.substring(_removeNamespace.length());
               if (name.startsWith(".")) name = name.substring(1);
            }
            if (name.indexOf('.') >= 0) {
               // Convert remaining dots to underscores
               name = name.replace('.','_');
            }
            emitLine("public static PrivilegeId ", name, " = new PrivilegeId(",
                     qq(((CsPrivilegeEmitter.PrivilegeId) subGroup).id), ");");
         } else {
            // Recurse a new group
            emitPrivGroup((PrivilegeGroup) subGroup);
         }
      }
      unindent();
      emitLine("} // class ", privGroup.name);
   }
}
