/*
 * Exposes PressableLayout under a public SDK name; both constructors forward unchanged, one also
 * passing a view.
 */
package com.zentania.sdk;

import android.content.Context;
import android.view.View;

public class WZentaniaSimpleButton extends PressableLayout {

    public WZentaniaSimpleButton(Context context) {
        super(context);
    }

    public WZentaniaSimpleButton(View view, Context context){
        super(view, context);
    }
}
