package lookup.version;

import java.lang.annotation.Documented;

import evdatix.versionId;
import evdatix.wsdlName;

/**
 * The first lookup version.
 */
@versionId("version1")
@Documented
@wsdlName("lookup")
public @interface version1 {}
