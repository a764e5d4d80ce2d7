package evdatix;

/**
 * Built-in scalar type: binary data.
 */
public class Binary {}
