package com.zentania.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowJsPromptResult;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZentaniaChromeClientTest {
    @Test
    public void alertsConfirmsAndPromptsOfASearchPageAreAnswered() {
        Application context = RuntimeEnvironment.getApplication();
        BaseSearchView search = new BaseSearchView(context, AnalyticsTracker.getZentaniaInstance(context));
        WebView page = (WebView) ((ViewGroup) search.getChildAt(0)).getChildAt(1);
        WebChromeClient client = shadowOf(page).getWebChromeClient();
        JsResult alert = new JsResult(result -> { });
        JsResult confirm = new JsResult(result -> { });
        JsPromptResult prompt = ShadowJsPromptResult.newInstance();
        client.onJsAlert(page, "http://a.example/", "hi", alert);
        client.onJsConfirm(page, "http://a.example/", "ok?", confirm);
        client.onJsPrompt(page, "http://a.example/", "name?", "", prompt);
        assertTrue(alert.getResult());
        assertTrue(shadowOf(confirm).wasCancelled());
        assertTrue(shadowOf(prompt).wasCancelled());
    }
}
