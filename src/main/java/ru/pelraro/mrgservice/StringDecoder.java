package ru.pelraro.mrgservice;

class StringDecoder {
    static final int[] encodedFirst = {};
    static final int[] encodedSecond = {};
    static final int[] encodedThird = {};
    static final int[] encodedFourth = {};
    static final int[] encodedFifth = {};
    static final int[] encodedSixth = {};
    static final int[] encodedSeventh = {};

    // Each value is XOR-ed with its index plus 39
    static String decode(final int[] table) {
        String buf = "";
        for (int i = 0; i<table.length; i++ ) {
            buf += (char)(table[i] ^ (39 + i));
        }
        return buf;
    }
}
