package com.quavotix.android.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;
import android.os.IBinder;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.EseModel;
import stubs.SkmsServer;

@RunWith(RobolectricTestRunner.class)
public class SkmsAgentServiceTest {

    /**
     * The caller pid used for trusted calls; untrusted calls use pid 5151 after installCaller
     * registers another package with a different certificate.
     */
    private static final int PID = 4242;
    private SkmsServer server;
    private IBinder agent;
    private int seen;

    @Before
    public void setUp() throws Exception {
        EseModel.reset();
        AgentHost.device();
        server = SkmsServer.start();
        // Taken before binding, so requests from earlier tests are skipped.
        seen = server.received().size();
        agent = bind();
    }

    @After
    public void tearDown() {
        System.clearProperty("sem.icd");
        // Set by deviceChecksStopJobs; both JVM properties are cleared here even when its
        // assertions fail.
        System.clearProperty("sem_jni.bean.2");
    }

    /**
     * Called again by tests that change device settings first, such as the SE API property, so a
     * new service instance is bound after the change.
     */
    private static IBinder bind() {
        return AgentHost.bind(SKMSAgentService.class, SKMSAgentService.class.getName());
    }

    // What the server stand-in received since the last call.
    private List<String> received() {
        List<String> all = server.received();
        List<String> fresh = all.subList(seen, all.size());
        // Advancing seen makes the next call start after these entries.
        seen = all.size();
        return fresh;
    }

