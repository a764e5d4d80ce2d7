/*
 * Holds a version's fully qualified name, with the package and namespace split off once in the
 * constructor, plus a settable WSDL name, version id, display name and supportsManagedObjectsOf
 * annotation. The base class always reports RELEASED and supplies no service.
 */
import evdatix.service;
import evdatix.supportsManagedObjectsOf;

class Version {

   enum Kind {
      RELEASED,
      PROPOSED,
      CHANGING,
      LEGACY
   }

   public Version(String name) {
      _name = name;

      int p = _name.lastIndexOf('.');
      // Example: a.b.version.V1 gives package a.b.version and namespace a.b; a name without a dot
      // gives an empty package and namespace.
      _package = p != -1 ? _name.substring(0, p) : "";

      // A package ending in ".version" belongs to the enclosing namespace;
      // the trailing ".version" segment is not part of the namespace.
      if (_package.endsWith(VERSION_SUFFIX)) {
         int i = _package.length()-VERSION_SUFFIX.length();
         _namespace = _package.substring(0, i);
      } else {
         _namespace = _package;
      }
   }

   public void setWsdlName(String val) {
      // Null becomes an empty string; until this is called the field stays null.
      _wsdlName = val != null ? val : "";
   }

   public void setVersionId(String val) {
      _versionId = val;
   }

   public void setDisplayName(String val) {
      _displayName = val;
   }

   public void setSupportedMO(supportsManagedObjectsOf val) {
      _supportedMO = val;
   }

   public boolean isVersion(String name) {
      return name.equals(_name);
   }

   public String getSimpleName() {
      int r = _name.lastIndexOf('.');
      // With no dot r is -1, so the whole name is returned.
      return _name.substring(r+1);
   }

   public Kind getKind() {
      return Kind.RELEASED;
   }

   /**
    * Returning null makes ServiceUtil resolve the service from type and package annotations
    * instead.
    */
   public service getService() { return null; }

   public String getName() { return _name; }

   public String getPackage() { return _package; }

   public String getNamespace() {
      return _namespace;
   }

   public String getWsdlName() { return _wsdlName; }

   public String getVersionId() { return _versionId; }

   public String getDisplayName() { return _displayName; }

   public supportsManagedObjectsOf getSupportedMO() {
      return _supportedMO;
   }
   private final String _name;
   private final String _package;
   private String _wsdlName = null;
   private String _versionId = null;
   private String _displayName = null;
   private supportsManagedObjectsOf _supportedMO = null;
   private final String _namespace;

   static final String VERSION_SUFFIX = ".version";
}
