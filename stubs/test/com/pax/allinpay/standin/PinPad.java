/*
 * Stand-in for the terminal's PIN pad, a device: it computes the MAC and encrypts card data.
 * The MAC is the last block of the data, padded with zeros to whole 8-byte blocks, DES-CBC
 * encrypted under a fixed test key, so it depends on exactly which bytes the caller gives it.
 * Track encryption hands the data back unchanged.
 */
package com.pax.allinpay.standin;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PinPad {
    private static final byte[] MAC_KEY = { 1, 35, 69, 103, -119, -85, -51, -17 };

    public static byte[] calcMac(byte[] data) {
        try {
            Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MAC_KEY, "DES"), new IvParameterSpec(new byte[8]));
            byte[] blocks = des.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
            return Arrays.copyOfRange(blocks, blocks.length - 8, blocks.length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] encryptTrack(byte[] data) {
        return data.clone();
    }
}
