package evdatix.query.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Query service version 4.
 */
@compatible(version2.class)
@versionId("version4")
@Documented
@wsdlName("query")
public @interface version4 {}
