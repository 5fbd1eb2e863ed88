/*
 * Stand-in for the terminal's PIN pad, a device: it computes the MAC and encrypts card data.
 * The MAC is the XOR of the data's 8-byte blocks, the last one padded with zeros, so the 8 zero
 * bytes a pack leaves in field 64 don't change it and the request and reply checks agree. Track
 * encryption hands the data back unchanged.
 */
package com.pax.allinpay.standin;

public class PinPad {
    public static byte[] calcMac(byte[] data) {
        byte[] mac = new byte[8];
        for (int i = 0; i < data.length; i++) {
            mac[i % 8] ^= data[i];
        }
        return mac;
    }

    public static byte[] encryptTrack(byte[] data) {
        return data.clone();
    }
}
