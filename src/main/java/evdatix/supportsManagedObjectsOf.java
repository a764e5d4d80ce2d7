package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the services whose managed objects a version supports.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface supportsManagedObjectsOf {
   /**
    * Holds service names; an empty array names no services at all.
    */
   String[] value();
}
