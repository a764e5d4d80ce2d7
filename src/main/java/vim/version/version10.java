/*
 * Documented marker annotation for vSphere API 6.0 under vim25.
 */
package vim.version;

import java.lang.annotation.Documented;

import evdatix.compatible;
import evdatix.displayName;
import evdatix.versionId;
import evdatix.wsdlName;

@compatible({
   // Fully qualified, unlike version9, which resolves within vim.version.
   evdatix.reflect.version.version2.class,
   version9.class
})
@displayName("vSphere API 6.0")
@versionId("6.0")
@Documented
@wsdlName("vim25")
public @interface version10 {}
