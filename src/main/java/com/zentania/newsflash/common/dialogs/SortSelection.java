/*
 * Shows a dialog for choosing the article sort order. The constructor reads the stored sort type
 * from Api and checks the matching radio button. Save parses the checked button's tag and writes
 * it back, while Cancel leaves the stored value unchanged.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zentania.celebs.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.RadioButtonGroup;

public class SortSelection extends BaseAlertDialog {
    private ApplicationContext appContext;
    private Api api;
    private RadioButtonGroup sortGroup;

    public SortSelection(Activity activity) {
        super(activity, R.layout.sort_select);
        appContext = getContext();
        api = Api.getInstance(appContext);
        setShouldRtlEverything(true);

        int orderType = api.getArticlesSortType();
        sortGroup = RadioButtonGroup.groupAllChildRadioButtons(getDialogView());
        // Stored sort types are 1-based and radio positions are 0-based, so type 1 checks position
        // 0.
        sortGroup.setChecked(orderType - 1, true);
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        return super.buildDialog()
                .setTitle(R.string.choose_alerts_order)
                .setPositiveButton(appContext.getString(R.string.save).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onFinishedSelecting();
                    }
                })
                .setNegativeButton(appContext.getString(R.string.cancel).toUpperCase(), null);
    }

    private void onFinishedSelecting() {
        // The saved value comes from the checked button's tag, which must be an integer string. A
        // tag of "2" stores 2, whereas the constructor picks the button by its position.
        int selected = Integer.parseInt((String) sortGroup.getCheckedTag());
        api.setArticlesSortType(selected);

        logMessage("selected: " + selected);
    }
}
