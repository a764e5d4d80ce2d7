package evdatix.version;

import java.lang.annotation.Documented;

import evdatix.versionId;
import evdatix.wsdlName;

/**
 * The root of all versions.
 */
@versionId("version0")
@Documented
@wsdlName("evdatix")
public @interface version0 {}
