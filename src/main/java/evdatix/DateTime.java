package evdatix;

/**
 * Built-in scalar type: a date and time.
 */
public class DateTime {}
