package vim.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * The oldest vim version here, on query version1.
 */
@compatible(evdatix.query.version.version1.class)
@versionId("version4")
@Documented
@wsdlName("vim25")
public @interface version4 {}
