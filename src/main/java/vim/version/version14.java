package vim.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Version 6.7.2, the one telnetix version14 builds on.
 */
@compatible(version13.class)
@versionId("6.7.2")
@Documented
@wsdlName("vim25")
public @interface version14 {}
