package zoo;

import evdatix.DateTime;
import evdatix.dynamic;
import evdatix.optional;
import zoo.version.version1;

/**
 * A bag of food, with properties added at run time.
 */
@version1
@dynamic
public class Bag {
   public String label;
   public int size;
   @optional public DateTime packed;
}
