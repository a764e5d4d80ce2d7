package evdatix;

/**
 * A fault with its localized message; members typed MethodFault are carried as this type.
 */
@wsdlName("LocalizedMethodFault")
public class LocalizedMethodFault {
   /**
    * Typed as the base MethodFault, so any declared fault subclass fits.
    */
   public MethodFault fault;
   @optional
   public String localizedMessage;
}
