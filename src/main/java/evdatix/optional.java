package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a property, parameter or result as optional.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface optional {}
