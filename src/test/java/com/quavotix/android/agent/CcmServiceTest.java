package com.quavotix.android.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.EseModel;
import stubs.SkmsServer;

@RunWith(RobolectricTestRunner.class)
public class CcmServiceTest {

    /**
     * The length byte 08 holds only while EseModel.CARD_MANAGER_AID is eight bytes long, as the
     * AID in SELECT_UNKNOWN is.
     */
    private static final String SELECT_CM = "00A4040008" + EseModel.CARD_MANAGER_AID;
    private static final String SELECT_UNKNOWN = "00A4040008A000000151000099";
    private static final String INSTALL = "80E2900003010203";
    /**
     * The card is expected to answer this delete of an AID it does not hold with 6A88, which
     * acceptedStatusWords relies on.
     */
    private static final String DELETE_UNKNOWN = "80E400000A4F08A000000151000099";
    private static final String ACCEPT_6A82 = "005A4F026A82"; // Le, then the list 5A 4F {6A82}

    /**
     * Rebound in setUp, so every test talks to a new service instance.
     */
    private IBinder ccm;

    @Before
    public void setUp() throws Exception {
        AgentHost.device();
        // Resetting here clears deactivated AIDs and any session left open by an earlier test,
        // such as the one handleCcmMapsSemsResults opens.
        EseModel.reset();
        ccm = AgentHost.bind(CcmService.class, CcmService.class.getName());
    }

    @After
    public void tearDown() {
        // failedIcdCheckRefusesScripts sets this JVM property; clearing it keeps the ICD check
        // passing for the tests that follow.
        System.clearProperty("sem.icd");
    }

    // handleCcm: a signed LCCM script's APDUs are sent to the eSE, which is closed afterwards
    @Test
    public void handleCcmRunsLccmScript() throws Exception {
        assertEquals(0, lccm(SELECT_CM, INSTALL));
        assertFalse(EseModel.isSessionOpen());
        // -5 marks an APDU whose status word was not accepted, here the SELECT of an applet the
        // card does not have.
        assertEquals(-5, lccm(SELECT_CM, SELECT_UNKNOWN));
    }

    // handleCcm: a SEMS entry is run by the SEMS library, whose log holds the eSE's responses;
    // the length of its text may be short or in the 81 form (here 43 and 134 bytes)
    @Test
    public void handleCcmRunsSemsScript() throws Exception {
        File log = new File(AgentHost.app().getDataDir(), "sems_out.log");
        // Deleted first so the assertions read only what this test's runs wrote.
        log.delete();
        assertEquals(0, sems(SELECT_CM, INSTALL));
        assertEquals("9000\n9000\n", Files.readString(log.toPath()));
        // Five lines after two show the log is rewritten for each run, not appended to: an
        // appended log would hold seven lines.
        assertEquals(0, sems(SELECT_CM, SELECT_CM, SELECT_CM, SELECT_CM, SELECT_CM));
        assertEquals("9000\n".repeat(5), Files.readString(log.toPath()));
    }

    // verifyScript: a changed signature or signed part is refused before any APDU is sent
    @Test
    public void handleCcmRefusesWrongSignature() throws Exception {
        byte[] script = SkmsServer.buildScript("LCCM", List.of(SELECT_CM));
        byte[] badSignature = script.clone();
        // Flipping the low bit of the last byte changes only the signature.
        badSignature[script.length - 1] ^= 1;
        byte[] badBody = script.clone();
        badBody[script.length - 67] ^= 1; // last AID byte: an unknown applet, -5 if it were sent
        assertEquals(-4, AgentHost.ccm(ccm, badSignature));
        // Both get -4 rather than -5, which shows the changed body was refused before its unknown
        // SELECT could reach the card.
        assertEquals(-4, AgentHost.ccm(ccm, badBody));
    }

    // CcmServiceBinder: a failed ICD check refuses both entry points
    @Test
    public void failedIcdCheckRefusesScripts() throws Exception {
        // The value "0" makes the ICD check fail for both entry points.
        System.setProperty("sem.icd", "0");
        byte[] script = SkmsServer.buildScript("LCCM", List.of(SELECT_CM));
        assertEquals(-7, AgentHost.ccm(ccm, script));
        // The callback path also returns -7 and is expected to deliver no event code or data.
        assertArrayEquals(new Object[] {-7, null, null}, AgentHost.ccmCb(ccm, script));
    }

