package vim.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Follows vim version7.
 */
@compatible(version7.class)
@versionId("version9")
@Documented
@wsdlName("vim25")
public @interface version9 {}
