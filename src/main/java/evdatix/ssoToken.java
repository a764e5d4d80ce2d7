package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an operation that needs an SSO token of the given type.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ssoToken {
   /**
    * Required with no default, so every use must pick one token type.
    */
   TokenType tokenType();

   /**
    * The token types; each has a security policy in the WSDL.
    */
   enum TokenType {
      SAML20_HOK,
      SAML20_Bearer,
      SAML20_ALL
   }
}
