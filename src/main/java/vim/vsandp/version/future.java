/*
 * Marker annotation for the vSAN DP Future API under vsandp.
 */
package vim.vsandp.version;

import java.lang.annotation.Documented;

import vim.version.version13;

import evdatix.compatible;
import evdatix.displayName;
import evdatix.versionId;
import evdatix.wsdlName;

@compatible({
   // Not imported, so this resolves to vim.vsandp.version.version10, not vim.version's.
   version10.class,
   version13.class
})
@displayName("vSAN DP Future API")
@versionId("future")
@Documented
@wsdlName("vsandp")
public @interface future {}
