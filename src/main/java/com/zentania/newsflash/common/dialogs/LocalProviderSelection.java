/*
 * Lets the user tick local channels, listed by location under pinned location headers. Rows start
 * ticked when the caller's map already holds their channelId. Ticking or unticking a row updates
 * both the row's ListItem and that shared map at once. On dismissal every ticked item becomes a
 * custom provider and every unticked provider row is removed, polling starts if anything is
 * ticked, and the listener gets the map.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zentania.celebs.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.PinnedSectionListView;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class LocalProviderSelection extends BaseAlertDialog {
    private ApplicationContext context;
    private Api api;

    private final ListView listView;
    private ActionSelection listener;
    /**
     * Holds header items (type 1) and provider rows (type 0) in display order; the adapter is
     * built over this same list, and the dismiss logic reads selection from it.
     */
    private ArrayList<ListItem> items;
    /**
     * Keyed by channelId and shared with the caller; checkbox clicks add and remove entries in
     * place, and the same map is handed back to the listener.
     */
    Map<String, ProviderData> providers;
    private ProviderListAdapter adapter;


    public LocalProviderSelection(Activity activity, Map<String, ProviderData> providers) {
        super(activity, R.layout.providers);

        context = getContext();
        api = Api.getInstance(context);
        listView = findViewById(R.id.listView);

        // Starts null, so the first channel gets a header unless its own location is also null.
        String lastLocation = null;
        this.providers = providers;
        items = new ArrayList();

        List<ProviderData> pl = api.readChannelsDB(true);
        // Sorting groups equal locations together, which the header step below relies on: unsorted
        // locations A, B, A would produce three headers instead of two.
        sortLocalChannels(pl);
        for (ProviderData pd: pl) {
            String location = pd.location;
            if (!TextUtils.equals(location, lastLocation)) {
                ListItem item = new ListItem(1, location);
                items.add(item);
                lastLocation = location;
            }

            // Provider rows carry their ProviderData; header rows leave it null, which the dismiss
            // logic uses to tell the two apart.
            ListItem item = new ListItem(0, pd.channelId, pd.getProviderName(), null, true, pd);
            if (this.providers.containsKey(pd.channelId)) {
                item.selected = true;
            }
            items.add(item);
        }

        adapter = new ProviderListAdapter(items, getContextThemeWrapper());
        listView.setAdapter(adapter);
        listView.setVerticalFadingEdgeEnabled(true);
    }

    /**
     * Sorts in place, case-insensitively by location and then by provider name within the same
     * location.
     */
    private void sortLocalChannels(List<ProviderData> channels) {
        Collections.sort(channels, new Comparator<ProviderData>() {
            @Override
            public int compare(ProviderData o1, ProviderData o2) {
                int res = o1.location.compareToIgnoreCase(o2.location);
                if (res == 0) {
                    res = o1.getProviderName().compareToIgnoreCase(o2.getProviderName());
                }
                return res;
            }
        });
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        // Every close goes through the dismiss listener, whether by the approve button (whose own
        // handler is empty), back or an outside tap. So every close commits the current selection.
        return super.buildDialog()
                .setTitle(R.string.choose_providers)
                .setPositiveButton(context.getString(R.string.approve).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onFinishedSelecting(true);
                    }
                });
    }

    /**
     * The only caller passes true. Header items are never selected and have a null provider, so
     * the null check keeps them out of removeCustomProvider. setOnSelectionListener must have been
     * called before dismissal, since the listener is called without a check.
     */
    private void onFinishedSelecting(boolean selected) {

        if (selected) {
            ArrayList<ProviderData> l = new ArrayList();
            for (ListItem item : items) {
                if (item.selected) {
                    api.addCustomProvider(item.provider);
                    l.add(item.provider);
                } else {
                    if (item.provider != null) {
                        api.removeCustomProvider(item.provider);
                    }
                }
            }

            // Polling starts only when at least one channel is ticked.
            if (!l.isEmpty()) {
                api.startCustomProvidersPolling();
            }
        }

        // isCancel is !selected, which is false on the dismissal path.
        listener.onDismiss(!selected, providers);
    }

    public void setOnSelectionListener(ActionSelection listener) {
        this.listener = listener;
    }

    public static interface ActionSelection {
        void onDismiss(boolean isCancel, Map<String, ProviderData> providers);
    }

    /**
     * Row model: type 0 is a provider row with a checkbox, 1 is a location header, and 2 is a text
     * row with an optional link. The shorter constructors chain down, so new ListItem(1, location)
     * gets location as both id and title, enabled false and a null provider.
     */
    public static class ListItem {
        public boolean selected;
        public int type;
        public String providerId;
        public String title;
        public String link;
        public boolean enabled;
        public ProviderData provider;

        public ListItem(int type, String id, String title, String link, boolean enabled, ProviderData provider) {
            this.type = type;
            this.providerId = id;
            this.title = title;
            this.link = link;
            this.enabled = enabled;
            this.provider = provider;
        }

        public ListItem(int type, String id, String title, String link) {
            this(type, id, title, link, false, null);
        }

        public ListItem(int type, String id, String text) {
            this(type, id, text, null);
        }

        public ListItem(int type, String id) {
            this(type, id, id);
        }

        @Override
        public String toString() {
            return title;
        }

        /**
         * Two items are equal when their providerIds match, including when both are null; every
         * other field is ignored.
         */
        @Override
        public boolean equals(Object o) {
            return TextUtils.equals(((ListItem) o).providerId, providerId);
        }
    }

    /**
     * Serves three row types over the shared items list, and pins only location headers.
     */
    class ProviderListAdapter extends ArrayAdapter<ListItem> implements PinnedSectionListView.PinnedSectionListAdapter {

        private Context context;

        public ProviderListAdapter(List<ListItem> objects, Context context) {
            super(context, R.layout.provider_list_item, objects);
            this.context = context;
        }

        /**
         * A row is inflated only when ListView offers no recycled view; otherwise the recycled
         * one, which comes from a same-type slot thanks to getItemViewType and getViewTypeCount,
         * is rebound to the new position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            int type = getItemViewType(position);

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (type == 0) {
                    rowView = createProviderViewItem(inflater, parent);
                } else if (type == 1) {
                    rowView = createCategoryViewItem(inflater, parent);
                } else if (type == 2) {
                    rowView = createTextViewItem(inflater, parent);
                }
            }

            if (type == 0) {
                updateProviderViewItem(rowView, position);
            } else if (type == 1) {
                updateCategoryViewItem(rowView, position);
            } else if (type == 2) {
                updateTextViewItem(rowView, position);
            }

            return rowView;
        }

        private void updateProviderViewItem(View rowView, int position) {
            ListItem item = items.get(position);

            final TextView t = (TextView) rowView.findViewById(R.id.name);
            CheckBox chk = (CheckBox) rowView.findViewById(R.id.chk);

            // The checkbox listener is attached once per inflated row, so the tag is how it finds
            // the row's current item after recycling.
            chk.setTag(item);

            ListItem i = this.getItem(position);
            t.setText(i.title);

            chk.setChecked(item.selected);
            // The row's tag holds its checkbox so a click anywhere on the row can forward to it.
            rowView.setTag(chk);
        }

        private void updateCategoryViewItem(View rowView, int position) {
            String line = this.getItem(position).toString();
            TextView t = (TextView) rowView.findViewById(R.id.name);
            t.setText(line);
        }

        private void updateTextViewItem(View rowView, int position) {
            ListItem i = this.getItem(position);
            TextView t = (TextView)rowView.findViewById(R.id.name);

            // The title is parsed as HTML; when a link is present the text is wrapped in a blue
            // font tag to mark it clickable.
            Spanned spanned = Html.fromHtml(i.toString());

            t.setText(i.link != null ? Html.fromHtml("<font color=\"#0000FF\">" + spanned + "</font>") : spanned);
            t.setTag(i);
        }

        private View createProviderViewItem(LayoutInflater inflater, ViewGroup parent) {
            final View rowView = inflater.inflate(R.layout.provider_list_item, parent, false);

            final CheckBox checkBox = rowView.findViewById(R.id.chk);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ListItem item = (ListItem) checkBox.getTag();
                    ProviderData provider = item.provider;

                    // The checkbox has already toggled when onClick runs, so its new state is
                    // copied into both the item and the shared providers map.
                    if (checkBox.isChecked()) {
                        item.selected = true;
                        notifyDataSetChanged();
                        providers.put(provider.channelId, provider);

                    } else {
                        item.selected = false;
                        providers.remove(provider.channelId);
                    }
                }
            });

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards to performClick, which toggles the checkbox and runs its listener
                    // above, so row and checkbox clicks behave the same.
                    CheckBox chk = (CheckBox) rowView.getTag();
                    chk.performClick();
                }
            });

            return rowView;
        }

        private View createCategoryViewItem(LayoutInflater inflater, ViewGroup parent) {
            return inflater.inflate(R.layout.category_list_item, parent, false);
        }

        private View createTextViewItem(LayoutInflater inflater, ViewGroup parent) {
            View rowView = inflater.inflate(R.layout.text_provider_list_item, parent, false);

            TextView t = rowView.findViewById(R.id.name);
            // Opens the item's link in a viewer activity when it has one; a failure to start it is
            // printed and logged.
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                ListItem i = (ListItem)v.getTag();
                if (i.link != null) {

                    Intent browserIntent;
                    try {
                        browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(i.link));
                        LocalProviderSelection.this.context.startActivity(browserIntent);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ExceptionHandler.logException(ex);

                    }
                }
                }
            });

            return rowView;
        }


        @Override
        public int getItemViewType(int position) {

            ListItem li = this.getItem(position);

            // Falls back to type 0 when there is no item at that position.
            return li != null ? li.type : 0;
        }

        @Override
        public int getViewTypeCount() {
            // Three types, matching the 0, 1 and 2 values handled in getView.
            return 3;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only view type 1, the location header, is pinned.
            return viewType == 1;
        }

    }

}
