/*
 * Builds and parses ISO 8583-style messages made of one header slot, one message-type slot and a
 * 193-slot field array indexed directly by field id. Formats and values come from an XML template
 * (loadTemplate) or from setFieldFormat and setFieldValue. pack() then writes the header, the
 * message type, the bitmaps and every present field in id order, and unpack() reads the same
 * layout back into fields whose formats are already set. The secondary-bitmap switch limits which
 * field ids are valid, so it must be on before ids above 64 are used. The var-len format is passed
 * to every field's format, pack and unpack.
 */
package com.pax.util.iso8583;

import android.content.Context;
import android.util.Xml;

import com.pax.commonlib.exception.ExceptionCodeParser;
import com.pax.commonlib.log.AppDebug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class Iso8583 {
	private Context context;
	public static enum VarLenFormat { BCD, ASC, BIN } // 变长数据元的长度位编码方式

	/**
	 * When on, field ids run up to 192 and pack and unpack handle an 8-byte secondary bitmap
	 * placed right after the primary one.
	 */
	private boolean secondaryBitmapEnabled = false;
	private VarLenFormat varLenFormat = VarLenFormat.BCD;

	/**
	 * Bit offset 0 is the top bit of byte 0 and stands for field 1, and offset n-1 stands for
	 * field n; the secondary bitmap covers fields 65-128 and the tertiary bitmap covers 129-192.
	 */
	private byte[] primaryBitmap = new byte[8];
	private boolean secondaryBitmapSet = false;
	private byte[] secondaryBitmap = new byte[8];
	/**
	 * Set by pack when any field from 66 to 192 is present, and by unpack from the first bit of
	 * the secondary bitmap.
	 */
	private boolean tertiaryBitmapPresent = false;
	private byte[] tertiaryBitmap = new byte[8];

	private IsoField headerField;
	private IsoField messageTypeField;
	/**
	 * Slots 0 and 1 are never filled, setFieldFormat and setFieldValue refuse slot 65, and null
	 * means no format or value has been given for that id.
	 */
	private IsoField[] fields;

	// Defining custom error messages for this package
	private static HashMap<Integer, String> errorMessages  = new HashMap<Integer, String>() {
		private static final long serialVersionUID = 1L;
		{
		    put(Iso8583Exception.ISO8583_ERR_ARG, "invalid argument");
		    put(Iso8583Exception.ISO8583_ERR_VAR_LEN_FORMAT, "invalid var len format");
			put(Iso8583Exception.ISO8583_ERR_FIELD_ID, "invalid field id");
		    put(Iso8583Exception.ISO8583_ERR_FIELD_FORMAT, "invalid field format");
		    put(Iso8583Exception.ISO8583_ERR_PACK_FIELD_NO_VALUE, "field has no value for packing");
		    put(Iso8583Exception.ISO8583_ERR_PACK_FIELD_VALUE_TOO_LONG, "field value too long for packing");
		    put(Iso8583Exception.ISO8583_ERR_UNPACK_DATA_OUT_OF_RANGE, "data length out of range during unpacking");
		    put(Iso8583Exception.ISO8583_ERR_UNPACK_FIELD_FORMAT_NOT_SET, "field format not set before unpacking");
	   }};
	
	/**
	 * Restores the defaults, secondary bitmap off and BCD length prefixes, while keeping formats
	 * and values.
	 */
	private void resetSettings() {
		secondaryBitmapEnabled = false;
		varLenFormat = VarLenFormat.BCD;
	}
	
	/**
	 * Makes fresh zeroed arrays rather than clearing the old ones, so an array returned earlier by
	 * getField keeps its contents.
	 */
	private void resetBitmaps() {
		primaryBitmap = new byte[8];
		secondaryBitmapSet = false;
		secondaryBitmap = new byte[8];
		tertiaryBitmapPresent = false;
		tertiaryBitmap = new byte[8];
	}
	
	/**
	 * Drops all formats and values; the array has 193 slots so that index 192 is valid.
	 */
	private void resetFields() {
		headerField = new IsoField("h");
		messageTypeField = new IsoField("m");
		fields = new IsoField[193];
	}
	
	/**
	 * Registers this package's error texts with the shared parser; it runs on every construction.
	 */
	private void registerErrorMessages() {
		ExceptionCodeParser.getInstance().setExceptionCodeToMsgMapping(errorMessages);
	}
	
	/**
	 * The context is used only to open template assets by name.
	 */
	public Iso8583(Context context) {
		this.context = context;
		resetAll();
		registerErrorMessages();
	}
	
	/**
	 * the field ids are from 2 to 64 if don't have the secondary bitmap, otherwise 2 to 192.
	 * this function is to enable or disable the secondary bitmap.
	 */
	public void setSecondaryBitmapOnOff(boolean onOff) {
		// Toggle this before setting formats or values with ids above 64, because toFieldIndex
		// checks each id against the current range.
		secondaryBitmapEnabled = onOff;
	}
	public boolean getSecondaryBitmapOnOff() {
		return secondaryBitmapEnabled;
	}
	
	/**
	 * default is BCD
	 */
	public void setVarLenFormat(VarLenFormat vlf) {
		// Read again on every setFieldFormat, pack and unpack call, so set it before formats are
		// defined and keep it until the message has been processed.
		varLenFormat = vlf;
	}
	public VarLenFormat getVarLenFormat() {
		return varLenFormat;
	}
	
	/**
	 * Opens the named asset and closes the stream even when parsing throws.
	 */
	public void loadTemplate(String fileName) throws Iso8583Exception, IOException, XmlPullParserException{
		InputStream is = context.getAssets().open(fileName); 
		try {
			loadTemplate(is);
		} finally {
			is.close();
		}
	}
	/**
	 * load the iso8583 template file
	 * @throws Iso8583Exception 
	 */
	public void loadTemplate(InputStream is) throws Iso8583Exception, IOException, XmlPullParserException {
		// Acts on start tags only: the root iso8583 tag sets the options and every other tag
		// defines one field.
		org.xmlpull.v1.XmlPullParser xpp = Xml.newPullParser();
		
		// A null encoding lets the parser detect the encoding itself.
		xpp.setInput(is , null);
		int eventType = xpp.getEventType();
		while (eventType != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
			if (eventType == org.xmlpull.v1.XmlPullParser.START_TAG) {
				String tag = xpp.getName();
	
				if (tag.equals("iso8583")) {
					// Settings go back to their defaults first, so options missing from this root
					// tag don't carry over from an earlier load; field formats that were already
					// set remain.
					resetSettings();
					int ac = xpp.getAttributeCount();
					for (int i = 0; i < ac; i++) {
						String an = xpp.getAttributeName(i);
						// This attribute name is matched case-sensitively, unlike var_len_format;
						// any value other than YES leaves the secondary bitmap off.
						if (an.equals("secondary_bitmap")) {
							String av = xpp.getAttributeValue(i);
							if (av.equalsIgnoreCase("YES"))
								secondaryBitmapEnabled = true;
						} else if (an.equalsIgnoreCase("var_len_format")) {
							String av = xpp.getAttributeValue(i);
							if (av.equalsIgnoreCase("BCD"))
								varLenFormat = VarLenFormat.BCD;
							else if (av.equalsIgnoreCase("ASC"))
								varLenFormat = VarLenFormat.ASC;
							else if (av.equalsIgnoreCase("BIN"))
								varLenFormat = VarLenFormat.BIN;
							else {
								AppDebug.e("Iso8583", "var len format " + av + "invalid!");
								throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_VAR_LEN_FORMAT);
							}
						} else {
							AppDebug.w("Iso8583", "Ignoring attribute(" + an + ") for tag(" + tag + ")");
						}
					}
				} else { // message and fields
					// Checks the tag and turns, for example, F035 into 035, which toFieldIndex
					// later reads as 35; an id above the current maximum throws.
					String field = normalizeFieldTag(tag);
					int ac = xpp.getAttributeCount();
					String format = "";
					String description = "";
					String align = "";
					for (int i = 0; i < ac; i++) {
						String an = xpp.getAttributeName(i);
						if (an.equalsIgnoreCase("format")) {
							format = xpp.getAttributeValue(i);
						} else if (an.equalsIgnoreCase("description")) {
							description = xpp.getAttributeValue(i);
						} else if (an.equalsIgnoreCase("align")) {
							align = xpp.getAttributeValue(i);
						} else {
							AppDebug.w("Iso8583", "Ignoring attribute(" + an + ") for tag(" + tag + ")");
						}
					}
					// The format is set before the value, so a newly created slot starts with its
					// format.
					setFieldFormat(field, format, align, description);
					// Steps onto the element's text; that event is used up here, and the loop's
					// own next() then moves past it.
					eventType = xpp.next();
					String value = xpp.getText();
					// When there is no text, a null value is passed instead.
					if (value != null)
						setFieldValue(field, value);
					else
						setFieldValue(field, (byte[])null);
				}
			}
			eventType = xpp.next();

		}
	}
	
	/**
	 * Same as the four-argument form, with an empty alignment.
	 */
	public void setFieldFormat(String fieldId, String format, String description) throws Iso8583Exception {
		setFieldFormat(fieldId, format, "", description);
	}
	
	public void setFieldFormat(String fieldId, String format, String align, String description) throws Iso8583Exception {
		// Throws for a malformed or out-of-range id; for h and m the result is -1 and goes unused.
		int field = toFieldIndex(fieldId);
		FieldFormat fieldFormat = new FieldFormat();
        // Parsed up front into a separate FieldFormat, which is applied only when a new slot has
        // to be created.
        IsoField.parseFormat(varLenFormat, format, align, fieldFormat);
        if (fieldId.equalsIgnoreCase("h")) {
			headerField.setFormat(varLenFormat, format, align, description);
		} else if (fieldId.equalsIgnoreCase("m")) {
			messageTypeField.setFormat(varLenFormat, format, align, description);
		} else {
			// Slot 65 belongs to the tertiary bitmap that pack builds itself, so it takes no
			// format.
			if (field == 65) {
				AppDebug.w("Iso8583", "setting field id 65 (tertiary bitmap) format ignored!");
				return;
			}
			// An existing slot, for example one created by setFieldValue, is updated in place
			// rather than replaced.
			IsoField existingField = fields[field];
			if (existingField != null) {
				existingField.setFormat(varLenFormat , format, align, description);
			} else {
				IsoField newField = new IsoField(fieldId, format, description);
                newField.applyFormat(fieldFormat);
				fields[field] = newField;
			}
		}
	}
	
	public void setFieldValue(String fieldId, String string) throws Iso8583Exception {
		// Stores the UTF-8 bytes of the string; a null string throws NullPointerException.
		setFieldValue(fieldId, string.getBytes(Charset.forName("utf-8")));
	}

	public void setFieldValue(String fieldId, byte[] value) throws Iso8583Exception {
		// The id is range-checked first, so ids above 64 throw while the secondary bitmap is off.
		int field = toFieldIndex(fieldId);
		if (fieldId.equalsIgnoreCase("h")) {
			headerField.setValue(value);
		} else if (fieldId.equalsIgnoreCase("m")) {
			messageTypeField.setValue(value);
		} else {
			IsoField existingField = fields[field];
			if (field == 65) {
				AppDebug.w("Iso8583", "setting field id 65 (tertiary bitmap) value ignored!");
				return;
			}
			if (existingField != null) {
				existingField.setValue(value);
			} else {
				// A value may be set before its format; the new slot gets its format from a later
				// setFieldFormat call.
				IsoField newField = new IsoField(fieldId);
				newField.setValue(value);
				fields[field] = newField;
			}
		}
	}

	/* 
	 * Usage:
	 *   1. call setFieldFormat(fieldId, format, description) and setFieldValue(fieldId, value) for each fields
	 *   2. call pack() to get the result ISO 8583 message
	 */
	public byte[] pack() throws Iso8583Exception {
		// The work buffer is fixed at 10240 bytes, so a longer message makes put throw
		// BufferOverflowException.
		ByteBuffer bb = ByteBuffer.allocate(10240);
		bb.clear();
		// Each pack marks its fields anew, so a field cleared since the last pack is not marked.
		resetBitmaps();
		// The header is optional and is written only when it has both a format and a value.
		if (headerField.hasFormat() && headerField.hasValue())
			bb.put(headerField.pack(varLenFormat));
		// The message type is written every time, unlike the header.
		bb.put(messageTypeField.pack(varLenFormat));
		// The bitmaps are written now as zeroed placeholders and rewritten at their saved
		// positions once the field loop has set their bits.
		int pBitmapPosition = bb.position();
		bb.put(primaryBitmap);
		if (secondaryBitmapEnabled) {
			secondaryBitmapSet = true;
			// Bit 0 of the primary bitmap flags the secondary bitmap; setting it after the put is
			// fine because the primary bitmap is written again later.
			setBit(primaryBitmap, 0);
			bb.put(secondaryBitmap);
		}
		int maxFields = getMaxFieldId();
		// Any field from 66 to 192 being present makes the tertiary bitmap part of the message.
		tertiaryBitmapPresent = hasTertiaryFields();
		boolean tBitmapPut = false;
		int tBitmapPosition = 0;
		// Bits are only set here, on the bitmaps cleared above.
		for (int i = 2; i <= maxFields; i++) {
			// Prefixing 0 gives ids such as 02 or 0100, which toFieldIndex reads as 2 and 100.
			if (hasField("0" + i)) {
				if (i <= 64) {
					setBit(primaryBitmap, i - 1);
				} else if (i <= 128) {
					// Field 65 is never written as a field, because its position holds the
					// tertiary bitmap.
					if (i == 65)
						continue;
					// Example: field 70 gives offset 5, which sets mask 0x04 in byte 0 of the
					// secondary bitmap.
					setBit(secondaryBitmap, i - 64 - 1);
					// The first field above 65, whether here or in the branch below, is preceded
					// by the tertiary placeholder, and bit 0 of the secondary bitmap (field 65)
					// flags it; unpack reads the bitmap at this same point.
					if (!tBitmapPut) {
						tBitmapPut = true;
						tBitmapPosition = bb.position();
						setBit(secondaryBitmap, 0);
						bb.put(tertiaryBitmap);
					}
				} else {
					if (!tBitmapPut) {
						tBitmapPut = true;
						tBitmapPosition = bb.position();
						setBit(secondaryBitmap, 0);
						bb.put(tertiaryBitmap);
					}
					// Example: field 130 gives offset 1, which sets mask 0x40 in byte 0 of the
					// tertiary bitmap.
					setBit(tertiaryBitmap, i - 128 - 1);
				}
				// Fields are appended strictly in ascending id order, which is the order unpack
				// reads them back.
				bb.put(fields[i].pack(varLenFormat));
			}
		}
		// flip sets the limit to the number of bytes written, giving the message length before the
		// position is moved back to patch the bitmaps.
		bb.flip();
		int totalLen = bb.limit();
		// These writes stay inside the range already written, so the limit and totalLen are
		// unaffected.
		bb.position(pBitmapPosition);
		bb.put(primaryBitmap);
		if (secondaryBitmapEnabled) {
			bb.position(pBitmapPosition + 8);
			bb.put(secondaryBitmap);
		}
		// tBitmapPosition is valid here because tertiaryBitmapPresent means a field above 65 was
		// written and placed the bitmap.
		if (tertiaryBitmapPresent) {
			bb.position(tBitmapPosition);
			bb.put(tertiaryBitmap);
		}
		bb.position(0);
		// Copies out only the totalLen bytes used, not the whole 10240-byte buffer.
		byte[] ret = new byte[totalLen];
		bb.get(ret);
		return ret;
	}

	/**
	 * Formats must already be set, by a template or by setFieldFormat, because only values are
	 * cleared; each field's unpack result is added to the offset as the number of bytes it
	 * consumed.
	 */
	public void unpack(byte[] message) throws Iso8583Exception {
		if (message == null)
			throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_ARG);
		
		// Clears the values and bitmaps but keeps the formats and settings.
		resetValue();
		
		int offset = 0;
		// The header is read only when it has a format; the message type is always read.
		if (headerField.hasFormat())
			offset += headerField.unpack(varLenFormat, message, offset);
		offset += messageTypeField.unpack(varLenFormat, message, offset);
		// A message shorter than this fixed layout makes arraycopy throw
		// ArrayIndexOutOfBoundsException rather than an Iso8583Exception.
		System.arraycopy(message, offset, primaryBitmap, 0, 8);
		offset += 8;
		tertiaryBitmapPresent = false;
		// Whether a secondary bitmap is read depends on the setting, not on bit 0 of the primary
		// bitmap.
		if (secondaryBitmapEnabled) {
			System.arraycopy(message, offset, secondaryBitmap, 0, 8);
			offset += 8;
			// The top bit of byte 0 is field 65, the tertiary-bitmap flag.
			tertiaryBitmapPresent = (secondaryBitmap[0] & 0x80) != 0;
		}
		// The scan stops at 128 when the tertiary flag is clear, and at 64 when there is no
		// secondary bitmap.
		int max = getMaxFieldIdFor(tertiaryBitmapPresent);
		for (int i = 2; i <= max; i++) {
			if (i <= 64) {
				if (isBitSet(primaryBitmap, i - 1)) {
					// A bit set for an id with no slot means no format was defined for that field.
					if (fields[i] == null) {
						AppDebug.e("Iso8583", "pack: field " + i + " is null!");
						throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_UNPACK_FIELD_FORMAT_NOT_SET);
					}
					offset += fields[i].unpack(varLenFormat, message, offset);
				}
			} else if (i == 65) {
				// The tertiary bitmap sits after fields 2-64 and before field 66, matching where
				// pack put it.
				if (tertiaryBitmapPresent) {
					System.arraycopy(message, offset, tertiaryBitmap, 0, 8);
					offset += 8;
				}
			} else if (i <= 128) {
				if (isBitSet(secondaryBitmap, i - 64 - 1)) {
					if (fields[i] == null) {
						AppDebug.e("Iso8583", "pack: field " + i + " is null!");
						throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_UNPACK_FIELD_FORMAT_NOT_SET);
					}
					offset += fields[i].unpack(varLenFormat, message, offset);
				}
			} else {
				if (isBitSet(tertiaryBitmap, i - 128 - 1)) {
					if (fields[i] == null) {
						AppDebug.e("Iso8583", "pack: field " + i + " is null!");
						throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_UNPACK_FIELD_FORMAT_NOT_SET);
					}
					offset += fields[i].unpack(varLenFormat, message, offset);
				}
			}
		}
		// Leftover bytes only log a warning; the values already parsed are kept.
		if (offset < message.length) {
			AppDebug.w("Iso8583", "Warning: NOT all bytes are parsed! " + offset + " != " + message.length);
		}
	}
	
	/**
	 * An invalid or out-of-range id gives false instead of throwing.
	 */
	public boolean hasField(String fieldId) {
		int field = -1;
		try {
			field = toFieldIndex(fieldId);
		} catch (Exception e) {
			return false;
		}
		if (fieldId.equalsIgnoreCase("h")) {
			if (headerField.hasFormat() && headerField.hasValue())
				return true;
			else
				return false;
		} else if (fieldId.equalsIgnoreCase("m")) {
			if (messageTypeField.hasFormat() && messageTypeField.hasValue())
				return true;
			else
				return false;
		} else {
			IsoField existingField = fields[field];
			if (existingField == null) {
				return false;
			} else if (field == 65) {
				// For 65 the answer is the tertiary flag from the last pack or unpack, not a
				// stored value.
				return tertiaryBitmapPresent;
			} else {
				if (existingField.hasFormat() && existingField.hasValue())
					return true;
				else
					return false;
			}
		}
	}
	
	/**
	 * Returns null for an invalid id or a field that hasField reports absent.
	 */
	public byte[] getField(String fieldId) {
		int field = -1;
		try {
			field = toFieldIndex(fieldId);
		} catch (Exception e) {
			return null;
		}
		if (! hasField(fieldId))
			return null;

		if (fieldId.equalsIgnoreCase("h")) {
			return headerField.getValue();
		} else if (fieldId.equalsIgnoreCase("m")) {
			return messageTypeField.getValue();
		} else {
			IsoField existingField = fields[field];
			if (existingField == null) {
				return null;
			} else if (field == 65) {
				// Returns the internal bitmap array itself, not a copy.
				return tertiaryBitmap;
			} else {
				return existingField.getValue();
			}
		}
	}
	
	/**
	 * Keeps formats and settings, so the same instance can be reused for the next pack or unpack.
	 */
	public void resetValue() {
		headerField.resetValue();
		messageTypeField.resetValue();
		resetBitmaps();
		for (int i = 0; i < fields.length; i++) {
			IsoField existingField = fields[i];
			if (existingField != null)
				existingField.resetValue();
		}
	}
	
	/**
	 * Also drops every format, so a template has to be loaded again.
	 */
	public void resetAll() {
		resetFields();
		resetBitmaps();
		resetSettings();
	}
	
	/**
	 * dump the fields contents to log file for debug
	 */
	public void dump() {
		String settings = String.format("secondary_bitmap = %s, ", secondaryBitmapEnabled ? "YES" : "NO") +
						  String.format("var_len_format = %s", varLenFormat.toString());
		AppDebug.i("Iso8583", settings);
		AppDebug.i("Iso8583", "<<=========== DUMPING FIELDS START =============");
		String hs = headerField.toString();
		String ms = messageTypeField.toString();
		AppDebug.i("Iso8583", hs);
		AppDebug.i("Iso8583", ms);
		// Only fields holding a value are logged, while the header and message type are always
		// logged.
		for (int i = 2; i < 193; i++) {
			if (fields[i] == null || fields[i].getValue() == null)
				continue;
			String fs = fields[i].toString();
			AppDebug.i("Iso8583", fs);
		}
		AppDebug.i("Iso8583", "=========== DUMPING FIELDS END   =============>>");
	}
	
	// ---------------------------------------------------------
	//                    private function
	// ---------------------------------------------------------

	// "H"/"h" ==> "h", "M"/"m" ==> "m", "F002" ==> "002", "F02" ==> "02"
	private String normalizeFieldTag(String fieldTag) throws Iso8583Exception {
		String normalized = ""; // "h", "m", "XXX"
		if (fieldTag.equalsIgnoreCase("h")) {
			normalized = "h";
		} else if (fieldTag.equalsIgnoreCase("m")) {
			normalized = "m";
		} else {
			// Accepts one to three digits after F or f, in either case.
			Pattern pattern = Pattern.compile("^(f)([0-9]{1,3})$", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(fieldTag);
			if (matcher.find()) {
				normalized = matcher.group(2);
				// Integer.valueOf drops leading zeros, so 002 gives 2.
				int index = Integer.valueOf(normalized);
				int max = getMaxFieldId();
				if (index < 2 || index > max) {
					AppDebug.e("Iso8583", "field id " + index + " out of range(2, " + max + ")");
					throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_FIELD_ID);
				}
			} else {
				AppDebug.e("Iso8583", "parse field tag " + fieldTag + " error!");
				throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_FIELD_ID);
			}
		}
		return normalized;
	}
	
	private int toFieldIndex(String fieldId) throws Iso8583Exception {
		int field = -1;
		// h and m skip parsing and are returned as -1.
		if (!fieldId.equalsIgnoreCase("h") && !fieldId.equalsIgnoreCase("m")) {
			try {
				// Non-numeric text throws NumberFormatException, which is turned into
				// ISO8583_ERR_FIELD_ID.
				field = Integer.valueOf(fieldId);
			} catch (Exception e) {
				AppDebug.e("Iso8583", "field id " + fieldId + " is invalid!");
				throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_FIELD_ID);
			}
			int max = getMaxFieldId();
			if (field < 2 || field > max)
				throw new Iso8583Exception(Iso8583Exception.ISO8583_ERR_FIELD_ID);
		}
		return field;
	}
	
	/**
	 * Highest id accepted when setting formats and values; 192 includes the tertiary range.
	 */
	private int getMaxFieldId() {
		return secondaryBitmapEnabled ? 192 : 64;
	}

	/**
	 * Used by unpack, which reads ids above 128 only when the tertiary flag is set.
	 */
	private int getMaxFieldIdFor(boolean hasTertiary) {
        if (secondaryBitmapEnabled) {
            return hasTertiary ? 192 : 128;
        } else {
            return 64;
        }
    }

	/**
	 * Offset 0 is the top bit of byte 0; for example offset 10 sets mask 0x20 in byte 1.
	 */
	private void setBit(byte[] in, int offset) {
		in[offset / 8] |= (1 << (7 - offset % 8));
	}

	// Check if a specified bit is set, start from 0
	private boolean isBitSet(byte[] in, int offset) {
		if ((in[offset / 8] & (1 << (7 - offset % 8))) != 0)
			return true;
		else
            return false;
	}

	// only check field 66 ~ 192
	private boolean hasTertiaryFields() {
		// Goes through hasField, so the result depends on the current secondary-bitmap setting and
		// ids outside the valid range count as absent.
		for (int i = 66; i <= 192; i++) {
			if (hasField("0" + i)) {
				return true;
			}
		}
		return false;
	}
	
}
