package sso.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Follows sso version2_5.
 */
@compatible(version2_5.class)
@versionId("version3")
@Documented
@wsdlName("sso")
public @interface version3 {}
