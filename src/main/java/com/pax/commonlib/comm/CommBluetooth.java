/*
 * Implements IComm over an RFCOMM socket to one Bluetooth address. If the device is unbonded,
 * connect first bonds with it and waits for the outcome reported through a broadcast receiver; it
 * then opens the socket and its streams. After a connection, the same receiver watches for ACL
 * disconnects of the connected address and calls disconnect. send writes straight to the socket
 * stream. recv starts a ReadThread that copies incoming bytes into a shared RingBuffer and polls
 * that buffer until enough bytes arrive or the transfer timeout passes.
 */
package com.pax.commonlib.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import com.pax.commonlib.log.AppDebug;
import com.pax.commonlib.utils.RingBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class CommBluetooth implements IComm {
	private Context context;
	/**
	 * bluetooth MAC address
	 */
	private String address;
	/**
	 * Set only after a successful socket connect and cleared by disconnect; connect compares it
	 * with address to skip reconnecting, and the ACL receiver uses it to ignore other devices.
	 */
	private String connectedAddress = null;
	private BluetoothDevice remoteDevice = null;
	private UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothSocket socket = null;
	private InputStream inputStream;
	private OutputStream outputStream;
	private BluetoothAdapter adapter = null;
	private String pin = "0000";
	private BondResultWaiter bondWaiter = new BondResultWaiter();
	private boolean connected = false;
	private int connectTimeout;
	private int transTimeout;

	public CommBluetooth(Context context, String bluetoothIdentifier) {
		this.context = context.getApplicationContext();
		this.connectTimeout = 20000;
		// transTimeout is in milliseconds, since recv adds it to System.currentTimeMillis.
		this.transTimeout = 20000;
		this.address = bluetoothIdentifier;
	}

	private boolean bond(String mac, String pin) throws Exception {
		AppDebug.d("CommBluetooth", "try to bond to " + mac);
		// Only the return of createBond is checked here; the final bond state arrives later
		// through stateReceiver.
		if (!BondHelper.createBond(remoteDevice.getClass(), remoteDevice)) {
			AppDebug.d("CommBluetooth", "createBond failed");
			return false;
		}
		return true;
	}

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

				switch (device.getBondState()) {

				case BluetoothDevice.BOND_BONDING:
					AppDebug.d("CommBluetooth", "state bonding");
					break;

				case BluetoothDevice.BOND_BONDED:
					AppDebug.d("CommBluetooth", "state bonded");
					// Both a completed bond and a dropped one wake the waiter in connect, which
					// then checks the bond state itself.
					bondWaiter.setResultKnown();
					break;

				case BluetoothDevice.BOND_NONE:
					AppDebug.d("CommBluetooth", "state bond_none");
					bondWaiter.setResultKnown();
					break;

				}
			}

			else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
				AppDebug.i("CommBluetooth", "received paring request");
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				AppDebug.i("CommBluetooth", "bluetootch disconnected broadcast received for " + device.getAddress());
                // Only a drop of the currently connected address triggers disconnect; drops of
                // other devices leave this link alone.
                if(device.getAddress().equals(connectedAddress)) {
                    try {
                        disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    AppDebug.i("CommBluetooth", "ignored, i'm " + connectedAddress);
                }
            }
		}
	};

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
        if(connected) {
		    // Reconnecting to the same address while connected does nothing; a different address
		    // first closes the old link, ignoring close errors.
		    if(address.equals(connectedAddress)) {
                return;
            } else {
                AppDebug.i("CommBluetooth", connectedAddress+"-->"+address+", close previous link with: "+connectedAddress);
                try {
                    disconnect();
                } catch (Exception e) {
                    AppDebug.i("CommBluetooth", "ignoring disconnect exception!");
                }
            }
        }

		try {

			IntentFilter filter = new IntentFilter();

			AppDebug.i("CommBluetooth", "connecting bt mac :" + address);
			adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null) {
				throw new IOException("No bluetooth available!");
			}

			if (!adapter.isEnabled()) {
				throw new IOException("bluttooth is not enabled!");
			}

			remoteDevice = adapter.getRemoteDevice(address);

			adapter.cancelDiscovery();

			boolean bondResult = true;
			// check bond state
			if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
				filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
				context.registerReceiver(stateReceiver, filter);
				try {
					bondWaiter.setResultUnKnown();
					bondResult = bond(address, pin);
				} catch (Exception e) {
					e.printStackTrace();
					context.unregisterReceiver(stateReceiver);
					throw new IOException("bluetooth bond exception");
				} finally {
					// bondResult starts true, so after the catch has already unregistered and
					// thrown, this block does nothing; a false result from bond unregisters and
					// fails before any wait.
					if (!bondResult) {
						context.unregisterReceiver(stateReceiver);
						throw new IOException("bluetooth bond failed");
					}
				}

				try {
					AppDebug.i("CommBluetooth", "waiting for bond result....");
					// An interrupt ends the wait early and is swallowed; the bond state check
					// below decides either way.
					bondWaiter.waitForResult(60000, remoteDevice);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				AppDebug.i("CommBluetooth", "waked up...");

				context.unregisterReceiver(stateReceiver);

				if (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
					AppDebug.w("CommBluetooth", "bt not bonded");
					throw new IOException("bluetooth not bonded");
				}

				// After a fresh bond the code pauses 5000 ms before opening the socket.
				SystemClock.sleep(5000);
			}

			AppDebug.i("CommBluetooth", "btsock.connect...");

			socket = remoteDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
			socket.connect();
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			connected = true;
            connectedAddress = this.address;
			AppDebug.i("CommBluetooth", "BT connected.");

			// If bonding ran, the filter still holds the bond actions, so the receiver is
			// re-registered for those as well as for ACL disconnects; disconnect removes it.
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			context.registerReceiver(stateReceiver, filter);

		} catch (Exception e) {
			e.printStackTrace();
			// A socket that failed to connect is closed here, since no disconnect will reach it.
			if (!connected && socket != null) {
				try {
					socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				socket = null;
			}
			// Every failure in connect, including a missing or disabled adapter and a failed bond,
			// becomes this one code.
			throw new CommException(-131073);
		}
	}

	@Override
	public ConnectStatus getConnectStatus() {
        return connected ? ConnectStatus.CONNECTED : ConnectStatus.DISCONNECTED;
    }

	@Override
	public void disconnect() throws CommException {
		try {
            if(socket != null) {
                socket.close();
                socket = null;
                AppDebug.i("CommBluetooth", "bt closed");
            }
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131076);
		} finally {
			// The receiver is registered only after a successful connect, so it is unregistered
			// only when connected; the other fields are reset even if closing the socket throws.
			if (connected) {
				try {
					context.unregisterReceiver(stateReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			inputStream = null;
			outputStream = null;
            connected=false;
            connectedAddress = null;
			AppDebug.i("CommBluetooth", "close finally");
		}
	}

	@Override
	public void send(byte[] data) throws CommException {

		try {
			outputStream.write(data);
		} catch (Exception e) {
			e.printStackTrace();
			// A write before connect or after disconnect meets a null stream; that
			// NullPointerException is reported with this same code.
			throw new CommException(-131074);
		}

	}

	/**
	 * 异步读流线程对象
	 */
	private ReadThread readThread = null;
	private RingBuffer ringBuffer;
	private IOException ioError = null;

	/**
	 * Copies socket input into ringBuffer until a read fails or hits end of stream, then stores
	 * the error in ioError for recv to rethrow.
	 */
	class ReadThread extends Thread {
		private byte readBuffer[] = new byte[10240];

		public ReadThread() {
			// Each new thread replaces the ring buffer, so bytes left over from a failed thread
			// are dropped.
			ringBuffer = new RingBuffer(10240);
		}

		@Override
		public void run() {
			Looper.prepare();

			try {
				while (true) {
					int len = inputStream.read(readBuffer);
					if (len < 0) {
						throw new IOException("input stream read error: " + len);
					}
					ringBuffer.write(readBuffer, len);
				}
			} catch (IOException e) {
				e.printStackTrace();
				ioError = e;
			}
		}
	}

	@Override
	public byte[] recv(int expLen) throws CommException {
		if (expLen <= 0) {
			return new byte[0];
		}

		// Any previously recorded read error is cleared here, and a fresh thread and buffer are
		// started below.
		if (ioError != null) {// get error from previous BT IO, restart another thread
			readThread = null;
			ioError = null;
		}

		// start a new ReadThread to collect rx data
		if (readThread == null) {
			readThread = new ReadThread();
			readThread.start();
		}

		byte[] buf = new byte[expLen];
		try {
			int totalLen = 0;
			long end = System.currentTimeMillis() + transTimeout;
			recvCancelled = false;
			// Polls the ring buffer, yielding between reads, until expLen bytes are collected or
			// transTimeout ms pass; a timeout returns what has arrived. Example: expLen 8 with 5
			// bytes arriving in time returns a 5-byte array.
			while (totalLen < expLen && System.currentTimeMillis() < end) {
				if(recvCancelled) {
					AppDebug.w("CommBluetooth","recv cancelled! currently recved "+totalLen);
					throw new CommException(-131079);
				}
				int cLen = ringBuffer.read(buf, totalLen, expLen - totalLen);
				totalLen += cLen;

				Thread.yield();

				if (ioError != null) {
					throw ioError;// if ioError occurred, pass through
				}
			}

			if (totalLen == 0) {
				AppDebug.w("CommBluetooth", "recv nothing");
			}

			byte ret[] = new byte[totalLen];
			System.arraycopy(buf, 0, ret, 0, totalLen);
			return ret;
		} catch (CommException ce) {
			ce.printStackTrace();
			// Cancellation passes through with its own code; every other failure, including a
			// rethrown ioError, becomes -131075.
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

	@Override
	public void reset() {
		// Discards unread buffered bytes; before the first recv there is no buffer, and nothing
		// happens.
		if (ringBuffer != null) {
			ringBuffer.reset();
		}
	}

	/**
	 * Cleared at the start of each recv, so a cancel issued before a receive begins has no effect.
	 */
	private volatile boolean recvCancelled = false;

	@Override
	public void cancelRecv() {
		recvCancelled = true;
	}

}
