package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an array property as a map.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface map {}
