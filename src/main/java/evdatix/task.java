package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a managed method as a task.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface task {}
