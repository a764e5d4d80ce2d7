package lookup.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.displayName;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Lookup service API namespace: lookup
 */
@compatible(value = version3_0.class)
@versionId(value = "4.0")
@displayName(value = "Lookup Service API 4.0")
@Documented
@wsdlName(value = "lookup")
public @interface version4_0 {}
