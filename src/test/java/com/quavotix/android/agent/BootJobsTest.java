/*
 * Robolectric tests for what the agent does at application start, on BOOT_COMPLETED and on CRS
 * service requests. Each test reaches the agent only through broadcasts, runs the one service it
 * checks through AgentHost, and looks at the effects. The effects checked are EseModel's card, AID
 * and allow lists, the requests the SKMS server class received, stored preferences, HQM broadcasts
 * and the shared log tag. Device behaviour is steered by Java system properties, cleared in
 * tearDown, and by overridden Android system properties. setUp resets the static fields the
 * services keep from run to run.
 */
package com.quavotix.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.EseModel;
import stubs.SkmsServer;

@RunWith(RobolectricTestRunner.class)
public class BootJobsTest {

    /**
     * 2,500,000,000 ms, about 29 days. Subtracting it and a further 60000 ms from now gives stored
     * check times that the tests expect to make the checks run.
     */
    private static final long SIX_MONTHS = 2500000000L;
    /**
     * Action of the CRS request broadcast; crs expects it to start eSEDefaultCardService.
     */
    private static final String CRS = "com.samsung.nfc.action.CRS_SERVICE_REQUEST";
    private static final String SPAY = "com.samsung.android.spay";
    /**
     * These live in the JVM rather than in Robolectric's state, so without tearDown one test's
     * value would carry into the next test.
     */
    private static final String[] PROPERTIES = {"csc.CscFeature_Security_DeleteCardApplet", "sem.scrs.version",
        "sem.ac", "sem.icd", "ese.mem.81", "ese.mem.82", "sem_jni.bean.3"};

    @Before
    public void setUp() throws Exception {
        // Each test gets the signed agent, the caller and pid 4242 set up again on its own
        // application.
        AgentHost.device();
        EseModel.reset();
        // The service classes' statics survive from test to test in the JVM. They are reset here
        // to the state every test assumes: pay app not seen, device supported, and no pending CRS
        // service list, AID list or request type.
        eSEStateService.spayInstalled = false;
        eSEStateService.supported = true;
        eSEDefaultCardService.serviceList = null;
        eSEDefaultCardService.aidList = null;
        eSEDefaultCardService.requestType = -1;
    }

    @After
    public void tearDown() {
        for (String key : PROPERTIES) {
            System.clearProperty(key);
        }
    }

