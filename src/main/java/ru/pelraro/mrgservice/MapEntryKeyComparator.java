/*
 * Orders map entries by the string form of their keys, ignoring case, so "Action" and "action"
 * compare equal; a null key throws.
 */
package ru.pelraro.mrgservice;

import java.util.Comparator;
import java.util.Map;

final class MapEntryKeyComparator implements Comparator<Map.Entry> {
    @Override
    public int compare(Map.Entry entry, Map.Entry entry2) {
        return entry.getKey().toString().compareToIgnoreCase(entry2.getKey().toString());
    }
}
