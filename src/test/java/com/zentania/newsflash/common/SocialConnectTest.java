package com.zentania.newsflash.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zentania.celebs.R;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.fb.OnLoginListener;
import com.zentania.newsflash.common.twitter.TwitterUtils;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialConnectTest {

    /** Confirms the shown connect request, as its button does, and gives the dialog shown next, if any. */
    private static Dialog confirm(Dialog connectRequest) {
        ((AlertDialog) connectRequest).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog next = ShadowDialog.getLatestDialog();
        return next == connectRequest ? null : next;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.txt)).getText().toString();
    }

    @Test
    public void aFailedTwitterSignInShowsTheFailureDialog() {
        SocialAccounts.signIn(false, false);
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final boolean[] signedIn = {false};
        TwitterUtils.getInstance().showLoginDialog(activity, "Twitter search", new com.zentania.newsflash.common.twitter.OnLoginListener() {
            @Override
            public void onSuccess() {
                signedIn[0] = true;
            }
        });
        Dialog request = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.twitter_connect_request, "Twitter search"), message(request));

        // Twitter's sign-in (the stand-in's) fails
        Dialog failure = confirm(request);
        assertTrue(failure.isShowing());
        assertEquals(activity.getString(R.string.twitter_connect_error), message(failure));
        assertFalse(signedIn[0]);
    }

    @Test
    public void aSuccessfulFacebookSignInShowsNoFailureDialog() {
        SocialAccounts.signIn(false, false);
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final boolean[] signedIn = {false};
        FBUtils.getInstance().showLoginDialog(activity, "Pages", new OnLoginListener() {
            @Override
            public void onLogin(Set<String> deniedPermissions) {
                signedIn[0] = true;
            }
        });
        Dialog request = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.facebook_connect_request, "Pages"), message(request));

        // Signed in while the request was up (Facebook's sign-in is its own)
        SocialAccounts.signIn(true, false);
        assertNull(confirm(request));
        assertTrue(signedIn[0]);
    }
}
