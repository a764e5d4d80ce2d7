package evdatix;

/**
 *Feature toggle annotation.
 *Carries the feature's name, its maturity level, the branch the toggle is defined in
 *and its bcp count (-1 unless given).
 */
public @interface featureSpec {
   String name();
   MaturityLevel maturity();
   String homeBranch();
   /**
    * The value -1 marks a bcp count that was not given.
    */
   int bcpCount() default -1;
}
