package lookup.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Follows lookup version1_5.
 */
@compatible(version1_5.class)
@versionId("version2")
@Documented
@wsdlName("lookup")
public @interface version2 {}
