/*
 * Turns one completed card transaction (a TransComm) into the tagged receipt entries that go with
 * an uploaded signature. Each constant pairs a fixed two-byte tag with a rule that reads one log,
 * data or EMV slot from the TransComm and encodes it as GBK text, default-charset text or BCD.
 * Callers pass a constant and the transaction to getElement, which returns a Tlv.TlvItem, or null
 * when the tag has no value. Many constants have no rule and always yield null. Several
 * EMV-derived entries are filled only when log value 3 is "100" and EMV value 1 is "3".
 */
package com.pax.allinpay.trans.uploadSignature;

import com.allinpay.usdk.core.model.TransComm;
import com.pax.allinpay.trans.utils.Utils;
import com.pax.commonlib.convert.Convert;
import com.pax.commonlib.dataformat.Tlv;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public enum ReceiptElements {
    /**
     * Data value 34 encoded as GBK, so it can hold Chinese text; an encoding failure returns null,
     * and getElement then yields no item for this tag.
     */
    TAG_FF00 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x00};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            try {
                return transComm.getDataValue(34).getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
    },

    TAG_FF01 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x01};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            // Log value 3 is a transaction code string; codes "100" to "106" each map to a fixed
            // Chinese name, and any other code leaves the name empty.
            String transCode = transComm.getLogValue(3);
            String transName = "";

            if (transCode.equals("100")) {
                transName = "消费";
            } else if (transCode.equals("101")) {
                transName = "消费撤销";
            } else if (transCode.equals("102")) {
                transName = "退货";
            } else if (transCode.equals("103")) {
                transName = "预授权";
            } else if (transCode.equals("104")) {
                transName = "预授权撤销";
            } else if (transCode.equals("105")) {
                transName = "预授权完成（请求）";
            } else if (transCode.equals("106")) {
                transName = "预授权完成（请求）撤销";
            }

            // An unmatched code gives an empty GBK array, which getTlvItem rejects, so no entry
            // appears rather than an empty one.
            try {
                return transName.getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
    },

    TAG_FF02 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x02};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            // Data value 10 is packed as BCD with no empty check, unlike most entries below.
            return Convert.str2Bcd(transComm.getDataValue(10));
        }
    },

    TAG_FF03 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x03};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            // Log value 32 is padded with spaces by Utils.padding to a width of 11, then encoded
            // in the platform default charset, so ASCII content gives a fixed 11-byte value.
            return Utils.padding(transComm.getLogValue(32), 11, ' ', true).getBytes();
        }
    },

    TAG_FF04 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x04};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            // Same width-11 space padding as TAG_FF03, applied to log value 31.
            return Utils.padding(transComm.getLogValue(31), 11, ' ', true).getBytes();
        }
    },

    TAG_FF05 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x05};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            String expDate = transComm.getLogValue(18);
            // A null or empty value returns null instead of packing an empty string, so the tag is
            // left out.
            if (expDate != null && expDate.length() > 0) {
                return Convert.str2Bcd(expDate);
            }
            return null;
        }
    },

    TAG_FF06 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x06};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            String date = transComm.getLogValue(15);
            String time = transComm.getLogValue(14);
            // Only month-day and time are kept in the log, so the current calendar year from the
            // device clock is put in front, giving a year+date+time digit string that is then
            // packed as BCD.
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            String dateTime = String.valueOf(year) + date + time;
            return Convert.str2Bcd(dateTime);
        }
    },

    TAG_FF07 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x07};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            // Log value 22 is sent as its raw characters in the default charset, not BCD.
            String temp = transComm.getLogValue(22);
            if (temp != null && temp.length() > 0) {
                return temp.getBytes();
            }
            return null;
        }
    },

    TAG_FF08 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x08};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            String temp = transComm.getLogValue(6);
            if (temp != null && temp.length() > 0) {
                // Log value 6 is padded with '0' to a width of 12, so the BCD result is always 12
                // digits in 6 bytes, for example a 3-digit value still gives 6 bytes.
                temp = Utils.padding(temp, 12, '0', false);
                return Convert.str2Bcd(temp);
            }
            return null;
        }
    },

    TAG_FF09 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x09};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            String temp = transComm.getLogValue(34);
            if (temp != null && temp.length() > 0) {
                return temp.getBytes();
            }
            return null;
        }
    },

    TAG_FF0A {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x0A};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            // A constant three-character value, sent whatever the transaction holds.
            return "156".getBytes();
        }

    },

    TAG_FF0B {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x0B};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            String temp = transComm.getLogValue(56);
            if (temp != null && temp.length() > 0) {
                // Log value 56 is padded with 'F' to 12 characters before BCD packing, so short
                // values fill the unused half-bytes with F nibbles and still give 6 bytes.
                temp = Utils.padding(temp, 12, 'F', true);
                return Convert.str2Bcd(temp);
            }
            return null;
        }
    },

    TAG_FF0C {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x0C};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            String temp = transComm.getLogValue(57);
            if (temp != null && temp.length() > 0) {
                return temp.getBytes();
            }
            return null;
        }

    },

    TAG_FF30 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x30};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            // EMV value 10 is copied as text bytes; TAG_FF31 does the same with EMV value 11.
            String temp = transComm.getEmvValue(10);
            if (temp != null && temp.length() > 0) {
                return temp.getBytes();
            }
            return null;
        }

    },

    TAG_FF31 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x31};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            String temp = transComm.getEmvValue(11);
            if (temp != null && temp.length() > 0) {
                return temp.getBytes();
            }
            return null;
        }

    },

    TAG_FF22 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x22};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            // EMV value 9 is a digit string packed as BCD.
            String temp = transComm.getEmvValue(9);
            if (temp != null && temp.length() > 0) {
                return Convert.str2Bcd(temp);
            }
            return null;
        }

    },

    TAG_FF23 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x23};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            String temp = "";
            String transName = transComm.getLogValue(3);
            String emvResult = transComm.getEmvValue(1);

            // When log value 3 is "100" and EMV value 1 is "3", EMV value 5 is used, otherwise EMV
            // value 6; either way an empty result drops the tag.
            if (transName.equals("100") && emvResult.equals("3")) {
                temp = transComm.getEmvValue(5);
            } else {
                temp = transComm.getEmvValue(6);
            }

            if (temp != null && temp.length() > 0) {
                return Convert.str2Bcd(temp);
            }
            return null;
        }

    },

    TAG_FF24 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x24};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            // A tag with no value rule: it always returns null, so getElement never gives an item
            // for it; the same holds for every other constant that returns null outright.
            return null;
        }

    },

    TAG_FF25 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x25};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            // Log value 44 is copied as default-charset text.
            String temp = transComm.getLogValue(44);
            if (temp != null && temp.length() > 0) {
                return temp.getBytes();
            }
            return null;
        }

    },

    TAG_FF26 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x26};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            String transName = transComm.getLogValue(3);
            String emvResult = transComm.getEmvValue(1);
            // Only under the "100"/"3" condition is EMV value 4 read as a hex string, turned into
            // bytes by Convert.str2Bcd, parsed as a TLV list, and the item tagged 9F37 taken from
            // it.
            if (transName.equals("100") && emvResult.equals("3")) {
                Tlv.TlvItem tlv = Tlv.getItem(new byte[]{(byte) 0x9F, 0x37}, Tlv.parse(Convert.str2Bcd(transComm.getEmvValue(4))));
                byte[] temp = tlv.getValue();
                if (temp != null && temp.length > 0) {
                    return temp;
                }
            }
            return null;
        }

    },

    TAG_FF27 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x27};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            String transName = transComm.getLogValue(3);
            String emvResult = transComm.getEmvValue(1);
            if (transName.equals("100") && emvResult.equals("3")) {
                // Same EMV value 4 TLV lookup as TAG_FF26, here for the single-byte tag 82.
                Tlv.TlvItem tlv = Tlv.getItem(new byte[]{(byte) 0x82}, Tlv.parse(Convert.str2Bcd(transComm.getEmvValue(4))));
                byte[] temp = tlv.getValue();
                if (temp != null && temp.length > 0) {
                    return temp;
                }
            }
            return null;
        }

    },

    TAG_FF28 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x28};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            String transName = transComm.getLogValue(3);
            String emvResult = transComm.getEmvValue(1);
            // Under the "100"/"3" condition EMV value 8 is packed as BCD; TAG_FF29 and TAG_FF2A do
            // the same with EMV values 12 and 13.
            if (transName.equals("100") && emvResult.equals("3")) {
                String temp = transComm.getEmvValue(8);
                if (temp != null && temp.length() > 0) {
                    return Convert.str2Bcd(temp);
                }
            }
            return null;
        }

    },

    TAG_FF29 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x29};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            String transName = transComm.getLogValue(3);
            String emvResult = transComm.getEmvValue(1);
            if (transName.equals("100") && emvResult.equals("3")) {
                String temp = transComm.getEmvValue(12);
                if (temp != null && temp.length() > 0) {
                    return Convert.str2Bcd(temp);
                }
            }
            return null;
        }

    },

    TAG_FF2A {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x2A};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            String transName = transComm.getLogValue(3);
            String emvResult = transComm.getEmvValue(1);
            if (transName.equals("100") && emvResult.equals("3")) {
                String temp = transComm.getEmvValue(13);
                if (temp != null && temp.length() > 0) {
                    return Convert.str2Bcd(temp);
                }
            }
            return null;
        }

    },

    TAG_FF2B {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x2B};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            String transName = transComm.getLogValue(3);
            String emvResult = transComm.getEmvValue(1);
            if (transName.equals("100") && emvResult.equals("3")) {
                // Same EMV value 4 TLV lookup as TAG_FF26, here for tag 9F10; the raw item bytes
                // are returned, not re-encoded.
                Tlv.TlvItem tlv = Tlv.getItem(new byte[]{(byte) 0x9F, 0x10}, Tlv.parse(Convert.str2Bcd(transComm.getEmvValue(4))));
                byte[] temp = tlv.getValue();
                if (temp != null && temp.length > 0) {
                    return temp;
                }
            }
            return null;
        }

    },

    TAG_FF40 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x40};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            return null;
        }

    },

    TAG_FF41 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x41};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            return null;
        }

    },

    TAG_FF42 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x42};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            return null;
        }

    },

    TAG_FF43 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x43};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            return null;
        }

    },

    TAG_FF44 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x44};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            return null;
        }

    },

    TAG_FF45 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x45};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            return null;
        }

    },

    TAG_FF46 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x46};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            return null;
        }

    },

    TAG_FF47 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x47};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            return null;
        }

    },

    /**
     * Declaration order sets values() order; this entry sits between FF47 and FF48, so anything
     * that walks values() meets it there, not in tag order.
     */
    TAG_FF57 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x57};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            return null;
        }
    },

    TAG_FF48 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x48};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            return null;
        }

    },

    TAG_FF49 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x49};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            return null;
        }

    },

    TAG_FF4A {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x4A};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            return null;
        }

    },

    TAG_FF4B {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x4B};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            return null;
        }

    },

    TAG_FF60 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x60};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            // Log value 10 packed as BCD; TAG_FF62 and TAG_FF63 do the same with log values 21 and
            // 16.
            String temp = transComm.getLogValue(10);
            if (temp != null && temp.length() > 0) {
                return Convert.str2Bcd(temp);
            }
            return null;
        }

    },

    TAG_FF61 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x61};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            return null;
        }

    },

    TAG_FF62 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x62};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            String temp = transComm.getLogValue(21);
            if (temp != null && temp.length() > 0) {
                return Convert.str2Bcd(temp);
            }
            return null;
        }

    },

    TAG_FF63 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x63};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            String temp = transComm.getLogValue(16);
            if (temp != null && temp.length() > 0) {
                return Convert.str2Bcd(temp);
            }
            return null;
        }

    },

    TAG_FF64 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x64};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            // Log value 23 is copied as default-charset text.
            String temp = transComm.getLogValue(23);
            if (temp != null && temp.length() > 0) {
                return temp.getBytes();
            }
            return null;
        }

    },

    TAG_FF65 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x65};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            return null;
        }

    },

    TAG_FF70 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x70};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            return null;
        }

    },

    TAG_FF71 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x71};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            return null;
        }

    },

    TAG_FF72 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x72};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            return null;
        }

    },

    TAG_FF73 {
        @Override
        byte[] getTag() {
            return new byte[]{(byte) 0xFF, 0x73};
        }

        @Override
        byte[] getValue(TransComm transComm) {
            return null;
        }

    };

    /**
     * Each constant builds a new array on every call, so a caller may change the returned tag
     * without affecting later calls.
     */
    abstract byte[] getTag();

    /**
     * Returns the encoded value for this tag, or null when the transaction has nothing to report
     * for it.
     */
    abstract byte[] getValue(TransComm transComm);

    /**
     * Rejects a null or zero-length tag or value, so empty strings and failed encodings both end
     * as null rather than as a zero-length TLV item.
     */
    private static Tlv.TlvItem getTlvItem(byte[] tag, byte[] value) {
        if (tag == null || tag.length == 0 || value == null || value.length == 0) {
            return null;
        }

        Tlv.TlvItem tlv = new Tlv.TlvItem();
        tlv.setTag(tag);
        tlv.setValue(value);

        return tlv;
    }

    /**
     * The only public entry point: it calls the constant's getTag and getValue and wraps them
     * through getTlvItem, so a null result means the entry should be left out.
     */
    public static Tlv.TlvItem getElement(ReceiptElements elements, TransComm transComm) {
        return getTlvItem(elements.getTag(), elements.getValue(transComm));
    }
}
