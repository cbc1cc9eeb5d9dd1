package com.jj.recharge.network

import com.jj.recharge.utils.Prefs
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /** Built on each call, so a service URL stored by the domain screen takes effect at once. */
    fun getService(): ApiService = Retrofit.Builder()
        .baseUrl(Prefs.getServiceUrl() + "/")
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(ApiService::class.java)
}
