package zoo.version;

import java.lang.annotation.Documented;

import evdatix.versionId;
import evdatix.wsdlName;

/**
 * The first zoo version.
 */
@versionId("1.0")
@Documented
@wsdlName("zoo")
public @interface version1 {}
