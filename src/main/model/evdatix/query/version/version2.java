package evdatix.query.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Query service version 2.
 */
@compatible(version1.class)
@versionId("version2")
@Documented
@wsdlName("query")
public @interface version2 {}
