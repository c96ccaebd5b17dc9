// Stand-in for the maker's absent utility library, written from its callers in this project.
package cz.nn.util;

import java.util.Arrays;

import org.springframework.core.env.Environment;

/**
 * Which kind of run the active profiles describe.
 */
public final class SpringEnv {

    /**
     * Profile of unit tests that run without the database connection.
     */
    public static final String PURE_UNIT_TEST_PROFILE = "unittest";

    private SpringEnv() {
    }

    /**
     * True when an active profile starts with "test" (e.g. "test", "testAll").
     */
    public static boolean isTest(Environment environment) {
        return Arrays.stream(environment.getActiveProfiles()).anyMatch(p -> p.startsWith("test"));
    }

    /**
     * True when the "unittest" profile is active.
     */
    public static boolean isPureUnitTest(Environment environment) {
        return Arrays.asList(environment.getActiveProfiles()).contains(PURE_UNIT_TEST_PROFILE);
    }
}
