/*
 * Converts any Serializable into a string of the letters 'a' to 'p' and back again, using Java
 * serialization plus a two-letters-per-byte packing. The result can be stored in preferences or
 * intent extras. serialize(null) gives "", and deserialize maps "" back to null.
 */
package com.bellelor.radiokenya.g;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializer {

    // unpackBytes("aaab") -> {0x00, 0x01}
    public static byte[] unpackBytes(String s) {
        // Input is expected to have even length and to contain only 'a'..'p', each letter minus
        // 'a' (97) being one 4-bit value.
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            // Byte arithmetic wraps: for "pd", 15<<4 = 240 casts to -16, and adding 3 gives -13,
            // which is 0xF3.
            data[i / 2] = (byte) ((s.charAt(i) - 97) << 4);
            data[i / 2] += (s.charAt(i + 1) - 97);
        }
        return data;
    }

    // convert a string to an object
    public static Object deserialize(String string) throws IOException, ClassNotFoundException {
        if (string == null || string.length() == 0) {
            return null;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(unpackBytes(string));
        ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
        return objectInputStream.readObject();
    }

    // packBytes({0x00, 0x01}) -> "aaab"
    public static String packBytes(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
            // The & 0xF is needed because bytes are signed and >> sign-extends: -13 >> 4 is -1,
            // and masking gives 15, which becomes 'p'.
            buffer.append((char) (((bytes[i] >> 4) & 0xF) + 'a'));
            buffer.append((char) ((bytes[i] & 0xF) + 'a'));
        }
        return buffer.toString();
    }

    // convert an object to a string
    public static String serialize(Serializable object) throws IOException {
        if (object == null) {
            return "";
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(object);
        // Closing flushes the object stream, so the byte array is complete before it is packed.
        objectOutputStream.close();
        return packBytes(byteArrayOutputStream.toByteArray());
    }
}
