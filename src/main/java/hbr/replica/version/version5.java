package hbr.replica.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Host based replication server version5, on query version4.
 */
@compatible(evdatix.query.version.version4.class)
@versionId("version5")
@Documented
@wsdlName("hbrsrv")
public @interface version5 {}
