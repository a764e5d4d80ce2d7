package vim.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Version 6.7, the one pbm version12 builds on.
 */
@compatible(version10.class)
@versionId("6.7")
@Documented
@wsdlName("vim25")
public @interface version12 {}
