package evdatix.evdatix2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Gives the REST binding name of a managed method, parameter or data field.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface resource {
   /**
    * REST binding name; required, as this element has no default.
    */
   String value();
}
