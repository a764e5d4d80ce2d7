/*
 * Documented marker annotation for vSphere API 6.7.3 under vim25.
 */
package vim.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.displayName;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * version14 here resolves to vim.version's own, not telnetix's.
 */
@displayName("vSphere API 6.7.3")
@versionId("6.7.3")
@compatible(version14.class)
@Documented
@wsdlName("vim25")
public @interface version15 {}
