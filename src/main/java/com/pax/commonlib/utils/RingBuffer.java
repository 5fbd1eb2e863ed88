package com.pax.commonlib.utils;

/**
 * Fixed-size byte queue shared by one writer thread and one reader thread. When a write does not
 * fit, the oldest bytes are overwritten.
 */
public class RingBuffer {
	private final byte[] buffer;
	private int head; // next byte to read
	private int count; // bytes held

	public RingBuffer(int size) {
		buffer = new byte[size];
	}

	public synchronized void write(byte[] data, int length) {
		for (int i = 0; i < length; i++) {
			buffer[(head + count) % buffer.length] = data[i];
			if (count < buffer.length) {
				count++;
			} else {
				head = (head + 1) % buffer.length;
			}
		}
	}

	/**
	 * Copies up to length bytes into out from offset, without waiting, and returns how many it
	 * copied: 0 when nothing is held.
	 */
	public synchronized int read(byte[] out, int offset, int length) {
		int n = Math.min(length, count);
		for (int i = 0; i < n; i++) {
			out[offset + i] = buffer[head];
			head = (head + 1) % buffer.length;
		}
		count -= n;
		return n;
	}

	public synchronized void reset() {
		head = 0;
		count = 0;
	}
}
