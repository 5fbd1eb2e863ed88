/*
 * Error type for this package. Each code is a negative int counting down from ISO8583_ERR_START,
 * and the matching message texts sit in the map that Iso8583 registers with ExceptionCodeParser.
 */
package com.pax.util.iso8583;

import com.pax.commonlib.exception.CommonException;

public class Iso8583Exception extends CommonException {

    /**
     * -0x200000 is -2097152, so ISO8583_ERR_ARG is -2097153; each trailing number is the code's
     * distance below the start.
     */
    public static final int ISO8583_ERR_START = -1 * 0x200000; // starts with 0
    public static final int ISO8583_ERR_ARG = ISO8583_ERR_START - 1; // 1
    public static final int ISO8583_ERR_VAR_LEN_FORMAT = ISO8583_ERR_START - 2; // 2
    public static final int ISO8583_ERR_FIELD_ID = ISO8583_ERR_START - 3; // 3
    public static final int ISO8583_ERR_FIELD_FORMAT = ISO8583_ERR_START - 4; // 4
    public static final int ISO8583_ERR_PACK_FIELD_NO_VALUE = ISO8583_ERR_START - 5; // 5
    public static final int ISO8583_ERR_PACK_FIELD_VALUE_TOO_LONG = ISO8583_ERR_START - 6; // 6
    public static final int ISO8583_ERR_UNPACK_DATA_OUT_OF_RANGE = ISO8583_ERR_START - 7; // 7
    public static final int ISO8583_ERR_UNPACK_FIELD_FORMAT_NOT_SET = ISO8583_ERR_START - 8; // 8

    public Iso8583Exception(int errCode) {
        super(errCode);
    }
}
