/*
 * Configures Spring MVC for the admin web application. CORS rules for every path are built from
 * comma-separated properties, which splitValues turns into trimmed arrays. An interceptor adds
 * security response headers to every handled request. View controllers forward browser routes to
 * /index.html, except paths whose first segment starts with api, oauth, vapix, swagger-ui or
 * springwolf. The main method only prints how sample negative-lookahead patterns match under
 * AntPathMatcher and PathPatternParser.
 */
package com.dortedex.aam.admin.config;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.PathContainer;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.CorsRegistration;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.util.pattern.PathPattern;
import org.springframework.web.util.pattern.PathPatternParser;

@Configuration
public class MvcConfig implements WebMvcConfigurer {

    /**
     * Comma-separated list of exact origins, parsed by splitValues; a blank value yields no exact
     * origins.
     */
    @Value("${cors.allowedOrigins}")
    private String corsAllowedOrigins;


    /**
     * Comma-separated origin patterns, used where exact origins cannot list every allowed host.
     */
    @Value("${cors.allowedOriginPatterns}")
    private String corsAllowedOriginPatterns;


    @Value("${cors.allowedHeaders}")
    private String corsAllowedHeaders;


    @Override
    public void addCorsMappings(CorsRegistry registry) {

        CorsRegistration registration = registry.addMapping("/**");
        // With allowCredentials(true), Spring refuses a literal "*" in allowedOrigins, so any
        // wildcard matching must come from the patterns property.
        registration.allowedOrigins(splitValues(this.corsAllowedOrigins))
                .allowedOriginPatterns(splitValues(this.corsAllowedOriginPatterns))
                .allowedHeaders(splitValues(this.corsAllowedHeaders))
                .allowedMethods("OPTIONS", "PUT", "DELETE", "GET", "POST", "PATCH")
                .allowCredentials(true);


    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {

        // No path patterns are given, so this runs for every MVC handler. The headers are set
        // before the handler runs, so they are in place before any body is written.
        registry.addInterceptor(new HandlerInterceptor() {
            @Override
            public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
                // Stops browsers from guessing a content type other than the one declared.
                response.setHeader("X-Content-Type-Options", "nosniff");

                // Forbids rendering any response inside a frame, on any origin.
                response.setHeader("X-Frame-Options", "DENY");

                //Allow only "self" scripts and frame src = none
                response.setHeader("Content-Security-Policy", "script-src 'self'; frame-src 'none'; upgrade-insecure-requests");

                // Browsers send no Referer header when leaving these pages.
                response.setHeader("Referrer-Policy", "no-referrer");
                // Returning true always lets the request continue to its handler.
                return true;
            }
        });
    }

    @Override
    public void addViewControllers(ViewControllerRegistry registry) {

        // The root URL serves the single-page app shell.
        registry.addViewController("/").setViewName("forward:/index.html");

        // One-segment routes made only of word characters, hyphens and spaces forward to the app.
        // A dot is not allowed, so "/app.js" is not forwarded.
        registry.addViewController("/{x:[\\w\\- ]+}").setViewName("forward:/index.html");

        // For two segments, the lookaheads exclude a first segment starting with api, oauth,
        // vapix, swagger-ui or springwolf. Note that "apix" and "application" are excluded too.
        // Example: "/devices/12" forwards, "/api/v1" does not.
        registry.addViewController("/{x:(?!api)(?!oauth)(?!vapix)(?!swagger-ui)(?!springwolf).*}/{y:[\\w\\- ]+}").setViewName("forward:/index.html");

        // Each added "*" matches exactly one more middle segment. Together the patterns cover
        // routes of two to seven segments.
        registry.addViewController("/{x:(?!api)(?!oauth)(?!vapix)(?!swagger-ui)(?!springwolf).*}/*/{y:[\\w\\- ]+}").setViewName("forward:/index.html");

        registry.addViewController("/{x:(?!api)(?!oauth)(?!vapix)(?!swagger-ui)(?!springwolf).*}/*/*/{y:[\\w\\- ]+}").setViewName("forward:/index.html");

        registry.addViewController("/{x:(?!api)(?!oauth)(?!vapix)(?!swagger-ui)(?!springwolf).*}/*/*/*/{y:[\\w\\- ]+}").setViewName("forward:/index.html");

        registry.addViewController("/{x:(?!api)(?!oauth)(?!vapix)(?!swagger-ui)(?!springwolf).*}/*/*/*/*/{y:[\\w\\- ]+}").setViewName("forward:/index.html");

        // Deepest route handled: seven segments. An eighth segment gets no forward from these view
        // controllers.
        registry.addViewController("/{x:(?!api)(?!oauth)(?!vapix)(?!swagger-ui)(?!springwolf).*}/*/*/*/*/*/{y:[\\w\\- ]+}").setViewName("forward:/index.html");
    }


    /**
     * Split a comma separated delimited String value into a String array
     *
     * @param value comma separated values
     * @return the trimmed, non-empty values
     */
    public static String[] splitValues(String value) {
        // A null, empty or all-whitespace value gives an empty array rather than one blank entry.
        if (value == null || "".equals(value.trim())) {
            return new String[]{};
        }
        String[] split = value.split(","); //split value by comma
        List<String> cleanedValues = new ArrayList<>();
        for (String string : split) {
            string = string.trim(); //trim value
            // Skips blanks left by doubled or trailing commas. Example: " a, ,b, " gives
            // ["a","b"].
            if ("".equals(string)) {
                continue;
            }
            cleanedValues.add(string);
        }
        return cleanedValues.toArray(new String[cleanedValues.size()]);
    }


    /**
     * Prints whether sample paths match negative-lookahead patterns; the printed values are noted
     * beside each line.
     */
    public static void main(String[] args) {

        boolean match = new AntPathMatcher().match("/{x:^(?!api)(?!oauth).*$}", "/api");
        System.out.println(match); // Gives false
        match = new AntPathMatcher().match("/{x:^(?!api)(?!oauth).*$}", "/oauth");
        System.out.println(match); // Gives false
        match = new AntPathMatcher().match("/{x:^(?!api)(?!oauth).*$}", "/other");
        System.out.println(match); // Gives true
        match = new AntPathMatcher().match("/{x:^(?!api)(?!oauth).*}/**", "/other/foo/bar/index.html");
        System.out.println(match); // Gives true


        System.out.println("Trying PathPattern:");
        PathPatternParser parser = new PathPatternParser();
        // "{*y}" captures all remaining segments, so only the first segment is tested against the
        // lookahead.
        PathPattern pattern = parser.parse("/{x:(?!test).*}/{*y}");
        PathContainer pathContainer = PathContainer.parsePath("/test/project/other/spring");
        PathContainer pathContainer2 = PathContainer.parsePath("/atest/project/other/spring");
        System.out.println(pattern.matches(pathContainer)); // Gives false
        System.out.println(pattern.matches(pathContainer2)); // Gives true

    }

}
