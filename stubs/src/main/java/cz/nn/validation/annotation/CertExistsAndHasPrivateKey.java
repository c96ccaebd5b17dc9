// Stand-in for the maker's absent validation library, written from its callers in this project.
package cz.nn.validation.annotation;

import cz.nn.validation.validator.CertExistsAndHasPrivateKeyValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value is the id of a stored certificate (x509_certs) whose private key is stored too;
 * null is valid only with required = false.
 */
@Documented
@Constraint(validatedBy = CertExistsAndHasPrivateKeyValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface CertExistsAndHasPrivateKey {

    String message() default "Certificate does not exist or has no private key";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    boolean required() default true;
}
