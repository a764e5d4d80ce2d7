package evdatix;

/**
 * Built-in scalar type: the name of a type.
 */
public class TypeName {}
