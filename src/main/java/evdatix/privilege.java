package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the privilege a method or field needs ("dynamic" on methods: decided by context).
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface privilege {
   /**
    * On methods, the literal "dynamic" means no fixed privilege is named.
    */
   String value();
}
