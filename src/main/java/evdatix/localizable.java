package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a data field as localizable with the given message id.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface localizable {
   /**
    * Message id used to look up the field's localized text.
    */
   String value();
}
