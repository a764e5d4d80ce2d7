/*
 * Holds an immutable record of a feature's maturity level, home branch and BCP count, set once by
 * the package-private constructor and read back through three getters, so the values never change
 * after construction.
 */
import evdatix.MaturityLevel;

/**
 * Describes a feature: maturity level, home branch and BCP count.
 */
class FeatureDescription {
   // -----------------------------------------------------------------------
   // Constants
   // -----------------------------------------------------------------------
   /** Maturity level */
   private final MaturityLevel _maturityLevel;

   /** Home branch */
   private final String _homeBranch;

   /** BCP count */
   private final int    _bcpCount;

   // -----------------------------------------------------------------------
   // Constructor
   // -----------------------------------------------------------------------
   FeatureDescription(MaturityLevel level, String branch, int bcp) {
      // Arguments are stored as given without checks, so a null level or branch, or a negative
      // count, reaches the getters unchanged.
      _maturityLevel = level;
      _homeBranch = branch;
      _bcpCount = bcp;
   }

   // -----------------------------------------------------------------------
   // Getter
   // -----------------------------------------------------------------------
   public MaturityLevel getMaturityLevel() { return _maturityLevel; }
   public String getHomeBranch() { return _homeBranch; }
   public int getBcpCount() { return _bcpCount; }
}
