/*
 * Length kinds a field format can have, with UNKNOWN as FieldFormat's unset default.
 */
package com.pax.util.iso8583;

enum LengthType {
	UNKNOWN,
	FIXED,      // 定长
	LVAR,       // 变长，1位前缀
	LLVAR,
	LLLVAR
}
