/*
 * Exposes two file-sync API calls as Rx Singles whose subscription runs on Schedulers.io(). The
 * view model holds no state of its own.
 */
package com.bravavio.aiows.android.home.viewmodel

import androidx.lifecycle.ViewModel

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import com.bravavio.aiows.android.home.bean.FileOfflineBindResponse
import com.bravavio.aiows.android.home.bean.FileSyncRequest
import com.bravavio.aiows.android.home.bean.FileSyncResponse

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

class FileSyncServiceViewModel : ViewModel() {

    /**
     * 创建文件上传地址
     * */
    fun createFileUploadUrl(fileSyncRequest: FileSyncRequest): Single<FileSyncResponse> {
        // Only subscribeOn is applied here, so callers choose the thread they observe results on.
        return ApiClient.apiService.createFileUploadUrl(fileSyncRequest)
            .subscribeOn(Schedulers.io())
    }

    /**
     * The caller's AccountEpochToken is passed along with the request to bindOwnedAudio.
     */
    fun offlineBind(
        fileSyncRequest: FileOfflineBindRequest,
        epoch: AccountEpochToken
    ): Single<FileOfflineBindResponse> {
        return ApiClient.apiService.bindOwnedAudio(fileSyncRequest, epoch)
            .subscribeOn(Schedulers.io())
    }

}
