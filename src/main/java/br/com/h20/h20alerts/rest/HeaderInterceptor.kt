package br.com.h20.h20alerts.rest

import br.com.h20.h20alerts.model.UserPrefModel

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

// Header values are read from UserPrefModel on each request; the constructor arguments are not used.
class HeaderInterceptor(token: String, instance: String) : Interceptor {
    /**
     * Every request through this client gets both headers.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val req: Request = chain.request()

        // Create a new Request.Builder with the existing headers from the current request.
        val newReq: Request = req.newBuilder()
                .addHeader("Authorization", UserPrefModel.accessToken)
                .addHeader("X-Instance", UserPrefModel.instance)
                .build()

        // Pass the new request to the next interceptor in the chain.
        return chain.proceed(newReq)
    }
}