    // Application start: a normal build passes the factory check, sem_jni is loaded and the DBEAN check reaches it.
    @Test
    public void applicationStarts() {
        // The application's onCreate has already run when the test starts, so its log lines are
        // there before any action.
        assertTrue(SKMSAgentApplication.isJniLoaded());
        assertTrue(logged("Normal Binary"));
        assertTrue(logged("DBEAN"));
        assertFalse(logged("sem_jni load fail"));
        // With sem_jni.bean.3 at -1, the next onCreate still passes the factory check but logs no
        // DBEAN line.
        System.setProperty("sem_jni.bean.3", "-1");
        // The log is cleared so the following assertions see only the second onCreate's lines.
        ShadowLog.clear();
        AgentHost.app().onCreate();
        assertTrue(logged("Normal Binary"));
        assertFalse(logged("DBEAN"));
        // A factory value for this property makes onCreate kill its own process. ShadowProcess
        // records the kill instead of ending the test JVM.
        ShadowSystemProperties.override("ro.factory.factory_binary", "factory");
        AgentHost.app().onCreate();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // BOOT_COMPLETED -> eSEStateService: the FRA result "0" goes to the server once and the file becomes "5".
    @Test
    public void bootReportsFraResult() throws Exception {
        SkmsServer server = SkmsServer.start();
        // A real path on the test machine's file system. The test creates missing parent
        // directories, removes only those it created, and restores any file that was already
        // there.
        Path fra = Paths.get("/efs/sec_efs/fraResult");
        List<Path> made = new ArrayList<>();
        for (Path dir : List.of(fra.getParent().getParent(), fra.getParent())) {
            if (Files.notExists(dir)) {
                // Each new directory is added at the front, so the finally block deletes the inner
                // one before the outer one.
                made.add(0, Files.createDirectory(dir));
            }
        }
        byte[] old = Files.exists(fra) ? Files.readAllBytes(fra) : null;
        try {
            Files.writeString(fra, "0\n");
            // Requests received before this point, from the application start or earlier tests,
            // are excluded by slicing from here.
            int before = server.received().size();
            boot(eSEStateService.class);
            List<String> received = server.received();
            // One report is exactly GETAPIINFO followed by FINALRESULT, in that order.
            assertEquals(List.of("GETAPIINFO", "FINALRESULT"), received.subList(before, received.size()));
            // After reporting, the agent has rewritten the file from 0 to 5.
            assertEquals("5\n", Files.readString(fra));
            boot(eSEStateService.class);
            // The second boot finds 5 in the file and makes no server call, so the request count
            // stays the same.
            assertEquals(received.size(), server.received().size());
        } finally {
            if (old != null) {
                Files.write(fra, old);
            } else {
                Files.deleteIfExists(fra);
            }
            for (Path dir : made) {
                Files.delete(dir);
            }
        }
    }

    // BOOT_COMPLETED from the system, pay app absent, no SE check: the pay app's cards are deactivated.
    @Test
    public void bootDeactivatesPayCards() throws Exception {
        // The CSC feature value "deactivate" turns on card deactivation at boot.
        System.setProperty("csc.CscFeature_Security_DeleteCardApplet", "deactivate");
        // The boot handling sees the system uid as its caller.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        boot(eSEStateService.class);
        // Nothing resolves the pay app as a launcher app here, so it counts as absent and only its
        // package's cards are deactivated.
        assertEquals(List.of(SPAY), EseModel.getDeactivatedCards());
        assertTrue(logged("operation is completed"));
    }

    // The pay app's cards stay when the pay app is a launcher app, or when the device has the SE check.
    @Test
    public void payCardsStayWithPayAppOrSeCheck() throws Exception {
        System.setProperty("csc.CscFeature_Security_DeleteCardApplet", "deactivate");
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // A launcher ResolveInfo for the pay package makes the package manager report it as a
        // launcher app, so its cards stay.
        ResolveInfo pay = new ResolveInfo();
        pay.activityInfo = new ActivityInfo();
        pay.activityInfo.packageName = SPAY;
        pay.activityInfo.name = SPAY + ".Main";
        pay.activityInfo.applicationInfo = new ApplicationInfo();
        pay.activityInfo.applicationInfo.packageName = SPAY;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(AgentHost.app().getPackageManager()).addResolveInfoForIntent(launcher, pay);
        boot(eSEStateService.class);
        assertTrue(EseModel.getDeactivatedCards().isEmpty());

        // The launcher entry is removed and spayInstalled is reset, since the previous run may
        // have set that static. After this, only the SE check property can keep the cards.
        shadowOf(AgentHost.app().getPackageManager()).removeResolveInfosForIntent(launcher, SPAY);
        eSEStateService.spayInstalled = false;
        ShadowSystemProperties.override("ro.vendor.ese.se_check", "1");
        boot(eSEStateService.class);
        assertTrue(EseModel.getDeactivatedCards().isEmpty());
        assertTrue(logged("No Not Need"));
    }

    // BOOT_COMPLETED with check times older than six months: AC and memory results go out as HQM broadcasts.
    @Test
    public void bootSendsEseChecksAsHqm() throws Exception {
        long start = System.currentTimeMillis();
        // Both stored times are set just past the SIX_MONTHS age, so both the AC check and the
        // memory check are due.
        store("skms_hqm", start - SIX_MONTHS - 60000);
        store("skms_ram", start - SIX_MONTHS - 60000);
        boot(eSEStateService.class);
        Map<String, String> hqm = hqm();
        // LinkedHashMap keeps the send order, so the AC result (ESEA) must go out before the
        // memory result (ESEM).
        assertEquals(List.of("ESEA", "ESEM"), new ArrayList<>(hqm.keySet()));
        assertEquals("\"ESEA\":\"_OK,01,00\"", hqm.get("ESEA"));
        // \\w* before each value: EseStateHandler keeps FNVM/FRAM of earlier checks in the process.
        assertTrue(hqm.get("ESEM"), hqm.get("ESEM").matches("\"FNVM\":\"\\w*03E800\",\"FRAM\":\"\\w*0800\""));
        // After a check runs, its stored time is replaced by a time at or after the test's start.
        assertTrue(Long.parseLong(read("skms_hqm")) >= start);
        assertTrue(Long.parseLong(read("skms_ram")) >= start);
    }

    // Six-month rule: recent times run no check and stay; "99" stops the AC check; an AC reply with "99_" stores "99".
    @Test
    public void checkTimesGateTheChecks() throws Exception {
        String recent = String.valueOf(System.currentTimeMillis() - 1000);
        // One second ago is well within the age limit, so neither check runs and neither stored
        // value changes.
        SKMSAgentService.writePreference(AgentHost.app(), "skms_hqm", recent);
        SKMSAgentService.writePreference(AgentHost.app(), "skms_ram", recent);
        boot(eSEStateService.class);
        assertTrue(hqm().isEmpty());
        assertEquals(recent, read("skms_hqm"));
        assertEquals(recent, read("skms_ram"));

        // "99" is not a time: with it stored, the AC check does not run and the value stays.
        SKMSAgentService.writePreference(AgentHost.app(), "skms_hqm", "99");
        boot(eSEStateService.class);
        assertTrue(hqm().isEmpty());
        assertEquals("99", read("skms_hqm"));

        // The AC result starts with 99_. It is still sent, with a leading _, and then 99 is
        // stored, which stops later AC checks as shown just above.
        System.setProperty("sem.ac", "99_OK,01");
        store("skms_hqm", System.currentTimeMillis() - SIX_MONTHS - 60000);
        boot(eSEStateService.class);
        assertEquals("\"ESEA\":\"_99_OK,01\"", hqm().get("ESEA"));
        assertEquals("99", read("skms_hqm"));
    }

    // SE check devices: with a stored time the AC check runs at once, its data led by the property result.
    @Test
    public void seCheckSendsPropertyResultWithAc() throws Exception {
        // On an SE check device, the first boot only stores a time and sends nothing.
        ShadowSystemProperties.override("ro.vendor.ese.se_check", "1");
        boot(eSEStateService.class);
        assertTrue(hqm().isEmpty());
        assertNotNull(read("skms_hqm"));

        // Once vendor.seHal.init is 1, the next boot sends ESEA at once, with 06 placed before the
        // AC result.
        ShadowSystemProperties.override("vendor.seHal.init", "1");
        boot(eSEStateService.class);
        assertEquals("\"ESEA\":\"06_OK,01,00\"", hqm().get("ESEA"));
    }

    // TLV parsing of the memory data: lengths of ten bytes or more are read as numbers, the value goes out whole.
    @Test
    public void memoryTlvWithLongValues() throws Exception {
        // Only the 82 value may appear in ESEM, in full; no part of the 81 value may.
        System.setProperty("ese.mem.81", "00112233445566778899AA");
        System.setProperty("ese.mem.82", "0102030405060708090A0B0C");
        // The AC time is current and the memory time is past the age, so only the memory check
        // runs.
        store("skms_hqm", System.currentTimeMillis());
        store("skms_ram", System.currentTimeMillis() - SIX_MONTHS - 60000);
        boot(eSEStateService.class);
        String esem = hqm().get("ESEM");
        assertTrue(esem, esem.matches("\"FNVM\":\"\\w*0102030405060708090A0B0C\",\"FRAM\":\"\\w*0800\""));
        assertFalse(esem, esem.contains("00112233"));
    }

    // BOOT_COMPLETED -> eSEFraService: the eSE is factory reset and both FRA components are disabled.
    @Test
    public void bootResetsEseAndDisablesFra() throws Exception {
        // A card deactivated beforehand must be gone after the factory reset.
        EseModel.deactivateCards(List.of("com.example.card"));
        boot(eSEFraService.class);
        assertTrue(EseModel.getDeactivatedCards().isEmpty());
        assertTrue(logged("FRA Result : 0"));
        PackageManager pm = AgentHost.app().getPackageManager();
        // Both the FRA service and its receiver end up disabled in the package manager, so a later
        // boot starts neither.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            pm.getComponentEnabledSetting(new ComponentName(AgentHost.app(), eSEFraService.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            pm.getComponentEnabledSetting(new ComponentName(AgentHost.app(), eSEFraReceiver.class)));
    }

    // A failed ICD check: BOOT_COMPLETED starts only the FRA service and a CRS request starts nothing.
    @Test
    public void icdFailureStartsNoCardJobs() {
        // With the ICD value 0, boot starts only the FRA service and the CRS receiver starts no
        // service at all.
        System.setProperty("sem.icd", "0");
        List<Intent> started = AgentHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, started.size());
        assertEquals(eSEFraService.class.getName(), started.get(0).getComponent().getClassName());
        assertTrue(AgentHost.broadcast(crsIntent(0, List.of("com.example.wallet"), null)).isEmpty());
    }

