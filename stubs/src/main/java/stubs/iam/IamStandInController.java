// Stand-in for the outside identity server (OAuth2 sign-in), which is not part of this program.
package stubs.iam;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A plain OAuth2 authorization server on this machine, on when {@code iam.standin.enabled=true}.
 * It checks a password against sec_users.bcrypthash and issues opaque tokens into
 * oauth_access_token / oauth_refresh_token (key: hex SHA-256 of the value), where the admin server
 * reads them. Grants: password, refresh_token, authorization_code (sign-in form at /authorize).
 */
@RestController
@RequestMapping("/iam-standin/oauth")
@ConditionalOnProperty(name = "iam.standin.enabled", havingValue = "true")
public class IamStandInController {

    private static final long ACCESS_TOKEN_SECONDS = 3600;
    private static final long REFRESH_TOKEN_SECONDS = 86400;
    private static final long CODE_SECONDS = 300;
    /**
     * Where the sign-in form is posted: the admin server's route, which passes it on to here.
     */
    private static final String FORM_ACTION = "/oauth/authorize";
    private static final List<String> FORM_FIELDS = List.of("response_type", "client_id", "redirect_uri", "state", "scope");

    private final NamedParameterJdbcTemplate jdbc;
    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, AuthorizationCode> codes = new ConcurrentHashMap<>();

