package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method as multibody.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface multibody {}
