/*
 * A Robolectric test of which server replies SeJobExecutor tries again, judged from the resultCode
 * field of a JSON reply.
 */
package com.quavotix.android.agent.job;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeJobExecutorTest {

    // isRetryableResult: only server codes 10100000-10100019 and 10200000 are tried again.
    @Test
    public void retriesOnlyRetryableServerCodes() {
        SeJobExecutor executor = new SeJobExecutor(RuntimeEnvironment.getApplication());
        assertTrue(executor.isRetryableResult("{\"resultCode\":\"10100000\"}"));
        assertTrue(executor.isRetryableResult("{\"resultCode\":\"10100019\"}"));
        // 10200000 is retried but 10200010 is not, so only the one value counts in that range.
        assertTrue(executor.isRetryableResult("{\"resultCode\":\"10200000\"}"));
        assertFalse(executor.isRetryableResult("{\"resultCode\":\"10100020\"}"));
        assertFalse(executor.isRetryableResult("{\"resultCode\":\"10200010\"}"));
        assertFalse(executor.isRetryableResult("{\"resultCode\":\"00000000\"}"));
        // Malformed replies are not retried: a blank code, a code under another key, bare text and
        // null.
        assertFalse(executor.isRetryableResult("{\"resultCode\":\" \"}"));
        assertFalse(executor.isRetryableResult("{\"resultMsg\":\"10100000\"}"));
        assertFalse(executor.isRetryableResult("10100000"));
        assertFalse(executor.isRetryableResult(null));
    }
}
