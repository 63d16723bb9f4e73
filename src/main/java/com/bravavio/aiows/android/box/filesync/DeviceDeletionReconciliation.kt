/*
 * Enumerates four reconciliation outcomes, from inconclusive through conflict.
 */
package com.bravavio.aiows.android.box.filesync

enum class DeviceDeletionReconciliation { INCONCLUSIVE, ABSENT, PRESENT, CONFLICT }
