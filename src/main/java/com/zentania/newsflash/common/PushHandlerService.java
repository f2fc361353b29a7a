/*
 * Handles a push once PushReceiver has started it, then stops itself. An intent with "alertData"
 * is parsed into an Article, stamped and passed to ArticleHandler. An intent whose "type" is
 * "upgrade" has the "version" taken from its "messageData" JSON and stored through Api. All of the
 * work runs synchronously inside onStartCommand.
 */
package com.zentania.newsflash.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.zentania.newsflash.common.datasets.Article;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHandlerService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // PushReceiver starts this through startForegroundService, and on API 26 and above the
        // service must enter the foreground soon after that call.
        if(Build.VERSION.SDK_INT >= 26)
            Utils.startForegroundInvisible(this, 1);
        if(intent != null) {
            // "alertData" is checked first, so an intent that carries both kinds of extras is
            // handled only as an article.
            if (intent.hasExtra("alertData"))
                handleArticle(intent.getStringExtra("alertData"), this);
            else if(intent.hasExtra("type") && TextUtils.equals(intent.getStringExtra("type"), "upgrade"))
                setUpgradeNotification(intent.getStringExtra("messageData"), this);
        }
        // The work above has already finished, so the service can stop at once.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void handleArticle(String alertData, Context context) {
        ApplicationContext applicationContext = ApplicationContext.get(context);
        ArticleHandler articleHandler = new ArticleHandler(applicationContext);
        if(alertData == null)
            return;
        Article pushArticle = Article.fromJson(alertData);
        if (pushArticle != null) {
            pushArticle.arrivalDate = System.currentTimeMillis();
            pushArticle.channel = Api.getInstance(applicationContext).getChannelId(pushArticle.providerId);
            pushArticle.push = true;
            // 120 * 60 * 1000 is 7,200,000 ms, which is two hours. An article dated more than two
            // hours past the current time is re-dated to now.
            if (pushArticle.date > System.currentTimeMillis() + 120 * 60 * 1000) {
                pushArticle.date = System.currentTimeMillis();
            }
            articleHandler.handleArticle(pushArticle);
        }
    }

    static void setUpgradeNotification(String messageData, Context context) {
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(messageData);
            // If the "version" key is missing or the text is not valid JSON, a JSONException is
            // thrown, and it is only logged.
            Api.getInstance(ApplicationContext.get(context)).setUpdateDialogVersion(jsonData.getString("version"));
        } catch(JSONException e) {
            d("Error parsing update json");
        }
    }

    static void d(String msg) {
        Utils.d(msg, PushHandlerService.class.getSimpleName());
    }
}
