package evdatix;

/**
 * Root of the faults a method declares, at version0.
 */
@wsdlName("MethodFault")
public class MethodFault extends Exception {}
