// Stand-in for Twitter Kit's user model: the fields of a Twitter API user that the project reads,
// under the names it reads them by (b, d, e, g are its own names for the JSON fields given).
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("id_str")
    public String b;
    @SerializedName("name")
    public String name;
    @SerializedName("screen_name")
    public String screenName;
    @SerializedName("profile_image_url")
    public String d;
    @SerializedName("profile_image_url_https")
    public String e;
    @SerializedName("verified")
    public boolean g;
}
