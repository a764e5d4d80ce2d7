package evdatix;

/**
 * Built-in scalar type: a URI.
 */
public class URI {}
