package sms.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.displayName;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * SMS API 6.7.1 namespace: sms
 */
@versionId(value = "6.7.1")
@displayName(value = "SMS API 6.7.1")
@compatible(value = { vim.version.version13.class, version12.class })
@Documented
@wsdlName(value = "sms")
public @interface version13 {}
