// Stand-in for a Firebase dynamic link and its builder: the long link is
// <domain prefix>/?link=<link>[&apn=<package>], the short one comes from POST
// https://firebasedynamiclinks.googleapis.com/v1/shortLinks {"longDynamicLink": ...} -> {"shortLink": ...},
// asked on OkHttp's background thread, completing the returned Task.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class DynamicLink {
    static final String SHORT_LINKS_URL = "https://firebasedynamiclinks.googleapis.com/v1/shortLinks";
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class AndroidParameters {
        final String packageName;

        AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static class Builder {
            private final String packageName;

            /** Without a package name the link opens its target on every platform. */
            public Builder() {
                this(null);
            }

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }

    public static class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            if (link == null || domainUriPrefix == null) {
                throw new IllegalArgumentException("link and domain URI prefix are required");
            }
            Uri.Builder builder = Uri.parse(domainUriPrefix.endsWith("/") ? domainUriPrefix : domainUriPrefix + "/").buildUpon()
                    .appendQueryParameter("link", link.toString());
            if (androidParameters != null && androidParameters.packageName != null) {
                builder.appendQueryParameter("apn", androidParameters.packageName);
            }
            return new DynamicLink(builder.build());
        }

        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            final TaskCompletionSource<ShortDynamicLink> source = new TaskCompletionSource<>();
            JsonObject body = new JsonObject();
            body.addProperty("longDynamicLink", buildDynamicLink().getUri().toString());
            JsonObject option = new JsonObject();
            option.addProperty("option", suffix == ShortDynamicLink.Suffix.SHORT ? "SHORT" : "UNGUESSABLE");
            body.add("suffix", option);
            Request request = new Request.Builder().url(SHORT_LINKS_URL)
                    .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
                    .build();
            CLIENT.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    source.setException(e);
                }

                @Override
                public void onResponse(Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("shortLinks answered " + response.code());
                        }
                        JsonObject answer = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        final Uri shortLink = Uri.parse(answer.get("shortLink").getAsString());
                        source.setResult(new ShortDynamicLink() {
                            @Override
                            public Uri getShortLink() {
                                return shortLink;
                            }
                        });
                    } catch (Exception e) {
                        source.setException(e);
                    }
                }
            });
            return source.getTask();
        }
    }
}
