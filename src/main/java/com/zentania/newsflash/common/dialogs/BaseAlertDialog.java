package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.zentania.celebs.R;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.RtlizeEverything;
import com.zentania.newsflash.common.Utils;
import com.zentania.sdk.ZentaniaActivities;

/**
 * Wraps an AlertDialog with a themed context, an optional custom layout, RTL handling and
 * lifecycle hooks; subclasses override buildDialog and are shown with showDlg.
 */
public abstract class BaseAlertDialog implements DialogInterface {
    private Activity activity;
    private ContextThemeWrapper themedContext;
    private ApplicationContext appContext;
    private FrameLayout dialogView;
    private boolean rtlEnabled;
    private AlertDialog dialog;
    private boolean focused;
    private int orientation;

    public BaseAlertDialog(Activity activity, int resourceId) {
        init(activity);
        // The FrameLayout subclass is the only source of detach, size and focus events, so dialogs
        // built without a layout get none of these hooks and never call destroy.
        dialogView = new FrameLayout(themedContext) {
            @Override
            protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                // Clears the activity and context references when the view leaves its window;
                // after this, getContext and getActivity return null.
                destroy();
                logMessage("onDetachedFromWindow");
            }

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);

                // Resize events can still arrive when the activity or its resources are gone, so
                // the check returns early instead of reading the orientation.
                if (getActivity() == null || getActivity().getResources() == null
                        || getActivity().getResources().getConfiguration() == null) {
                    return;
                }
                int newOrientation = getActivity().getResources().getConfiguration().orientation;
                // A size change alone doesn't fire the hook; it fires only when the configuration
                // orientation differs from the last one stored.
                if (orientation != newOrientation) {
                    orientation = newOrientation;
                    onOrientationChange(orientation);
                }
            }

            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                super.onWindowFocusChanged(hasWindowFocus);
                try {
                    focused = hasWindowFocus;
                    BaseAlertDialog.this.onWindowFocusChanged(hasWindowFocus);
                } catch (Exception exc) {
                    ExceptionHandler.logException(exc);
                }
            }
        };
        View.inflate(themedContext, resourceId, dialogView);
        rtlEnabled = false;
    }

    public BaseAlertDialog(Activity activity) {
        init(activity);
        rtlEnabled = false; //not needed however to give some hints of the behavior
    }

    private void init(Activity activity) {
        this.appContext = ApplicationContext.get(activity);
        this.activity = activity;
        themedContext = new ContextThemeWrapper(this.activity, R.style.AppTheme);
        // The starting orientation is stored so that the first real change can be detected.
        orientation = activity.getResources().getConfiguration().orientation;
    }

    public ContextThemeWrapper getContextThemeWrapper() {
        return themedContext;
    }

    public ApplicationContext getContext() {
        return appContext;
    }

    public Activity getActivity() {
        return activity;
    }

    public FrameLayout getDialogView() {
        return dialogView;
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    /**
     * @exception NullPointerException if this dialog was created without a layout resource.
     * @return the view with the provided {@code id} from the dialog's layout, or null if it
     *         doesn't have an element with this id.
     */
    public <T extends View> T findViewById(int id) {
        return dialogView.findViewById(id);
    }

    protected AlertDialog.Builder buildDialog() {
        // Returns the local Builder so createDialog can read back the title; overrides must extend
        // this result and not make a new AlertDialog.Builder.
        return new Builder(activity)
                .setView(dialogView)
                .setInverseBackgroundForced(true);
    }

    /**
     * Sets whether all the elements of the dialog's view will be laid out right-to-left when shown.
     * @param shouldRtlEverything
     */
    protected void setShouldRtlEverything(boolean shouldRtlEverything) {
        rtlEnabled = shouldRtlEverything;
    }

    /**
     * Create the dialog but doesn't show it. The dialog is stored as a member of this class;
     * @return the dialog created.
     */
    protected AlertDialog createDialog() {
        AlertDialog.Builder builder = buildDialog();
        // The cast only works if the override kept the builder returned by super.buildDialog.
        String title = ((Builder)builder).getTitle();
        if(title != null) {
            // The title is capitalized after all overrides have set it, so subclasses pass it in
            // any case.
            builder.setTitle(Utils.capitalizeEveryWord(title));
        }
        // The dialog is stored, so isShowing, cancel and dismiss throw NullPointerException until
        // showDlg or createDialog has run.
        dialog = builder.create();
        return dialog;
    }

    /**
     * This method perform the same operations for any dialog implementation.
     * It should be used to show a dialog instead of call directly {@link AlertDialog#show()} method
     * Build and display the {@link AlertDialog}.
     * @return the {@code AlertDialog} resulting.
     */
    public final AlertDialog showDlg() {
        createDialog();
        dialog.show();
        // Activity-specific adjustments must come after show(), since they act on the live window.
        if (activity instanceof ZentaniaActivities.AppCompatActivity) {
            ((ZentaniaActivities.AppCompatActivity) activity).makeDialogZentaniaCompatible(dialog);
        }
        Utils.dialogRTL(appContext, dialog);
        if (rtlEnabled) {
            // RTL is applied to the whole custom view only when enabled; dialogs without a layout
            // would pass a null view here.
            RtlizeEverything.rtlize(dialogView, true);
        }
        onShowDialogCalled();

        return dialog;
    }

    /** @return true if the dialog is currently focused, else return false. */
    protected boolean hasFocus() {
        return focused;
    }

    /* To access a class's methods of the AlertDialog class */
    public boolean isShowing() {
        return dialog.isShowing();
    }

    /* Convenient access to the AlertDialog class cancel method */
    @Override
    public void cancel() {
        dialog.cancel();
    }

    /* Convenient access to the AlertDialog class dismiss method */
    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    /**  Called when the user change the orientation of the device with the dialog visible. */
    protected void onOrientationChange(int orientation) {

    }

    /** This method allow to do some calculations after {@link #showDlg()} has been called. */
    protected void onShowDialogCalled() {

    }

    /** Called when the window begin or lose the focus. */
    protected void onWindowFocusChanged(boolean hasFocus) {

    }

    /** Called when the dialog's view is detached from its window. */
    protected void onDestroy() {

    }

    void destroy() {
        onDestroy();
        activity = null;
        appContext = null;
        themedContext = null;
    }

    protected void logMessage(String message) {
        String className = getClass().getSimpleName();
        Utils.d(message, className);
    }

    static class Builder extends AlertDialog.Builder {

        /** The title of this dialog. */
        private String title;

        public Builder(Context context) {
            super(context);
        }

        @Override
        public AlertDialog.Builder setTitle(CharSequence title) {
            // Throws NullPointerException on a null title.
            this.title = title.toString();
            return super.setTitle(title);
        }

        @Override
        public AlertDialog.Builder setTitle(int resId) {
            this.title = getContext().getString(resId);
            return super.setTitle(resId);
        }

        public String getTitle() {
            return title;
        }
    }
}
