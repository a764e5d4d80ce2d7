import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.MirroredTypesException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import evdatix.MaturityLevel;
import evdatix.compatible;
import evdatix.displayName;
import evdatix.supportsManagedObjectsOf;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * The registry of versions: the version declarations (top-level annotation types in packages
 * ending in ".version") and the versions they name through @compatible, their parent graph, and
 * the current and filtered target versions. Everything but the task flag is rebuilt by init.
 */
class VersionUtil {

   /**
    * The NEWEST, STABLE, PUBLIC and OLDEST versions of the enumerated chain, in that order.
    */
   static class VersionsPack implements Iterable<VersionsPack.Pair> {

      static class Pair {
         final String label;
         final Version version;

         Pair(String label, Version version) {
            this.label = label;
            this.version = version;
         }
      }

      Version publicVersion;

      /**
       * Chooses as VersionsEmitter does: stable skips a changing newest unless it is the only
       * version, public is the first released version from stable on (the oldest if there is none).
       */
      VersionsPack(List<Version> versions) {
         int last = versions.size()-1;
         // Stable is index 1 only when the newest is CHANGING and a second version exists; a
         // one-element list gives 0. The list must not be empty.
         int stable = versions.get(0).getKind() == Version.Kind.CHANGING && last > 0 ? 1 : 0;
         int pub = stable;
         // Stops at the oldest even if it is not RELEASED. E.g. kinds CHANGING, CHANGING, RELEASED
         // give stable 1 and public 2.
         while (pub < last && versions.get(pub).getKind() != Version.Kind.RELEASED) {
            pub++;
         }
         publicVersion = versions.get(pub);
         _pairs.add(new Pair("NEWEST", versions.get(0)));
         _pairs.add(new Pair("STABLE", versions.get(stable)));
         _pairs.add(new Pair("PUBLIC", publicVersion));
         _pairs.add(new Pair("OLDEST", versions.get(last)));
      }

      public Iterator<Pair> iterator() {
         return _pairs.iterator();
      }

      private final List<Pair> _pairs = new ArrayList<Pair>();
   }

   static void init(AnnotationProcessorEnvironment env, Map<String, String> options,
                    Set<String> defaultVersions, String verTarget) {
      // No -Aversions-* option concerns the versions themselves, so options is not read.
      _env = env;
      // Fresh maps on every init, so a second run keeps nothing from the first.
      _versions = new HashMap<String, Version>();
      _directParents = new HashMap<Version, Set<Version>>();
      _metaVersions = new HashMap<String, MetaVersion>();
      for (TypeDeclaration decl : env.getTypeDeclarations()) {
         // Only top-level annotation types (no declaring type) in packages ending in the version
         // suffix are declarations; register also adds the parents they name.
         if (decl instanceof AnnotationTypeDeclaration && decl.getDeclaringType() == null
             && decl.getPackage().getQualifiedName().endsWith(Version.VERSION_SUFFIX)) {
            register(decl.getQualifiedName());
         }
      }
      // version0 is the root of all: every other version without parents gets it as its parent.
      Version version0 = register(VERSION0);
      for (Map.Entry<Version, Set<Version>> e : _directParents.entrySet()) {
         // version0 itself stays without parents, so it is the single root; a proposed version
         // with no declared parents gets it too.
         if (e.getKey() != version0 && e.getValue().isEmpty()) {
            e.getValue().add(version0);
         }
      }

      _ancestors = new HashMap<Version, Set<Version>>();
      for (Version version : _directParents.keySet()) {
         Set<Version> ancestors = new HashSet<Version>();
         // Each set includes the version itself; addAncestors stops at versions already in the
         // set, so a cycle in @compatible still ends.
         addAncestors(version, ancestors);
         _ancestors.put(version, ancestors);
      }
      // The comparator needs the ancestor sets, so the parent sets are sorted only now.
      for (Map.Entry<Version, Set<Version>> e : _directParents.entrySet()) {
         // Re-sorted into TreeSets so iteration runs oldest first; getNamespaceParent relies on
         // this to end on the newest.
         Set<Version> sorted = new TreeSet<Version>(VERSION_COMPARATOR);
         sorted.addAll(e.getValue());
         e.setValue(sorted);
      }
      _sortedVersions = new ArrayList<Version>(_versions.values());
      Collections.sort(_sortedVersions, VERSION_COMPARATOR);

      _defaultVersions = new HashSet<Version>();
      for (String name : defaultVersions) {
         // An unknown name throws, naming the option that gave it.
         _defaultVersions.add(resolve(name, "-Aver-is-default"));
      }

      if (verTarget != null) {
         _filteredVersion = resolve(verTarget, "-Aver-target");
      } else {
         // Without -Aver-target both targets are the newest version (most ancestors, then greatest
         // name) outside the base namespaces evdatix.*, unless there is no other.
         _filteredVersion = _sortedVersions.get(_sortedVersions.size()-1);
         // Ascending order, so the last version outside evdatix wins; if all are in evdatix, the
         // overall newest stays.
         for (Version version : _sortedVersions) {
            String ns = version.getNamespace();
            if (!ns.equals("evdatix") && !ns.startsWith("evdatix.")) {
               _filteredVersion = version;
            }
         }
      }
      _targetVersion = _filteredVersion;

      // The filtered target's namespace chain, newest first; a legacy target starts at its meta
      // version. It stops above a default version (CppInterfaceEmitter appends that one itself)
      // unless the chain starts there. Moves of the current target leave it and the pack unchanged.
      _enumeratedVersions = new ArrayList<Version>();
      Version version = _filteredVersion.getKind() == Version.Kind.LEGACY
                        ? getNamespaceParent(_filteredVersion) : _filteredVersion;
      // Ends at a version with no parent in the namespace, at a repeat, or at a default version
      // reached after the first.
      while (version != null && !_enumeratedVersions.contains(version)
             && (_enumeratedVersions.isEmpty() || !_defaultVersions.contains(version))) {
         _enumeratedVersions.add(version);
         version = getNamespaceParent(version);
      }
      // Needs at least one enumerated version, as VersionsPack reads index 0.
      _versionsPack = new VersionsPack(_enumeratedVersions);
   }

