package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a data field as silent.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface silent {}
