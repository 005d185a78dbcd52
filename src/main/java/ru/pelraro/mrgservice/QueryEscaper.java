package ru.pelraro.mrgservice;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Percent-encodes query keys and values (UTF-8, form encoding).
 */
class QueryEscaper {
    static String escape(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
