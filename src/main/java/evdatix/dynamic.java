package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a data class as dynamic: it carries the dynamic property of DynamicData.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface dynamic {}
