package b2btest.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.displayName;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * VCDB EVDATIX B2B Test API 1.0 namespace: b2btest
 */
@compatible(value = evdatix.query.version.version1.class)
@versionId(value = "1.0")
@displayName(value = "VCDB EVDATIX B2B Test API 1.0")
@Documented
@wsdlName(value = "b2btest35")
public @interface version1 {}
