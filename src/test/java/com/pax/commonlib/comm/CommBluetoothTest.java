/*
 * Exercises CommBluetooth against Robolectric's shadow adapter, device and socket. A bonded device
 * connects, and bytes pass both ways through the shadow socket's streams. Disconnecting removes
 * the receiver for ACL disconnects. An unbonded device makes connect block in a timed wait until a
 * bond-state broadcast reports the bond, and a disabled adapter fails at once with its error code.
 */
package com.pax.commonlib.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CommBluetoothTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    /**
     * Every test starts with an enabled adapter and the shadow device for ADDRESS; each test sets
     * that device's bond state itself.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
    }

    @Test
    public void bondedDeviceConnectsSendsReceivesAndDisconnects() throws Exception {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        CommBluetooth bt = new CommBluetooth(context, ADDRESS);
        bt.connect();
        assertEquals(ConnectStatus.CONNECTED, bt.getConnectStatus());

        // The private socket field is read by reflection, so the test can reach the shadow
        // socket's sink and feeder streams.
        ShadowBluetoothSocket socket = shadowOf(socketOf(bt));
        bt.send(new byte[] { 1, 2, 3 });
        byte[] sent = new byte[3];
        assertEquals(3, socket.getOutputStreamSink().read(sent));
        assertArrayEquals(new byte[] { 1, 2, 3 }, sent);

        socket.getInputStreamFeeder().write(new byte[] { 7, 8, 9 });
        // Three bytes are fed and two are asked for; the third stays buffered for the following
        // recv(1).
        assertArrayEquals(new byte[] { 7, 8 }, bt.recv(2));
        assertArrayEquals(new byte[] { 9 }, bt.recv(1));

        bt.disconnect();
        assertEquals(ConnectStatus.DISCONNECTED, bt.getConnectStatus());
        // After disconnect, no receiver may remain registered for ACTION_ACL_DISCONNECTED, so a
        // closed link leaves no listener behind.
        assertFalse(shadowOf((Application) context).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)));
    }

    @Test
    public void unbondedDeviceIsBondedWhenTheBroadcastComes() throws Exception {
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        // The bond starts as none, but a createBond call on this shadow device reports success, so
        // connect goes on to wait for the result.
        shadowOf(device).setCreatedBond(true);
        CommBluetooth bt = new CommBluetooth(context, ADDRESS);
        CommException[] failed = new CommException[1];
        // connect runs on its own thread because it blocks until the bond broadcast arrives; any
        // CommException is kept in failed for the assertion.
        Thread connecting = new Thread(() -> {
            try {
                bt.connect();
            } catch (CommException e) {
                failed[0] = e;
            }
        });
        connecting.start();
        // The broadcast is sent only once the thread is in a timed wait, so connect is already
        // waiting when it arrives.
        while (connecting.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(10); // waiting for the bond result
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bonded.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        context.sendBroadcast(bonded);
        // Idling the main looper delivers the broadcast to the receiver that connect registered.
        shadowOf(Looper.getMainLooper()).idle();
        connecting.join(10000);
        assertNull(failed[0]);
        assertEquals(ConnectStatus.CONNECTED, bt.getConnectStatus());
    }

    @Test
    public void disabledAdapterFailsToConnect() {
        shadowOf(adapter).setEnabled(false);
        try {
            new CommBluetooth(context, ADDRESS).connect();
            fail();
        } catch (CommException e) {
            // -131073 is the same code that CommTcpTest expects for failed connects.
            assertEquals(-131073, e.getExceptionCode());
        }
    }

    private static BluetoothSocket socketOf(CommBluetooth bt) throws Exception {
        Field field = CommBluetooth.class.getDeclaredField("socket");
        field.setAccessible(true);
        return (BluetoothSocket) field.get(bt);
    }
}
