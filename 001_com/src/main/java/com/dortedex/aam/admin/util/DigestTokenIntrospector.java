/*
 * Authenticates an HTTP Digest Authorization header and turns it into a Spring Security token.
 * introspect checks the "Digest " prefix and parses the parameters into a DigestData. It then
 * validates them and the server-signed nonce without touching any password. Only after that does
 * it load the user through the injected WebUserService, recompute the expected response and
 * compare it with the client's. Failures surface as BadCredentialsException, or as
 * NonceExpiredException for a correct response carrying an old nonce; a new DigestData is built on
 * every call, so no request state is shared.
 */
package com.dortedex.aam.admin.util;

import cz.nn.common.spring.web.security.service.WebUserService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.message.FormattedMessage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.www.NonceExpiredException;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;

@Component
public class DigestTokenIntrospector {

    /**
     * The realm a client must echo back exactly; any other value is rejected in validateAndDecode.
     */
    public static final String ENTRY_POINT_REALM = "NnLibRealm";
    // Key used to sign the nonce
    public static final String ENTRY_POINT_KEY = "<ENTRY_POINT_KEY>";

    /**
     * Resolved by bean name, so users are loaded from the bean registered as apiUserServiceImpl
     * and not from any other WebUserService.
     */
    @Autowired
    @Qualifier("apiUserServiceImpl")
    private WebUserService webUserService;

    /**
     * The steps run in a fixed order: parse, validate and decode the nonce (which also sets the
     * expiry), load the user and verify the response, and only then check the expiry. The argument
     * is the full header value including the scheme, e.g. Digest username="bob",
     * realm="NnLibRealm", nonce="...", uri="/x", response="...".
     */
    public Principal introspect(String header) {

        // A null or non-Digest header stops here, which also guarantees that DigestData can cut
        // off the first seven characters.
        if (header == null || !header.startsWith("Digest ")) {
            throw new BadCredentialsException("Invalid authorization header");
        }

        DigestData digestAuth = new DigestData(header);
        // Must run before getNonceExpiryTime is read, because the expiry stays 0 until
        // validateAndDecode parses it from the nonce.
        digestAuth.validateAndDecode();
        UserDetails user;
        String serverDigestMd5;
        // ---------- validation done (without password) ----------

        // ---------- 2. Password needed ----------
        try {
            // The stored password value goes into generateDigest as the already-hashed A1. An
            // IllegalArgumentException for an unsupported qop is not caught here and leaves
            // introspect as thrown.
            user = webUserService.loadUserByUsername(digestAuth.getUsername());
            serverDigestMd5 = digestAuth.calculateServerDigest(user.getPassword());
        } catch( UsernameNotFoundException ex) {
            // Only a missing user is mapped to BadCredentialsException; other failures from the
            // lookup propagate unchanged.
            throw new BadCredentialsException(new FormattedMessage("Username {0} not found", digestAuth.getUsername()).toString());
        }

        // compare the provided Digest with what the server calculated
        if (!MessageDigest.isEqual(serverDigestMd5.getBytes(StandardCharsets.UTF_8),
                digestAuth.getResponse().getBytes(StandardCharsets.UTF_8))) {
            throw new BadCredentialsException("Incorrect response");
        }

        // check the timeout
        if (digestAuth.getNonceExpiryTime() < System.currentTimeMillis()) {
            // The expiry is checked after the response comparison, so NonceExpiredException is
            // raised only for a client whose response matched; a wrong response with an old nonce
            // gets BadCredentialsException instead.
            throw new NonceExpiredException("Nonce has expired/timed out");
        }

        // The token carries the username and authorities but null credentials, so the stored
        // password value is not passed on.
        return new UsernamePasswordAuthenticationToken(user.getUsername(), null, user.getAuthorities());
    }

    /**
     * Per-request holder for the parsed Digest parameters. Lombok generates a getter for every
     * field, and introspect reads username, response and the expiry through them.
     */
    @Getter
    private static class DigestData {
        /**
         * Each value is taken from the header map with quotes stripped and whitespace trimmed; a
         * key absent from the header leaves its field null.
         */
        private final  String username;
        private final  String realm;
        private final  String nonce;
        private final  String uri;
        private final  String response;
        private final  String qop;
        private final  String nc;
        private final  String cnonce;
        /**
         * Everything after "Digest ", kept only so that error messages can quote the received
         * header.
         */
        private final  String section212response;
        /**
         * Milliseconds compared against System.currentTimeMillis; assigned only by
         * validateAndDecode.
         */
        private  long nonceExpiryTime;

