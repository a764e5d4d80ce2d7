package pbm.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * PBM version11, on vim version10.
 */
@compatible(vim.version.version10.class)
@versionId("version11")
@Documented
@wsdlName("pbm")
public @interface version11 {}
