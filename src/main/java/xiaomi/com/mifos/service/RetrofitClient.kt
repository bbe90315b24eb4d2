/*
 * Keeps one process-wide Retrofit with a Gson converter, built under double-checked locking from
 * the first caller's base URL; every later call gets that same instance.
 */
package xiaomi.com.mifos.service

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitClient private constructor() {
    companion object {
        @Volatile private var instance: Retrofit? = null

        fun getInstance(baseUrl: String): Retrofit {
            return instance ?: synchronized(this) {
                instance ?: buildRetrofit(baseUrl).also { instance = it }
            }
        }

        private fun buildRetrofit(baseUrl: String): Retrofit {
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
    }
}
