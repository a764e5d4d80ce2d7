package nfc.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Version 6.7.2, the one telnetix version14 builds on.
 */
@compatible(version11.class)
@versionId("6.7.2")
@Documented
@wsdlName("nfc")
public @interface version14 {}
