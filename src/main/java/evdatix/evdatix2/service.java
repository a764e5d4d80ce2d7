package evdatix.evdatix2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an interface as a service object bound to the given REST resource.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface service {
   /**
    * REST resource the interface binds to; must always be given explicitly.
    */
   String resource();
}
