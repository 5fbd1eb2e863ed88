/*
 * Runs a timed Bluetooth device discovery and reports each newly seen device, then a final finish,
 * to a BtScanListener through a Handler. start registers one receiver for found and
 * discovery-finished broadcasts, then launches a thread running runDiscovery, which polls until
 * the deadline, a stop request or a disabled adapter. The receiver drops addresses already
 * reported and restarts discovery while more than one second remains. When the loop ends, the
 * thread unregisters the receiver, posts onFinished and clears scanThread so another start is
 * accepted.
 */
package com.pax.commonlib.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;

import com.pax.commonlib.log.AppDebug;

import java.util.ArrayList;
import java.util.Iterator;

public class BluetoothScan {
	private static BluetoothScan instance = null;
	private Context context;
	private long timeout;// seconds
	private long deadline;
	private ArrayList<BtDevice> foundDevices;
	private BtScanListener listener;
	private BluetoothAdapter adapter;
	private Thread scanThread;
	/**
	 * Written by stop and read by the scan thread's loop; volatile so the loop sees the change
	 * without locking.
	 */
	private volatile boolean stopRequested;
	/**
	 * Created on the thread that builds the instance, so every listener callback runs on that
	 * thread's looper, which must exist when the first getInstance runs.
	 */
	private Handler handler = new Handler(); 

	private BluetoothScan(Context context, BtScanListener listener, long timeout) {
		this.context = context;
		this.listener = listener;
		this.timeout = timeout;
	}

	/**
	 * Only the first call builds the object; later calls return it and ignore their context,
	 * listener and timeout arguments.
	 */
	public static synchronized BluetoothScan getInstance(Context context, BtScanListener listener, int timeout) {
		if (instance == null) {
			instance = new BluetoothScan(context, listener, timeout);
		}
		return instance;
	}

	/**
	 * A call while a scan thread exists is ignored. With no adapter or the adapter disabled,
	 * onFinished is still posted, so a listener always gets a finish.
	 */
	public synchronized void start() {
		if (scanThread != null) {
			AppDebug.w("BluetoothScan", "Scanning is already in progress, ignore current operation!");
			return;
		}
		AppDebug.d("BluetoothScan", "start scanning...");
		foundDevices = new ArrayList<BtDevice>();
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			AppDebug.e("BluetoothScan", "please enable bt firstly!");
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFinished();
				}
			});
			return;
		}

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		context.registerReceiver(receiver, filter);

		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// The same receiver gets a second filter; the single unregisterReceiver in runDiscovery
		// removes both registrations.
		context.registerReceiver(receiver, filter);

		stopRequested = false;
		scanThread = new Thread(new Runnable() {
			public void run() {
				runDiscovery();
			}
		});
		scanThread.start();
	}

	/**
	 * Clears the device list, cancels discovery and, if a scan thread exists, makes its loop exit;
	 * that thread then posts onFinished.
	 */
	public synchronized void stop() {
		if (foundDevices != null) {
			foundDevices.clear();
		}
		if (adapter != null) {
			adapter.cancelDiscovery();
		}
		if (scanThread != null) {
			stopRequested = true;
		}
	}

	private void runDiscovery() {
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}

		// we must call it again when scaning finished and we have not reached timeout point
		adapter.startDiscovery();

		// timeout is in seconds: a timeout of 30 puts the deadline 30000 ms ahead, and the
		// receiver reads this deadline to decide on restarts.
		deadline = System.currentTimeMillis() + timeout * 1000;
		while (!stopRequested && System.currentTimeMillis() < deadline) {
			// A 10 ms poll lets a stop request or a disabled adapter end the wait quickly.
			SystemClock.sleep(10);
			if (!adapter.isEnabled()) {
				AppDebug.w("BluetoothScan", "bt adapter disabled, quit scanning!");
				break;
			}
		}

		AppDebug.d("BluetoothScan", "unregisterReceiver...");
		try {
			context.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Calling stop here cancels discovery and clears the list even when the loop ended by
		// deadline or by a disabled adapter.
		stop();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFinished();
			}
		});
		scanThread = null;
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Duplicates are matched by address only, so the first name seen for an address is
				// the one reported.
				Iterator<BtDevice> iterator = foundDevices.iterator();
				while (iterator.hasNext()) {
					BtDevice dev = iterator.next();
					if (dev.getAddress().equals(device.getAddress())) {
						AppDebug.w("BluetoothScan", device.getName() + "  " + device.getAddress()
								+ " already scanned! ignore it");
						return;
					}
				}

				final BtDevice btDevice = new BtDevice();
				btDevice.setAddress(device.getAddress());
				btDevice.setName(device.getName());
				foundDevices.add(btDevice);
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onDiscovered(btDevice);
					}
				});
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				long timeLeft = deadline - System.currentTimeMillis();
				AppDebug.d("BluetoothScan", "ACTION_DISCOVERY_FINISHED, time left " + timeLeft);
				// Example: with timeout 30, a finish 12 s after start leaves about 18000 ms, so
				// discovery restarts; with 1000 ms or less left, or no scan thread, the scan stops
				// instead.
				if (timeLeft > 1000 && scanThread != null) {
					if (adapter != null) {
						AppDebug.d("BluetoothScan", "restart scanning");
						adapter.cancelDiscovery();
						adapter.startDiscovery();
					} else {// should NOT happen
						AppDebug.e("BluetoothScan", "should NOT happen!");
						BluetoothScan.this.stop();
					}
				} else {
					AppDebug.d("BluetoothScan", "stop scan");
					BluetoothScan.this.stop();
				}
			}
		}
	};

	public static class BtDevice {
		private String name;
		private String address;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}
	}

	public interface BtScanListener {
		void onDiscovered(BtDevice device);

		void onFinished();
	}
}
