package vim.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Version 6.7.1, the one sms version13 builds on.
 */
@compatible(version12.class)
@versionId("6.7.1")
@Documented
@wsdlName("vim25")
public @interface version13 {}
