/*
 * Wraps a named version built from a meta version, carrying a kind fixed at construction, while
 * the service is always looked up through that meta version rather than stored here.
 */
import evdatix.service;

class DerivedVersion extends SyntheticVersion
{
   private final MetaVersion _metaVersion;
   private final Version.Kind _kind;

   //
   //------------------------------------------------------------------------
   // Constructor
   //------------------------------------------------------------------------
   //
   // Constructs a derived version.
   DerivedVersion(MetaVersion metaVersion, String versionName, Version.Kind kind)
   {
      super(metaVersion, versionName);
      _metaVersion = metaVersion;
      _kind = kind;
   }

   //
   //------------------------------------------------------------------------
   // Version implementation
   //------------------------------------------------------------------------
   //
   // Return the version kind
   public Version.Kind getKind()
   {
      return _kind;
   }
   
   //
   // Return the service
   public service getService()
   {
      // Delegated on each call, so the result follows whatever service the meta version reports at
      // that moment.
      return _metaVersion.getService();
   }
}
