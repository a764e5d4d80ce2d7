package evdatix;

/**
 * Root of all data objects, at version0.
 */
@wsdlName("DataObject")
public class DataObject {}
