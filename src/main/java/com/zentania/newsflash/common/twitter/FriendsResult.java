/*
 * Gson model of a friends/ids response, holding followed accounts' numeric ids.
 */
package com.zentania.newsflash.common.twitter;

import com.google.gson.annotations.SerializedName;

public class FriendsResult {

    @SerializedName("ids")
    public long[] friendIds;
}
