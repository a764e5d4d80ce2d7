package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a data property as linkable: its type is a data object with a String key.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface linkable {}
