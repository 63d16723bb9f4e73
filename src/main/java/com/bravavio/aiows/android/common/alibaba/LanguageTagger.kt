package com.bravavio.aiows.android.common.alibaba

import com.bravavio.aiows.android.common.alibaba.bean.MeetingJoinResponse
import io.reactivex.rxjava3.functions.Function

/**
 * An RxJava mapper that pairs each meeting-join response with the language given at construction,
 * so the language travels with the result.
 */
internal class LanguageTagger(private val lang: String) : Function<MeetingJoinResponse, Pair<MeetingJoinResponse, String>> {
    override fun apply(response: MeetingJoinResponse): Pair<MeetingJoinResponse, String> {
        return response to lang
    }
}
