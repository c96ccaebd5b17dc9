// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.security;

import java.nio.charset.StandardCharsets;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.util.DigestUtils;

/**
 * Encoder for stored digest hashes (HA1 = md5 hex of "login:realm:password"): encode gives the md5
 * hex of its input, so a raw "login:realm:password" matches its HA1 and a bare password does not.
 * Not a bean by itself; the application's security configuration declares it.
 */
public class DigestHashPasswordEncoder implements PasswordEncoder {

    @Override
    public String encode(CharSequence rawPassword) {
        return DigestUtils.md5DigestAsHex(rawPassword.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        return rawPassword != null && encodedPassword != null && encodedPassword.equalsIgnoreCase(encode(rawPassword));
    }
}
