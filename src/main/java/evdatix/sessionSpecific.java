package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a managed object as session specific.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface sessionSpecific {}
