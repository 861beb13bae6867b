/*
 * serialize and deserialize are inverses: the bytes from ObjectOutputStream become letters 'a' to
 * 'p', and decodeBytes rejects anything else before ObjectInputStream sees it. null and the empty
 * string map to each other.
 */
package com.valreVel.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable object graph into a String that fits a SharedPreferences value, and back.
 * The Java serialization bytes are written as two letters per byte ('a' + high nibble, 'a' + low
 * nibble).
 */
public class ObjectSerializer {

    public static String serialize(Serializable obj) throws IOException {
        if (obj == null) return "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(obj);
        out.close();
        return encodeBytes(bytes.toByteArray());
    }

    public static Object deserialize(String str) throws IOException, ClassNotFoundException {
        if (str == null || str.length() == 0) return null;
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(decodeBytes(str)));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    private static String encodeBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask drops sign extension: byte -1 (0xFF) becomes "pp" and 0x3F becomes "dp".
            sb.append((char) ('a' + ((b >> 4) & 0xF)));
            sb.append((char) ('a' + (b & 0xF)));
        }
        return sb.toString();
    }

    private static byte[] decodeBytes(String str) throws IOException {
        // Each byte takes two letters, so an odd length cannot be valid.
        if (str.length() % 2 != 0) throw new IOException("odd length");
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = str.charAt(2 * i) - 'a';
            int lo = str.charAt(2 * i + 1) - 'a';
            if (hi < 0 || hi > 15 || lo < 0 || lo > 15) throw new IOException("bad character");
            // "dp" gives (3 << 4) | 15 = 63.
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }
}
