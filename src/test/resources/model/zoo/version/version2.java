package zoo.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Compatible with version1.
 */
@compatible(version1.class)
@versionId("2.0")
@Documented
@wsdlName("zoo")
public @interface version2 {}
