package evdatix.reflect.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Reflect service version 1.
 */
@compatible(evdatix.query.version.version4.class)
@versionId("version1")
@Documented
@wsdlName("reflect")
public @interface version1 {}
