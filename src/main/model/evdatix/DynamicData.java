package evdatix;

/**
 * Base of every data class that extends Object, at version0.
 */
@wsdlName("DynamicData")
public class DynamicData {
   // Declared first, so that it holds the property slot 0 that @dynamic classes reserve for it.
   /**
    * Skipped as dynamic so that runs skipping dynamic data find it in the digest list.
    */
   @optional
   @skip(skip.reason.dynamic)
   public DynamicProperty[] dynamicProperty;

   /**
    * Optional, and declared after dynamicProperty so slot 0 stays reserved for it.
    */
   @optional
   public String dynamicType;
}
