package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Tags a declaration as belonging to the legacy version.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface legacy {}