    // CRS types 0 and 3 with SCRS 240: the AID lists go to the SCRS deactivation as "02" / "03"; an empty type 3 list as "01".
    @Test
    public void crsDeactivationThroughScrs() throws Exception {
        // sem.scrs.version is left unset, so these requests take the SCRS 240 path that the test
        // name covers.
        crs(0, List.of("com.example.wallet"), List.of("A0000002480400"));
        assertEquals(0, eSEDefaultCardService.deactivateResult);
        assertEquals(0, eSEDefaultCardService.aidResult);
        crs(3, List.of("com.example.wallet"), List.of("A000000809434343444B417631"));
        assertEquals(0, eSEDefaultCardService.aidResult);
        // A type 3 request with no service list and an empty AID list still deactivates; it is
        // recorded as list 01 holding 0000.
        crs(3, null, List.of());
        assertEquals(Map.of("02", List.of("A0000002480400"), "03", List.of("A000000809434343444B417631"),
            "01", List.of("0000")), EseModel.getDeactivatedScrsLists());
        // On the SCRS path no card is deactivated, even though a service list was sent.
        assertTrue(EseModel.getDeactivatedCards().isEmpty());
    }

    // CRS types 0 and 3 below SCRS 240: cards and applets go to the card and AID deactivation.
    @Test
    public void crsDeactivationBelowScrs() throws Exception {
        System.setProperty("sem.scrs.version", "200");
        // The CSC value "deactivate" applies only to the type 0 request and is cleared before the
        // type 3 request, so the card list stays at the one wallet package.
        System.setProperty("csc.CscFeature_Security_DeleteCardApplet", "deactivate");
        crs(0, List.of("com.example.wallet"), List.of("A0000002480400"));
        assertEquals(0, eSEDefaultCardService.deactivateResult);
        assertEquals(0, eSEDefaultCardService.aidResult);
        assertEquals(List.of("com.example.wallet"), EseModel.getDeactivatedCards());
        System.clearProperty("csc.CscFeature_Security_DeleteCardApplet");
        crs(3, List.of("com.example.other"), List.of("A000000604536D6172744B6579*"));
        assertEquals(0, eSEDefaultCardService.aidResult);
        assertEquals(List.of("com.example.wallet"), EseModel.getDeactivatedCards());
        // The AID set after both requests holds the type 0 AID and two others, not the AID sent
        // with type 3, in this order.
        assertEquals(List.of("A0000002480400", "A000000440800101*", "A000000809434343444B417631"),
            new ArrayList<>(EseModel.getDeactivatedAids()));
        assertTrue(EseModel.getDeactivatedScrsLists().isEmpty());
    }

