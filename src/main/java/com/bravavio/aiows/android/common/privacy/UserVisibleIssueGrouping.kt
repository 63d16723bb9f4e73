@file:JvmName("UserVisibleIssueKt")

package com.bravavio.aiows.android.common.privacy

/** Groups a summary by stage, reason and product; any unrecognised field groups the whole summary as UNKNOWN. */
internal fun userVisibleIssueGroupingKey(summary: String): String {
    val fields = summary.substringBefore(" scope=").split(' ').mapNotNull {
        it.split('=', limit = 2).takeIf { p -> p.size == 2 }?.let { p -> p[0] to p[1] }
    }.toMap()
    val stage = UserVisibleIssue.Stage.entries.find { it.name == fields["stage"] } ?: return "UNKNOWN"
    val reason = UserVisibleIssue.Reason.entries.find { it.name == fields["reason"] } ?: return "UNKNOWN"
    val product = UserVisibleIssue.Product.entries.find { it.name == fields["product"] } ?: return "UNKNOWN"
    return "${stage.name}_${reason.name}_${product.name}"
}
