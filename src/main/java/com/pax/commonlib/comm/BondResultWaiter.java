package com.pax.commonlib.comm;

import android.bluetooth.BluetoothDevice;

import com.pax.commonlib.log.AppDebug;

/**
 * Lets a connecting thread wait for the bond broadcast that another thread receives.
 */
public class BondResultWaiter {
	private boolean known = false;

	public synchronized void setResultUnKnown() {
		known = false;
	}

	public synchronized void setResultKnown() {
		known = true;
		notifyAll();
	}

	/**
	 * Returns once the result is known or ms have passed.
	 */
	public synchronized void waitForResult(long ms, BluetoothDevice device) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		long left = ms;
		while (!known && left > 0) {
			wait(left);
			left = end - System.currentTimeMillis();
		}
		AppDebug.d("BondResultWaiter", device.getAddress() + (known ? " bond result known" : " bond wait timed out"));
	}
}
