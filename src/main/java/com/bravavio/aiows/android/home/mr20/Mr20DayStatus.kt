/*
 * Declares six fixed status constants; their declaration order sets each ordinal.
 */
package com.bravavio.aiows.android.home.mr20

enum class Mr20DayStatus {
  READY,
  PROCESSING,
  FAILED,
  SUMMARY_FAILED,
  OFFLINE,
  EMPTY,
}
