// Stand-in for the device's secure element service manager: session, APDU transport, SCRS lists,
// card/applet deactivation, attestation, LCCM entry handling and memory figures, all served by
// the process-wide chip model stubs.EseModel.
// System properties: sem.icd (default "1"), sem.ac (default "OK,01,00"), sem.scrs.version
// (default "240"), sem.lccm.swp (default "1"); the chip's own ones are listed in EseModel.
package com.samsung.android.service.SemService;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.EseModel;

public class SemServiceManager {

    public SemServiceManager(Context context) {
    }

    public int jniICD() {
        return intProperty("sem.icd", "1");
    }

    public int eSEFactoryReset() {
        EseModel.reset();
        return 0;
    }

    public int open() {
        return EseModel.openSession(this) ? 0 : -200;
    }

    public int close() {
        return EseModel.closeSession(this) ? 0 : -1;
    }

    public byte[] send(byte[] apdu) {
        if (apdu == null || !EseModel.isOwner(this)) {
            return null;
        }
        return EseModel.process(apdu);
    }

    public int addSCRSList(String add, ArrayList<?> lists) {
        if (lists == null || !("01".equals(add) || "00".equals(add))) {
            return -1;
        }
        return EseModel.updateAllowList("01".equals(add), lists);
    }

    public int deactivateSCRSList(String type, ArrayList<?> lists) {
        EseModel.deactivateScrs(type, lists);
        return 0;
    }

    public int deactivateCards(int reason, String[] names, int[] lens, int cnt) {
        List<String> checked = checkedNames(names, lens, cnt);
        if (checked == null) {
            return -1;
        }
        EseModel.deactivateCards(checked);
        return 0;
    }

    public int deactivateCardsAID(int reason, int type, String[] aids, int[] lens, int cnt) {
        List<String> checked = checkedNames(aids, lens, cnt);
        if (checked == null) {
            return -1;
        }
        EseModel.deactivateAids(checked);
        return 0;
    }

    public String getRestrictedCheck05mode() {
        return System.getProperty("sem.ac", "OK,01,00") + "9000";
    }

    public int startattestation(byte[] bufDr, int drMax, byte[] bufSv, int svMax) {
        byte[] cplc = EseModel.getCplc();
        if (cplc == null) {
            return -1;
        }
        byte[] dr = EseModel.sha256("DR".getBytes(StandardCharsets.US_ASCII), cplc);
        byte[] sv = EseModel.sha256("SV".getBytes(StandardCharsets.US_ASCII), cplc);
        if (!fill(bufDr, drMax, dr) || !fill(bufSv, svMax, sv)) {
            return -1;
        }
        return 0;
    }

    public int continueattestation(String text, int len, byte[] buf) {
        byte[] cplc = EseModel.getCplc();
        if (text == null || len < 1 || len > text.length() || buf == null || cplc == null) {
            return -1;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] key = EseModel.sha256("AK".getBytes(StandardCharsets.US_ASCII), cplc);
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] signature = mac.doFinal(text.substring(0, len).getBytes(StandardCharsets.UTF_8));
            if (buf.length < signature.length) {
                return -1;
            }
            System.arraycopy(signature, 0, buf, 0, signature.length);
            return signature.length;
        } catch (java.security.GeneralSecurityException e) {
            return -1;
        }
    }

    public int getSCRSVersion() {
        return intProperty("sem.scrs.version", "240");
    }

    public String[] sem_handleCCM(byte[] script, int len) {
        return EseModel.unpackApdus(script, len);
    }

    // Writes [payload length LE][record type 1: hash of the entry][record type 3: APDU count];
    // mode is not used.
    public String[] sem_handleCCMCB(byte[] script, int len, byte[] resp, int mode) {
        String[] apdus = EseModel.unpackApdus(script, len);
        if (apdus == null || resp == null) {
            return null;
        }
        byte[] digest = Arrays.copyOf(EseModel.sha256(Arrays.copyOf(script, len)), 16);
        byte[] count = {(byte) (apdus.length >> 8), (byte) apdus.length};
        int payload = 10 + digest.length + 10 + count.length;
        if (resp.length < 2 + payload) {
            return null;
        }
        resp[0] = (byte) payload;
        resp[1] = (byte) (payload >> 8);
        int pos = record(resp, 2, 1, digest);
        record(resp, pos, 3, count);
        return apdus;
    }

    public int getHQMMemory(byte[] buf) {
        byte[] tlvs = EseModel.memoryTlvs();
        if (tlvs == null || buf == null || buf.length < 2 + tlvs.length) {
            return -1;
        }
        buf[0] = (byte) tlvs.length;
        buf[1] = (byte) (tlvs.length >> 8);
        System.arraycopy(tlvs, 0, buf, 2, tlvs.length);
        return 2 + tlvs.length;
    }

    public int isLccmSwp() {
        return intProperty("sem.lccm.swp", "1");
    }

    private static int intProperty(String key, String def) {
        return Integer.parseInt(System.getProperty(key, def).trim());
    }

    // The first cnt names, or null when cnt is out of range or a length does not match its name.
    private static List<String> checkedNames(String[] names, int[] lens, int cnt) {
        if (names == null || lens == null || cnt < 0 || cnt > names.length || cnt > lens.length) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; i < cnt; i++) {
            if (names[i] == null || lens[i] != names[i].length()) {
                return null;
            }
            out.add(names[i]);
        }
        return out;
    }

    // 2-byte little-endian length followed by the data.
    private static boolean fill(byte[] buf, int max, byte[] data) {
        if (buf == null || 2 + data.length > Math.min(max, buf.length)) {
            return false;
        }
        buf[0] = (byte) data.length;
        buf[1] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, buf, 2, data.length);
        return true;
    }

    // 10-byte header 00*7, type, little-endian length; returns the position after the payload.
    private static int record(byte[] out, int pos, int type, byte[] payload) {
        Arrays.fill(out, pos, pos + 7, (byte) 0);
        out[pos + 7] = (byte) type;
        out[pos + 8] = (byte) payload.length;
        out[pos + 9] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, out, pos + 10, payload.length);
        return pos + 10 + payload.length;
    }
}