    // CRS types 4 and 5: the SCRS allow list gains and loses the AIDs; below SCRS 240 nothing changes.
    @Test
    public void crsScrsListAddAndDelete() throws Exception {
        // Type 4 appends both AIDs to the allow list in order; type 5 removes only the one it
        // names.
        crs(4, null, List.of("A0000002480400", "A000000809434343444B417631"));
        assertEquals(List.of("A0000002480400", "A000000809434343444B417631"), EseModel.getAllowList());
        crs(5, null, List.of("A0000002480400"));
        assertEquals(List.of("A000000809434343444B417631"), EseModel.getAllowList());
        // At SCRS 200 the type 4 add is ignored and the allow list stays as it was.
        System.setProperty("sem.scrs.version", "200");
        crs(4, null, List.of("A0000002480400"));
        assertEquals(List.of("A000000809434343444B417631"), EseModel.getAllowList());
    }

    private static void boot(Class<?> service) throws Exception {
        // Only the named service runs. Any other service the same broadcast starts is collected
        // and left alone.
        run(new Intent(Intent.ACTION_BOOT_COMPLETED), service);
    }

    private static void crs(int type, List<String> services, List<String> aids) throws Exception {
        // Both results are set to -10 before each request, so a 0 afterwards shows the service
        // wrote them during this run.
        eSEDefaultCardService.deactivateResult = -10;
        eSEDefaultCardService.aidResult = -10;
        run(crsIntent(type, services, aids), eSEDefaultCardService.class);
    }

