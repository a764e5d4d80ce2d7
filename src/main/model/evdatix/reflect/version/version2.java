package evdatix.reflect.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Reflect service version 2.
 */
@compatible(version1.class)
@versionId("version2")
@Documented
@wsdlName("reflect")
public @interface version2 {}
