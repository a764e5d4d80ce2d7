package sms.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * SMS version 6.7, on vim version12.
 */
@compatible(vim.version.version12.class)
@versionId("6.7")
@Documented
@wsdlName("sms")
public @interface version12 {}
