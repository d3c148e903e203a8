/*
 * Runs the agent once from start to end and prints what happens: the boot broadcast with all the
 * services it starts, a callback job on SKMSAgentService, and one script sent to CcmService. After
 * each step it prints the agent log lines added since the previous step, then the replies and the
 * requests the SKMS server class received.
 */
package com.quavotix.android.agent;

import android.content.Intent;
import android.os.IBinder;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.SkmsServer;

/**
 * The README's start, not a test: runs the agent in Robolectric as its host, with the SKMS server
 * stand-in up, and prints what the agent logs and what its services answer. It asserts nothing and
 * is left out of the test run (its name matches none of surefire's test patterns).
 */
@RunWith(RobolectricTestRunner.class)
public class AgentStart {

    /**
     * Index of the next log entry to print. show advances it, so each step prints only the lines
     * logged since the previous step.
     */
    private int shown = 0;

    @Test
    public void start() throws Exception {
        SkmsServer server = SkmsServer.start();
        // Printed before device setup, so this first step shows what was logged while Robolectric
        // created the application.
        show("application started (SKMSAgentApplication.onCreate)");

        AgentHost.device();
        List<Intent> started = AgentHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        for (Intent intent : started) {
            // Every started service is run, not only one, so the boot output covers all of them.
            AgentHost.run(intent);
        }
        show("BOOT_COMPLETED: " + started.size() + " services started and run");

        IBinder agent = AgentHost.bind(SKMSAgentService.class, SKMSAgentService.class.getName());
        // Job 101 for service 10001 comes from pid 4242, which device registered as the signed
        // caller app.
        String[] result = AgentHost.jobCb(agent, AgentHost.data(101, "10001", "wallet-card-01"), 4242);
        show("SKMSAgentService job 101");
        System.out.println("SKMSAgentService replied (command, service id, code, extra): " + Arrays.toString(result));

        IBinder ccm = AgentHost.bind(CcmService.class, CcmService.class.getName());
        // The script is built by SkmsServer.buildScript from two hex command strings under the
        // LCCM type.
        int code = AgentHost.ccm(ccm, SkmsServer.buildScript("LCCM", List.of("00A4040008A000000151000000", "80E2900003010203")));
        show("CcmService handleCcm");
        System.out.println("CcmService replied: " + code);
        System.out.println("SKMS server stand-in received: " + server.received());
    }

    private void show(String step) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SKMSAgent");
        System.out.println("== " + step);
        // shown is a field rather than a loop-local, so the position carries over between calls.
        for (; shown < logs.size(); shown++) {
            System.out.println("   " + logs.get(shown).msg);
        }
    }
}
