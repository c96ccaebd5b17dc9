// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.security;

/**
 * Security operations of the application, implemented by its security configuration.
 */
public interface SecurityServiceConfig {

    /**
     * Ends the session (revokes the tokens) of the user of the current request.
     */
    void logoutCurrentUser();
}
