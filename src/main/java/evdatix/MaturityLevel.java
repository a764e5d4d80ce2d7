package evdatix;

/**
 * Maturity level of a feature or version.
 */
public enum MaturityLevel {
   /**
    * Declaration order sets each ordinal, so reordering changes ordinal and compareTo results.
    */
   RELEASED,
   PROPOSED,
   CHANGING,
   LEGACY
}
