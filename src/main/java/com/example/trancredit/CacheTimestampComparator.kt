package com.example.trancredit

/**
 * Comparador que ordena entradas de caché por timestamp
 */
class CacheTimestampComparator<T> : Comparator<Map.Entry<String, DatabaseManager.CachedQuery>> {
    override fun compare(a: Map.Entry<String, DatabaseManager.CachedQuery>, b: Map.Entry<String, DatabaseManager.CachedQuery>): Int {
        // Sorts in ascending timestamp order, so the oldest entry comes first.
        return a.value.timestamp.compareTo(b.value.timestamp)
    }
}
