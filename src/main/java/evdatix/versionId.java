package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Gives the id of a version.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface versionId {
   /**
    * Ids need not be unique across services: vim and sms both use "6.7".
    */
   String value();
}
