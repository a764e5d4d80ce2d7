package telnetix.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Version 6.7.1, on vim version13.
 */
@compatible(vim.version.version13.class)
@versionId("6.7.1")
@Documented
@wsdlName("vpxa3")
public @interface version13 {}
