package evdatix.query.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Query service version 1.
 */
@compatible(evdatix.version.version1.class)
@versionId("version1")
@Documented
@wsdlName("query")
public @interface version1 {}
