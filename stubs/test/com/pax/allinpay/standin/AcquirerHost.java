/*
 * Stand-in for the acquirer's host, which can't be had here: a TCP server on a loopback port that
 * the caller chooses (0 takes a free one). It reads the 2-byte length head and the request,
 * unpacks it with the library's Iso8583 and template, and answers with the response message type
 * (request type + 10), the request's fields echoed, 39 "00", 12 and 13 from its clock, 37 and 38
 * from its counters, and 64 computed over the reply as the terminal checks it (PinPad). A balance
 * inquiry (processing code 310000) is answered with field 54 from the balance kept for the card
 * in field 2, or with 39 "14" for a card it doesn't know. A request whose field 64 isn't the MAC
 * of its bytes after the 11-byte head and before field 64 is answered with 39 "A0".
 */
package com.pax.allinpay.standin;

import android.content.Context;

import com.pax.allinpay.pack.IPackager;
import com.pax.commonlib.convert.Convert;
import com.pax.util.iso8583.Iso8583;
import com.pax.util.iso8583.Iso8583Exception;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AcquirerHost implements AutoCloseable {
    private final Context context;
    private final ServerSocket server;
    private final Map<String, Long> balances = new HashMap<String, Long>();
    private int referenceCounter = 0;
    private int authCounter = 0;

    public AcquirerHost(Context context, int port) throws IOException {
        this.context = context;
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "acquirer-host");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The balance, in cents, that a balance inquiry for this card number returns. */
    public synchronized void setBalance(String pan, long balance) {
        balances.put(pan, balance);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                while (true) {
                    byte[] request = new byte[in.readUnsignedShort()];
                    in.readFully(request);
                    byte[] reply = answer(request);
                    out.write(new byte[] { (byte) (reply.length >> 8), (byte) reply.length });
                    out.write(reply);
                    out.flush();
                }
            } catch (EOFException e) {
                // the terminal closed its link
            } catch (Exception e) {
                if (!server.isClosed())
                    e.printStackTrace();
            }
        }
    }

    synchronized byte[] answer(byte[] request) throws Exception {
        Iso8583 req = template();
        try {
            req.unpack(request);
        } catch (Iso8583Exception e) {
            if (!"0820".equals(text(req.getField("m"))))
                throw e;
        }
        // SignatureUploadPack sends its card number in plain digits
        if ("0820".equals(text(req.getField("m")))) {
            req.setFieldFormat("2", "Z..19", "");
            req.unpack(request);
        }

        Iso8583 rsp = template();
        rsp.setFieldValue("h", req.getField("h"));
        rsp.setFieldValue("m", String.format("%04d", Integer.parseInt(text(req.getField("m"))) + 10));
        for (int i = 2; i < 64; i++) {
            byte[] value = req.getField(String.valueOf(i));
            if (value != null)
                rsp.setFieldValue(String.valueOf(i), value);
        }
        Date now = new Date();
        rsp.setFieldValue("12", new SimpleDateFormat("HHmmss").format(now));
        rsp.setFieldValue("13", new SimpleDateFormat("MMdd").format(now));
        rsp.setFieldValue("37", String.format("%012d", ++referenceCounter));
        rsp.setFieldValue("38", String.format("%06d", ++authCounter));
        rsp.setFieldValue("39", "00");
        if ("310000".equals(text(req.getField("3")))) {
            Long balance = balances.get(pan(req.getField("2")));
            if (balance == null)
                rsp.setFieldValue("39", "14");
            else
                rsp.setFieldValue("54", "1002156C" + String.format("%012d", balance));
        }
        boolean mac = req.getField("64") != null;
        if (mac && !Arrays.equals(req.getField("64"),
                PinPad.calcMac(Arrays.copyOfRange(request, 11, request.length - 8))))
            rsp.setFieldValue("39", "A0");
        if (mac)
            rsp.setFieldValue("64", new byte[8]);
        byte[] reply = rsp.pack();
        if (mac) {
            byte[] macData = new byte[reply.length - 11 - 8];
            System.arraycopy(reply, 11, macData, 0, macData.length);
            System.arraycopy(PinPad.calcMac(macData), 0, reply, reply.length - 8, 8);
        }
        return reply;
    }

    private Iso8583 template() throws Exception {
        Iso8583 iso = new Iso8583(context);
        iso.loadTemplate(IPackager.getTempleteStream());
        return iso;
    }

    private static String text(byte[] value) {
        return value == null ? null : new String(value);
    }

    // Field 2 as Utils.encryptData builds it (PinPad leaves it clear): two length digits, then
    // the card number, in BCD.
    private static String pan(byte[] field2) {
        if (field2 == null)
            return null;
        String digits = Convert.bcd2Str(field2);
        return digits.substring(2, 2 + Integer.parseInt(digits.substring(0, 2)));
    }
}
