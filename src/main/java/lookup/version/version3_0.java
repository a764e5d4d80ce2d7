package lookup.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.displayName;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Lookup service API namespace: lookup
 */
@compatible(value = version2.class)
@versionId(value = "3.0")
@displayName(value = "Lookup Service API 3.0")
@Documented
@wsdlName(value = "lookup")
public @interface version3_0 {}
