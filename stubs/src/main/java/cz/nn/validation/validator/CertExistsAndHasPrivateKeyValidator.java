// Stand-in for the maker's absent validation library, written from its callers in this project.
package cz.nn.validation.validator;

import cz.nn.validation.annotation.CertExistsAndHasPrivateKey;

import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Checks that the x509_certs row exists and its private key is stored too (haskey).
 */
public class CertExistsAndHasPrivateKeyValidator implements ConstraintValidator<CertExistsAndHasPrivateKey, Integer> {

    private CertExistsAndHasPrivateKey constraintAnnotation;

    @Autowired
    private NamedParameterJdbcTemplate jdbc;

    @Override
    public void initialize(CertExistsAndHasPrivateKey constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
    }

    @Override
    public boolean isValid(Integer value, ConstraintValidatorContext context) {
        if (value == null) {
            return !constraintAnnotation.required();
        }
        List<Boolean> hasKey = jdbc.queryForList("select haskey from x509_certs where id = :id",
                new MapSqlParameterSource("id", value), Boolean.class);
        return !hasKey.isEmpty() && Boolean.TRUE.equals(hasKey.get(0));
    }
}
