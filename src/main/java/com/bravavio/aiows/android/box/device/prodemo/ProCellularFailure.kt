/*
 * Exception that carries a cellular issue and uses its name as the message.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class ProCellularFailure(val issue: ProCellularIssue) : IllegalStateException(issue.name)
