package com.pax.commonlib.comm;

public enum ConnectStatus {
	CONNECTED, DISCONNECTED
}
