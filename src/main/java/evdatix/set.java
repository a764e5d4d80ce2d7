package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an array property as a set.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface set {}
