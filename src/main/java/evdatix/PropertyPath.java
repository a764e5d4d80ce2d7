package evdatix;

/**
 * Built-in scalar type: a property path.
 */
public class PropertyPath {}
