package com.pax.util.iso8583;

import com.pax.commonlib.convert.Convert;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One field of a message: its format and its value.
 *
 * A format is written as value type, one dot per length digit for a variable length, then the
 * fixed or maximum length: "N6" is six fixed digits, "Z..19" up to 19 track digits behind a
 * two-digit length, "B...999" up to 999 bytes behind a three-digit length. N and Z values travel
 * as BCD and are held as ASCII digits, B values are held and sent as their bytes, the other types
 * as their bytes. The length counts digits for N and Z, bytes for the rest.
 *
 * align is "L" (or "LEFT") or "R" (or "RIGHT"); without it N and Z are right-aligned (a short
 * fixed value gets leading "0"s, an odd count of digits a leading 0 half-byte) and the other
 * types left-aligned (a short fixed value gets trailing spaces, or zero bytes for B).
 */
class IsoField {
	private static final Pattern FORMAT = Pattern.compile("^([A-Za-z]+)(\\.{0,3})([0-9]+)$");

	private String id;
	private String format;
	private String description;
	private FieldFormat fieldFormat;
	private byte[] value;

	public IsoField(String id) {
		this.id = id;
	}

	public IsoField(String id, String format, String description) {
		this.id = id;
		this.format = format;
		this.description = description;
	}

	/**
	 * Fills out from the format and align strings; a malformed one, or a maximum that its
	 * length digits can't hold, throws ISO8583_ERR_FIELD_FORMAT.
	 */
	public static void parseFormat(Iso8583.VarLenFormat varLenFormat, String format, String align, FieldFormat out)
			throws Iso8583Exception {
		Matcher matcher = FORMAT.matcher(format == null ? "" : format);
		if (!matcher.matches())
			throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_FIELD_FORMAT);
		ValueType valueType;
		try {
			valueType = ValueType.valueOf(matcher.group(1).toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_FIELD_FORMAT);
		}
		int dots = matcher.group(2).length();
		int len = Integer.parseInt(matcher.group(3));
		if (valueType == ValueType.UNKNOWN || len <= 0 || (dots > 0 && len > maxLength(varLenFormat, dots)))
			throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_FIELD_FORMAT);

		Alignment alignType;
		if (align == null || align.length() == 0)
			alignType = Alignment.UNKNOWN;
		else if (align.equalsIgnoreCase("L") || align.equalsIgnoreCase("LEFT"))
			alignType = Alignment.LEFT;
		else if (align.equalsIgnoreCase("R") || align.equalsIgnoreCase("RIGHT"))
			alignType = Alignment.RIGHT;
		else
			throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_FIELD_FORMAT);

		out.valueType = valueType;
		out.lengthType = LengthType.values()[LengthType.FIXED.ordinal() + dots];
		out.alignType = alignType;
		out.len = len;
	}

	// BIN carries a one-digit or two-digit length in one byte and a three-digit one in two.
	private static int maxLength(Iso8583.VarLenFormat varLenFormat, int digits) {
		if (varLenFormat == Iso8583.VarLenFormat.BIN)
			return digits == 3 ? 0xFFFF : 0xFF;
		return digits == 1 ? 9 : (digits == 2 ? 99 : 999);
	}

	public void applyFormat(FieldFormat fieldFormat) {
		this.fieldFormat = fieldFormat;
	}

	public void setFormat(Iso8583.VarLenFormat varLenFormat, String format, String align, String description)
			throws Iso8583Exception {
		FieldFormat parsed = new FieldFormat();
		parseFormat(varLenFormat, format, align, parsed);
		this.format = format;
		this.description = description;
		this.fieldFormat = parsed;
	}

	public boolean hasFormat() {
		return fieldFormat != null;
	}

	public boolean hasValue() {
		return value != null;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}

	public byte[] getValue() {
		return value;
	}

	public void resetValue() {
		value = null;
	}

	private boolean isDigits() {
		return fieldFormat.valueType == ValueType.N || fieldFormat.valueType == ValueType.Z;
	}

	// 1, 2 or 3 for LVAR, LLVAR, LLLVAR
	private int lengthDigits() {
		return fieldFormat.lengthType.ordinal() - LengthType.FIXED.ordinal();
	}

	private boolean alignedRight() {
		if (fieldFormat.alignType == Alignment.UNKNOWN)
			return isDigits();
		return fieldFormat.alignType == Alignment.RIGHT;
	}

	/**
	 * The field as it goes on the wire: length prefix (variable lengths only), then the value.
	 */
	public byte[] pack(Iso8583.VarLenFormat varLenFormat) throws Iso8583Exception {
		if (!hasFormat())
			throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_FIELD_FORMAT);
		if (!hasValue())
			throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_PACK_FIELD_NO_VALUE);
		if (value.length > fieldFormat.len)
			throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_PACK_FIELD_VALUE_TOO_LONG);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] data = value;
		if (fieldFormat.lengthType == LengthType.FIXED) {
			byte pad = isDigits() ? (byte) '0' : (fieldFormat.valueType == ValueType.B ? 0 : (byte) ' ');
			data = padTo(value, fieldFormat.len, pad);
		} else {
			byte[] prefix = lengthPrefix(varLenFormat, lengthDigits(), value.length);
			out.write(prefix, 0, prefix.length);
		}
		if (isDigits()) {
			String digits = new String(data);
			if ((digits.length() % 2) != 0)
				digits = alignedRight() ? "0" + digits : digits + "0";
			try {
				data = Convert.str2Bcd(digits);
			} catch (IllegalArgumentException e) {
				throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_FIELD_FORMAT);
			}
		}
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	private byte[] padTo(byte[] in, int len, byte pad) {
		byte[] out = new byte[len];
		Arrays.fill(out, pad);
		System.arraycopy(in, 0, out, alignedRight() ? len - in.length : 0, in.length);
		return out;
	}

	private static byte[] lengthPrefix(Iso8583.VarLenFormat varLenFormat, int digits, int len) {
		String text = String.format("%0" + digits + "d", len);
		if (varLenFormat == Iso8583.VarLenFormat.ASC)
			return text.getBytes();
		if (varLenFormat == Iso8583.VarLenFormat.BIN)
			return digits == 3 ? new byte[] { (byte) (len >> 8), (byte) len } : new byte[] { (byte) len };
		return Convert.str2Bcd(text);
	}

	/**
	 * Reads the field from data at offset and returns how many bytes it took. Data that ends
	 * before the field does, or a length above the format's maximum, throws
	 * ISO8583_ERR_UNPACK_DATA_OUT_OF_RANGE.
	 */
	public int unpack(Iso8583.VarLenFormat varLenFormat, byte[] data, int offset) throws Iso8583Exception {
		if (!hasFormat())
			throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_UNPACK_FIELD_FORMAT_NOT_SET);
		int pos = offset;
		int len = fieldFormat.len;
		if (fieldFormat.lengthType != LengthType.FIXED) {
			int digits = lengthDigits();
			int prefixBytes = (varLenFormat == Iso8583.VarLenFormat.ASC) ? digits
					: (varLenFormat == Iso8583.VarLenFormat.BIN ? (digits == 3 ? 2 : 1) : (digits + 1) / 2);
			byte[] prefix = take(data, pos, prefixBytes);
			pos += prefixBytes;
			if (varLenFormat == Iso8583.VarLenFormat.BIN) {
				len = (digits == 3) ? Convert.byteArray2Short(prefix, 0) : (prefix[0] & 0xFF);
			} else {
				String text = (varLenFormat == Iso8583.VarLenFormat.ASC) ? new String(prefix) : Convert.bcd2Str(prefix);
				try {
					len = Integer.parseInt(text);
				} catch (NumberFormatException e) {
					throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_UNPACK_DATA_OUT_OF_RANGE);
				}
			}
			if (len > fieldFormat.len)
				throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_UNPACK_DATA_OUT_OF_RANGE);
		}
		if (isDigits()) {
			int bytes = (len + 1) / 2;
			String digits = Convert.bcd2Str(take(data, pos, bytes));
			pos += bytes;
			if (digits.length() > len)
				digits = alignedRight() ? digits.substring(1) : digits.substring(0, len);
			value = digits.getBytes();
		} else {
			value = take(data, pos, len);
			pos += len;
		}
		return pos - offset;
	}

	private static byte[] take(byte[] data, int offset, int len) throws Iso8583Exception {
		if (offset + len > data.length)
			throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_UNPACK_DATA_OUT_OF_RANGE);
		return Arrays.copyOfRange(data, offset, offset + len);
	}

	@Override
	public String toString() {
		String shown = (value == null) ? "null"
				: (fieldFormat != null && fieldFormat.valueType == ValueType.B) ? Convert.bcd2Str(value)
						: new String(value);
		return "[" + id + "] " + format + (description != null && description.length() > 0 ? " " + description : "")
				+ ": " + shown;
	}
}
