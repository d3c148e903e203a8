// Stand-in for the SEMS script runner: runs a script of whitespace-separated hex command APDUs
// against the process-wide chip stubs.EseModel in its own session, writes one response (hex) per
// line to the log file in the context's data directory and reports
// 0 success, 1 failed (a response other than 9000, no APDU, bad hex), 2 busy or log IO error,
// 3 denied (a response 6982). The mode byte is not used.
package com.nxp.sems;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import stubs.EseModel;

public final class b {

    private static final Map<Context, b> INSTANCES = new WeakHashMap<>();

    private final Context context;

    private b(Context context) {
        this.context = context;
    }

    public static synchronized b c(Context ctx) {
        return INSTANCES.computeIfAbsent(ctx, b::new);
    }

    public int a(String script, String logName, byte mode) {
        StringBuilder output = new StringBuilder();
        return run(script, logName, output);
    }

    public void b(String script, String logName, byte mode, a_2 listener) {
        Thread thread = new Thread(() -> {
            StringBuilder output = new StringBuilder();
            int status = run(script, logName, output);
            if (listener != null) {
                listener.b(status, output.toString());
            }
        }, "sems-script");
        thread.setDaemon(true);
        thread.start();
    }

    private int run(String script, String logName, StringBuilder output) {
        int status = execute(script, output);
        try {
            File log = new File(context.getDataDir(), logName);
            log.getParentFile().mkdirs();
            Files.write(log.toPath(), output.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return 2;
        }
        return status;
    }

    private int execute(String script, StringBuilder output) {
        List<byte[]> apdus = new ArrayList<>();
        String text = script == null ? "" : script.trim();
        for (String token : text.isEmpty() ? new String[0] : text.split("\\s+")) {
            byte[] apdu = EseModel.unhex(token);
            if (apdu == null) {
                return 1;
            }
            apdus.add(apdu);
        }
        if (apdus.isEmpty()) {
            return 1;
        }
        Object session = new Object();
        if (!EseModel.openSession(session)) {
            return 2;
        }
        try {
            for (byte[] apdu : apdus) {
                byte[] response = EseModel.process(apdu);
                output.append(EseModel.hex(response)).append('\n');
                int sw = response.length < 2 ? 0
                        : ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
                if (sw == 0x6982) {
                    return 3;
                }
                if (sw != 0x9000) {
                    return 1;
                }
            }
            return 0;
        } finally {
            EseModel.closeSession(session);
        }
    }
}
