package com.bravavio.aiows.android.common.network.bean

/**
 * 配额检查请求参数
 * 请求字段为空
 */
class QuotaCheckRequest
