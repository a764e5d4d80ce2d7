/*
 * Documented marker annotation for version id "dev", naming version1 as compatible.
 */
package rentenix.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;

@compatible(version1.class)
@versionId("dev")
@Documented
public @interface dev {}
