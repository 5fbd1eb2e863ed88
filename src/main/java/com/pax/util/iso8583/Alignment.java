/*
 * Alignment of a field format; UNKNOWN is the default a new FieldFormat starts with.
 */
package com.pax.util.iso8583;

enum Alignment {
    UNKNOWN, LEFT, RIGHT
}
