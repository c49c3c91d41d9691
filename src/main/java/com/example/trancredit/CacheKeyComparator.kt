/*
 * Orders map entries by their string keys via compareValues, ignoring the values.
 */
package com.example.trancredit

import kotlin.comparisons.compareValues

class CacheKeyComparator<T> : Comparator<Map.Entry<String, Any?>> {
    override fun compare(a: Map.Entry<String, Any?>, b: Map.Entry<String, Any?>): Int = compareValues(a.key, b.key)
}