   /**
    * Registers the version of that name, its parents first, and returns it.
    */
   private static Version register(String name) {
      Version version = _versions.get(name);
      if (version != null) {
         return version;
      }
      TypeDeclaration decl = _env.getTypeDeclaration(name);
      if (decl == null) {
         throw new RuntimeException("Unknown version " + name);
      }
      version = MetaVersion.isMetaVersion(decl) ? new MetaVersion(name, decl, _env)
                                                : new Version(name);
      // Stored before its parents are registered, so a @compatible cycle returns this version
      // instead of recursing without end.
      _versions.put(name, version);
      wsdlName wsdl = decl.getAnnotation(wsdlName.class);
      version.setWsdlName(wsdl != null ? wsdl.value() : null);
      versionId id = decl.getAnnotation(versionId.class);
      version.setVersionId(id != null ? id.value() : null);
      displayName display = decl.getAnnotation(displayName.class);
      version.setDisplayName(display != null ? display.value() : null);
      version.setSupportedMO(decl.getAnnotation(supportsManagedObjectsOf.class));

      Set<Version> parents = new HashSet<Version>();
      compatible compat = decl.getAnnotation(compatible.class);
      if (compat != null) {
         try {
            // In apt, reading a Class[] annotation member throws MirroredTypesException; the
            // parent names come from the exception.
            compat.value();  // throws MirroredTypesException
         } catch (MirroredTypesException e) {
            for (String parentName : e.getQualifiedNames()) {
               parents.add(register(parentName));
            }
         }
      }
      // A meta version's declared parents go to its proposed version, which becomes its only
      // parent; its legacy version is its child.
      if (version instanceof MetaVersion) {
         MetaVersion meta = (MetaVersion) version;
         meta.createDerivedVersions();
         Version proposed = meta.getProposedVersion();
         Version legacy = meta.getLegacyVersion();
         // Resulting chain: declared parents, then proposed, then the meta version, then legacy,
         // each the parent of the next.
         _versions.put(proposed.getName(), proposed);
         _directParents.put(proposed, parents);
         _versions.put(legacy.getName(), legacy);
         _directParents.put(legacy, new HashSet<Version>(Collections.singleton(meta)));
         parents = new HashSet<Version>(Collections.singleton(proposed));
         // Keyed by namespace; a second meta version in the same namespace replaces the first
         // here.
         _metaVersions.put(meta.getNamespace(), meta);
      }
      _directParents.put(version, parents);
      return version;
   }

   private static void addAncestors(Version version, Set<Version> ancestors) {
      if (ancestors.add(version)) {
         for (Version parent : _directParents.get(version)) {
            addAncestors(parent, ancestors);
         }
      }
   }

   private static Version resolve(String name, String option) {
      Version version = getVersion(name);
      if (version == null) {
         throw new RuntimeException("Unknown version " + name + " given by " + option);
      }
      return version;
   }

   /**
    * The version of that name, or null if there is none.
    */
   static Version getVersion(String name) {
      return _versions.get(name);
   }

   /**
    * True for the binary name of a version; versions are top-level, so it is their name.
    */
   static boolean isVersion(String name) {
      return _versions.containsKey(name);
   }

   static boolean isVersion(Version version) {
      return _ancestors.containsKey(version);
   }

   /**
    * All versions, oldest first in the order of getVersionComparator.
    */
   static Collection<Version> getVersions() {
      return _sortedVersions;
   }

   /**
    * The filtered target's namespace chain, newest first, above any default version.
    */
   static ArrayList<Version> enumerateVersions() {
      // Returns a copy, so callers may change it without altering the chain.
      return new ArrayList<Version>(_enumeratedVersions);
   }

