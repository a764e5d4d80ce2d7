package vim.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Follows vim version5.
 */
@compatible(version5.class)
@versionId("version6")
@Documented
@wsdlName("vim25")
public @interface version6 {}
