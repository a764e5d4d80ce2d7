package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an enum as named constants, which may not be used as a member type.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface constants {}
