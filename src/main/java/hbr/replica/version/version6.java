package hbr.replica.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.query.version.version4;
import evdatix.supportsManagedObjectsOf;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Host based replication server API 7.0 namespace: hbrsrv
 */
@compatible(value = { version5.class, version4.class })
@versionId(value = "7.0")
@Documented
@supportsManagedObjectsOf(value = "query")
@wsdlName(value = "hbrsrv")
public @interface version6 {}
