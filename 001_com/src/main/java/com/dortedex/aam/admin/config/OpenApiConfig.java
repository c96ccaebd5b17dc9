/*
 * springdoc setup for the published API documentation. The class annotations give the default
 * title, the v1.1 description with its changelog, two local server URLs and an OAuth2
 * password-flow scheme. Two operational API groups each cover one version prefix plus the shared
 * server-info path. The v1.0 group swaps in its own info through a customiser, while the v1.1
 * group keeps the annotation info. A Web API group is produced only for test builds. A separate
 * OpenAPI bean adds a global bearer-token requirement and registers the scheme it names.
 */
package com.dortedex.aam.admin.config;

import com.dortedex.aam.admin.util.TestUtil;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeIn;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.security.OAuthFlow;
import io.swagger.v3.oas.annotations.security.OAuthFlows;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.servers.Server;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.security.SecurityRequirement;

import lombok.extern.slf4j.Slf4j;

import org.springdoc.core.customizers.OpenApiCustomiser;
import org.springdoc.core.GroupedOpenApi;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@OpenAPIDefinition(
        info = @Info(
                title = "AXIS Audio Manager Pro API",
                version = "v1.1",
                description = """
                        AXIS Audio Manager Pro is a software for managing larger more advanced audio
                        sites. It offers central control, zone management, scheduling, system health
                        monitoring, realtime configuration and much more. This API enables
                        programmatic interaction with an existing AXIS Audio Manager Pro
                        installation. Using the API it is for example possible to start playback of
                        an audio file or silence whole or parts of the site. To use the API, you
                        need to first enable it in the System settings>API access section in the
                        AXIS Audio Manager Pro interface. Once enabled, clients can authenticate
                        using the Digest Authentication method and the username and password
                        specified in System settings.


                        ### Changelog:
                            * 1.0 - First version
                            * 1.1 - Added listening sessions and volume controllers, websocket
                                    to listen for events, and additional audio session types"""
        ),
        servers = {
                @Server(url = "http://localhost:8992"),
                @Server(url = "http://localhost:8080")
        }
)
@SecurityScheme(
        in = SecuritySchemeIn.HEADER,
        name = "access_token",
        type = SecuritySchemeType.OAUTH2,
        scheme = "custom",
        flows = @OAuthFlows(password = @OAuthFlow(tokenUrl = "/oauth/token", scopes = {}))
)
@Configuration
@Slf4j
public class OpenApiConfig {

    // Spring Boot build metadata, used here only to decide whether the Web API group is published.
    private final BuildProperties buildProperties;

    public OpenApiConfig(BuildProperties buildProperties) {
        this.buildProperties = buildProperties;
    }

    @Bean
    public GroupedOpenApi apiV1() {
        // "/api/serverInfo" appears in both version groups, so it is documented under each of
        // them.
        String[] paths = { "/api/v1.0/**", "/api/serverInfo" };
        // Without the customiser, this group would show the annotation's v1.1 version and
        // changelog.
        return GroupedOpenApi.builder().group("OpAPI v1.0").displayName("Operational API Version 1.0").addOpenApiCustomiser(new DescriptionCustomizerV10()).pathsToMatch(paths).build();
    }

    @Bean
    public GroupedOpenApi apiV11() {
        String[] paths = { "/api/v1.1/**", "/api/serverInfo" };
        // With no customiser here, the group keeps the info springdoc builds from the class
        // annotations.
        return GroupedOpenApi.builder().group("OpAPI v1.1").displayName("Operational API Version 1.1").pathsToMatch(paths).build();
    }

    // Inner class: a new instance is created each time apiV1 builds its group.
    protected class DescriptionCustomizerV10 implements OpenApiCustomiser {
        @Override
        public void customise(OpenAPI openApi) {
            // A fresh Info replaces the whole object, so any other Info fields set elsewhere are
            // dropped for this group.
            var info = new io.swagger.v3.oas.models.info.Info();
            // The text matches the annotation description except that the changelog stops at the
            // 1.0 entry.
            info.setDescription("AXIS Audio Manager Pro is a software for managing larger more advanced audio\n" +
                    "sites. It offers central control, zone management, scheduling, system health\n" +
                    "monitoring, realtime configuration and much more. This API enables\n" +
                    "programmatic interaction with an existing AXIS Audio Manager Pro\n" +
                    "installation. Using the API it is for example possible to start playback of\n" +
                    "an audio file or silence whole or parts of the site. To use the API, you\n" +
                    "need to first enable it in the System settings>API access section in the\n" +
                    "AXIS Audio Manager Pro interface. Once enabled, clients can authenticate\n" +
                    "using the Digest Authentication method and the username and password\n" +
                    "specified in System settings.\n" +
                    "\n\n### Changelog:" +
                    "\n    * 1.0 - First version");
            info.setTitle("AXIS Audio Manager Pro API");
            // This version string labels the v1.0 group in place of the annotation's "v1.1".
            info.setVersion("v1.0");
            openApi.setInfo(info);
        }
    }

    @Bean
    public GroupedOpenApi webApiV1() {
        // Web API paths for both versions are grouped only when the build counts as a test build.
        if(TestUtil.isTestBuild(buildProperties)) {
            String[] paths = { "/webapi/v1/**", "/webapi/v1.1/**" };
            return GroupedOpenApi.builder().group("v1").displayName("Web API").pathsToMatch(paths).build();
        } else {
            // A null result leaves no GroupedOpenApi for the Web API, so its documentation is not
            // published outside test builds.
            return null;
        }
    }

    // The key "authorization_header_bearer" must be the same in the security requirement and in
    // the components. If it differed, the global requirement would point at a scheme that does not
    // exist. The requirement is added at the top level, so it applies to every documented
    // operation that does not declare its own.
    @Bean
    public OpenAPI customOpenAPI() {
        // Define the Bearer token security scheme
        SecurityRequirement securityRequirement = new SecurityRequirement()
                .addList("authorization_header_bearer");

        // Define the security scheme components
        io.swagger.v3.oas.models.security.SecurityScheme securityScheme = new io.swagger.v3.oas.models.security.SecurityScheme()
                .name("Bearer token to access protected resources")
                .type(io.swagger.v3.oas.models.security.SecurityScheme.Type.HTTP)
                .scheme("bearer");

        // Register the security scheme in components
        Components components = new Components().addSecuritySchemes("authorization_header_bearer", securityScheme);

        // Return a new OpenAPI instance with the global security requirement and components
        return new OpenAPI()
                .addSecurityItem(securityRequirement)
                .components(components);
    }
}
