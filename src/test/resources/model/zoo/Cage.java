package zoo;

import evdatix.optional;
import evdatix.privilege;
import evdatix.readonly;
import zoo.version.version1;
import zoo.version.version2;

/**
 * A cage that holds animals.
 */
@version1
public interface Cage {
   /**
    * The animals in the cage.
    */
   @readonly @optional @privilege("Zoo.View") Animal[] animals();

   /**
    * Feeds an animal.
    * @param animal the animal to feed
    * @param food what to feed it
    */
   @privilege("Zoo.Feed") void feed(Animal animal, @optional String food) throws ZooFault;

   /**
    * Counts the animals of a kind.
    */
   @version2 @privilege("Zoo.View") int count(Species species);
}
