/*
 * Handles an incoming deep link without showing any UI. It reads referrer data from the link and,
 * when the data names a referrer, stores it and posts a notification asking to add that channel.
 */
package com.zentania.newsflash.common;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zentania.newsflash.common.datasets.ReferrerData;

public class DeepLinkingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri data = DeepLinkingActivity.this.getIntent().getData();
        String scheme = data.getScheme();
        boolean parsed = false;
        ReferrerData ref = null;
        // For the web link the referrer data comes from the URI query; for the custom scheme it
        // comes from the qparams extra.
        if (TextUtils.equals(scheme + "://" + data.getHost(), "http://deeplink.example")) {
            String query = data.getQuery();
            ref = ReferrerData.fromReferrerQuery(query);
            parsed = true;
        } else if (TextUtils.equals(scheme, "tooleapnewsflash")) {
            String query = DeepLinkingActivity.this.getIntent().getStringExtra("qparams");
            ref = ReferrerData.fromReferrerQuery(query);
            parsed = true;
        }

        // Data without a referrerId is ignored. The evt8 action gives the notification high
        // priority.
        if (parsed && ref != null && !TextUtils.isEmpty(ref.referrerId)) {

            Api.getInstance(ApplicationContext.get(DeepLinkingActivity.this)).setReferrerData(ref);
            Common.addChannelNotification(ApplicationContext.get(this), ref.name, "com.zentania.newsflash.common.evt8");
        }
        // Finishes on every path, since the activity only routes the link.
        finish();
    }
}
