package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an interface as a managed object.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface managed {}
