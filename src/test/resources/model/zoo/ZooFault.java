package zoo;

import evdatix.MethodFault;
import zoo.version.version1;

/**
 * Thrown when an animal cannot be fed.
 */
@version1
public class ZooFault extends MethodFault {
   /**
    * ZooFault is throwable through MethodFault, since Cage.feed declares it in its throws clause.
    */
   public String reason;
}
