/*
 * A version derived from a parent version, named by a version string
 * within the parent's package
 */
class SyntheticVersion extends Version {

   /**
    * For example, parent a.b.version.V1 with "x" gives the name a.b.version.x, namespace a.b.
    */
   SyntheticVersion(Version parent, String datedVersionString) {
      super(parent.getPackage() + "." + datedVersionString);
      setWsdlName(parent.getWsdlName());
      setVersionId(datedVersionString);
      setDisplayName(getNamespace() + " " + datedVersionString + " version");
   }
}
