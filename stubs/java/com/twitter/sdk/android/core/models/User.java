// Stand-in for Twitter Kit's user model: the fields of a Twitter API user that the project reads,
// under Twitter Kit's names for them.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("id_str")
    public String idStr;
    @SerializedName("name")
    public String name;
    @SerializedName("screen_name")
    public String screenName;
    @SerializedName("profile_image_url")
    public String profileImageUrl;
    @SerializedName("profile_image_url_https")
    public String profileImageUrlHttps;
    @SerializedName("verified")
    public boolean verified;
}
