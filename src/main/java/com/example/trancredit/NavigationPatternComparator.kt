package com.example.trancredit

/**
 * Sorts descending by totalScreens; elements must be NavigationPattern.
 */
internal class NavigationPatternComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as UserBehaviorTracker.NavigationPattern).totalScreens, (a as UserBehaviorTracker.NavigationPattern).totalScreens)
}