    // handleCcmCb: the LCCM outcome comes with the card manager's CCM response data
    @Test
    public void handleCcmCbDeliversLccmResponse() throws Exception {
        List<String> apdus = List.of(SELECT_CM, INSTALL);
        Object[] result = AgentHost.ccmCb(ccm, SkmsServer.buildScript("LCCM", apdus));
        assertEquals(0, result[0]);
        assertEquals(0, result[1]);
        JSONObject response = new JSONObject((String) result[2]);
        // The expected scp11c_01 value is the first 16 bytes of the SHA-256 over the APDUs packed
        // under version 0x1F, written in hex.
        byte[] digest = Arrays.copyOf(EseModel.sha256(EseModel.packApdus(0x1F, apdus)), 16);
        assertEquals(EseModel.hex(digest), response.getString("scp11c_01"));
        assertEquals("0002", response.getString("scp11c_03"));
        // An LCCM failure shows up as the event code in the second slot, not in the call's own
        // return value.
        assertEquals(-5, AgentHost.ccmCb(ccm, SkmsServer.buildScript("LCCM", List.of(SELECT_UNKNOWN)))[1]);
    }

    // handleCcmCb: a SEMS outcome and output arrive through SemsOutputListener, and a later
    // LCCM script on the same service still gets its event
    @Test
    public void handleCcmCbDeliversSemsOutput() throws Exception {
        Object[] result = AgentHost.ccmCb(ccm, SkmsServer.buildScript("SEMS", List.of(SELECT_CM, INSTALL)));
        assertArrayEquals(new Object[] {0, 0, "9000\n9000\n"}, result);
        // A later LCCM script must still receive its event, so the SEMS run may not clear the
        // registered callback.
        assertEquals(-5, AgentHost.ccmCb(ccm, SkmsServer.buildScript("LCCM", List.of(SELECT_UNKNOWN)))[1]);
    }

    // handleCcm2: SEMS results failed, denied and busy map to -1, -2 and -3
    @Test
    public void handleCcmMapsSemsResults() throws Exception {
        // The SEMS library reports the unknown SELECT as failed (-1), the deactivated card manager
        // as denied (-2), and a session held by another owner as busy (-3).
        assertEquals(-1, sems(SELECT_UNKNOWN));
        EseModel.deactivateAids(List.of(EseModel.CARD_MANAGER_AID));
        assertEquals(-2, sems(SELECT_CM));
        // The session is opened for a foreign owner and left open, so the SEMS run cannot get the
        // eSE.
        assertTrue(EseModel.openSession(new Object()));
        assertEquals(-3, sems(INSTALL));
    }

    // verifyScript: the entries must lie inside the signed E0, 3F31 and EA must be there
    @Test
    public void verifyScriptChecksLayout() throws Exception {
        byte[] date = tlv("3F31", hex("250101120000"));
        byte[] e1 = tlv("E1", new byte[] {1});
        byte[] e2 = tlv("E2", EseModel.packApdus(0x1F, List.of(SELECT_CM)));
        // The reference layout returns 0; each following line breaks one rule (E2 placed after the
        // signed E0, 3F32 in place of 3F31, the signature under EB instead of EA) and is refused
        // with -4.
        assertEquals(0, AgentHost.ccm(ccm, signed(tlv("E0", date, e1, e2), new byte[0], "EA")));
        assertEquals(-4, AgentHost.ccm(ccm, signed(tlv("E0", date, e1), e2, "EA")));
        assertEquals(-4, AgentHost.ccm(ccm, signed(tlv("E0", tlv("3F32", hex("250101120000")), e1, e2), new byte[0], "EA")));
        assertEquals(-4, AgentHost.ccm(ccm, signed(tlv("E0", date, e1, e2), new byte[0], "EB")));
    }

