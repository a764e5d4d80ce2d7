package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Lists the base classes of a data class per version.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface versionedSupertypes {
   /**
    * Each entry pairs a version annotation type with that version's base class.
    */
   versionedSupertype[] value();
}