    public IamStandInController(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @PostMapping(value = "token", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> token(@RequestParam MultiValueMap<String, String> params) {
        // No client secret or other client authentication is checked for any grant, and client_id
        // may be absent, whereas an OAuth2 server must authenticate confidential clients at the
        // token endpoint.
        String grantType = params.getFirst("grant_type");
        String clientId = params.getFirst("client_id");
        if (grantType == null) {
            return error("invalid_request", "grant_type is missing");
        }
        switch (grantType) {
            case "password": {
                String username = params.getFirst("username");
                if (username == null || params.getFirst("password") == null) {
                    return error("invalid_request", "username and password are required");
                }
                if (!checkPassword(username, params.getFirst("password"))) {
                    return error("invalid_grant", "Bad credentials");
                }
                return issueTokens(username, clientId, null);
            }
            case "refresh_token": {
                String refreshToken = params.getFirst("refresh_token");
                // The refresh token is looked up by its value alone, so the client it was issued
                // to is never compared with the caller's, unlike OAuth2, which requires that
                // check; the new access token is stored under the posted client_id.
                List<String> users = refreshToken == null ? List.of() : jdbc.queryForList(
                        "select user_name from oauth_refresh_token where token_id = :tokenId and expires_at > now()",
                        Map.of("tokenId", tokenKey(refreshToken)), String.class);
                if (users.isEmpty()) {
                    return error("invalid_grant", "Invalid refresh token");
                }
                return issueTokens(users.get(0), clientId, refreshToken);
            }
            case "authorization_code": {
                String code = params.getFirst("code");
                AuthorizationCode authorizationCode = code == null ? null : codes.remove(code);
                if (authorizationCode == null || authorizationCode.expiresAt.isBefore(Instant.now())
                        || !Objects.equals(authorizationCode.redirectUri, params.getFirst("redirect_uri"))) {
                    return error("invalid_grant", "Invalid authorization code");
                }
                // The posted client_id is not compared with the client the code was issued to, and
                // tokens go to the code's client, whereas OAuth2 requires the server to reject a
                // code redeemed by another client.
                return issueTokens(authorizationCode.username, authorizationCode.clientId, null);
            }
            default:
                return error("unsupported_grant_type", "Unsupported grant type " + grantType);
        }
    }

    /**
     * Revokes an access or refresh token (with the access tokens issued with it). Unknown tokens are
     * accepted as well.
     */
    @PostMapping("revoke")
    public ResponseEntity<?> revoke(@RequestParam MultiValueMap<String, String> params) {
        String token = params.getFirst("token");
        if (token == null) {
            return error("invalid_request", "token is missing");
        }
        Map<String, String> key = Map.of("tokenId", tokenKey(token));
        jdbc.update("delete from oauth_access_token where token_id = :tokenId or refresh_token = :tokenId", key);
        jdbc.update("delete from oauth_refresh_token where token_id = :tokenId", key);
        return ResponseEntity.ok().build();
    }

    /**
     * Authorization request of the code flow: answers the sign-in form.
     */
    @GetMapping("authorize")
    public ResponseEntity<String> authorize(@RequestParam MultiValueMap<String, String> params) {
        if (!"code".equals(params.getFirst("response_type")) || params.getFirst("redirect_uri") == null) {
            return html(HttpStatus.BAD_REQUEST, "<p>Only response_type=code with a redirect_uri is supported.</p>");
        }
        return html(HttpStatus.OK, signInForm(params, null));
    }

    /**
     * The posted sign-in form: on good credentials a redirect to redirect_uri with a one-time code,
     * else the form again.
     */
    @PostMapping("authorize")
    public ResponseEntity<String> authorizeHandle(@RequestParam MultiValueMap<String, String> params) {
        String username = params.getFirst("username");
        String redirectUri = params.getFirst("redirect_uri");
        if (!"code".equals(params.getFirst("response_type")) || redirectUri == null) {
            return html(HttpStatus.BAD_REQUEST, "<p>Only response_type=code with a redirect_uri is supported.</p>");
        }
        if (username == null || params.getFirst("password") == null || !checkPassword(username, params.getFirst("password"))) {
            // the form again, with the error, as sign-in pages answer
            return html(HttpStatus.OK, signInForm(params, "Invalid username or password."));
        }
        String code = newTokenValue();
        codes.put(code, new AuthorizationCode(username, params.getFirst("client_id"), redirectUri,
                Instant.now().plusSeconds(CODE_SECONDS)));
        UriComponentsBuilder location = UriComponentsBuilder.fromUriString(redirectUri).queryParam("code", code);
        if (params.getFirst("state") != null) {
            location.queryParam("state", params.getFirst("state"));
        }
        return ResponseEntity.status(HttpStatus.FOUND).location(URI.create(location.build().encode().toUriString())).build();
    }

    private boolean checkPassword(String username, String password) {
        List<String> hashes = jdbc.queryForList("select bcrypthash from sec_users where login = :login and bcrypthash is not null",
                Map.of("login", username), String.class);
        return hashes.stream().anyMatch(hash -> passwordEncoder.matches(password, hash));
    }

    /**
     * A new access token; a new refresh token too unless one is given.
     */
    private ResponseEntity<Map<String, Object>> issueTokens(String username, String clientId, String refreshToken) {
        Instant now = Instant.now();
        jdbc.update("delete from oauth_access_token where expires_at < now()", Map.of());
        jdbc.update("delete from oauth_refresh_token where expires_at < now()", Map.of());
        if (refreshToken == null) {
            refreshToken = newTokenValue();
            jdbc.update("insert into oauth_refresh_token (token_id, user_name, client_id, issued_at, expires_at)"
                            + " values (:tokenId, :username, :clientId, :issuedAt, :expiresAt)",
                    new MapSqlParameterSource("tokenId", tokenKey(refreshToken))
                            .addValue("username", username)
                            .addValue("clientId", clientId)
                            .addValue("issuedAt", Timestamp.from(now))
                            .addValue("expiresAt", Timestamp.from(now.plusSeconds(REFRESH_TOKEN_SECONDS))));
        }
        String accessToken = newTokenValue();
        jdbc.update("insert into oauth_access_token (token_id, user_name, client_id, refresh_token, issued_at, expires_at)"
                        + " values (:tokenId, :username, :clientId, :refreshToken, :issuedAt, :expiresAt)",
                new MapSqlParameterSource("tokenId", tokenKey(accessToken))
                        .addValue("username", username)
                        .addValue("clientId", clientId)
                        .addValue("refreshToken", tokenKey(refreshToken))
                        .addValue("issuedAt", Timestamp.from(now))
                        .addValue("expiresAt", Timestamp.from(now.plusSeconds(ACCESS_TOKEN_SECONDS))));

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("access_token", accessToken);
        body.put("token_type", "bearer");
        body.put("expires_in", ACCESS_TOKEN_SECONDS);
        body.put("refresh_token", refreshToken);
        return ResponseEntity.ok().header(HttpHeaders.CACHE_CONTROL, "no-store").body(body);
    }

    private String signInForm(MultiValueMap<String, String> params, String message) {
        StringBuilder form = new StringBuilder("<h1>Sign in</h1>");
        if (message != null) {
            form.append("<p>").append(HtmlUtils.htmlEscape(message)).append("</p>");
        }
        form.append("<form method=\"post\" action=\"").append(FORM_ACTION).append("\">");
        for (String field : FORM_FIELDS) {
            if (params.getFirst(field) != null) {
                form.append("<input type=\"hidden\" name=\"").append(field).append("\" value=\"")
                        .append(HtmlUtils.htmlEscape(params.getFirst(field))).append("\">");
            }
        }
        return form.append("<label>Username <input name=\"username\"></label>")
                .append("<label>Password <input type=\"password\" name=\"password\"></label>")
                .append("<button type=\"submit\">Sign in</button></form>")
                .toString();
    }

    private static ResponseEntity<String> html(HttpStatus status, String body) {
        return ResponseEntity.status(status).contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8))
                .body("<!DOCTYPE html><html><body>" + body + "</body></html>");
    }

    private static ResponseEntity<Map<String, Object>> error(String error, String description) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("error_description", description);
        return ResponseEntity.badRequest().body(body);
    }

    private String newTokenValue() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * The key a token is stored under: lower-case hex SHA-256 of its value.
     */
    private static String tokenKey(String tokenValue) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(tokenValue.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 algorithm not available", e);
        }
    }

    private static class AuthorizationCode {
        private final String username;
        private final String clientId;
        private final String redirectUri;
        private final Instant expiresAt;

        AuthorizationCode(String username, String clientId, String redirectUri, Instant expiresAt) {
            this.username = username;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.expiresAt = expiresAt;
        }
    }
}