    // Job 101: the server's APDUs reach the eSE, progress is broadcast, the extra comes back.
    @Test
    public void job101RunsServerApdus() throws Exception {
        String[] result = AgentHost.jobCb(agent, AgentHost.data(101, "10001", "wallet-card-01"), PID);

        // The callback carries job id 101, the service id, the success code 00000001 and an extra
        // that is not the one sent in the request.
        assertArrayEquals(new String[] {"101", "10001", "00000001", "serviceId=10001;apdus=2"}, result);
        // The exchange takes two requests: INITIALIZEAPDU, then NEXTAPDU.
        assertEquals(List.of("INITIALIZEAPDU", "NEXTAPDU"), received());
        assertTrue(shadowOf(AgentHost.app()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.quavotix.android.agent.action.UPDATE_PROGRESS_STATE".equals(i.getAction())));
    }

    // Job 101 with the SE API applied: the eSE is reached through SemServiceManager, NFC off or not.
    @Test
    public void job101OnSemServicePath() throws Exception {
        // With the SE API property set to 1, NFC is also switched off to show this path does not
        // need it; the agent is rebound after both changes.
        ShadowSystemProperties.override("ro.vendor.ese.seapi", "1");
        shadowOf(NfcAdapter.getDefaultAdapter(AgentHost.app())).setEnabled(false);
        agent = bind();

        assertEquals("00000001", AgentHost.job(agent, AgentHost.data(101, "10002", "wallet-card-02"), PID));
        assertEquals(List.of("INITIALIZEAPDU", "NEXTAPDU"), received());
        // The eSE session must be released at the end of the job.
        assertFalse(EseModel.isSessionOpen());
    }

    // Job 108: attestation, then the APDU exchange.
    @Test
    public void job108RunsAttestation() throws Exception {
        assertEquals("00000001", AgentHost.job(agent, AgentHost.data(108, "10001", null), PID));
        // Attestation takes two requests before the APDU exchange.
        assertEquals(List.of("STARTATTESTATION", "CONTINUEATTESTATION", "NEXTAPDU"), received());
    }

    // Job 112: after attestation the server's signed script runs through CcmService, as LCCM and as SEMS.
    @Test
    public void job112RunsLccmAndSemsScripts() throws Exception {
        List<String> attested = List.of("STARTATTESTATION", "CONTINUEATTESTATION", "NEXTAPDU");
        assertEquals("00000001", AgentHost.job(agent, AgentHost.data(112, "30001", null), PID));
        assertEquals(attested, received());

        // the SEMS run's output (one response per APDU) is put in front of the code
        assertEquals("9000\n9000\n00000001", AgentHost.job(agent, AgentHost.data(112, "30002", null), PID));
        assertEquals(attested, received());
    }

    // Job 103: the eSE's CPLC, with the eSE closed afterwards.
    @Test
    public void job103ReadsCplc() throws Exception {
        // The job returns the CPLC itself rather than a result code.
        assertEquals(EseModel.DEFAULT_CPLC, AgentHost.job(agent, AgentHost.data(103, null, null), PID));
        assertFalse(EseModel.isSessionOpen());
    }

    // Jobs 104, 106, 107: memory TLVs 0x82, 0x83, 0x81 as decimal.
    @Test
    public void jobs104106107ReadMemory() throws Exception {
        // The sizes come back as decimal strings: 0x03E800 is 256000, 0x0800 is 2048 and 0x1F40 is
        // 8000.
        assertEquals(String.valueOf(0x03E800), AgentHost.job(agent, AgentHost.data(104, null, null), PID));
        assertEquals(String.valueOf(0x0800), AgentHost.job(agent, AgentHost.data(106, null, null), PID));
        assertEquals(String.valueOf(0x1F40), AgentHost.job(agent, AgentHost.data(107, null, null), PID));
    }

    // Job 105: eligibility from the server.
    @Test
    public void job105ChecksEligibility() throws Exception {
        assertEquals("00000001", AgentHost.job(agent, AgentHost.data(105, null, null), PID));
        assertEquals(List.of("ELIGIBILITY"), received());
    }

    // Job 109: deactivation support from the SCRS version (240 by default).
    @Test
    public void job109ReportsDeactivationSupport() throws Exception {
        // The answer is the text "true", not a result code.
        assertEquals("true", AgentHost.job(agent, AgentHost.data(109, null, null), PID));
    }

    // Jobs 110 and 111: a trusted caller adds and deletes an allow-list entry, an untrusted one may not.
    @Test
    public void jobs110And111UpdateAllowList() throws Exception {
        // The entry is a JSON array of hex strings.
        String entry = "[\"0102030405\"]";
        assertEquals("00000001", AgentHost.job(agent, AgentHost.data(110, null, entry), PID));
        assertEquals(List.of("0102030405"), EseModel.getAllowList());

        // Order matters: add as trusted, delete refused as untrusted, delete as trusted, add
        // refused as untrusted, so each refusal is checked against a list in a known state.
        AgentHost.installCaller("com.example.other", 5151, "other-cert.pem");
        // 10000011 is the refusal code, and the list stays as it was.
        assertEquals("10000011", AgentHost.job(agent, AgentHost.data(111, null, entry), 5151));
        assertEquals(List.of("0102030405"), EseModel.getAllowList());

        assertEquals("00000001", AgentHost.job(agent, AgentHost.data(111, null, entry), PID));
        assertEquals(List.of(), EseModel.getAllowList());

        assertEquals("10000011", AgentHost.job(agent, AgentHost.data(110, null, entry), 5151));
        assertEquals(List.of(), EseModel.getAllowList());
    }

    // Job 501: a trusted caller sets the server's address that later jobs use; an untrusted one may not.
    @Test
    public void job501SetsServerAddress() throws Exception {
        String port = String.valueOf(server.port());
        try {
            assertEquals("Updated", AgentHost.job(agent, AgentHost.data(501, null, null, "localhost", "1"), PID));
            assertNotEquals("00000001", AgentHost.job(agent, AgentHost.data(105, null, null), PID));
            assertEquals(List.of(), received());

            assertEquals("Updated", AgentHost.job(agent, AgentHost.data(501, null, null, "localhost", port), PID));
            assertEquals("00000001", AgentHost.job(agent, AgentHost.data(105, null, null), PID));
            assertEquals(List.of("ELIGIBILITY"), received());

            AgentHost.installCaller("com.example.other", 5151, "other-cert.pem");
            // The untrusted caller gets 10000011 and the address is left unchanged, as the next
            // job 105 still succeeds.
            assertEquals("10000011", AgentHost.job(agent, AgentHost.data(501, null, null, "localhost", "1"), 5151));
            assertEquals("00000001", AgentHost.job(agent, AgentHost.data(105, null, null), PID));
        } finally {
            // Restored in finally, so a failed assertion does not leave the agent set to port 1.
            JniUtils.jniSaveURL("localhost", port);
        }
    }

    // AgentUtils.validate: an invalid request gets its code and reaches neither the eSE nor the server.
    @Test
    public void invalidRequestsGetValidateCode() throws Exception {
        // Job id 0 gets 10300005, an empty extra 10300013, and an empty service id 10300008 for
        // jobs 101, 108 and 112; the unknown job 999 gets 10000001.
        assertEquals("10300005", AgentHost.job(agent, AgentHost.data(0, null, null), PID));
        assertEquals("10300013", AgentHost.job(agent, AgentHost.data(101, "10001", ""), PID));
        assertEquals("10300008", AgentHost.job(agent, AgentHost.data(101, "", "wallet-card-01"), PID));
        assertEquals("10300008", AgentHost.job(agent, AgentHost.data(108, "", null), PID));
        assertEquals("10300008", AgentHost.job(agent, AgentHost.data(112, "", null), PID));
        assertEquals("10000001", AgentHost.job(agent, AgentHost.data(999, null, null), PID));
        assertEquals(List.of(), received());
    }

    // Device gates: ES before ICD before validation; NFC must be on without the SE API.
    @Test
    public void deviceChecksStopJobs() throws Exception {
        // Job 0 would fail validation with 10300005, so getting 10000009 shows the ICD check runs
        // before validation.
        System.setProperty("sem.icd", "0");
        assertEquals("10000009", AgentHost.job(agent, AgentHost.data(0, null, null), PID));
        // With both checks failing, the ES code 10000001 wins, so the ES check comes first.
        System.setProperty("sem_jni.bean.2", "0");
        assertEquals("10000001", AgentHost.job(agent, AgentHost.data(0, null, null), PID));
        System.clearProperty("sem.icd");
        System.clearProperty("sem_jni.bean.2");

        // Without the SE API property, NFC off stops job 101 with 10400009 before any server
        // request.
        shadowOf(NfcAdapter.getDefaultAdapter(AgentHost.app())).setEnabled(false);
        assertEquals("10400009", AgentHost.job(agent, AgentHost.data(101, "10001", "wallet-card-01"), PID));
        assertEquals(List.of(), received());
    }

    // SendResultTask: the callback gets the job's extra, or null when it is empty.
    @Test
    public void callbackSendsExtraOnlyWhenNotEmpty() throws Exception {
        SKMSData data = AgentHost.data(103, null, null);
        // Index 4 of mTempString holds the extra handed back in the callback.
        data.mTempString[4] = "";
        // An empty extra arrives as null; the null second slot is the absent service id.
        assertArrayEquals(new String[] {"103", null, EseModel.DEFAULT_CPLC, null}, AgentHost.jobCb(agent, data, PID));
        data.mTempString[4] = "kept";
        assertArrayEquals(new String[] {"103", null, EseModel.DEFAULT_CPLC, "kept"}, AgentHost.jobCb(agent, data, PID));
    }

    // EseManager: a refused SELECT of the card manager fails the CPLC and memory reads.
    @Test
    public void refusedCardManagerFailsEseReads() throws Exception {
        EseModel.deactivateAids(List.of(EseModel.CARD_MANAGER_AID));
        // The CPLC read fails with 10000002 while the memory read returns null; in both cases the
        // session ends closed.
        assertEquals("10000002", AgentHost.job(agent, AgentHost.data(103, null, null), PID));
        assertNull(AgentHost.job(agent, AgentHost.data(104, null, null), PID));
        assertFalse(EseModel.isSessionOpen());
    }
}
