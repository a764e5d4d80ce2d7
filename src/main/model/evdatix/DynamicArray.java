package evdatix;

/**
 * An array of values of any type, at version0.
 */
@wsdlName("DynamicArray")
public class DynamicArray {
   /**
    * Marked optional, unlike val, which every DynamicArray must carry.
    */
   @optional
   public String dynamicType;
   public Any[] val;
}
