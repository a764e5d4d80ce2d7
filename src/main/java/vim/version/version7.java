/*
 * Documented marker annotation for vSphere API 5.0, id "5.0", under vim25.
 */
package vim.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.displayName;
import evdatix.supportsManagedObjectsOf;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * The query and reflect entries match the two names given in supportsManagedObjectsOf.
 */
@compatible({
   version6.class,
   evdatix.query.version.version4.class,
   evdatix.reflect.version.version1.class
})
@supportsManagedObjectsOf({"query", "reflect"})
@displayName("vSphere API 5.0")
@versionId("5.0")
@Documented
@wsdlName("vim25")
public @interface version7 {}
