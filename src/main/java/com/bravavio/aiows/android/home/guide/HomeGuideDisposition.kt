package com.bravavio.aiows.android.home.guide

/** 首页引导持久化状态。 */
enum class HomeGuideDisposition { DISMISSED, COMPLETED }
