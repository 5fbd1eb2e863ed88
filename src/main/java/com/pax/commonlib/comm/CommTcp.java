/*
 * Implements IComm over a TCP SocketChannel. connect opens the channel non-blocking and waits on a
 * Selector up to connectTimeout for the connection, then switches to blocking mode and uses the
 * socket streams for send and recv. recv reads until it has the requested length, reaches end of
 * stream or hits the socket read timeout. reset discards pending input by briefly going
 * non-blocking again. disconnect shuts the socket down and clears all state so connect can run
 * again.
 */
package com.pax.commonlib.comm;

import com.pax.commonlib.log.AppDebug;
import com.pax.commonlib.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class CommTcp implements IComm {

	private SocketChannel channel;
	private InputStream inputStream;
	private OutputStream outputStream;
	private boolean connected;
	private String host;
	private int port;
	private int connectTimeout;
	private int transTimeout;

	public CommTcp(String host, int port, int conTimeout, int transTimeout) {
		this.host = CommonUtils.formatIpAddress(host);
		this.port = port;
		connected = false;
		connectTimeout = conTimeout;
		this.transTimeout = transTimeout;
	}

	@Override
	public int getConnectTimeout() {
		return connectTimeout;
	}

	@Override
	public void setConnectTimeout(int timeout) {
		this.connectTimeout = timeout;
	}

	@Override
	public int getTransTimeout() {
		return transTimeout;
	}

	@Override
	public void setTransTimeout(int timeout) {
		this.transTimeout = timeout;
	}

	@Override
	public void connect() throws CommException {
		Selector selector = null;
		try {
			SocketAddress svrAddr = new InetSocketAddress(host, port);
			channel = SocketChannel.open();
			channel.configureBlocking(false);
			selector = Selector.open();
			SelectionKey key = channel.register(selector, SelectionKey.OP_CONNECT);
			channel.connect(svrAddr);
			while (true) {
				// select waits at most connectTimeout ms, and 0 ready channels means the connect
				// did not finish in time; a connectTimeout of 0 makes select wait without limit.
				int readyChannels = selector.select(connectTimeout);
				if (readyChannels == 0) {
					AppDebug.w("CommTcp", "no channel ready!");
					throw new IOException("No channel ready!");
				}
                if (key.isConnectable()) {
                    if(channel.finishConnect()) {
                        key.cancel();
                        // Bytes already readable are read into the shared 1024-byte buffer and
                        // dropped before the switch to blocking mode.
                        while (channel.read(buffer) > 0) {
                            buffer.clear();
                        }
                        // Blocking mode is required because a socket stream throws
                        // IllegalBlockingModeException on a non-blocking channel.
                        channel.configureBlocking(true);
                        outputStream = channel.socket().getOutputStream();
                        inputStream = channel.socket().getInputStream();
                        connected = true;
                        AppDebug.i("CommTcp", "tcp connected!");
                        return;
                    } else {
                        AppDebug.w("CommTcp", "not connected!");
                        throw new IOException("Not connected!");
                    }
                } else {
                    AppDebug.e("CommTcp", "not connectable!");
                    throw new IOException("Not connectable!");
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the channel is closed and connected stays false.
			try {
				channel.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			throw new CommException(-131073);
		} finally {
			try {
				if (selector != null)
					selector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public ConnectStatus getConnectStatus() {
		return connected ? ConnectStatus.CONNECTED : ConnectStatus.DISCONNECTED;
	}

	@Override
	public void disconnect() throws CommException {
		try {
			AppDebug.i("CommTcp", "closing...");                        
			// Shutdown and close run only while connected; the finally clears the channel and
			// streams regardless, so a failed close still leaves the object disconnected.
			if (this.connected) {
				channel.socket().shutdownInput();
				channel.socket().shutdownOutput();
				channel.close();
				AppDebug.i("CommTcp", "ip client closed");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131076);
		} finally {
			channel = null;
			inputStream = null;
			outputStream = null;
			connected = false;
			AppDebug.i("CommTcp", "close finally");
		}
	}

	@Override
	public void send(byte[] data) throws CommException {

		try {
			outputStream.write(data);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131074);
		}

	}
	
	/**
	 * Shared by connect and reset for draining; clear rewinds it so each read refills it from the
	 * start and the data is discarded.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(1024);
	@Override
	public void reset() {
	    try {
            // A non-blocking read returns 0 once no data is waiting, which ends the drain instead
            // of blocking; blocking mode is then restored. Errors, including a call with no
            // channel, are only printed.
            channel.configureBlocking(false);
            while (channel.read(buffer) > 0) {
                buffer.clear();
            }
            channel.configureBlocking(true);
        } catch (Exception e) {           
            e.printStackTrace();
        }
	}

	@Override
	public byte[] recv(int expLen) throws CommException {
		if (expLen == 0) {
			return new byte[0];
		}
		byte[] buf = new byte[expLen];

		try {
			int totalLen = 0, cLen;
			if(channel != null) {
			    // The read timeout is set before each receive, so transTimeout ms with no data
			    // makes the read throw, which ends in -131075.
			    channel.socket().setSoTimeout(transTimeout);
			}
			recvCancelled=false;
			while (totalLen < expLen) {
				if(recvCancelled) {
					AppDebug.w("CommTcp","recv cancelled! currently recved "+totalLen);
					throw new CommException(-131079);
				}
				cLen = inputStream.read(buf, totalLen, expLen - totalLen);
				// End of stream before any byte counts as a reset error, while after some bytes
				// the partial data is returned. Example: expLen 10, 4 bytes then end of stream
				// gives a 4-byte array.
				if (cLen < 0) {
					if (totalLen <= 0) {
						throw new IOException("Conntection reset");
					} else {
						break;// return what we got
					}
				} else if (cLen == 0) { 
					AppDebug.w("CommTcp", "tcp recv timed out!");
					break;
				}

				totalLen += cLen;
				AppDebug.d("CommTcp", "recved "+cLen+", total "+totalLen);
			}

			byte[] ret = new byte[totalLen];
			System.arraycopy(buf, 0, ret, 0, totalLen);
			return ret;
		} catch (CommException ce) {
			ce.printStackTrace();
			if(ce.getExceptionCode()==-131079) {
				throw ce;
			} else {
				throw new CommException(-131075);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131075);
		}
	}
	
	/**
	 * Cleared at the start of each recv and checked only between reads, so a cancel does not
	 * interrupt a read that is already blocked.
	 */
	private volatile boolean recvCancelled;
	
	@Override
	public void cancelRecv() {
		recvCancelled = true;		
	}

}
