package telnetix.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.versionId;
import evdatix.wsdlName;

/**
 * Version 6.7.2 spans vim, nfc and telnetix version14 and 13, under vpxa3.
 */
@versionId("6.7.2")
@compatible({
   vim.version.version14.class,
   nfc.version.version14.class,
   version13.class
})
@Documented
@wsdlName("vpxa3")
public @interface version14 {}