   static Version getTargetVersion() {
      return _targetVersion;
   }

   static void moveToTargetVersion(Version version) {
      _targetVersion = version;
   }

   static void moveToFilteredVersion() {
      _targetVersion = _filteredVersion;
   }

   /**
    * The newest direct parent in the same namespace, or null if there is none.
    */
   static Version getNamespaceParent(Version version) {
      Version parent = null;
      // Parent sets are sorted oldest first after init, so the last match is the newest.
      for (Version p : _directParents.get(version)) {
         if (p.getNamespace().equals(version.getNamespace())) {
            parent = p;
         }
      }
      return parent;
   }

   /**
    * True if ancestor is version itself or reachable through @compatible; false for null.
    */
   static boolean isAncestor(Version version, Version ancestor) {
      // Reflexive: the ancestor set of a version contains the version.
      return version != null && _ancestors.get(version).contains(ancestor);
   }

   static boolean isAncestorTargetVersion(Version version) {
      return isAncestor(_targetVersion, version);
   }

   static boolean isAncestorTargetVersion(String name) {
      return isAncestor(_targetVersion, getVersion(name));
   }

   static Set<Version> getDirectParents(Version version) {
      return _directParents.get(version);
   }

   static Set<Version> getSortedDirectParents(Version version) {
      return _directParents.get(version);
   }

   static Comparator<? super Version> getVersionComparator() {
      return VERSION_COMPARATOR;
   }

   static boolean isDefault(Version version) {
      return _defaultVersions.contains(version);
   }

   /**
    * True if some other default version descends from version.
    */
   static boolean hasDefaultChild(Version version) {
      for (Version d : _defaultVersions) {
         // Excludes version itself, since isAncestor is true for a version and itself.
         if (d != version && isAncestor(d, version)) {
            return true;
         }
      }
      return false;
   }

   /**
    * The oldest default version of that namespace, or null.
    */
   static Version getDefaultVersion(String namespace) {
      // Oldest first, so the first match is the oldest default.
      for (Version version : _sortedVersions) {
         if (_defaultVersions.contains(version) && version.getNamespace().equals(namespace)) {
            return version;
         }
      }
      return null;
   }

   /**
    * The namespace of the filtered target.
    */
   static String getEvdatixNamespace() {
      return _filteredVersion.getNamespace();
   }

   /**
    * The meta version of the longest namespace that is the name or a dotted prefix of it, or null.
    */
   static MetaVersion getMetaVersion(String name) {
      String prefix = name;
      // E.g. a.b.c tries a.b.c, then a.b, then a, and returns null after a without a match.
      while (true) {
         MetaVersion meta = _metaVersions.get(prefix);
         int p = prefix.lastIndexOf('.');
         if (meta != null || p == -1) {
            return meta;
         }
         prefix = prefix.substring(0, p);
      }
   }

   /**
    * The kind of the newest enumerated version: RELEASED unless the filtered target is a meta
    * version or one derived from it.
    */
   static MaturityLevel getMaturityLevel() {
      // valueOf needs a MaturityLevel constant named like the Kind; otherwise it throws
      // IllegalArgumentException.
      return MaturityLevel.valueOf(_enumeratedVersions.get(0).getKind().name());
   }

   static VersionsPack getVersionsPack() {
      return _versionsPack;
   }

   static void setTwoOperationsForTaskMethod(boolean value) {
      _twoOperationsForTaskMethod = value;
   }

   static boolean getTwoOperationsForTaskMethod() {
      return _twoOperationsForTaskMethod;
   }

   /**
    * Older first: a proper ancestor has fewer ancestors; ties go by name, so distinct versions
    * never compare equal.
    */
   private static final Comparator<Version> VERSION_COMPARATOR = new Comparator<Version>() {
      public int compare(Version a, Version b) {
         // E.g. version0 has one ancestor (itself) and its direct child two, so version0 sorts
         // first.
         int d = _ancestors.get(a).size()-_ancestors.get(b).size();
         // The name tie-break keeps the TreeSets from merging distinct versions with equally many
         // ancestors.
         return d != 0 ? d : a.getName().compareTo(b.getName());
      }
   };

   private static final String VERSION0 = "evdatix.version.version0";

   private static AnnotationProcessorEnvironment _env;
   private static Map<String, Version> _versions;
   private static Map<Version, Set<Version>> _directParents;
   private static Map<Version, Set<Version>> _ancestors;
   private static List<Version> _sortedVersions;
   private static Map<String, MetaVersion> _metaVersions;
   private static Set<Version> _defaultVersions;
   private static Version _filteredVersion;
   private static Version _targetVersion;
   private static ArrayList<Version> _enumeratedVersions;
   private static VersionsPack _versionsPack;
   /**
    * Not reset by init; only setTwoOperationsForTaskMethod changes it.
    */
   private static boolean _twoOperationsForTaskMethod = false;
}
