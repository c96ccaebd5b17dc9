/*
 * Checks the source service's gain read and write on an RTP source made through the web API. A new
 * source reads zero gain within fixed limits of -99_000 and 99_000. A value that is set shows both
 * through the service and as gainOffset in the source's API view. Values one step outside either
 * limit are refused and leave the stored gain unchanged.
 */
package com.dortedex.aam.admin.source;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.dortedex.aam.admin.api.json.GainJson;
import com.dortedex.aam.admin.service.SourceService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Source gain, a public call of the source service that no route reaches.
 */
class SourceGainTest extends SourceTestBase {

    @Autowired
    private SourceService sourceService;

    @Test
    void gainIsReadAndSetWithinItsLimits() throws Exception {
        int id = createRtpSource("Gain " + unique());
        GainJson gain = sourceService.getGain(id);
        assertThat(gain.getCurrentGain()).isZero();
        assertThat(gain.getMinGain()).isEqualTo(-99_000);
        assertThat(gain.getMaxGain()).isEqualTo(99_000);

        GainJson change = new GainJson();
        change.setCurrentGain(-12_000);
        sourceService.setGain(id, change);
        assertThat(sourceService.getGain(id).getCurrentGain()).isEqualTo(-12_000);
        assertThat(data(call(get(SOURCES + "/" + id), 200)).path("gainOffset").asInt()).isEqualTo(-12_000);

        // 99_001 and -99_001 are each one past a limit read above, so both calls must throw
        // IllegalArgumentException and the -12_000 set earlier must still be stored afterwards.
        change.setCurrentGain(99_001);
        assertThatThrownBy(() -> sourceService.setGain(id, change)).isInstanceOf(IllegalArgumentException.class);
        change.setCurrentGain(-99_001);
        assertThatThrownBy(() -> sourceService.setGain(id, change)).isInstanceOf(IllegalArgumentException.class);
        assertThat(sourceService.getGain(id).getCurrentGain()).isEqualTo(-12_000);
    }
}
