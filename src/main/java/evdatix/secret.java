package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a String property or parameter as secret.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface secret {}
