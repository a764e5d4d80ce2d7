package sso.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Single Sign-On 2.5 namespace: sso
 */
@versionId(value = "version2_5")
@compatible(value = version2.class)
@Documented
@wsdlName(value = "sso")
public @interface version2_5 {}
