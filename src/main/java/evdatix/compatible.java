package evdatix;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Lists the direct parents of a version.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface compatible {
   Class<? extends Annotation>[] value();
}
