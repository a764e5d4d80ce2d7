package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Tags a declaration as belonging to the named feature under development.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface feature {
   /**
    * Feature name; declarations carrying the same value belong to one feature.
    */
   String value();
}
