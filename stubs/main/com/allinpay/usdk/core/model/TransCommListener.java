/*
 * Stand-in for the caller's SDK interface (com.allinpay.usdk.core.model), which no registry
 * serves: the caller implements it to link the library to the host and to its PIN pad.
 */
package com.allinpay.usdk.core.model;

public interface TransCommListener {
	/** Opens the link to the host; 0 means connected. */
	int onCommConnect();

	/** Sends the bytes; 0 means all were sent. */
	int onCommSend(byte[] data);

	/** Receives up to length bytes; null or fewer bytes mean the receive failed. */
	byte[] onCommReceive(int length);

	void onCommClose();

	/** MAC of the data, at least 8 bytes, or null when it can't be computed. */
	byte[] onCalcMac(byte[] data);

	/** The card data encrypted with the track key. */
	byte[] onEncryTrack(byte[] data);
}
