package evdatix;

/**
 * Root of the faults any operation may raise, at version0.
 */
@wsdlName("RuntimeFault")
public class RuntimeFault extends RuntimeException {}
