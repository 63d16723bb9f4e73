/*
 * Tracks whether a summary is expanded and whether its preview overflows. Both reset when the
 * scope changes or a new non-null identity arrives. A null identity keeps the current state, so
 * update must run before expanded is read for a bound item.
 */
package com.bravavio.aiows.android.home.mr20

internal class Mr20SummaryExpansion {
    private var scope: Any? = null
    private var identity: Any? = null

    var expanded: Boolean = false
        private set
    var previewOverflows: Boolean = false
        private set

    fun observePreviewOverflow(value: Boolean) {
        previewOverflows = value
    }

    /**
     * Toggling is allowed while expanded, when a body exists or when the preview overflowed.
     */
    fun canExpand(hasBody: Boolean): Boolean =
        expanded || hasBody || previewOverflows

    fun update(scope: Any, identity: Any?) {
        if (this.scope != scope) {
            this.scope = scope
            this.identity = null
            expanded = false
            previewOverflows = false
        }
        if (identity != null && this.identity != identity) {
            this.identity = identity
            expanded = false
            previewOverflows = false
        }
    }

    fun toggle() {
        expanded = !expanded
    }
}