        /**
         * Takes an Authorization header for HTTP Digest authentication and unwraps
         * the values.
         *
         * @param header the Authorisation header from the request
         */
        DigestData(String header) {
            // Relies on introspect having checked the prefix; a header shorter than seven
            // characters would throw StringIndexOutOfBoundsException here.
            section212response = header.substring(7); // 7 is the length of "Digest "

            String[] headerEntries = splitIgnoringQuotes(section212response);
            // If a key appears twice, the later entry wins because HashMap.put overwrites.
            Map<String, String> headerMap = splitEachArrayElementAndCreateMap(headerEntries);

            username = headerMap.get("username");
            realm = headerMap.get("realm");
            nonce = headerMap.get("nonce");
            uri = headerMap.get("uri");
            response = headerMap.get("response");
            qop = headerMap.get("qop"); // MAY be null
            nc = headerMap.get("nc"); // MAY be null
            cnonce = headerMap.get("cnonce"); // MAY be null
        }

        /**
         * Iterates over each string in the inputted array and splits each of these strings using the equals <code>=<code> symbol
         * delimiter. The resulting first and second tokens (trimmed) are then placed into a map, which is returned by the method.
         *
         * @param array an array of strings, which will be iterated over and split
         *
         * @return a map derived from the resulting split tokens
         */
        static Map<String, String> splitEachArrayElementAndCreateMap(String[] array)
        {
            if ((array == null) || (array.length == 0)) {
                return Collections.emptyMap();
            }
            Map<String, String> map = new HashMap<>();
            for (String s : array)
            {
                // All double quotes are removed before splitting, so quoted and unquoted values
                // end up alike; e.g. ' realm="r,x"' becomes ' realm=r,x' and then the entry realm
                // -> r,x.
                String postRemove = StringUtils.replace(s, "\"", "");
                // Spring's split cuts at the first '=' only, so Base64 padding in a value such as
                // nonce=MTIz== stays in the value. It returns null for a token with no '=', and
                // such tokens are skipped.
                String[] splitThisArrayElement = StringUtils.split(postRemove, "=");
                if (splitThisArrayElement != null)
                    map.put(splitThisArrayElement[0].trim(), splitThisArrayElement[1].trim());
            }
            return map;
        }

        /**
         * Splits up a <code>Digest</code> HTTP authentication header into key/value tokens. Carefully handles commas within quotes.
         *
         * @param str
         *            the header to split
         *
         * @return array of tokens
         */
        static String[] splitIgnoringQuotes(final String str) {
            if (str == null) {
                return new String[0];
            }
            final int len = str.length();
            if (len == 0) {
                return ArrayUtils.EMPTY_STRING_ARRAY;
            }
            // Commas inside double quotes do not end a token. For example, username="bob",
            // realm="r,x" yields username="bob" and ' realm="r,x"', and the leading space is
            // trimmed later in the map step.
            final List<String> list = new ArrayList<>();
            int i = 0;
            int start = 0;
            boolean match = false;
            while (i < len) {
                // An opening quote skips ahead past the matching closing quote, or to the end if
                // it is never closed, ignoring commas in between.
                if (str.charAt(i) == '"') {
                    i++;
                    while (i < len) {
                        if (str.charAt(i) == '"') {
                            i++;
                            break;
                        }
                        i++;
                    }
                    match = true;
                    continue;
                }
                if (str.charAt(i) == ',') {
                    // match is true only when characters have been seen since the last comma, so
                    // empty segments such as the gap in a,,b are dropped rather than added as
                    // empty tokens.
                    if (match) {
                        list.add(str.substring(start, i));
                        match = false;
                    }
                    i++;
                    start = i;
                    continue;
                }
                match = true;
                i++;
            }
            // Adds the final token, which has no trailing comma.
            if (match) {
                list.add(str.substring(start, i));
            }
            return list.toArray(new String[0]);
        }

