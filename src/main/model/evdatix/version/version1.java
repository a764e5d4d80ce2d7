package evdatix.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Core version 1.
 */
@compatible(version0.class)
@versionId("version1")
@Documented
@wsdlName("evdatix")
public @interface version1 {}
