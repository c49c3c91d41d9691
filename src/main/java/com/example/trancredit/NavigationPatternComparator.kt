/*
 * Orders navigation patterns by totalScreens, largest first, because compareValues receives b
 * before a; ties return zero.
 */
package com.example.trancredit

/**
 * Sorts descending by totalScreens.
 */
internal class NavigationPatternComparator : Comparator<UserBehaviorTracker.NavigationPattern> {
    override fun compare(a: UserBehaviorTracker.NavigationPattern, b: UserBehaviorTracker.NavigationPattern): Int = compareValues(b.totalScreens, a.totalScreens)
}
