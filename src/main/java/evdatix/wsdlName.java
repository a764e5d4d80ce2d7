package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Gives the WSDL name of a type, package, operation or version.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface wsdlName {
   /**
    * Many versions share one name, e.g. every vim version uses "vim25".
    */
   String value();
}
