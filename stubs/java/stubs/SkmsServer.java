// Stand-in for the remote SKMS server the agent's AttestationClient talks to: HTTPS on 127.0.0.1
// with JSESSIONID sessions; it hands out APDUs or signed scripts for the service ids listed in
// skms_services.properties, judges the agent's responses and takes the final result.
// System properties: skms.port (default 18443), skms.keystore (PKCS12, password changeit).
// HTTP/1.1 is served by hand, one request per connection: the JDK's HttpsServer would send
// "Set-cookie", which the agent's getHeaderFields().get("Set-Cookie") misses on the JDK client.
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkmsServer {

    // Result codes; the errors are outside the agent's retried 101000xx/10200000 range.
    private static final String OK_CONTINUE = "00000000", OK_DONE = "00000001", BAD_REQUEST = "10300004";
    private static final String APDU_FAILED = "20000001", NO_SESSION = "20000002";
    private static final String UNKNOWN_SERVICE = "20000003", UNKNOWN_MESSAGE = "20000004";
    private static final String SELECT_CARD_MANAGER = "00A4040008A000000151000000";
    // PKCS#8 private key of the script signer (ECDSA P-256).
    private static final String SIGNER_KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgGGYSt+ZYMAbDn3"
            + "SBoaF6QPfIKsh1MjamQ/NqrVZctbyhRANCAARHUkV+SQyh2cHvU6MOxGKF3cI8XQ9paM+4lH5ycbXHsmFSyW95UpFXElt"
            + "+Z8umM15kc8yUXG86sIMk6NK6uv7o";
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static SkmsServer instance;

    private final SSLServerSocket socket;
    private final Properties services = new Properties();
    private final List<String> received = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService workers = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "skms-server-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Session> sessions = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Session> eldest) {
            return size() > 1000; // old sessions expire
        }
    };

    private static final class Session {
        String serviceId, serviceType, timeStamp, challenge;
        List<String> apdus = List.of();
        byte[] script; // the signed script of an LCCM or SEMS service
    }

    private SkmsServer(int port) throws Exception {
        try (InputStream in = SkmsServer.class.getResourceAsStream("/skms_services.properties")) {
            services.load(Objects.requireNonNull(in, "skms_services.properties is not on the class path"));
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        String path = System.getProperty("skms.keystore", "target/skms-server.p12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // The JDK's engine, whatever provider is first (Robolectric may put Conscrypt there).
        SSLContext tls = Security.getProvider("SunJSSE") != null ? SSLContext.getInstance("TLS", "SunJSSE")
                : SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        socket = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 50,
                InetAddress.getByName("127.0.0.1"));
        workers.execute(this::accept);
    }

    public static synchronized SkmsServer start() {
        if (instance == null) {
            try {
                instance = new SkmsServer(Integer.parseInt(System.getProperty("skms.port", "18443")));
            } catch (Exception e) {
                throw new IllegalStateException("SKMS server stand-in could not start: " + e, e);
            }
        }
        return instance;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        synchronized (SkmsServer.class) {
            if (instance == this) {
                instance = null;
            }
        }
        workers.shutdown();
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("SKMS server stand-in listening on https://127.0.0.1:" + start().port());
        new CountDownLatch(1).await();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                workers.execute(() -> serve(client));
            } catch (IOException e) {
                // closed by stop(), or one failed accept
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            client.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.putIfAbsent(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            String path = request.length > 1 ? request[1].split("\\?")[0] : "";
            int length = Integer.parseInt(headers.getOrDefault("Content-Length", "-1"));
            if (!"POST".equals(request[0]) || !("/".equals(path) || "/final".equals(path))
                    || length < 0 || length > (8 << 20)) {
                respond(client, "404 Not Found", "", null);
                return;
            }
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            String type = headers.getOrDefault("Content-Type", "");
            if (!type.contains("application/json") && body.startsWith("data=")) {
                body = body.substring(5);
                // The agent posts the JSON unencoded after "data="; decode only an encoded form.
                body = body.trim().startsWith("{") ? body : URLDecoder.decode(body, StandardCharsets.UTF_8);
            }
            String reply;
            String cookie = null;
            synchronized (this) {
                String id = sessionId(headers.get("Cookie"));
                if (id == null || !sessions.containsKey(id)) {
                    id = HEX.formatHex(randomBytes(16));
                    sessions.put(id, new Session());
                    cookie = "JSESSIONID=" + id + "; Path=/; Secure";
                }
                reply = answer("/final".equals(path), body, sessions.get(id)).toString();
            }
            respond(client, "200 OK", reply, cookie);
        } catch (IOException | JSONException | RuntimeException e) {
            // a broken request or connection ends only this connection
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0 || line.length() > 65536) {
                throw new IOException("incomplete request");
            }
            line.append((char) c);
        }
        return line.toString().strip();
    }

    private static void respond(Socket client, String status, String body, String cookie) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + (cookie == null ? "" : "Set-Cookie: " + cookie + "\r\n") + "Connection: close\r\n\r\n";
        OutputStream out = client.getOutputStream();
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    // The agent sends back the whole Set-Cookie value, attributes included.
    private static String sessionId(String cookie) {
        Matcher m = Pattern.compile("JSESSIONID=([^;,\\s]+)").matcher(cookie == null ? "" : cookie);
        return m.find() ? m.group(1) : null;
    }

    private JSONObject answer(boolean finalResult, String body, Session session) throws JSONException {
        JSONObject msg;
        try {
            msg = new JSONObject(body);
        } catch (JSONException e) {
            return result(BAD_REQUEST).put("resultMsg", "body is not JSON");
        }
        if (finalResult) {
            received.add("FINALRESULT");
            String missing = missing(msg, "seId", "sessionKey", "frResult");
            return missing != null ? result(BAD_REQUEST).put("resultMsg", "missing " + missing)
                    : result(OK_DONE).put("resultMsg", "ok");
        }
        String code = msg.optString("msgCd");
        received.add(code);
        switch (code) {
            case "INITIALIZEAPDU":
                return startService(msg, session, missing(msg, "seId", "cplc", "serviceId", "sessionKey"));
            case "CONTINUEATTESTATION":
                return startService(msg, session, missing(msg, "seId", "cplc", "serviceId", "sessionKey",
                        "signature", "callerPkgName", "callerCertHash"));
            case "NEXTAPDU":
                return judge(msg.optString("rApduSet"), session);
            case "STARTATTESTATION":
                if (missing(msg, "drkCert", "svcCert") != null) {
                    return result(BAD_REQUEST);
                }
                session.timeStamp = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
                session.challenge = HEX.formatHex(randomBytes(16));
                return result(OK_DONE).put("timeStamp", session.timeStamp).put("challenge", session.challenge);
            case "ELIGIBILITY":
                return result(missing(msg, "seId") == null ? OK_DONE : BAD_REQUEST);
            case "GETAPIINFO":
                if (missing(msg, "seId", "sessionKey", "requestApi") != null) {
                    return result(BAD_REQUEST);
                }
                String next = "https://localhost:" + port() + "/final";
                return result(OK_DONE).put("nextUrl",
                        Base64.getEncoder().encodeToString(next.getBytes(StandardCharsets.UTF_8)));
            default:
                return result(UNKNOWN_MESSAGE);
        }
    }

    private JSONObject startService(JSONObject msg, Session session, String missing) throws JSONException {
        if (missing != null) {
            return result(BAD_REQUEST).put("resultMsg", "missing " + missing);
        }
        String serviceId = msg.optString("serviceId");
        String type = services.getProperty(serviceId, "").trim();
        byte[] id = serviceId.getBytes(StandardCharsets.US_ASCII);
        if (!type.equals("APDU") && !type.equals("LCCM") && !type.equals("SEMS") || id.length > 255) {
            return result(UNKNOWN_SERVICE);
        }
        session.serviceId = serviceId;
        session.serviceType = type;
        String storeData = "80E29000" + HEX.toHexDigits((byte) id.length) + HEX.formatHex(id);
        session.apdus = List.of(SELECT_CARD_MANAGER, storeData);
        if (type.equals("APDU")) {
            StringBuilder set = new StringBuilder("1");
            for (String apdu : session.apdus) {
                set.append(set.length() > 1 ? "/" : "").append("01").append(apdu);
            }
            return result(OK_CONTINUE).put("cApduSet", set.toString());
        }
        session.script = buildScript(type, session.apdus);
        return result(OK_CONTINUE).put("cApduSet", "A01" + HEX.formatHex(session.script));
    }

    // Ends the session's service: success only when every response of the set ends in 9000.
    private JSONObject judge(String rApduSet, Session session) throws JSONException {
        if (session.serviceType == null) {
            return result(NO_SESSION);
        }
        boolean ok;
        if (session.serviceType.equals("APDU")) {
            String[] parts = rApduSet.startsWith("1") ? rApduSet.substring(1).split("/") : new String[0];
            ok = parts.length == session.apdus.size();
            for (String part : parts) {
                ok &= part.startsWith("01") && part.toUpperCase().endsWith("9000");
            }
        } else {
            ok = rApduSet.equals("A029000");
        }
        String extras = "serviceId=" + session.serviceId + ";apdus=" + session.apdus.size();
        session.serviceType = null;
        session.script = null;
        return ok ? result(OK_DONE).put("extras", extras) : result(APDU_FAILED);
    }

    // E0 { 3F31 date, E1 {count}, E2 entry } followed by EA 40 r||s, as CcmService.verifyScript
    // reads it: 3F31, E1 and EA need short lengths there; E0 and E2 may use 81/82 forms.
    public static byte[] buildScript(String type, List<String> apdus) {
        byte[] entry;
        if (type.equals("LCCM")) {
            entry = EseModel.packApdus(0x1F, apdus);
        } else {
            // 1E, then 3F36 holding the text.
            byte[] text = String.join(" ", apdus).getBytes(StandardCharsets.US_ASCII);
            entry = concat(new byte[] {0x1E}, tlv(new byte[] {0x3F, 0x36}, text));
        }
        byte[] date = HEX.parseHex(new SimpleDateFormat("yyMMddHHmmss").format(new Date()));
        byte[] body = concat(tlv(new byte[] {0x3F, 0x31}, date),
                tlv(new byte[] {(byte) 0xE1}, new byte[] {1}), tlv(new byte[] {(byte) 0xE2}, entry));
        byte[] e0 = tlv(new byte[] {(byte) 0xE0}, body);
        return concat(e0, tlv(new byte[] {(byte) 0xEA}, sign(e0)));
    }

    private static byte[] tlv(byte[] tag, byte[] value) {
        int n = value.length;
        byte[] len = n < 0x80 ? new byte[] {(byte) n} : n < 0x100 ? new byte[] {(byte) 0x81, (byte) n}
                : new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n};
        return concat(tag, len, value);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    // SHA256withECDSA, with the DER SEQUENCE { INTEGER r, INTEGER s } turned into 32-byte r||s.
    public static byte[] sign(byte[] data) {
        try {
            PKCS8EncodedKeySpec key = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(SIGNER_KEY));
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(KeyFactory.getInstance("EC").generatePrivate(key));
            signer.update(data);
            byte[] der = signer.sign();
            int i = (der[1] & 0xFF) == 0x81 ? 3 : 2;
            byte[] rs = new byte[64];
            for (int k = 0; k < 2; k++) {
                int len = der[i + 1];
                int start = i + 2;
                int skip = Math.max(0, len - 32);
                System.arraycopy(der, start + skip, rs, k * 32 + 32 - (len - skip), len - skip);
                i = start + len;
            }
            return rs;
        } catch (Exception e) {
            throw new IllegalStateException("script signing failed", e);
        }
    }

    private static String missing(JSONObject msg, String... keys) {
        for (String key : keys) {
            if (msg.optString(key).isEmpty()) {
                return key;
            }
        }
        return null;
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static JSONObject result(String code) throws JSONException {
        return new JSONObject().put("resultCode", code);
    }
}
