package com.bravavio.aiows.android.common.network.bean

/** 账号待删除时 account_status 的取值 */
internal const val ACCOUNT_STATUS_PENDING_DELETION: String = "pending_deletion"
