package com.example.trancredit

/**
 * Sorts descending by count; elements must be ErrorPattern.
 */
internal class ErrorPatternComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as UserBehaviorTracker.ErrorPattern).count, (a as UserBehaviorTracker.ErrorPattern).count)
}
