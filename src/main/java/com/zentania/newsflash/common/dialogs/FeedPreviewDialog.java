/*
 * Shows one provider's name, its image (or a coloured initials tile when it has none) and a
 * preview list of its articles, then records which button closed the dialog. The constructor
 * installs an empty adapter and hands a completion listener to the caller-supplied ArticleFetcher.
 * When the fetcher calls back, the articles go into that adapter and the progress bar is hidden.
 * The approve or cancel click is stored in result, which callers read through getResult once the
 * dialog has closed.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.palette.graphics.Palette;

import com.amulyakhare.textdrawable.TextDrawable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.zentania.celebs.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ArticleListAdapter;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.consts.Colors;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.views.SizeReportingView;

import java.util.ArrayList;
import java.util.List;

public class FeedPreviewDialog extends BaseAlertDialog {

    private ApplicationContext context;
    private ListView listView;

    /**
     * 0 until a button is clicked, then 1 for approve or 2 for cancel; a close without a button
     * click leaves 0.
     */
    private int result = 0;

    public FeedPreviewDialog(Activity activity, ProviderData data, ArticleFetcher fetcher) {
        super(activity, R.layout.feed_preview_dlg);

        context = getContext();
        listView = findViewById(R.id.listView);

        // Starts empty; the list is filled only when the fetcher reports back through onComplete.
        ArrayList items = new ArrayList();
        ArticleListAdapter listAdapter = new ArticleListAdapter(items, null, getContextThemeWrapper(),
                getActivity().getResources().getConfiguration().orientation);
        listView.setAdapter(listAdapter);

        ImageView iv = findViewById(R.id.image);
        if (data.image != null) {
            iv.setVisibility(View.VISIBLE);
            RequestCreator rc = Picasso.get().load(data.image).fit().centerCrop();
            rc.placeholder(new ColorDrawable(Color.LTGRAY));
            // Cancels any pending load on this view first, so an earlier request for the same
            // ImageView cannot finish later and overwrite this image.
            Picasso.get().cancelRequest(iv);
            rc.into(iv);
        } else {
            // With no image, the tile colour comes from the provider name, so a given name always
            // gets the same colour. The text is up to four upper-cased initials, drawn in the
            // swatch's body-text colour so it stays readable on that background.
            int color = Colors.colorGenerator.getColor(data.getProviderName());
            TextDrawable drawable = TextDrawable.builder()
                    .beginConfig().fontSize((int) Utils.convertDpToPx(15, context))
                    .width(iv.getLayoutParams().width)
                    .height(iv.getLayoutParams().height)
                    .textColor(new Palette.Swatch(color, 10).getBodyTextColor()).endConfig()
                    .rect().build(Utils.getInitials(data.getProviderName(), 4).toUpperCase(), color);
            iv.setImageDrawable(drawable);
        }

        TextView t = findViewById(R.id.name);
        t.setText(data.getProviderName());

        OnCompleteListener l = new OnCompleteListener() {
            @Override
            public void onComplete(List<? extends Article> articles) {
                // The adapter is read back from the list view rather than captured, and it is the
                // one installed above.
                ArticleListAdapter adapter = (ArticleListAdapter) listView.getAdapter();
                adapter.setShouldShowImages(Api.getInstance(context).getShouldShowArticleImages());
                for (Article a : articles) {
                    // Each article's read flag is set before it is added to the preview list.
                    a.read = true;
                    adapter.add(a);
                }

                // The spinner is hidden only here, so it keeps spinning until the fetcher calls
                // onComplete.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        };

        // The fetch starts only after the adapter is installed, so a fetcher that completes
        // synchronously still finds an adapter to fill.
        fetcher.fetchArticles(data, l);

        SizeReportingView v = findViewById(R.id.size_reporter);
        v.setViewToAutoResize(listView);
    }

    @Override
    protected void onOrientationChange(int orientation) {

        // The adapter is null-checked before being told the new orientation.
        ArticleListAdapter adapter = (ArticleListAdapter) listView.getAdapter();
        if (adapter != null) {
            adapter.onScreenRotate(orientation);
        }
    }

    @Override
    protected AlertDialog.Builder buildDialog() {

        AlertDialog.Builder builder = super.buildDialog();

        builder.setPositiveButton(context.getString(R.string.approve).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                result = 1;
            }
        })
        .setNegativeButton(context.getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                result = 2;
            }
        });

        return builder;
    }

    public int getResult() {
        return result;
    }



    /**
     * Supplied by the caller to load a provider's articles; it must call listener.onComplete with
     * the result, or the progress bar never goes away.
     */
    public static interface ArticleFetcher {
        void fetchArticles(ProviderData data, OnCompleteListener listener);
    }

    /**
     * Receives the fetched articles; the dialog's implementation marks each one read and appends
     * it to the preview list.
     */
    static interface OnCompleteListener {
        void onComplete(List<? extends Article> articles);
    }
}
