package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zentania.celebs.R;

/**
 * Lists what changed in the versions the user has not seen yet (the text Api.showWhatsNew
 * collects).
 */
public class WhatsNew extends BaseAlertDialog {

    public WhatsNew(Activity activity, SpannableStringBuilder whatsNew) {
        super(activity, R.layout.scrollable_dialog);

        TextView txt = findViewById(R.id.txt);
        txt.setText(whatsNew);
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        return super.buildDialog()
                .setTitle(R.string.whats_new)
                .setPositiveButton(getContext().getString(R.string.approve).toUpperCase(), null);
    }
}
