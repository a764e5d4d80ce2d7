package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a property or method as a link: a reference carried as a string.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface link {}
