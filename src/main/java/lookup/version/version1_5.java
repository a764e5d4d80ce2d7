package lookup.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.displayName;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Lookup service API namespace: lookup
 */
@compatible(value = version1.class)
@versionId(value = "version1_5")
@displayName(value = "Lookup Service API 1.5")
@Documented
@wsdlName(value = "lookup")
public @interface version1_5 {}
