/*
 * Drives CommTcp against a plain ServerSocket on loopback. Before each test, CommTcp connects and
 * the peer socket is accepted, then both are closed after it. The tests check sending and
 * receiving, that reset drops bytes already waiting, and that cancelRecv ends a blocked receive
 * with its own code. They also check that timed-out or refused connects raise -131073, and that
 * repeated timeouts do not leak file descriptors.
 */
package com.pax.commonlib.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class CommTcpTest {
    private ServerSocket server;
    private Socket peer;
    private CommTcp tcp;

    @Before
    public void connect() throws Exception {
        // A backlog of 1 on port 0 of loopback; connect can finish in the backlog before accept is
        // called.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The zero-padded address form is used here and must still reach 127.0.0.1.
        tcp = new CommTcp("127.000.000.001", server.getLocalPort(), 3000, 3000);
        tcp.connect();
        peer = server.accept();
    }

    @After
    public void close() throws Exception {
        peer.close();
        server.close();
    }

    @Test
    public void sendsReceivesResetsAndDisconnects() throws Exception {
        assertEquals(ConnectStatus.CONNECTED, tcp.getConnectStatus());
        tcp.send(new byte[] { 1, 2, 3 });
        byte[] got = new byte[3];
        InputStream in = peer.getInputStream();
        assertEquals(3, in.read(got));
        assertArrayEquals(new byte[] { 1, 2, 3 }, got);

        OutputStream out = peer.getOutputStream();
        out.write(new byte[] { 9, 9 });
        out.flush();
        // The pause lets 9, 9 arrive before reset, which must discard them, so the next recv
        // starts at 4.
        Thread.sleep(300);
        tcp.reset();
        out.write(new byte[] { 4, 5, 6 });
        out.flush();
        assertArrayEquals(new byte[] { 4, 5 }, tcp.recv(2));
        assertArrayEquals(new byte[] { 6 }, tcp.recv(1));

        tcp.disconnect();
        assertEquals(ConnectStatus.DISCONNECTED, tcp.getConnectStatus());
        // Reading -1 shows that disconnect closed the connection from CommTcp's side.
        assertEquals(-1, in.read());
    }

    @Test
    public void cancelledReceiveGivesUpWithItsCode() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // recv(4) runs on another thread and blocks, because only 2 bytes arrive before the
        // cancel.
        Future<byte[]> recv = executor.submit(() -> tcp.recv(4));
        OutputStream out = peer.getOutputStream();
        out.write(new byte[] { 1, 2 });
        out.flush();
        Thread.sleep(500);
        tcp.cancelRecv();
        // A byte is still written after the cancel, yet the receive must end with -131079 rather
        // than go on reading.
        out.write(3);
        out.flush();
        try {
            recv.get();
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            assertEquals(-131079, ((CommException) e.getCause()).getExceptionCode());
        }
        executor.shutdown();
    }

    @Test
    public void timedOutConnectsLeaveNoDescriptorsOpen() throws Exception {
        ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket[] queued = new Socket[4]; // the accept queue fills up, later connects hang
        for (int i = 0; i < queued.length; i++) {
            queued[i] = new Socket();
            try {
                queued[i].connect(full.getLocalSocketAddress(), 200);
            } catch (java.net.SocketTimeoutException e) {
                // already full
            }
        }
        // The descriptor count is taken after the queue is filled, so only CommTcp's own connect
        // attempts count toward the difference.
        long before = openDescriptors();
        for (int i = 0; i < 5; i++) {
            try {
                // Each connect is given 200 ms and must time out against the full queue.
                new CommTcp("127.0.0.1", full.getLocalPort(), 200, 200).connect();
                fail();
            } catch (CommException e) {
                assertEquals(-131073, e.getExceptionCode());
            }
        }
        // Fewer than 5 new descriptors after 5 failures means a failed connect does not keep its
        // socket open each time.
        assertTrue(openDescriptors() - before < 5);
        for (Socket socket : queued)
            socket.close();
        full.close();
    }

    /**
     * The cast works only on JVMs whose MXBean is the Unix variant; elsewhere it throws
     * ClassCastException.
     */
    private static long openDescriptors() {
        return ((com.sun.management.UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                .getOpenFileDescriptorCount();
    }

    @Test
    public void closedPortFailsToConnect() throws Exception {
        // Binding and then closing gives a port where nothing listens, so the connect is refused
        // and raises the same -131073 as a timeout.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        try {
            new CommTcp("127.0.0.1", closed.getLocalPort(), 3000, 3000).connect();
            fail();
        } catch (CommException e) {
            assertEquals(-131073, e.getExceptionCode());
        }
    }
}
