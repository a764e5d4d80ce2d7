import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.TypeDeclaration;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import evdatix.MaturityLevel;
import evdatix.featureSpec;
import evdatix.service;

/**
 * The version under development of a namespace: a version declaration whose nested types carry
 * @featureSpec, one per feature. It is CHANGING; its proposed version stands between it and its
 * declared parents, and its legacy version is its child.
 */
class MetaVersion extends Version {

   MetaVersion(String name, TypeDeclaration decl, AnnotationProcessorEnvironment env) {
      super(name);
      for (TypeDeclaration nested : decl.getNestedTypes()) {
         featureSpec spec = nested.getAnnotation(featureSpec.class);
         if (spec != null) {
            // Both maps are TreeMaps keyed by feature name, so a second @featureSpec with the same
            // name replaces the first in each.
            _features.put(spec.name(), new FeatureDescription(spec.maturity(), spec.homeBranch(),
                                                              spec.bcpCount()));
            // A bcp count of -1 was not given, so the feature has no breaking changes entry.
            if (spec.bcpCount() != -1) {
               _breakingChanges.put(spec.name(), spec.bcpCount());
            }
         }
      }
      // The @service of the nearest enclosing package, as ServiceUtil finds it for a top-level
      // version; null if there is none (ServiceUtil then reports it itself).
      String pn = decl.getPackage().getQualifiedName();
      // Drops one dotted segment per pass, e.g. a.b.version, then a.b, then a, and stops at the
      // empty name; the first package carrying @service wins.
      while (_service == null && !pn.isEmpty()) {
         _service = env.getPackage(pn).getAnnotation(service.class);
         // With no dot left, lastIndexOf gives -1, clamped to 0, so the name becomes empty and the
         // loop ends.
         pn = pn.substring(0, Math.max(pn.lastIndexOf('.'), 0));
      }
   }

   /**
    * True if the version declaration declares features, which makes it a meta version.
    */
   static boolean isMetaVersion(TypeDeclaration decl) {
      for (TypeDeclaration nested : decl.getNestedTypes()) {
         if (nested.getAnnotation(featureSpec.class) != null) {
            return true;
         }
      }
      return false;
   }

   /**
    * Creates the proposed and legacy versions, named <meta>_proposed and <meta>_legacy in the
    * meta's package. They copy the wsdl name, so it must be set first.
    */
   void createDerivedVersions() {
      // Each call builds new derived versions; register in VersionUtil calls it once per meta
      // version.
      _proposedVersion = new DerivedVersion(this, getSimpleName() + "_proposed", Kind.PROPOSED);
      _legacyVersion = new DerivedVersion(this, getSimpleName() + "_legacy", Kind.LEGACY);
   }

   public Kind getKind() {
      return Kind.CHANGING;
   }

   public service getService() { return _service; }

   public Version getProposedVersion() { return _proposedVersion; }

   public Version getLegacyVersion() { return _legacyVersion; }

   /**
    * The maturity level of the feature, or null for an unknown feature.
    */
   public MaturityLevel getFeatureMaturity(String feature) {
      FeatureDescription desc = _features.get(feature);
      return desc != null ? desc.getMaturityLevel() : null;
   }

   /**
    * Feature name to bcp count, sorted by name, for the features that give a count.
    */
   public Set<Map.Entry<String, Integer>> getBreakingChanges() {
      // A TreeMap, so entries come in ascending feature-name order.
      return _breakingChanges.entrySet();
   }

   private final Map<String, FeatureDescription> _features =
      new TreeMap<String, FeatureDescription>();
   private final Map<String, Integer> _breakingChanges = new TreeMap<String, Integer>();
   private service _service = null;
   private Version _proposedVersion = null;
   private Version _legacyVersion = null;
}
