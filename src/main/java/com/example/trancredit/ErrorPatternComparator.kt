/*
 * Orders error patterns highest count first, because compareValues receives b before a.
 */
package com.example.trancredit

/**
 * Sorts descending by count.
 */
internal class ErrorPatternComparator : Comparator<UserBehaviorTracker.ErrorPattern> {
    override fun compare(a: UserBehaviorTracker.ErrorPattern, b: UserBehaviorTracker.ErrorPattern): Int = compareValues(b.count, a.count)
}
