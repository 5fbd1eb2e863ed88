package com.pax.commonlib.comm;

/**
 * A link to a peer: connect, send, receive and disconnect, with timeouts in ms.
 */
public interface IComm {
	int getConnectTimeout();

	void setConnectTimeout(int timeout);

	int getTransTimeout();

	void setTransTimeout(int timeout);

	void connect() throws CommException;

	ConnectStatus getConnectStatus();

	void disconnect() throws CommException;

	void send(byte[] data) throws CommException;

	/**
	 * Drops the input received and not yet read.
	 */
	void reset();

	/**
	 * Waits for expLen bytes and returns those that came.
	 */
	byte[] recv(int expLen) throws CommException;

	/**
	 * Makes a running recv give up with its cancel code.
	 */
	void cancelRecv();
}
