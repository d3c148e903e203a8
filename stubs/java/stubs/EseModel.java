// Stand-in for the embedded secure element chip behind the device services: one chip per process
// (static state), shared by SemServiceManager.send, NfcExecutionEnvironment.transceive and the
// SEMS runner. It answers MANAGE CHANNEL, SELECT, DELETE, GET DATA (CPLC 9F7F, free memory FF21)
// and keeps what the device services hand it (SCRS allow list, deactivated SCRS lists, cards, AIDs).
// System properties: ese.cplc (84 hex chars), ese.mem.81 / ese.mem.82 / ese.mem.83 (hex values).
package stubs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EseModel {

    public static final String CARD_MANAGER_AID = "A000000151000000";
    // IC fabricator, type, OS id/date/level, fab date, serial, batch, module fab/date, ICC
    // manufacturer, embedding date, pre-perso id/date/equipment, perso id/date/equipment.
    public static final String DEFAULT_CPLC = "1234" + "5678" + "0A01" + "4123" + "0102" + "4150"
            + "00C0FFEE" + "0001" + "0000" + "4150" + "0000" + "4150" + "0000" + "0000" + "00000000"
            + "0000" + "0000" + "00000000";

    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final List<String> APPLETS = List.of(CARD_MANAGER_AID,
            "A000000604536D6172744B6579000101", "A000000604536D6172744B6579000102",
            "A000000440800101", "A0000002480400", "A000000809434343444B417631");

    private static final boolean[] channels = new boolean[4];
    private static final List<String> allowList = new ArrayList<>();
    private static final Map<String, List<String>> deactivatedScrs = new LinkedHashMap<>();
    private static final List<String> deactivatedCards = new ArrayList<>();
    private static final Set<String> deactivatedAids = new LinkedHashSet<>();
    private static Object sessionOwner = null;

    private EseModel() {
    }

    // ---- APDU processing ----

    public static synchronized byte[] process(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return sw(0x6700);
        }
        // The logical channel bits of CLA are masked off and never checked against channels, so a
        // command runs the same on a channel that was never opened, whereas a card following ISO
        // 7816-4 rejects a command on a closed channel.
        int cla = apdu[0] & 0xFC;
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        if (cla == 0x00 && ins == 0x70 && p1 == 0x00 && p2 == 0x00) {
            for (int ch = 1; ch < channels.length; ch++) {
                if (!channels[ch]) {
                    channels[ch] = true;
                    return new byte[] {(byte) ch, (byte) 0x90, 0x00};
                }
            }
            return sw(0x6A81);
        }
        if (cla == 0x00 && ins == 0x70 && p1 == 0x80) {
            if (p2 < 1 || p2 >= channels.length) {
                return sw(0x6A86);
            }
            channels[p2] = false;
            return sw(0x9000);
        }
        if (cla == 0x00 && ins == 0xA4 && p1 == 0x04) {
            return select(apdu);
        }
        if (cla == 0x80 && ins == 0xE4 && apdu.length > 7 && apdu[5] == 0x4F) {
            // DELETE of an object the chip does not hold: referenced data not found
            String aid = HEX.formatHex(apdu, 7, Math.min(apdu.length, 7 + (apdu[6] & 0xFF)));
            // DELETE leaves the AID in APPLETS, so a later SELECT of it still gets 9000; on a
            // GlobalPlatform card a successful DELETE removes the applet, and selecting it then
            // fails.
            return APPLETS.contains(aid) ? sw(0x9000) : sw(0x6A88);
        }
        if (cla == 0x80 && ins == 0xCA && p1 == 0x9F && p2 == 0x7F) {
            byte[] cplc = getCplc();
            if (cplc == null) {
                return sw(0x6A88);
            }
            return concat(new byte[] {(byte) 0x9F, 0x7F, (byte) cplc.length}, cplc, sw(0x9000));
        }
        if (cla == 0x80 && ins == 0xCA && p1 == 0xFF && p2 == 0x21) {
            byte[] tlvs = memoryTlvs();
            if (tlvs == null || tlvs.length > 255) {
                return sw(0x6A88);
            }
            return concat(new byte[] {(byte) 0xFF, 0x21, (byte) tlvs.length}, tlvs, sw(0x9000));
        }
        // Every command not handled above gets 9000 in this stub, whereas a card following ISO
        // 7816-4 answers an instruction it does not support with 6D00.
        return sw(0x9000);
    }

    private static byte[] select(byte[] apdu) {
        if (apdu.length < 5 || apdu.length < 5 + (apdu[4] & 0xFF) || (apdu[4] & 0xFF) == 0) {
            return sw(0x6700);
        }
        String aid = HEX.formatHex(apdu, 5, 5 + (apdu[4] & 0xFF));
        for (String pattern : deactivatedAids) {
            if (matches(pattern, aid)) {
                return sw(0x6982);
            }
        }
        return APPLETS.contains(aid) ? sw(0x9000) : sw(0x6A82);
    }

    // "ABC*" matches by prefix, "#ABC" or "ABC#" by suffix, anything else exactly.
    private static boolean matches(String pattern, String aid) {
        if (pattern.contains("*")) {
            return aid.startsWith(pattern.replace("*", ""));
        }
        if (pattern.contains("#")) {
            return aid.endsWith(pattern.replace("#", ""));
        }
        return pattern.equals(aid);
    }

    // ---- chip data from system properties ----

    /** The 42-byte CPLC from "ese.cplc", or null when that value is not 84 hex characters. */
    public static byte[] getCplc() {
        byte[] cplc = unhex(System.getProperty("ese.cplc", DEFAULT_CPLC));
        return cplc != null && cplc.length == 42 ? cplc : null;
    }

    /** TLVs 81, 82, 83 (one-byte lengths) from "ese.mem.8x", or null when one is not hex. */
    public static byte[] memoryTlvs() {
        String[] defaults = {"1F40", "03E800", "0800"};
        byte[] out = new byte[0];
        for (int i = 0; i < 3; i++) {
            byte[] value = unhex(System.getProperty("ese.mem.8" + (i + 1), defaults[i]));
            if (value == null || value.length > 255) {
                return null;
            }
            out = concat(out, new byte[] {(byte) (0x81 + i), (byte) value.length}, value);
        }
        return out;
    }

    // ---- sessions (one holder at a time) ----

    public static synchronized boolean openSession(Object owner) {
        if (sessionOwner != null) {
            return false;
        }
        sessionOwner = owner;
        return true;
    }

    /** Releases the session when owner holds it; the chip then closes every logical channel. */
    public static synchronized boolean closeSession(Object owner) {
        if (sessionOwner == null || sessionOwner != owner) {
            return false;
        }
        sessionOwner = null;
        java.util.Arrays.fill(channels, false);
        return true;
    }

    public static synchronized boolean isOwner(Object owner) {
        return sessionOwner != null && sessionOwner == owner;
    }

    public static synchronized boolean isSessionOpen() {
        return sessionOwner != null;
    }

    // ---- what the device services record ----

    public static synchronized int updateAllowList(boolean add, List<?> items) {
        for (Object item : items) {
            String value = String.valueOf(item);
            if (!add) {
                allowList.remove(value);
            } else if (!allowList.contains(value)) {
                allowList.add(value);
            }
        }
        return allowList.size();
    }

    public static synchronized void deactivateScrs(String type, List<?> items) {
        List<String> copy = new ArrayList<>();
        if (items != null) {
            for (Object item : items) {
                copy.add(String.valueOf(item));
            }
        }
        deactivatedScrs.put(type, copy);
    }

    public static synchronized void deactivateCards(List<String> names) {
        for (String name : names) {
            if (!deactivatedCards.contains(name)) {
                deactivatedCards.add(name);
            }
        }
    }

    public static synchronized void deactivateAids(List<String> aids) {
        for (String aid : aids) {
            deactivatedAids.add(aid.toUpperCase());
        }
    }

    public static synchronized List<String> getAllowList() {
        return new ArrayList<>(allowList);
    }

    public static synchronized Map<String, List<String>> getDeactivatedScrsLists() {
        Map<String, List<String>> copy = new LinkedHashMap<>();
        deactivatedScrs.forEach((type, list) -> copy.put(type, new ArrayList<>(list)));
        return copy;
    }

    public static synchronized List<String> getDeactivatedCards() {
        return new ArrayList<>(deactivatedCards);
    }

    public static synchronized Set<String> getDeactivatedAids() {
        return new LinkedHashSet<>(deactivatedAids);
    }

    /** Factory state: lists and deactivations cleared, channels closed, no session. */
    public static synchronized void reset() {
        java.util.Arrays.fill(channels, false);
        allowList.clear();
        deactivatedScrs.clear();
        deactivatedCards.clear();
        deactivatedAids.clear();
        sessionOwner = null;
    }

    // ---- LCCM script entry: version byte, then (length byte L, L bytes of APDU) repeated ----

    public static byte[] packApdus(int version, List<String> hexApdus) {
        byte[] out = {(byte) version};
        if (hexApdus != null) {
            for (String hexApdu : hexApdus) {
                byte[] apdu = unhex(hexApdu);
                if (apdu == null || apdu.length < 1 || apdu.length > 255) {
                    throw new IllegalArgumentException("bad APDU: " + hexApdu);
                }
                out = concat(out, new byte[] {(byte) apdu.length}, apdu);
            }
        }
        return out;
    }

    /** Upper-case hex APDUs of the first length bytes of entry, or null when malformed. */
    public static String[] unpackApdus(byte[] entry, int length) {
        if (entry == null || length < 1 || length > entry.length) {
            return null;
        }
        List<String> apdus = new ArrayList<>();
        int pos = 1;
        while (pos < length) {
            int len = entry[pos] & 0xFF;
            if (len == 0 || pos + 1 + len > length) {
                return null;
            }
            apdus.add(HEX.formatHex(entry, pos + 1, pos + 1 + len));
            pos += 1 + len;
        }
        return apdus.toArray(new String[0]);
    }

    // ---- helpers ----

    public static String hex(byte[] bytes) {
        return HEX.formatHex(bytes);
    }

    /** Bytes of a hex string (whitespace not allowed), or null when it is not hex. */
    public static byte[] unhex(String text) {
        if (text == null) {
            return null;
        }
        try {
            return HEX.parseHex(text.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                md.update(part);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[]... parts) {
        int size = 0;
        for (byte[] part : parts) {
            size += part.length;
        }
        byte[] out = new byte[size];
        int pos = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, pos, part.length);
            pos += part.length;
        }
        return out;
    }
}
