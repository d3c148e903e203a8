package com.quavotix.android.agent.ese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.quavotix.android.agent.ese2.SemCardManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.EseModel;

@RunWith(RobolectricTestRunner.class)
public class EseRulesTest {

    private static final String D1 = "A000000604536D6172744B6579000101";
    private static final String D2 = "A000000604536D6172744B6579000102";
    /**
     * This default ends in '*', so it matches longer AIDs that begin with its other digits, as
     * appletMatchingReasonZero checks.
     */
    private static final String D3 = "A000000440800101*";
    private static final String D4 = "A0000002480400";
    private static final String D5 = "A000000809434343444B417631";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        EseModel.reset();
    }

    // HQM payloads: type 2 quoted (ESEA), type 3 FNVM/FRAM quoted (ESEM), type 1 unquoted; no data, wrong types or non-JSON send nothing.
    @Test
    public void hqmPayloadRules() {
        // Type 2 wraps the data as a quoted ESEA value; the first int goes to the Type extra
        // unchanged.
        HqmBroadcaster.sendHqmBroadcast(app, 7, "", "00_OK", 2);
        Intent esea = sent().get(0);
        assertEquals("ESEA", esea.getStringExtra("Feature"));
        assertEquals("\"ESEA\":\"00_OK\"", esea.getStringExtra("BDataSet"));
        assertEquals(7, esea.getIntExtra("Type", -1));
        assertEquals("NFC", esea.getStringExtra("Id"));
        // Type 3 uses the first string as FNVM and the second as FRAM.
        HqmBroadcaster.sendHqmBroadcast(app, 0, "ab", "cd", 3);
        Intent esem = sent().get(0);
        assertEquals("ESEM", esem.getStringExtra("Feature"));
        assertEquals("\"FNVM\":\"ab\",\"FRAM\":\"cd\"", esem.getStringExtra("BDataSet"));
        // Type 1 inserts JSON data as it is, without quotes.
        HqmBroadcaster.sendHqmBroadcast(app, 0, "", "{\"p\":\"01\"}", 1);
        String payload = sent().get(0).getStringExtra("BDataSet");
        assertTrue(payload, payload.endsWith("\":{\"p\":\"01\"}"));
        // Each of these sends nothing: type 1 with data that is not JSON, type 3 with null data,
        // type 2 with empty data, and types 0 and 4, which lie outside 1..3.
        HqmBroadcaster.sendHqmBroadcast(app, 0, "", "01", 1);
        HqmBroadcaster.sendHqmBroadcast(app, 0, "ab", null, 3);
        HqmBroadcaster.sendHqmBroadcast(app, 0, "", "", 2);
        HqmBroadcaster.sendHqmBroadcast(app, 0, "", "x", 0);
        HqmBroadcaster.sendHqmBroadcast(app, 0, "", "x", 4);
        assertTrue(sent().isEmpty());
    }

    // deactivateCardApplet, reason 0: exact, '*' prefix and '#' suffix matches against the five default AIDs.
    @Test
    public void appletMatchingReasonZero() {
        // Matching ignores case.
        assertEquals(Set.of(D4), deactivate(0, "a0000002480400"));
        assertEquals(Set.of(D1, D2), deactivate(0, "A000000604536D6172744B6579*"));
        // A request covered by the wildcard default is sent as requested, not as the pattern.
        assertEquals(Set.of("A00000044080010199"), deactivate(0, "A00000044080010199"));
        // A leading '#' matches by suffix, also ignoring case.
        assertEquals(Set.of(D5), deactivate(0, "#434343444b417631"));
        // Nothing matches, so the call does not return 0.
        assertNull(deactivate(0, "A0000000031010"));
    }

    // deactivateCardApplet, reason 3: the defaults not matched are sent, each with its own length.
    @Test
    public void appletMatchingReasonThree() {
        // Reason 3 sends the complement: with D4 requested, the other four defaults go out, D3
        // with its '*'.
        assertEquals(Set.of(D1, D2, D3, D5), deactivate(3, D4));
        // A prefix pattern and an AID covered by D3's wildcard remove three defaults, leaving D4
        // and D5.
        assertEquals(Set.of(D4, D5), deactivate(3, "A000000604536D6172744B6579*", "A00000044080010199"));
    }

    // The AIDs the SemServiceManager stand-in took, or null when the call did not return 0.
    private Set<String> deactivate(int reason, String... aids) {
        EseModel.reset();
        int result = new SemCardManager(app).deactivateCardApplet(new ArrayList<>(List.of(aids)), reason);
        return result == 0 ? EseModel.getDeactivatedAids() : null;
    }

    private List<Intent> sent() {
        List<Intent> hqm = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.samsung.context.hqmbigdata.intent".equals(intent.getAction())) {
                hqm.add(intent);
            }
        }
        // Cleared so the next call returns only broadcasts sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return hqm;
    }
}
