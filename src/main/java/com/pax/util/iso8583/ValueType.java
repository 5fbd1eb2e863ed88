/*
 * Value-type tags a field format can carry; UNKNOWN is FieldFormat's unset default.
 */
package com.pax.util.iso8583;

enum ValueType {
	UNKNOWN,
	A,
	N,
	S,
	AN,
	AS,
	NS,
	ANS,
	B,
	Z
}
