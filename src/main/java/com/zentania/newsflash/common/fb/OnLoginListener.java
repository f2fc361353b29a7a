package com.zentania.newsflash.common.fb;

import java.util.Set;

/**
 * Outcome of a Facebook login. onLogin gets the permissions the user declined (null when no login
 * was needed); cancel and error default to no-ops.
 */
public abstract class OnLoginListener {

    public abstract void onLogin(Set<String> deniedPermissions);

    public void onCancel() {
    }

    public void onError() {
    }
}
