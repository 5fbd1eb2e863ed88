/*
 * Plain holder for one field's format: value type, length type, alignment and length. Iso8583
 * hands it to IsoField.parseFormat and then applies it to a newly created field.
 */
package com.pax.util.iso8583;

class FieldFormat {
    public ValueType valueType;
    public LengthType lengthType;
    public Alignment alignType;
    public int len;

    /**
     * Every part starts as UNKNOWN and the length starts at 0 until a format string is parsed into
     * it.
     */
    public FieldFormat() {
        valueType = ValueType.UNKNOWN;
        lengthType = LengthType.UNKNOWN;
        alignType = Alignment.UNKNOWN;
        len = 0;
    }

    @Override
    public String toString() {
        return "Value type:" + valueType + "\n" + "Len type: " + lengthType + "\n" + "Len: " + len + "\n" +
                "align type: " + alignType;
    }
}