    private static Intent crsIntent(int type, List<String> services, List<String> aids) {
        // The request type is always sent, and each list only when it is not null. A null
        // therefore tests a missing extra, not an empty list.
        Intent intent = new Intent(CRS).putExtra("com.samsung.nfc.extra.CRS_REQUEST_TYPE", type);
        if (services != null) {
            intent.putStringArrayListExtra("com.samsung.nfc.extra.SERVICE_LIST", new ArrayList<>(services));
        }
        if (aids != null) {
            intent.putStringArrayListExtra("com.samsung.nfc.extra.AID_LIST", new ArrayList<>(aids));
        }
        return intent;
    }

    // Delivers the broadcast and runs the started service of the given class; fails when it was not started.
    private static void run(Intent broadcast, Class<?> service) throws Exception {
        int ran = 0;
        for (Intent started : AgentHost.broadcast(broadcast)) {
            if (started.getComponent().getClassName().equals(service.getName())) {
                AgentHost.run(started);
                ran++;
            }
        }
        // Exactly one start is required: none means the receiver skipped the service, and two
        // would run it twice.
        assertEquals(1, ran);
    }

    // HQM broadcasts sent since the last call: Feature -> BDataSet.
    private static Map<String, String> hqm() {
        Map<String, String> sent = new LinkedHashMap<>();
        for (Intent intent : shadowOf(AgentHost.app()).getBroadcastIntents()) {
            if ("com.samsung.context.hqmbigdata.intent".equals(intent.getAction())) {
                // A second broadcast with the same Feature replaces the earlier entry in the map.
                sent.put(intent.getStringExtra("Feature"), intent.getStringExtra("BDataSet"));
            }
        }
        // Clearing makes each hqm call report only what was sent since the previous call, which
        // checkTimesGateTheChecks relies on across its several boots.
        shadowOf(AgentHost.app()).clearBroadcastIntents();
        return sent;
    }

    private static void store(String key, long time) {
        // Times are stored as decimal millisecond strings through the agent's own preference
        // writer, the same way the agent reads them.
        SKMSAgentService.writePreference(AgentHost.app(), key, String.valueOf(time));
    }

    private static String read(String key) {
        return SKMSAgentService.readPreference(AgentHost.app(), key);
    }

    private static boolean logged(String msg) {
        // Matches whole messages exactly under the agent's tag, over every entry logged in this
        // test so far.
        return ShadowLog.getLogsForTag("SKMSAgent").stream().anyMatch(item -> msg.equals(item.msg));
    }
}
