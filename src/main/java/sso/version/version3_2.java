package sso.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Single Sign-On 3.2 namespace: sso
 */
@versionId(value = "version3_2")
@compatible(value = version3_1.class)
@Documented
@wsdlName(value = "sso")
public @interface version3_2 {}
