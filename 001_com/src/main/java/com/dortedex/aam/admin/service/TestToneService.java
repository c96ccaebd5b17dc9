package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.TestToneData;

/**
 * Test tone on a sink: an aam_maintenance command TEST_TONE (int1 = sink, int2 = 1 play / 0 stop)
 * for the engine; its progress comes back on /topic/testtone.
 */
public interface TestToneService {

    /**
     * 404 for an unknown sink.
     */
    void createCommand(TestToneData data);
}
