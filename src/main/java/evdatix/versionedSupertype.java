package evdatix;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One entry of @versionedSupertypes: the base class of a data class in the given version.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface versionedSupertype {
   // Empty @Target: usable only as an entry of @versionedSupertypes, never on declarations.
   Class<? extends Annotation> version();
   Class<?> baseClass();
}
