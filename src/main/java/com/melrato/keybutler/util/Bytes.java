package com.melrato.keybutler.util;

public class Bytes {
    /**
     * Lower-case hex, two characters per byte, e.g. {0x0a, (byte)0xff} gives "0aff".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
