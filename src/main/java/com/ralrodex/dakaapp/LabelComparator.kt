package com.ralrodex.dakaapp

import android.content.pm.ResolveInfo
import kotlin.comparisons.compareValues

// Falls back to the app label when the base comparator sees the entries as equal.
class LabelComparator(private val baseComparator: Comparator<ResolveInfo>, private val activity: MainActivity) : Comparator<ResolveInfo> {
    override fun compare(a: ResolveInfo, b: ResolveInfo): Int {
        val compare = baseComparator.compare(a, b)
        // Labels load only on ties and compare case-sensitively, so "Zebra" sorts before "apple".
        return if (compare != 0) compare else compareValues(
            a.loadLabel(activity.packageManager).toString(),
            b.loadLabel(activity.packageManager).toString()
        )
    }
}
