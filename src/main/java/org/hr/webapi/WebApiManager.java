/*
 * A lazily created process-wide singleton holding one Moshi and two Retrofit interfaces against
 * Constants.serviceUrl. Both clients add X-Requested-With. The WebApi client also sets
 * Authorization from the stored access key on each request, while SyncWebApi callers pass their
 * own. The getters are synchronized, so concurrent first calls create each client once.
 */
package org.hr.webapi;

import android.content.Context;

import com.squareup.moshi.Moshi;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.hr.verc.Constants;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * One Moshi and the Retrofit clients of the web service for the whole process.
 */
public class WebApiManager {

    private static WebApiManager instance;

    private final Moshi moshi = new Moshi.Builder().build();

    private WebApi webApi;

    private SyncWebApi syncWebApi;

    private WebApiManager() { }

    /**
     * Synchronized on the class so two threads cannot both see null and build two managers.
     */
    public static synchronized WebApiManager getInstance() {
        if (instance == null) {
            instance = new WebApiManager();
        }
        return instance;
    }

    public Moshi getMoshi() {
        return moshi;
    }

    /**
     * The access key is read on every request: it changes at sign-in and log-out while the
     * repositories keep this WebApi.
     */
    public synchronized WebApi getWebApi(Context context) {
        if (webApi == null) {
            final Context appContext = context.getApplicationContext();
            webApi = retrofit(new OkHttpClient.Builder().addInterceptor(chain -> {
                // Read on OkHttp's thread at request time; "-1" is sent when no key is stored.
                String accessKey = appContext.getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("accessKey", "-1");
                return chain.proceed(requested(chain.request().newBuilder())
                        .header("Authorization", "DID " + accessKey).build());
            }).build()).create(WebApi.class);
        }
        return webApi;
    }

    public synchronized SyncWebApi getSyncWebApi() {
        if (syncWebApi == null) {
            // No Authorization header here; SyncWebApi methods supply it through their @Header
            // parameter.
            syncWebApi = retrofit(new OkHttpClient.Builder().addInterceptor(chain ->
                    chain.proceed(requested(chain.request().newBuilder()).build())).build()).create(SyncWebApi.class);
        }
        return syncWebApi;
    }

    private static Request.Builder requested(Request.Builder builder) {
        // header() replaces any value already set for this name rather than adding a second one.
        return builder.header("X-Requested-With", "XMLHttpRequest");
    }

    private Retrofit retrofit(OkHttpClient client) {
        // Both clients convert with the same Moshi that getMoshi hands out, so callers parse error
        // bodies with the same configuration.
        return new Retrofit.Builder()
                .baseUrl(Constants.serviceUrl)
                .client(client)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build();
    }
}
