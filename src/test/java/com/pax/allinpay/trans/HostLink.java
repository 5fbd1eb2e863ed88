package com.pax.allinpay.trans;

import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.standin.PinPad;
import com.pax.commonlib.comm.CommException;
import com.pax.commonlib.comm.CommTcp;

/**
 * The caller's side of a transaction: the library's CommTcp to the host, the PIN pad for MACs and
 * card data.
 */
public class HostLink implements TransCommListener {
    private final String host;
    private final int port;
    private CommTcp comm;
    /** The last message sent, length head included. */
    public byte[] sent;

    public HostLink(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public int onCommConnect() {
        comm = new CommTcp(host, port, 5000, 5000);
        try {
            comm.connect();
            return 0;
        } catch (CommException e) {
            return -1;
        }
    }

    @Override
    public int onCommSend(byte[] data) {
        sent = data;
        try {
            comm.send(data);
            return 0;
        } catch (CommException e) {
            return -1;
        }
    }

    @Override
    public byte[] onCommReceive(int length) {
        try {
            return comm.recv(length);
        } catch (CommException e) {
            return null;
        }
    }

    @Override
    public void onCommClose() {
        try {
            comm.disconnect();
        } catch (CommException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] onCalcMac(byte[] data) {
        return PinPad.calcMac(data);
    }

    @Override
    public byte[] onEncryTrack(byte[] data) {
        return PinPad.encryptTrack(data);
    }
}
