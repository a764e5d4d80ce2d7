package sso.version;

import java.lang.annotation.Documented;

import evdatix.versionId;
import evdatix.wsdlName;

/**
 * The first sso version.
 */
@versionId("version2")
@Documented
@wsdlName("sso")
public @interface version2 {}
