package zoo;

import zoo.version.version1;
import zoo.version.version2;

/**
 * The kinds of animal a zoo keeps.
 */
@version1
public enum Species {
   lion,
   tiger,
   /**
    * bear is a version2 constant, while lion and tiger are version1.
    */
   @version2 bear
}
