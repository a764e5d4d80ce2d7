/*
 * Writes small include and XML files under Versions/<service>/ that list the names and ids of
 * several version sets, all taken from VersionUtil.enumerateVersions() with index 0 treated as the
 * newest and the last index as the oldest. emitObjects ignores its argument and slices that list
 * into the newest set (every version), each internal set such as stable, and the public set. For
 * each slice, emitFullSet writes four list files into <set>/list/ and the name and id of the
 * slice's first version into <set>/. The oldest set gets only the last version's name and id. Each
 * file goes through a base-class beginFile/endFile pair, so one file must end before the next
 * begins, and unchanged content is not rewritten.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.List;

// The Versions emitter generates associated files:
// - List of all versions
// - Individual version info
// - Newest version
// - Oldest version
public class VersionsEmitter extends EvdatixEmitter {
   public static final String NEWEST_DIR = "newest" + File.separator;
   public static final String STABLE_DIR = "stable" + File.separator;
   public static final String PUBLIC_DIR = "public" + File.separator;
   public static final String OLDEST_DIR = "oldest" + File.separator;
   public static final String LIST_DIR = "list" + File.separator;

   public static final String VERSIONS_NAME_LIST_STRING_FILE = "names.inc";
   public static final String VERSIONS_ID_LIST_STRING_FILE = "ids.inc";
   public static final String VERSIONS_NAME_LIST_XML_FILE = "names.xml";
   public static final String VERSIONS_ID_LIST_XML_FILE = "ids.xml";

   public static final String VERSION_NAME_STRING_FILE = "name.inc";
   public static final String VERSION_ID_STRING_FILE = "id.inc";

   public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";

   public static final String VERSIONS_DIR = "Versions" + File.separator;

   private final String _serviceName;
   private final String _servicePath;

   public VersionsEmitter(EvdatixApf apf, String serviceName) {
      super(apf);
      _serviceName = serviceName;
      // For a service named svc this gives Versions/svc/ with the platform separator, so the
      // newest name list lands at Versions/svc/newest/list/names.inc.
      _servicePath = VERSIONS_DIR + _serviceName + File.separator;
   }

   @Override
   public boolean isBindingEmitter() {
      return true;
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects) {
      // An empty list throws at get(0), so at least one version is required.
      ArrayList<Version> versions = VersionUtil.enumerateVersions();

      // Newest = all the versions
      emitFullSet(versions, NEWEST_DIR);

      // Stable and then public
      int differentiatedOffset = 0;
      // If the newest is changing, then public is differentiated
      if (versions.get(0).getKind() == Version.Kind.CHANGING) {
         differentiatedOffset = 1;
      }

      // offset carries from one internal directory to the next and then into the public set, so
      // each later set starts at or after the previous one. When the newest is CHANGING, each
      // internal directory moves it one step: with [CHANGING A, B, RELEASED C], stable gets B and
      // C. Otherwise stable gets the full list.
      int n = versions.size();
      int offset = 0;
      for (String dir : InternalVersionDirs) {
         if (differentiatedOffset != 0) {
            offset = skipNonPublic(versions, offset);
         }
         emitFullSet(versions.subList(offset, n), dir);
      }

      // Public starts at the first released version, or at the oldest if there is none
      // (First advance past any other development versions.)
      while (offset < n-1 && versions.get(offset).getKind() != Version.Kind.RELEASED) {
         // Each call steps past one unreleased version, so the loop stops at the first RELEASED
         // version at or after offset, or at the oldest. For [CHANGING A, B, RELEASED C, D],
         // stable left offset at 1; B is not released, so offset becomes 2 and public gets C and
         // D.
         offset = skipNonPublic(versions, offset);
      }

      emitFullSet(versions.subList(offset, n), PUBLIC_DIR);

      // Oldest is just one version
      emitVersionFiles(versions.get(versions.size()-1), OLDEST_DIR);
   }

   /**
    * Advances by exactly one unless offset already sits on a released version or on the oldest; a
    * run of unreleased versions needs repeated calls.
    */
   private int skipNonPublic(ArrayList<Version> versions, int offset) {
      // Staying on the last index keeps every subList non-empty, so emitFullSet's get(0) always
      // finds a version.
      if (offset == versions.size()-1) {
         return offset;
      }
      // Skip to the next differentiated version
      Version.Kind kind= versions.get(offset).getKind();
      if (kind == Version.Kind.RELEASED) {
         return offset;
      } else {
         return offset+1;
      }
   }

   private void emitFullSet(List<Version> versions, String prefix) {
      emitListFiles(versions, prefix + LIST_DIR);
      emitVersionFiles(versions.get(0), prefix);
   }

   private void emitListFiles(Iterable<Version> versions, String prefix) {
      emitNameListInStringFile(versions, prefix);
      emitIdListInStringFile(versions, prefix);
      emitNameListInXmlFile(versions, prefix);
      emitIdListInXmlFile(versions, prefix);
   }

   private void emitVersionFiles(Version version, String prefix) {
      emitVersionNameInStringFile(version, prefix);
      emitVersionIdInStringFile(version, prefix);
   }

   private void emitNameListInStringFile(Iterable<Version> versions, String prefix) {
      beginFile(_servicePath + prefix + VERSIONS_NAME_LIST_STRING_FILE);
      for (Version version : versions) {
         // Each entry is a quoted name followed by a comma, the last one included, one per line.
         emitLine(qq(version.getName()) + ",");
      }
      endFile();
   }

   private void emitIdListInStringFile(Iterable<Version> versions, String prefix) {
      beginFile(_servicePath + prefix + VERSIONS_ID_LIST_STRING_FILE);
      for (Version version : versions) {
         emitLine(qq(version.getVersionId()) + ",");
      }
      endFile();
   }

   private void emitNameListInXmlFile(Iterable<Version> versions, String prefix) {
      beginFile(_servicePath + prefix + VERSIONS_NAME_LIST_XML_FILE);
      // All parts go onto one line that the emitLine below ends: the header, then
      // <versions-list><svc><version>name</version>...</svc></versions-list>, with the service
      // name used as an element name.
      emitPartial(XML_HEADER);
      emitPartial(qb("versions-list"));
      emitPartial(qb(_serviceName));
      for (Version version : versions) {
         emitPartial(qb("version") + version.getName() + qb("/version"));
      }
      emitPartial(qb("/" + _serviceName));
      emitPartial(qb("/versions-list"));
      emitLine();
      endFile();
   }

   private void emitIdListInXmlFile(Iterable<Version> versions, String prefix) {
      beginFile(_servicePath + prefix + VERSIONS_ID_LIST_XML_FILE);
      emitPartial(XML_HEADER + "<namespaces version=\"1.0\">");
      String lastWsdlNamespace = null;
      boolean namespaceSectionOpen = false;
      boolean priorVersionsSectionOpen = false;

      // Consecutive versions that share a WSDL name go into one namespace element: the first
      // supplies the urn: name and its own id, and the rest go under priorVersions. For A and B on
      // ns1 and C on ns2, this gives namespace urn:ns1 with version A and priorVersions B, then
      // namespace urn:ns2 with version C. Only the previous name is compared, so a name that
      // reappears later opens a second namespace element.
      for (Version version : versions) {
         if (!version.getWsdlName().equals(lastWsdlNamespace)) {
            emitClosePriorVersionsSection(priorVersionsSectionOpen);
            // Reset so that the next namespace opens its own priorVersions element.
            priorVersionsSectionOpen = false;

            emitCloseNamespaceSection(namespaceSectionOpen);

            lastWsdlNamespace = version.getWsdlName();

            emitPartial(qb("namespace"));
            emitVersionNameSection(version);
            emitVersionIdSection(version);

            namespaceSectionOpen = true;
         } else {
            if (!priorVersionsSectionOpen) {
               emitPartial(qb("priorVersions"));
               priorVersionsSectionOpen = true;
            }
            emitVersionIdSection(version);
         }
      }
      // Close whatever the last group left open, priorVersions before namespace, so the nesting
      // stays valid.
      emitClosePriorVersionsSection(priorVersionsSectionOpen);
      emitCloseNamespaceSection(namespaceSectionOpen);
      emitPartial("</namespaces>");
      emitLine();
      endFile();
   }

   private void emitCloseNamespaceSection(boolean namespaceSectionOpen) {
      if (namespaceSectionOpen) {
         emitPartial(qb("/namespace"));
      }
   }

   private void emitClosePriorVersionsSection(boolean priorVersionsSectionOpen) {
      if (priorVersionsSectionOpen) {
         emitPartial(qb("/priorVersions"));
      }
   }

   private void emitVersionNameSection(Version version) {
      emitPartial(qb("name") + "urn:" + version.getWsdlName() + qb("/name"));
   }

   private void emitVersionIdSection(Version version) {
      emitPartial(qb("version") + version.getVersionId() + qb("/version"));
   }

   private void emitVersionNameInStringFile(Version version, String prefix) {
      beginFile(_servicePath + prefix + VERSION_NAME_STRING_FILE);
      emitLine(qq(version.getName()));
      endFile();
   }

   private void emitVersionIdInStringFile(Version version, String prefix) {
      beginFile(_servicePath + prefix + VERSION_ID_STRING_FILE);
      emitLine(qq(version.getVersionId()));
      endFile();
   }

   // Emit additional directories other than newest, public, oldest.
   private final String[] InternalVersionDirs = {
       STABLE_DIR,
   };
}
