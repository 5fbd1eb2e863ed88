package com.pax.commonlib.dataformat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BER-TLV as EMV writes it: a tag whose first byte ends in 11111 goes on while its bytes have
 * the high bit set; a length below 0x80 is one byte, else 0x81 or 0x82 and one or two length
 * bytes.
 */
public class Tlv {
	/**
	 * The items in the order they stand, at the top level only. Parsing stops at data that
	 * ends inside an item.
	 */
	public static List<TlvItem> parse(byte[] data) {
		List<TlvItem> items = new ArrayList<TlvItem>();
		int pos = 0;
		while (pos < data.length) {
			int tagStart = pos;
			if ((data[pos++] & 0x1F) == 0x1F) {
				while (pos < data.length && (data[pos++] & 0x80) != 0) {
				}
			}
			int tagEnd = pos;
			if (pos >= data.length)
				break;
			int len = data[pos++] & 0xFF;
			if (len > 0x80) {
				int lenBytes = len & 0x7F;
				if (pos + lenBytes > data.length)
					break;
				len = 0;
				for (int i = 0; i < lenBytes; i++)
					len = (len << 8) | (data[pos++] & 0xFF);
			}
			if (pos + len > data.length)
				break;
			TlvItem item = new TlvItem();
			item.setTag(Arrays.copyOfRange(data, tagStart, tagEnd));
			item.setValue(Arrays.copyOfRange(data, pos, pos + len));
			items.add(item);
			pos += len;
		}
		return items;
	}

	/**
	 * The first item with this tag, or null.
	 */
	public static TlvItem getItem(byte[] tag, List<TlvItem> items) {
		for (TlvItem item : items) {
			if (Arrays.equals(item.tag, tag))
				return item;
		}
		return null;
	}

	public static class TlvItem {
		private byte[] tag;
		private byte[] value;

		public void setTag(byte[] tag) {
			this.tag = tag;
		}

		public void setValue(byte[] value) {
			this.value = value;
		}

		public byte[] getValue() {
			return value;
		}
	}
}
