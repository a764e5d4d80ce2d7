package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a data field that is skipped for the given reason.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface skip {
   reason value();

   /**
    * Why a field is skipped.
    */
   enum reason {
      /**
       * The only reason; DynamicData.dynamicProperty is skipped with it.
       */
      dynamic
   }
}
