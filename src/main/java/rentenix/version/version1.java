package rentenix.version;

import java.lang.annotation.Documented;

import evdatix.versionId;

/**
 * The first rentenix version; like dev it has no WSDL name.
 */
@versionId("version1")
@Documented
public @interface version1 {}
