package com.bravavio.aiows.android.home.adapter

/**
 * Shared callback; handles click events only.
 */
public interface ITaskAdapter {
    /**
     * 统一的回调 只处理点击事件的回调
     */
    public fun onTodoCardClick()
}
