/*
 * Holds int tables and turns a table into a String, producing one char per entry from the entry's
 * value and position.
 */
package ru.pelraro.mrgservice;

class StringDecoder {
    static final int[] table0 = {};
    static final int[] table1 = {};
    static final int[] table2 = {};
    static final int[] encodedFourth = {};
    static final int[] table4 = {};
    static final int[] STATE_CIPHER_KEY = {};
    static final int[] encodedSeventh = {};

    // Each value is XOR-ed with its index plus 39
    static String decode(final int[] table) {
        String buf = "";
        for (int i = 0; i<table.length; i++ ) {
            // The char cast keeps only the low 16 bits of each XOR result.
            buf += (char)(table[i] ^ (39 + i));
        }
        return buf;
    }
}
