package pbm.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * PBM service namespace: pbm
 */
@versionId(value = "6.7")
@compatible(value = { vim.version.version12.class, version11.class })
@Documented
@wsdlName(value = "pbm")
public @interface version12 {}
