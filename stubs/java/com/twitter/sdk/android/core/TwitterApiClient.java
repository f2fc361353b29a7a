// Stand-in for Twitter Kit's API client. getService(Class) answers a service interface written in the
// Retrofit 1 style (void methods with a Callback last) with a proxy: each call reads the method's
// retrofit2 @GET path and @Query parameters, asks https://api.twitter.com with OkHttp, parses the body
// with Gson into the Callback's type argument and delivers success(Result) or failure(TwitterException)
// on the main thread. Requests carry the session's token; OAuth signing (Twitter's own keys) is not
// rebuilt.
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;

import retrofit2.http.GET;
import retrofit2.http.Query;

public class TwitterApiClient {
    static final String API_URL = "https://api.twitter.com/1.1/";
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private final TwitterSession session;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TwitterApiClient(TwitterSession session) {
        this.session = session;
    }

    protected <T> T getService(Class<T> service) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                call(method, args);
                return null;
            }
        };
        return service.cast(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, handler));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void call(Method method, Object[] args) {
        GET get = method.getAnnotation(GET.class);
        int last = args.length - 1;
        final Callback callback = (Callback) args[last];
        final Type dataType = ((ParameterizedType) method.getGenericParameterTypes()[last]).getActualTypeArguments()[0];
        if (get == null) {
            throw new IllegalArgumentException(method.getName() + " has no @GET");
        }
        HttpUrl.Builder url = HttpUrl.parse(API_URL).resolve(get.value()).newBuilder();
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < last; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof Query && args[i] != null) {
                    url.addQueryParameter(((Query) annotation).value(), String.valueOf(args[i]));
                }
            }
        }
        Request.Builder request = new Request.Builder().url(url.build());
        if (session != null && session.getAuthToken() != null) {
            request.header("Authorization", "OAuth oauth_token=\"" + session.getAuthToken() + "\"");
        }
        CLIENT.newCall(request.build()).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                deliver(callback, null, new TwitterException(e.getMessage(), e));
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String body = response.body().string();
                    okhttp3.Response raw = new okhttp3.Response.Builder()
                            .request(new okhttp3.Request.Builder().url(response.request().urlString()).build())
                            .protocol(okhttp3.Protocol.HTTP_1_1)
                            .code(response.code())
                            .message(response.message())
                            .build();
                    if (!response.isSuccessful()) {
                        deliver(callback, null, new TwitterException(
                                "HTTP " + response.code() + " " + response.message() + ": " + body));
                        return;
                    }
                    Object data = GSON.fromJson(body, dataType);
                    deliver(callback, new Result(data, retrofit2.Response.success(data, raw)), null);
                } catch (Exception e) {
                    deliver(callback, null, new TwitterException(e.getMessage(), e));
                }
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliver(final Callback callback, final Result result, final TwitterException error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.failure(error);
                } else {
                    callback.success(result);
                }
            }
        });
    }
}
