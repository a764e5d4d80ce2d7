package evdatix;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a declaration as internal before the given version.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface internalBefore {
   /**
    * The default, Annotation.class, stands for no version and is rejected by the readers.
    */
   Class<? extends Annotation> value() default Annotation.class;
}
