/*
 * Immutable value record pairing a page title and URL with a Long time.
 */
package com.ralrodex.dakaapp

data class BrowserItem(val title: String, val url: String, val time: Long)
