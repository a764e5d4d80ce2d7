package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One entry of @subprivileges: the privilege a method needs on the named subclass.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface subprivilege {
   // Empty @Target: usable only nested inside @subprivileges, never on declarations.
   String className();
   String privilegeId();
}
