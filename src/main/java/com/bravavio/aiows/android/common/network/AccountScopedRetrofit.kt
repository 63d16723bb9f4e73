package com.bravavio.aiows.android.common.network

import okhttp3.Call
import okhttp3.OkHttpClient
import retrofit2.CallAdapter
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory

/**
 * Retrofit pieces for account-scoped API calls: every request made through [callFactory] carries
 * the [AccountRequestOrigin] captured when it is made (unless the caller tagged one already), so
 * AuthInterceptor signs it only for that account. The refresh service uses neither.
 */
object AccountScopedRetrofit {
    fun callFactory(client: OkHttpClient): Call.Factory = Call.Factory { request ->
        val scoped = if (request.tag(AccountRequestOrigin::class.java) != null) {
            request
        } else {
            request.newBuilder()
                .tag(AccountRequestOrigin::class.java, AccountRequestOrigin.capture())
                .build()
        }
        client.newCall(scoped)
    }

    fun adapterFactory(): CallAdapter.Factory = RxJava3CallAdapterFactory.create()
}
