package com.zentania.newsflash.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A toast that stays for a given number of milliseconds.
 */
public class SuperToast {
    private final Toast toast;
    private final int duration;

    private SuperToast(Context context, CharSequence text, int duration) {
        this.toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        this.duration = duration;
    }

    public static SuperToast create(Context context, CharSequence text, int duration) {
        return new SuperToast(context, text, duration);
    }

    public void show() {
        toast.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, duration);
    }
}
