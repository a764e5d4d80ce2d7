package evdatix;

/**
 * Root of all managed objects, at version0; its schema name is EvdatixManagedObject.
 */
public interface ManagedObject {}
