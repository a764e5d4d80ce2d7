package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class as a data object.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface data {}
