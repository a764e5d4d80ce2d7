package evdatix;

/**
 * Built-in scalar type: the name of a method.
 */
public class MethodName {}
