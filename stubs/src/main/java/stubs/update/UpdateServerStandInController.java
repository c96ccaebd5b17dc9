// Stand-in for the outside update server that the auto update check asks; not part of this program.
package stubs.update;

import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * On when {@code autoupdate.standin.enabled=true}. It knows no release newer than the one it is
 * asked about, so the latest version is the caller's own.
 */
@RestController
@RequestMapping("/update-standin")
@ConditionalOnProperty(name = "autoupdate.standin.enabled", havingValue = "true")
public class UpdateServerStandInController {

    @GetMapping(value = "latest", produces = MediaType.APPLICATION_JSON_VALUE)
    public Map<String, String> latest(@RequestParam String version) {
        return Map.of("version", version);
    }
}
