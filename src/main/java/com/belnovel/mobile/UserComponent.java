/*
 * Holds what one user's session needs: the user, the session storage, a WorkManager-backed queue
 * and an API client. Callers go through the builder, which requires a user, storage and context
 * and creates the API client and queue when none were given. The API client is an OkHttp client
 * whose interceptor follows redirects by hand, wrapped by Retrofit with a Gson converter and
 * handed to ApiController with the user. clear() empties the queue and then the storage when a
 * session ends.
 */
package com.belnovel.mobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.belnovel.common.GsonUtil;
import com.belnovel.common.Log;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class UserComponent {
    private static Log log = new Log(false);
    @NonNull private final APIClient apiClient;
    @NonNull private final SessionQueue sessionQueue;
    @NonNull private final SessionStorage sessionStorage;
    @NonNull private final User user;

    public static UserComponentBuilder builder(@NonNull User user) {
        return new UserComponentBuilder(user);
    }

    static APIClient createAPIClientForUser(User user) {
        // Each call builds a new OkHttp client and Retrofit instance, so clients made for
        // different users share no connection pool.
        final OkHttpClient okHttpClient = createHttpClient();
        final Retrofit retrofit = createRetrofit(okHttpClient);
        final V1ApiService apiService = retrofit.create(V1ApiService.class);
        return new ApiController(apiService, user);
    }

    static OkHttpClient createHttpClient() {
        // Built-in redirect following is off for http and https, so the interceptor below is the
        // only place a redirect can be followed.
        return new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {

                        Request req = chain.request();
                        Response response = chain.proceed(chain.request());

                        // At most one hop is taken: the response to the redirected request is
                        // returned as it is, even if it is itself a redirect.
                        if (response.isRedirect()) {
                            response.close();
                            String location = response.header("Location");
                            if (location != null && !location.isEmpty()) {
                                // A relative location resolves against the request. The request,
                                // with its token, goes on only to the same host, never from https
                                // to plain http.
                                HttpUrl target = req.url().resolve(location);
                                // For example, a Location of /v1/next on an https request resolves
                                // to the same host over https and is followed. A Location on
                                // another host, or an http target when the request was https, is
                                // refused.
                                if (target != null && target.host().equals(req.url().host())
                                        && (target.isHttps() || !req.url().isHttps())) {
                                    req = req.newBuilder()
                                            .url(target)
                                            .build();
                                    return chain.proceed(req);
                                }
                            }
                        }

                        return response;
                    }
                })
                .build();
    }

    static Retrofit createRetrofit(OkHttpClient okHttpClient) {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("belnovel.api.url", BuildConfig.belnovel_api_url))
                .addConverterFactory(GsonConverterFactory.create(GsonUtil.getInstance()))
                .client(okHttpClient)
                .build();
    }

    private static SessionQueue createSessionQueue(Context context, SessionStorage sessionStorage) {
        try {
            // An application that implements Configuration.Provider supplies its own WorkManager
            // configuration, so only other applications get an explicit initialize with default
            // settings here.
            if(!(context.getApplicationContext() instanceof Configuration.Provider)) {
                Configuration config = new Configuration.Builder()
                        .build();
                WorkManager.initialize(context.getApplicationContext(), config);
            }
        } catch(IllegalStateException e) {
            //Only log if work manager can't be initialized. More than likely it is already
            //initialized
            log.i("WorkManager already initialized");
        }
        // However WorkManager was set up, the queue uses the instance for this context together
        // with the given storage.
        return new WorkManagerQueue(sessionStorage, WorkManager.getInstance(context));
    }

    void clear(){
        sessionQueue.clear();
        sessionStorage.clear();
    }

    @NonNull
    public APIClient getApiClient() {
        return apiClient;
    }

    @NonNull
    SessionQueue getSessionQueue() {
        return sessionQueue;
    }

    @NonNull
    public SessionStorage getSessionStorage() {
        return sessionStorage;
    }

    @NonNull
    public User getUser() {
        return user;
    }

    private UserComponent(@NonNull User user, @NonNull SessionQueue queue, @NonNull SessionStorage storage, @NonNull APIClient apiClient) {
        this.user = user;
        this.sessionQueue = queue;
        this.sessionStorage = storage;
        this.apiClient = apiClient;
    }

    static final class UserComponentBuilder {
        private User user;
        private APIClient client;
        private SessionQueue sessionQueue;
        private SessionStorage sessionStorage;
        private Context context;

        public UserComponent build() {
            // The three required inputs are checked in this order, and the first missing one
            // throws IllegalArgumentException. The default client and queue are created only after
            // all three pass, so a failed build creates no network client and does no WorkManager
            // setup.
            if (user == null) {
                throw new IllegalArgumentException("User must not be null");
            }

            if (sessionStorage == null) {
                throw new IllegalArgumentException("SessionStorage implementation required");
            }

            if (context == null) {
                throw new IllegalArgumentException("Application context is required");
            }

            APIClient apiClient = client;
            if (apiClient == null) {
                apiClient = UserComponent.createAPIClientForUser(user);
            }

            SessionQueue queue = sessionQueue;
            if (queue == null) {
                queue = UserComponent.createSessionQueue(context, sessionStorage);
            }

            return new UserComponent(user, queue, sessionStorage, apiClient);
        }

        UserComponentBuilder withContext(@NonNull Context applicationContext) {
            // Only the application context is kept, so a short-lived Activity passed in is not
            // retained by the component.
            this.context = applicationContext.getApplicationContext();
            return this;
        }

        UserComponentBuilder withSessionStorage(@NonNull SessionStorage sessionStorage) {
            this.sessionStorage = sessionStorage;
            return this;
        }

        private UserComponentBuilder(User user) {
            this.user = user;
        }

    }

}
