// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.encrypt;

import java.nio.charset.StandardCharsets;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.util.DigestUtils;

/**
 * Password hashes.
 */
public final class EncryptUtils {

    private EncryptUtils() {
    }

    /**
     * HTTP digest HA1: lower-case hex md5 of "login:realm:password".
     */
    public static String getDigestHash(String login, String realm, String password) {
        return DigestUtils.md5DigestAsHex((login + ":" + realm + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * BCrypt hash of the password.
     */
    public static String encodePassword(String password) {
        return new BCryptPasswordEncoder().encode(password);
    }
}
