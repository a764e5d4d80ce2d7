package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a declaration as undocumented, hidden when undocumented declarations are hidden.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface undocumented {}
