package zoo;

import evdatix.optional;
import zoo.version.version1;
import zoo.version.version2;

/**
 * An animal of the zoo.
 */
@version1
public class Animal {
   /**
    * A label on the animal.
    */
   @version1
   public static class Tag {
      public String label;
   }

   public String name;
   public Species species;
   @optional public int[] weights;
   @optional public Tag tag;
   /**
    * keeper only comes in with version2, which is marked compatible with version1.
    */
   @version2 @optional public String keeper;
}
