package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a declaration as internal, hidden from public output.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface internal {}
