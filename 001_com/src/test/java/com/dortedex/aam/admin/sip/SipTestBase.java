/*
 * Shared base for the SIP tests. unique() gives clash-free names and MAC-shaped ids,
 * createSipServer posts a server using call and data from ApiTestBase, and statusOf turns a
 * service call that throws AxisErrorException into its HTTP code.
 */
package com.dortedex.aam.admin.sip;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.dortedex.aam.admin.ApiTestBase;

import cz.nn.common.spring.web.error.AxisErrorException;

import java.util.UUID;

import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.springframework.http.MediaType;

/**
 * SIP servers made through the web API with the admin's token.
 */
abstract class SipTestBase extends ApiTestBase {

    protected static final String SIP_SERVERS = "/webapi/v1/sipServers";

    protected static String unique() {
        // A random UUID with the dashes removed, cut to 12 hex characters. Upper-cased, the SIP
        // MIC tests use it as a MAC.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * A SIP server with no transport switched on, so that it takes no port.
     */
    protected int createSipServer(String name) throws Exception {
        return data(call(post(SIP_SERVERS).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"domain\":\"" + name + ".invalid\"}"), 201)).path("id").asInt();
    }

    /**
     * The HTTP status the call fails with.
     */
    protected static int statusOf(ThrowingCallable call) {
        try {
            call.call();
        } catch (AxisErrorException e) {
            // Returns the code of the error the exception carries. Any other throwable fails the
            // test, and so does a call that returns normally.
            return e.getAxisErrorResponse().getError().getCode();
        } catch (Throwable e) {
            throw new AssertionError("not an AxisErrorException: " + e, e);
        }
        throw new AssertionError("no exception");
    }
}
