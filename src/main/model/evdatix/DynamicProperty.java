package evdatix;

/**
 * A named property value of a dynamic data object, at version0.
 */
@wsdlName("DynamicProperty")
public class DynamicProperty {
   /**
    * Both fields are required; name identifies the value held in val.
    */
   public String name;
   public Any val;
}
