/*
 * Reads and writes whole text files as strings, and converts between bytes and uppercase
 * hexadecimal text. readFile and writeFile never throw. They log the cause and signal failure
 * through their return value: an empty string from readFile, -1 from writeFile. The hex helpers
 * share the hexDigits table, and bytesToHex output parses back through hexToBytes.
 */
package com.quavotix.android.agent.device;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FileUtils {
    /**
     * Indexed by a 4-bit value 0..15, so any nibble masked with 0x0F maps to one character.
     */
    private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
            'D', 'E', 'F'};


    /**
     * Returns the decoded UTF-8 text, or "" when the file is missing or reading fails, so callers
     * cannot tell an empty file from an error.
     */
    public static String readFile(String file) {
        DebugLog.debug(("Start File Read"));
        StringBuffer content = new StringBuffer();

        FileInputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            File f = new File(file);
            if (!f.exists()) {
                Log.e("SKMSAgent", "File not exists");
                return "";
            }
            inputStream = new FileInputStream(file);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                DebugLog.log("" + line);
                // readLine strips each terminator and a "\n" is appended instead, so "a\r\nb"
                // becomes "a\nb\n", always ending in a newline.
                content.append(line + "\n");
            }
            try {
                inputStream.close();
                bufferedReader.close();
            } catch (IOException e) {
                Log.e("SKMSAgent", "Read Fail " + e);
            }
            return content.toString();
        } catch (IOException e) {
            Log.e("SKMSAgent", "Read Fail " + e);
            return "";
        } catch (Exception e) {
            Log.e("SKMSAgent", "Read Fail " + e);
            return "";
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                Log.e("SKMSAgent", "Read Fail " + e);
            }
        }
    }

    /**
     * Returns 0 once the whole string has been written, otherwise -1. A missing file is only
     * logged, because FileWriter creates it, and an existing file is overwritten rather than
     * appended to.
     */
    public static int writeFile(String file, String content) {
        DebugLog.debug(("Start File Read"));
        int status = -1;
        File f = new File(file);
        if (!f.exists()) {
            Log.i("SKMSAgent", "file not exists " + f);
        }

        FileWriter fw = null;
        try {
            Log.i("SKMSAgent", "File Write " + file + content);
            fw = new FileWriter(f);
            fw.write(content);
            status = 0;
        } catch (IOException e) {
            Log.e("SKMSAgent", "SAVE FILE EXCEPTION " + e);
        } catch (Exception e) {
            Log.e("SKMSAgent", "FILE Write EXCEPTION " + e);
        } finally {
            try {
                if (fw != null) {
                    fw.flush();
                    fw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    public static String byteToHex(byte b) {
        // The 0x0f mask drops the sign bits that >> copies in, so b = -1 (0xFF) gives (-1 >> 4) &
        // 0x0f = 15 and the result "FF".
        char[] array = {hexDigits[(b >> 4) & 0x0f], hexDigits[b & 0x0f]};
        return new String(array);
    }

    public static String bytesToHex(byte[] src) {
        // Both null and empty input yield null rather than "".
        if (src == null || src.length < 1) {
            return null;
        }

        char[] array = new char[2 * src.length];

        int i;
        for (i = 0; i < src.length; i++) {
            // Masking before >>> keeps the index in 0..15 for negative bytes, so {0x1A} becomes
            // "1A".
            array[2 * i] = hexDigits[(src[i] & 0xF0) >>> 4];
            array[2 * i + 1] = hexDigits[src[i] & 0x0F];
        }
        return new String(array);
    }

    /**
     * Needs an even-length string of at least two characters, otherwise it returns null. parseInt
     * accepts either letter case, so "ff" and "FF" both give (byte) 255 = -1. A non-hex pair
     * throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) return null;
        if (hex.length() < 2) return null;
        if (hex.length() % 2 == 1) return null;
        byte[] array = new byte[hex.length() / 2];
        for (int i = 0; i < array.length; i++) {
            array[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return array;
    }
}