        /**
         * Validates and decodes the Decoded Header
         *
         * @throws BadCredentialsException if input is invalid
         */
        void validateAndDecode() throws BadCredentialsException {
            // Check all required parameters were supplied (ie RFC 2069)
            if ((username == null) || (realm == null) || (nonce == null) || (uri == null) || (response == null)) {
                throw new BadCredentialsException(new FormattedMessage("Missing mandatory digest value; received header {0}", section212response).toString());
            }

            // Check all required parameters for an "auth" qop were supplied (ie RFC 2617)
            if ("auth".equals(qop)) {
                // nc and cnonce are only required for qop auth; with no qop the RFC 2069 digest is
                // used and they may stay null.
                if ((nc == null) || (cnonce == null)) {
                    throw new BadCredentialsException(new FormattedMessage("Missing mandatory digest value; received header {0}", section212response).toString());
                }
            }

            // Check realm name equals what we expected
            if (!ENTRY_POINT_REALM.equals(realm)) {
                throw new BadCredentialsException(new FormattedMessage("Response realm name '{0}' does not match system realm name of '{1}'", realm, ENTRY_POINT_REALM).toString());
            }

            // Check nonce was Base64 encoded
            byte[] nonceBytes;
            try {
                // Characters outside the Base64 alphabet make decode throw
                // IllegalArgumentException, which is reported as BadCredentialsException.
                nonceBytes = Base64.getDecoder().decode(nonce.getBytes());
            } catch (IllegalArgumentException ex) {
                throw new BadCredentialsException(new FormattedMessage("Nonce is not encoded in Base64; received nonce {0}", nonce).toString());
            }

            // Decode nonce from Base64
            // format of nonce is:
            // base64(expirationTime + ":" + md5Hex(expirationTime + ":" + key))
            String nonceAsPlainText = new String(nonceBytes);
            // Spring's delimitedListToStringArray keeps empty tokens, so exactly one colon is
            // required: 'E:S' passes, while 'E:S:x' or a nonce without any colon is rejected.
            String[] nonceTokens = StringUtils.delimitedListToStringArray(nonceAsPlainText, ":");

            if (nonceTokens.length != 2) {
                throw new BadCredentialsException(new FormattedMessage("Nonce should have yielded two tokens but was {0}", nonceAsPlainText).toString());
            }

            // Extract expiry time from nonce
            try {
                // For example, plain text 1700000000000:<32 hex chars> gives nonceExpiryTime
                // 1700000000000; a non-numeric first part is rejected.
                nonceExpiryTime = Long.parseLong(nonceTokens[0]);
            }
            catch (NumberFormatException nfe)
            {
                throw new BadCredentialsException(new FormattedMessage("Nonce token should have yielded a numeric first token, but was {0}", nonceAsPlainText).toString());
            }

            // Check signature of nonce matches this expiry time
            String expectedNonceSignature = md5Hex(nonceExpiryTime + ":" + ENTRY_POINT_KEY);

            // The nonce is accepted only if its second token equals the MD5 hex of the expiry
            // joined with ENTRY_POINT_KEY, so the expiry cannot be changed without the key.
            // isEqual compares every byte rather than stopping at the first difference.
            if (!MessageDigest.isEqual(expectedNonceSignature.getBytes(StandardCharsets.UTF_8),
                    nonceTokens[1].getBytes(StandardCharsets.UTF_8))) {
                throw new BadCredentialsException(new FormattedMessage("Nonce token compromised {0}", nonceAsPlainText).toString());
            }
        }

        static String md5Hex(String data) {
            // Spring returns 32 lowercase hex characters, the form in which both the nonce
            // signature and the response are compared.
            return DigestUtils.md5DigestAsHex(data.getBytes(StandardCharsets.UTF_8));
        }

        String calculateServerDigest(String password) {

            // Uses the header's own uri, qop, nonce, nc and cnonce, so the result matches the
            // client's response only if the client used the same values and the same A1 hash.
            return generateDigest(password, uri, qop, nonce, nc, cnonce);
        }

        /**
         * Computes the <code>response</code> portion of a Digest authentication header. Both the server and user agent should
         * compute the <code>response</code> independently.
         *
         * @param password The password.
         * @param uri The requested URL.
         * @param qop The qop for the request (optional; set to <code>null</code> to omit). Valid values include: <code>auth</code> and <code>auth-int</code>, although "auth-int" is not currently supported by this method.
         * @param nonce As presented to the user agent in the WWW-Authenticate header.
         * @param nc The "nonce count", which should be a hex value (ie a base 16) which, padded to 8 characters (adding 0's to the left if necessary). Required if qop is presented (ie not <code>null</code> or <code>""</code>), otherwise ignorable.
         * @param cnonce The client provided nonce. Required if qop is presented (ie not <code>null</code> or <code>""</code>), otherwise ignorable.
         *
         * @return a valid Digest response for the request.
         *
         * @throws IllegalArgumentException if you provide an unrecognised qop
         */
        static String generateDigest(String password, String uri, String qop, String nonce, String nc, String cnonce)
                throws IllegalArgumentException {
            // The password argument is used directly as MD5(A1) and is not hashed again.
            String a1Md5 = password;

            // A2 always uses the GET method, so a client's response matches only if it hashed A2
            // with GET.
            String a2 = "GET" + ":" + uri;
            String a2Md5 = md5Hex(a2);

            if (qop == null) {
                // as per RFC 2069 compliant clients (also reaffirmed by RFC 2617)
                return md5Hex(a1Md5 + ":" + nonce + ":" + a2Md5);
            }

            if ("auth".equals(qop)) {
                // As per RFC 2617 compliant clients
                return md5Hex(a1Md5 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + a2Md5);
            }

            // Any qop other than null or auth, including an empty string, ends here;
            // validateAndDecode does not reject such values earlier.
            throw new IllegalArgumentException("This method does not support a qop: '" + qop + "'");
        }
    }

}