    // handleCcm2: the entry for the device's LCCM version is taken, others are a data error;
    // an unsupported device version refuses the script
    @Test
    public void handleCcmSelectsEntryByVersion() throws Exception {
        // With no version property set, an entry packed under 20 runs; one under 21 is not for
        // this device and gives -2.
        assertEquals(0, AgentHost.ccm(ccm, entryScript(20)));
        assertEquals(-2, AgentHost.ccm(ccm, entryScript(21)));
        // A device version of 21 is not supported, so even a normally built script is refused with
        // -4.
        ShadowSystemProperties.override("ro.vendor.ese.lccm_version", "21");
        assertEquals(-4, lccm(SELECT_CM));
    }

    // parseEaData/checkStatusWord: a 5A4F list sets the accepted status words of its APDU only;
    // an E4 command answered 6A88 passes
    @Test
    public void acceptedStatusWords() throws Exception {
        // The appended list makes 6A82 the accepted word for that APDU, so the unknown SELECT
        // passes.
        assertEquals(0, lccm(SELECT_UNKNOWN + ACCEPT_6A82));
        // The INSTALL's usual answer is no longer accepted once its list names only 6A82, so it
        // fails with -5.
        assertEquals(-5, lccm(INSTALL + ACCEPT_6A82));
        // The list applies to its own APDU only, so the following plain INSTALL is still judged by
        // the default rule.
        assertEquals(0, lccm(SELECT_UNKNOWN + ACCEPT_6A82, INSTALL));
        // No list is needed: a DELETE (E4) answered 6A88 is accepted on its own.
        assertEquals(0, lccm(DELETE_UNKNOWN));
    }

    // SemsOutputListener: SEMS results 0..3 map to 0, -4, -3, -2; other results notify nobody
    @Test
    public void semsOutputListenerMapsResults() {
        // Built directly rather than bound, so the test can set ccmCallback and call the listener
        // without the eSE.
        CcmService service = Robolectric.buildService(CcmService.class).create().get();
        List<String> events = new ArrayList<>();
        service.ccmCallback = new CcmCallback() {
            @Override
            public void onEvent(int code, String data) {
                events.add(code + ":" + data);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
        SemsOutputListener listener = new SemsOutputListener(service);
        // Result 4 lies outside 0..3, so the loop also checks that an unmapped result sends
        // nothing: five calls, four events.
        for (int result = 0; result <= 4; result++) {
            listener.b(result, "out" + result);
        }
        assertEquals(List.of("0:out0", "-4:out1", "-3:out2", "-2:out3"), events);
    }

    private int lccm(String... apdus) throws Exception {
        return AgentHost.ccm(ccm, SkmsServer.buildScript("LCCM", List.of(apdus)));
    }

    private int sems(String... apdus) throws Exception {
        return AgentHost.ccm(ccm, SkmsServer.buildScript("SEMS", List.of(apdus)));
    }

    private static byte[] entryScript(int version) throws Exception {
        // Packs one SELECT under the given version and keeps the rest of the layout fixed, so only
        // the version varies.
        byte[] e2 = tlv("E2", EseModel.packApdus(version, List.of(SELECT_CM)));
        return signed(tlv("E0", tlv("3F31", hex("250101120000")), tlv("E1", new byte[] {1}), e2), new byte[0], "EA");
    }

    // The E0 part, what follows it, then the signature over the E0 part under the given tag,
    // signed with the server stand-in's script key.
    private static byte[] signed(byte[] e0, byte[] tail, String signatureTag) throws Exception {
        // Only e0 is signed; tail sits between it and the signature without protection, which is
        // how verifyScriptChecksLayout places E2 outside the signed part.
        return concat(e0, tail, tlv(signatureTag, SkmsServer.sign(e0)));
    }

    // Short lengths only.
    private static byte[] tlv(String tag, byte[]... value) {
        // The length is written as one byte, so each value must stay at 127 bytes or fewer to read
        // back as a short-form length.
        byte[] v = concat(value);
        return concat(hex(tag), new byte[] {(byte) v.length}, v);
    }

    private static byte[] hex(String text) {
        return EseModel.unhex(text);
    }

    /**
     * Parts are copied in order into one new array; no parts give an empty array.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
