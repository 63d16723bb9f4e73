/*
 * The states a clarification prompt can be in, in declaration order.
 */
package com.bravavio.aiows.android.home.aichat

enum class ClarificationState { AVAILABLE, SENDING, CONSUMED }
