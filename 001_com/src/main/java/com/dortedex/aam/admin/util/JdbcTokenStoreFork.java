/*
 * Reads and deletes rows of the two OAuth2 token tables through a NamedParameterJdbcTemplate.
 * Every lookup by token value first hashes it with extractTokenKey, so callers pass the raw token
 * and token_id only ever holds the hash. Removal by user matches user_name directly instead.
 * Nothing is cached here, so each call queries the database, and a deleted row is invisible to the
 * next readAccessToken at once.
 */
package com.dortedex.aam.admin.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import lombok.Value;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Opaque OAuth2 tokens in the database (oauth_access_token, oauth_refresh_token), as the identity
 * server writes them at sign-in. A token is stored under the hex SHA-256 of its value. A fork of the
 * JDBC token store of spring-security-oauth2: the same remove methods, plus removal of every token of
 * a user.
 */
@Component
public class JdbcTokenStoreFork {

    private final NamedParameterJdbcTemplate jdbc;

    public JdbcTokenStoreFork(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * The stored access token with this value, or null when there is none (unknown or revoked).
     */
    public StoredAccessToken readAccessToken(String tokenValue) {
        // The row mapper calls toInstant on both timestamps, so issued_at and expires_at must both
        // hold a value.
        List<StoredAccessToken> tokens = jdbc.query(
                "select user_name, client_id, issued_at, expires_at from oauth_access_token where token_id = :tokenId",
                Map.of("tokenId", extractTokenKey(tokenValue)),
                (rs, i) -> new StoredAccessToken(rs.getString("user_name"), rs.getString("client_id"),
                        rs.getTimestamp("issued_at").toInstant(), rs.getTimestamp("expires_at").toInstant()));
        // When several rows share the hash, only the first one returned is used.
        return tokens.isEmpty() ? null : tokens.get(0);
    }

    public void removeAccessToken(String tokenValue) {
        // Deleting an unknown token changes no rows and returns normally.
        jdbc.update("delete from oauth_access_token where token_id = :tokenId", Map.of("tokenId", extractTokenKey(tokenValue)));
    }

    public void removeRefreshToken(String tokenValue) {
        jdbc.update("delete from oauth_refresh_token where token_id = :tokenId", Map.of("tokenId", extractTokenKey(tokenValue)));
    }

    /**
     * Removes every access and refresh token of the user.
     */
    public void removeUsersToken(String username) {
        // Access tokens are deleted before refresh tokens, each in its own statement.
        jdbc.update("delete from oauth_access_token where user_name = :username", Map.of("username", username));
        jdbc.update("delete from oauth_refresh_token where user_name = :username", Map.of("username", username));
    }

    /**
     * The key a token value is stored under: lower-case hex SHA-256 of its UTF-8 bytes.
     */
    public static String extractTokenKey(String tokenValue) {
        try {
            // A new MessageDigest is created per call because MessageDigest instances are not
            // thread-safe, while this static method may run from many threads.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(tokenValue.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 algorithm not available", e);
        }
    }

    /**
     * A row of oauth_access_token.
     */
    @Value
    public static class StoredAccessToken {
        String userName;
        String clientId;
        Instant issuedAt;
        Instant expiresAt;
    }
}
