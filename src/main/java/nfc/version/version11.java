package nfc.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Network File Copy service namespace: nfc
 */
@compatible(value = version10.class)
@versionId(value = "6.5")
@Documented
@wsdlName(value = "nfc")
public @interface version11 {}
