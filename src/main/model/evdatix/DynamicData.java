package evdatix;

/**
 * Base of every data class that extends Object, at version0.
 */
@wsdlName("DynamicData")
public class DynamicData {
   @optional
   public String dynamicType;

   /**
    * Skipped as dynamic so that runs skipping dynamic data find it in the digest list.
    */
   @optional
   @skip(skip.reason.dynamic)
   public DynamicProperty[] dynamicProperty;
}
