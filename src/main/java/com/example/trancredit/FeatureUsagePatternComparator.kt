/*
 * Orders feature usage patterns most used first, because compareValues receives b before a; equal
 * usageCount values compare as zero.
 */
package com.example.trancredit

/**
 * Sorts descending by usageCount.
 */
internal class FeatureUsagePatternComparator : Comparator<UserBehaviorTracker.FeatureUsagePattern> {
    override fun compare(a: UserBehaviorTracker.FeatureUsagePattern, b: UserBehaviorTracker.FeatureUsagePattern): Int = compareValues(b.usageCount, a.usageCount)
}
