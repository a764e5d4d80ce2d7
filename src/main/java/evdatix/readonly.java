package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a managed method as a read-only property.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface readonly {}
