package com.example.trancredit

/**
 * Sorts descending by usageCount; elements must be FeatureUsagePattern.
 */
internal class FeatureUsagePatternComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as UserBehaviorTracker.FeatureUsagePattern).usageCount, (a as UserBehaviorTracker.FeatureUsagePattern).usageCount)
}
