package evdatix.evdatix2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a data class as a resource model bound to the given REST resource.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface model {
   /**
    * Name of the bound REST resource; required, since it has no default.
    */
   String resource();
}
