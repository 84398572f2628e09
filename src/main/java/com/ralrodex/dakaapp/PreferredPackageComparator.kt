package com.ralrodex.dakaapp

import android.content.pm.ResolveInfo
import kotlin.comparisons.compareValues

// Orders by position in the preferred list; packages not in it go last.
class PreferredPackageComparator(private val preferred: List<String>) : Comparator<ResolveInfo> {
    override fun compare(a: ResolveInfo, b: ResolveInfo): Int {
        // indexOf gives -1 for absent packages; mapping that to Int.MAX_VALUE makes all unlisted
        // packages tie, after every listed one.
        val prefA = preferred.indexOf(a.activityInfo.packageName).takeIf { it >= 0 } ?: Int.MAX_VALUE
        val prefB = preferred.indexOf(b.activityInfo.packageName).takeIf { it >= 0 } ?: Int.MAX_VALUE
        return compareValues(prefA, prefB)
    }
}
