package evdatix;

/**
 * Built-in scalar type: any value.
 */
public class Any {}
