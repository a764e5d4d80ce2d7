package nfc.version;

import java.lang.annotation.Documented;

import evdatix.versionId;
import evdatix.wsdlName;

/**
 * The first nfc version here.
 */
@versionId("6.0")
@Documented
@wsdlName("nfc")
public @interface version10 {}
