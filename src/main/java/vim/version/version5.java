/*
 * Documented marker annotation for vSphere API 4.0 under vim25.
 */
package vim.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.displayName;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * version4 resolves within vim.version; the query version is fully qualified.
 */
@compatible({version4.class, evdatix.query.version.version2.class})
@displayName("vSphere API 4.0")
@versionId("4.0")
@Documented
@wsdlName("vim25")
public @interface version5 {}
