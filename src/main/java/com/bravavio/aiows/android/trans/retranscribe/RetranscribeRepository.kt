package com.bravavio.aiows.android.trans.retranscribe

import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.AiConsentRequiredException
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.RetranscribeEnvelope
import com.bravavio.aiows.android.trans.language.TranscriptionLanguageRepository
import io.reactivex.rxjava3.core.Single

/**
 * 重新转录数据仓库：提交卡片的重新转录任务，结果处理交给 [RetranscribeSubmit.send]。
 *
 * 发起 AI 调用前先查隐私同意（[AiConsentGate]）：未授权即中止，不发请求——
 * 返回以 [AiConsentRequiredException] 失败的 [Single]。
 */
object RetranscribeRepository {

    /**
     * 提交卡片的重新转录。
     *
     * @param cardId 卡片 id。
     * @param language 预选语言；null=未预选，请求体为空。
     * @param aiConsentAccepted 隐私同意查询，默认读 [AiConsentGate]；返回 false 即中止。
     * @param request 信封发起器，默认 ApiClient；可注入便于测试。
     * @return 提交结果；未同意时以 [AiConsentRequiredException] 失败。
     */
    fun submit(
        cardId: String,
        language: String?,
        aiConsentAccepted: () -> Boolean = AiConsentGate::isAccepted,
        request: (Map<String, String>) -> Single<RetranscribeEnvelope> = {
            ApiClient.apiService.retranscribeCard(cardId, it)
        }
    ): Single<RetranscribeSubmitResult> {
        // The consent check runs before send, so no request is made and the language cache is not
        // invalidated when consent is missing.
        if (!aiConsentAccepted()) {
            // This returns an error Single instead of throwing, so callers handle refusal through
            // the same onError path as network failures.
            return Single.error(AiConsentRequiredException())
        }
        // Invalidating the language repository is passed to send as a callback, so the repository
        // only pairs it with the request it builds.
        return RetranscribeSubmit.send(
            language,
            TranscriptionLanguageRepository::invalidate,
            { lang ->
                // 集中拼 body：未预选语言时空 Map；已预选才带 transcribe_language。
                request(
                    if (lang == null) emptyMap()
                    else mapOf("transcribe_language" to lang)
                )
            }
        )
    }
}
