/*
 * Runs the version check against the update server and keeps the outcome in the database. checkNow
 * sends the running version, compares the reply with isNewer, stores the check time and any newer
 * version through AutoUpdateDao, then returns the stored status. checkWhenDue calls checkNow from
 * the scheduler, while getStatus and patchPeriod only read or write stored settings.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AutoUpdatePatch;
import com.dortedex.aam.admin.api.json.AutoUpdateStatus;
import com.dortedex.aam.admin.orm.dao.AutoUpdateDao;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The update server answers GET {autoupdate.base-url}/latest?version=... with {"version": latest}.
 * Once an hour a check runs when the period (days; 0 = off) has passed since the last one.
 */
@Service
@Slf4j
public class AutoUpdateServiceImpl implements AutoUpdateService {

    private final AutoUpdateDao autoUpdateDao;
    private final VersionService versionService;
    private final RestTemplate restTemplate;
    private final Environment environment;

    public AutoUpdateServiceImpl(AutoUpdateDao autoUpdateDao, VersionService versionService,
                                 RestTemplateBuilder restTemplateBuilder, Environment environment) {
        this.autoUpdateDao = autoUpdateDao;
        this.versionService = versionService;
        // Timeouts of 5 s to connect and 10 s to read keep a request or scheduler thread from
        // hanging on an unresponsive server.
        this.restTemplate = restTemplateBuilder.setConnectTimeout(Duration.ofSeconds(5))
                .setReadTimeout(Duration.ofSeconds(10)).build();
        this.environment = environment;
    }

    @Override
    public AutoUpdateStatus getStatus() {
        return autoUpdateDao.getStatus();
    }

    @Override
    public void patchPeriod(AutoUpdatePatch patch) {
        autoUpdateDao.saveCheckPeriod(patch.getCheckPeriod());
    }

    @Override
    public AutoUpdateStatus checkNow() {
        String current = versionService.readAppVersion();
        // read per call: the setting may name this server's own port, known only once it listens
        String updateServerUrl = environment.getRequiredProperty("autoupdate.base-url");
        Map<?, ?> answer;
        try {
            // The version is passed as a URI template variable, so RestTemplate encodes it.
            // Transport failures and error statuses both surface as RestClientException and become
            // a 503.
            answer = restTemplate.getForObject(updateServerUrl + "/latest?version={version}", Map.class, current);
        } catch (RestClientException e) {
            log.warn("Update server {} not reachable: {}", updateServerUrl, e.toString());
            throw new AxisErrorException(new AxisErrorResponse("Update server is not reachable.", HttpStatus.SERVICE_UNAVAILABLE));
        }
        // An empty body, or a reply without a version, counts as no update. For a reply of 1.4.0
        // while running 1.3.9, available is 1.4.0; a reply of 1.3.9 gives null.
        Object latest = answer == null ? null : answer.get("version");
        String available = latest != null && isNewer(latest.toString(), current) ? latest.toString() : null;
        autoUpdateDao.saveCheck(LocalDateTime.now(), available);
        return autoUpdateDao.getStatus();
    }

    @Scheduled(initialDelay = 3_600_000, fixedDelay = 3_600_000)
    public void checkWhenDue() {
        AutoUpdateStatus status = autoUpdateDao.getStatus();
        // A check is due when the period is positive and lastCheck plus that many days is not
        // after now. With a check at hour 10 of day 1 and period 7, the first hourly run from hour
        // 10 of day 8 checks. A missing lastCheck is due at once.
        if (status.getCheckPeriod() > 0 && (status.getLastCheck() == null
                || !status.getLastCheck().plusDays(status.getCheckPeriod()).isAfter(LocalDateTime.now()))) {
            try {
                checkNow();
            } catch (AxisErrorException e) {
                // logged in checkNow; the next hour tries again
            }
        }
    }

    /**
     * Compares the dot-separated numbers of both versions (1.10.0 is newer than 1.9.2); a suffix
     * such as -SNAPSHOT is not compared.
     */
    static boolean isNewer(String candidate, String current) {
        // With no running version, any reported version counts as newer.
        if (current == null) {
            return true;
        }
        int[] a = numbers(candidate);
        int[] b = numbers(current);
        // The shorter list is padded with zeros, so 1.2 and 1.2.0 compare equal and give false;
        // the first differing position decides.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int[] numbers(String version) {
        // Everything from the first - or + is dropped before splitting on dots, so 2.1.0-SNAPSHOT
        // yields 2, 1, 0.
        String[] parts = version.split("[-+]", 2)[0].split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // A part keeps only its leading digits, so 3rc1 reads as 3 and a part that starts with
            // a letter reads as 0.
            String digits = parts[i].replaceAll("\\D.*", "");
            numbers[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return numbers;
    }
}
