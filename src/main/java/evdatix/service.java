package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Puts a package, type or version in the named service with the given namespace.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface service {
   /**
    * Service name, such as "core" or "query"; the namespace is set separately.
    */
   String name();
   String namespace();
}
