/*
 * Starts a BluetoothScan three times on Robolectric's shadow adapter and records the listener's
 * callbacks as strings. A missing adapter and a disabled adapter must each end at once with only
 * onFinished. With the adapter enabled, ACTION_FOUND broadcasts carry a repeated address, then
 * ACTION_DISCOVERY_FINISHED follows. The scan must report each address once, in arrival order,
 * then finish.
 */
package com.pax.commonlib.comm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScanTest {
    /**
     * Holds callback events in order across all three starts within the test; it is cleared before
     * the enabled run.
     */
    private final List<String> events = new ArrayList<String>();

    @Test
    public void reportsEachDeviceOnceThenFinishes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothScan scan = BluetoothScan.getInstance(context, new BluetoothScan.BtScanListener() {
            @Override
            public void onDiscovered(BluetoothScan.BtDevice device) {
                events.add(device.getAddress());
            }

            @Override
            public void onFinished() {
                events.add("finished");
            }
        }, 2);

        ShadowBluetoothAdapter.setIsBluetoothSupported(false); // no adapter at all
        scan.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[finished]", events.toString());

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        // With an adapter present but disabled, the scan must again end with only a finish event.
        shadowOf(adapter).setEnabled(false);
        scan.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[finished, finished]", events.toString());

        events.clear();
        shadowOf(adapter).setEnabled(true);
        scan.start();
        // The third address repeats the first, so it must not be reported a second time.
        for (String address : new String[] { "00:11:22:33:44:01", "00:11:22:33:44:02", "00:11:22:33:44:01" }) {
            Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
            found.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address));
            context.sendBroadcast(found);
        }
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The finish callback may come later than the broadcast, so the loop idles the main looper
        // every 10 ms until "finished" appears or 15 seconds pass.
        long end = System.currentTimeMillis() + 15000;
        while (!events.contains("finished") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("[00:11:22:33:44:01, 00:11:22:33:44:02, finished]", events.toString());
    }
}
