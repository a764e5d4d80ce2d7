package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Lists the privileges a managed method needs per subclass of its interface.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface subprivileges {
   /**
    * One entry per subclass, pairing its className with a privilegeId.
    */
   subprivilege[] value();
}
