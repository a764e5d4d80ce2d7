package vim.vsandp.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * vSAN DP version10, on vim version12.
 */
@compatible(vim.version.version12.class)
@versionId("version10")
@Documented
@wsdlName("vsandp")
public @interface version10 {}
