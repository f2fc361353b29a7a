/*
 * Builds and runs a dialog where the user picks news providers from one flat list of ListItem
 * rows. The rows are grouped into built-in, local, added-feed, Facebook and Twitter sections and
 * shown through a pinned-header adapter. init fills one list per section and joins them into
 * items; the adapter, the add-channel sub-dialogs and saveProviders all read and change that same
 * list. Each add button opens a search or local-selection dialog, and its result re-checks rows
 * and inserts new ones under the matching section header. Saving walks items and writes each
 * provider row's checked state through Api. A refresh broadcast received while the dialog is shown
 * saves and rebuilds the list, or waits until the window has focus again.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zentania.celebs.R;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.common.Analytics;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.Common;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.FirebaseUtils;
import com.zentania.newsflash.common.PinnedSectionListView;
import com.zentania.newsflash.common.SharedAppUtils;
import com.zentania.newsflash.common.SuperToast;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ProviderSelection extends BaseAlertDialog {

    /**
     * Set in onShowDialogCalled and cleared in onDestroy, and read by isShown; being static, it is
     * one flag for the whole process, not one per dialog.
     */
    private static boolean shown = false;

    private ApplicationContext context;
    private Api api;

    /**
     * Wraps the items list itself, so rows added to or changed in items appear once
     * notifyDataSetChanged runs; init replaces both the list and the adapter.
     */
    private ProviderListAdapter adapter;

    private final ListView listView;
    /**
     * Section lists joined in display order; it is the single source for the adapter,
     * getSelectedProviders, saveProviders and the dismiss callbacks of the sub-dialogs.
     */
    private ArrayList<ListItem> items;
    /**
     * Each section list begins with a category row; the local, custom, Facebook and Twitter lists
     * also end with an add-button row whose key names the section.
     */
    private ArrayList<ListItem> builtinItems;
    private ArrayList<ListItem> localItems;
    private ArrayList<ListItem> customItems;
    private ArrayList<ListItem> facebookItems;
    private ArrayList<ListItem> twitterItems;
    /**
     * Kept so new rows can be inserted after them through items.indexOf; since ListItem.equals
     * compares keys only, and a header's key is its title text, the lookup finds the first row
     * with that key.
     */
    private ListItem customHeader;
    private ListItem facebookHeader;
    private ListItem twitterHeader;
    private BroadcastReceiver refreshReceiver;

    /**
     * True only after the first init ran with includeExisting; createDialog then refuses to close
     * with nothing checked and blocks the Back key.
     */
    private boolean preselected = false;
    /**
     * Set when a refresh broadcast arrives while the window lacks focus; onWindowFocusChanged runs
     * the delayed refresh and saveAndRefreshList clears it.
     */
    private boolean refreshPending = false;
    private boolean includeExisting = false;
    /**
     * When false, onShowDialogCalled hides the neutral add-source button.
     */
    private boolean canAddSources = false;
    /**
     * Both lists may be null, as the shorter constructor passes; null simply skips the steps that
     * use them.
     */
    private List<ProviderData> localProviders;
    private List<ProviderData> existingProviders;

    /**
     * Notified from onDestroy, whether the user saved or cancelled.
     */
    private ActionSelection selectionListener;

    /**
     * The layout must be inflated by the base class before listView is found, and listView must be
     * set before init, because init attaches the adapter to it. includeExisting also serves as
     * includeSocial, so social sections go first only on the first-run path.
     */
    public ProviderSelection(final Activity activity, boolean includeExisting, boolean canAddSources,
                             List<ProviderData> localProviders, List<ProviderData> existingProviders) {
        super(activity, R.layout.providers);

        this.context = getContext();
        this.api = Api.getInstance(context);
        this.includeExisting = includeExisting;
        this.canAddSources = canAddSources;
        this.localProviders = localProviders;
        this.existingProviders = existingProviders;

        this.listView = (ListView) findViewById(R.id.listView);

        init(true, includeExisting);
    }

    /**
     * Without local or existing provider lists, no existing providers are merged and
     * prepareLocalChannels adds only located custom providers.
     */
    public ProviderSelection(final Activity activity, boolean includeExisting, boolean canAddSources) {
        this(activity, includeExisting, canAddSources, null, null);
    }

    /**
     * Rebuilds items and the adapter from scratch. On the first call with includeExisting it also
     * works out a preselection; later calls from saveAndRefreshList leave supportedProviders
     * empty, so built-in rows are checked only from what Api reports as enabled. includeSocial
     * decides the order: with it, Facebook, Twitter and feed sections holding at least one
     * provider row come before the built-in rows; the other supported sections follow after the
     * built-in and local rows.
     */
    private void init(boolean initial, boolean includeSocial) {
        boolean facebookAdded = false, twitterAdded = false, customAdded = false;

        // Provider ids to preselect, read by prepareBuiltinChannels; stays empty when this is not
        // the first run with includeExisting.
        Hashtable<String, ProviderData> supportedProviders = new Hashtable<>();
        // Existing providers whose id is not a built-in id; they are merged into customList and
        // shown like added channels.
        ArrayList<ProviderData> providersFromDB = new ArrayList<>();

        if (this.includeExisting && initial) {
            preselected = true;

            // Counts every entry put into supportedProviders by the installed-app, existing and
            // default steps.
            int addedCounter = 0;

            //add app's that are installed on the device
            for (String providerKey : Providers.providersByKey.keySet()) {
                ProviderData providerData = Providers.providersByKey.get(providerKey);
                // Each entry of keywords is tested as an installed package name; the break stops
                // at the first match so one provider counts once.
                String[] packageNames = providerData.keywords;
                for (String packageName : packageNames) {
                    if (Utils.isPackageInstalled(packageName, context)) {
                        supportedProviders.put(providerData.id, providerData);
                        addedCounter++;
                        break;
                    }
                }
            }

            //now add providers that already exist
            if (this.existingProviders != null) {
                for (ProviderData provider : existingProviders) {
                    if (Providers.providerIds.contains(provider.id)) {
                        if (!supportedProviders.containsKey(provider.id)) {
                            // The entry is looked up through the provider id and not the key, so a
                            // key whose id is missing from providersByKey stores null. Hashtable
                            // then throws NullPointerException here.
                            supportedProviders.put(provider.id, Providers.providersByKey.get(api.getProviderId(provider.id)));
                            addedCounter++;
                        }
                    } else {
                        // Not a built-in id, so it is treated as an added channel rather than a
                        // built-in row.
                        providersFromDB.add(provider);
                    }
                }
            }

            //now add some default providers
            for (String defaultProviderName : Providers.providerNames) {
                // Defaults only top the preselection up to providerNames.length entries in
                // total. Installed apps and existing providers already count toward that limit, so
                // on a device that already has enough, no defaults are added.
                if (addedCounter < Providers.providerNames.length) {
                    // Names already preselected are skipped without counting. For example, with
                    // three default names, two installed apps already counted and the first name
                    // already present, only the second name is added before the counter reaches
                    // three and the loop breaks.
                    if (!supportedProviders.containsKey(defaultProviderName)) {
                        supportedProviders.put(defaultProviderName, Providers.providersByKey.get(api.getProviderId(defaultProviderName)));
                        addedCounter++;
                    }
                } else {
                    break;
                }
            }

        }

        this.items = new ArrayList<>();
        // Api's custom providers plus providersFromDB; each prepare method filters this one list
        // by location and type to fill its own section.
        ArrayList<ProviderData> customList = new ArrayList<>(api.getCustomProviders().values());
        customList.addAll(providersFromDB);

        // Must run before the custom and social steps, which use doesListContainProvider on
        // builtinItems to leave out providers that already have a built-in row.
        prepareBuiltinChannels(supportedProviders);
        // localItems is built only under this flag, and the addAll further down checks the same
        // flag, so it is never added while unbuilt.
        if (SharedAppUtils.get().shouldDisplayLocalChannels()) {
            prepareLocalChannels(customList, localProviders);
        }
        prepareCustomChannels(customList);
        prepareSocialChannels(customList);

        if (includeSocial) {
            if (Common.isFbSupported() && hasChannels(facebookItems)) {
                facebookAdded = true;
                items.addAll(facebookItems);
            }
            if (Common.isTwitterSupported() && hasChannels(twitterItems)) {
                twitterAdded = true;
                items.addAll(twitterItems);
            }
            if (Common.isFeedlySupported() && hasChannels(customItems)) {
                customAdded = true;
                items.addAll(customItems);
            }
        }

        // Built-in rows are skipped entirely when there is no provider row, so a lone category
        // list adds nothing.
        if (hasChannels(builtinItems)) {
            items.addAll(builtinItems);
        }
        if (SharedAppUtils.get().shouldDisplayLocalChannels()) {
            items.addAll(localItems);
        }

        //now add anything we missed in the previous step ...
        if (!facebookAdded && Common.isFbSupported()) {
            items.addAll(facebookItems);
        }
        if (!twitterAdded && Common.isTwitterSupported()) {
            items.addAll(twitterItems);
        }
        if (!customAdded && Common.isFeedlySupported()) {
            items.addAll(customItems);
        }

        // ArrayAdapter built on a List works on that list object, which is why later items.add
        // calls followed by notifyDataSetChanged show new rows.
        this.adapter = new ProviderListAdapter(items, getContextThemeWrapper());
        this.listView.setAdapter(adapter);
        this.listView.setVerticalFadingEdgeEnabled(true);
    }

    /**
     * Collects checked rows whose custom flag equals addedChannels, keyed by row key; true gives
     * added channels and false gives built-in ones. Header, hint and button rows are built with
     * custom and checked false, so they never match, and a repeated key keeps the last row.
     */
    private HashMap<String, ProviderData> getSelectedProviders(boolean addedChannels) {
        HashMap<String, ProviderData> map = new HashMap<>();
        for (ListItem item : items) {
            if (item.custom == addedChannels && item.checked) {
                map.put(item.key, item.data);
            }
        }
        return map;
    }

    /**
     * Sorts by title ignoring case. A null title makes compareToIgnoreCase throw; the exception is
     * logged and the list keeps whatever order sorting left.
     */
    private void sortListItems(ArrayList<ListItem> listItems) {
        try {
            Collections.sort(listItems, new Comparator<ListItem>() {
                @Override
                public int compare(ListItem lhs, ListItem rhs) {
                    return lhs.title.compareToIgnoreCase(rhs.title);
                }
            });
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        AlertDialog.Builder builder = super.buildDialog();
        return builder.setTitle(R.string.choose_providers)
                .setPositiveButton(context.getString(R.string.save_noun).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Save writes the selection before polling restarts; cancel only restarts
                        // polling.
                        onFinishedSelecting(true);
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onFinishedSelecting(false);
                    }
                })
                .setNeutralButton(context.getString(R.string.add_source_btn).toUpperCase(), null);
    }

    @Override
    protected AlertDialog createDialog() {
        AlertDialog dialog = super.createDialog();

        if (preselected) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface intf) {
                    Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // Replacing the view listener bypasses the builder's positive handler and its
                    // automatic dismiss, so this handler saves and dismisses itself, and only when
                    // some row is checked.
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean hasChecked = false;
                            // Scans every row, but only provider rows can ever be checked, so a
                            // list of headers and buttons alone counts as empty.
                            for (ListItem item : items) {
                                if (item.checked) {
                                    hasChecked = true;
                                    break;
                                }
                            }

                            if (hasChecked) {
                                onFinishedSelecting(true);
                                dialog.dismiss();
                            } else {
                                Toast.makeText(context, context.getString(R.string.choose_at_least_one_provider), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Toast.makeText(context, context.getString(R.string.choose_at_least_one_provider), Toast.LENGTH_SHORT).show();
                    }
                    // Returning true consumes every key reaching the dialog, so Back never cancels
                    // it; only Back shows the toast.
                    return true;
                }
            });

            dialog.setCanceledOnTouchOutside(false);
        }

        return dialog;
    }

    @Override
    protected void onShowDialogCalled() {
        super.onShowDialogCalled();

        shown = true;

        AlertDialog alertDialog = getDialog();
        Button btn = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddAdditionalChannels();
                Analytics.getInstance(context).sendEvent("User", "Clicked add custom");
            }
        });
        // Horizontal padding is derived from the neutral button's top padding; with a top of 16,
        // the neutral button gets 8 on each side and the negative button gets 16 on left, top and
        // right.
        btn.setPadding(btn.getPaddingTop() / 2, btn.getPaddingTop(), btn.getPaddingTop() / 2, btn.getPaddingBottom());
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setPadding(btn.getPaddingTop(), btn.getPaddingTop(), btn.getPaddingTop(), btn.getPaddingBottom());

        if (!this.canAddSources) {
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
        }

        // Registers on every show; registerRefreshReceiver builds the receiver object only once.
        registerRefreshReceiver();
    }

    /**
     * Opens the local picker with the checked added channels. On dismiss, whether cancelled or
     * not, every custom row is re-checked by membership in the returned map, and new local rows go
     * right after the local header. position is raised before the header test, so a header at
     * index 5 gives insertPosition 6; if no header is found, rows go in at index 0.
     */
    private void onAddLocalChannels() {
        LocalProviderSelection dlg = new LocalProviderSelection(getActivity(), getSelectedProviders(true));
        dlg.setOnSelectionListener(new LocalProviderSelection.ActionSelection() {
            @Override
            public void onDismiss(boolean isCancel, Map<String, ProviderData> addedChannels) {

                int position = 0;
                int insertPosition = 0;

                for (ListItem listItem : items) {
                    position++;
                    if (listItem.custom) {
                        // Applies to every custom row, feeds and social pages too, so an added
                        // channel missing from the returned map becomes unchecked.
                        listItem.checked = addedChannels.containsKey(listItem.key);
                    }

                    // new local channels go right after the local channels header
                    if (listItem.type == ProviderListAdapter.TYPE_CATEGORY &&
                            TextUtils.equals(listItem.title, context.getString(R.string.local_channels))) {
                        insertPosition = position;
                    }
                }

                if (!addedChannels.isEmpty()) {
                    for (ProviderData data : addedChannels.values()) {
                        ListItem item = new ListItem(ProviderListAdapter.TYPE_PROVIDER, data.id, data.getProviderSelectionName(), null, true, data);
                        item.checked = true;
                        // contains compares keys only, so a key already listed in any section is
                        // not inserted again and keeps the check set above; new rows all go to the
                        // same index, so they end up in reverse order of the map.
                        if (!items.contains(item)) {
                            items.add(insertPosition, item);
                        }
                    }
                }

                adapter.notifyDataSetChanged();
            }
        });
        dlg.showDlg();
    }

    /**
     * When Facebook is supported, a menu offers feeds, Facebook pages and Twitter users; otherwise
     * feeds open directly if supported, and with neither nothing happens.
     */
    private void onAddAdditionalChannels() {
        if (Common.isFbSupported()) {
            (new AdditionalProvidersContextMenuDialog(getActivity(), new AdditionalProvidersContextMenuDialog.Callback() {
                @Override
                public void onFeedlyProviders() {
                    onAddCustomChannels();
                }

                @Override
                public void onFbPages() {
                    onAddFbPages();
                }

                @Override
                public void onTwitterUsers() {
                    onAddTwitterUsers();
                }
            })).showDlg();
        } else if (Common.isFeedlySupported()) {
            onAddCustomChannels();
        }
    }

    /**
     * The search dialog gets both the checked built-in and the checked added channels, and returns
     * them through showCustomProviderSearchDialog.
     */
    private void onAddCustomChannels() {
        SearchRssFeedsDialog searchRssFeedsDialog =
                new SearchRssFeedsDialog(getActivity(), getSelectedProviders(false), getSelectedProviders(true));
        showCustomProviderSearchDialog(searchRssFeedsDialog);
    }

    /**
     * Also reachable from the Facebook add-button row, so it checks support again and shows a
     * notice when it is off.
     */
    private void onAddFbPages() {
        if (Common.isFbSupported()) {
            SearchFbPagesDialog searchFbPagesDialog =
                    new SearchFbPagesDialog(getActivity(), getSelectedProviders(false), getSelectedProviders(true));
            showCustomProviderSearchDialog(searchFbPagesDialog);
        } else {
            SuperToast.create(getActivity(), getContext().getString(R.string.feature_not_supported, context.getString(R.string.facebook)),
                    2500).show();
        }
    }

    /**
     * The menu in onAddAdditionalChannels offers Twitter whenever Facebook is supported, so
     * Twitter support is checked here and a notice shown when it is off.
     */
    private void onAddTwitterUsers() {
        if (Common.isTwitterSupported()) {
            SearchTwitterUsersDialog searchTwitterUsersDialog =
                    new SearchTwitterUsersDialog(getActivity(), getSelectedProviders(false), getSelectedProviders(true));
            showCustomProviderSearchDialog(searchTwitterUsersDialog);
        } else {
            SuperToast.create(getActivity(), getContext().getString(R.string.feature_not_supported, context.getString(R.string.twitter)),
                    2500).show();
        }
    }

    /**
     * On dismiss every row's check is recomputed: custom rows from addedChannels, built-in rows
     * from existingChannels. New rows go in by provider type; feed rows use an offset of 2 to skip
     * the hint row that prepareCustomChannels puts after the custom header, and other types are
     * not inserted. The list then scrolls to its last row.
     */
    private void showCustomProviderSearchDialog(BaseSearchDialog searchDialog) {
        searchDialog.setOnSelectionListener(new BaseSearchDialog.ActionSelection() {
            @Override
            public void onDismiss(boolean canceled,
                                  Map<String, ProviderData> existingChannels,
                                  Map<String, ProviderData> addedChannels) {

                for (ListItem listItem : items) {
                    listItem.checked = (listItem.custom && addedChannels.containsKey(listItem.key)) ||
                            (!listItem.custom && existingChannels.containsKey(listItem.key));
                }

                for (ProviderData data : addedChannels.values()) {
                    ListItem item = new ListItem(ProviderListAdapter.TYPE_PROVIDER, data.id, data.getProviderSelectionName(), null, true, data);
                    item.checked = true;
                    // 0: rss feed, 2: facebook page, 3: twitter user
                    if (data.type == 0) {
                        if (!items.contains(item)) {
                            items.add(items.indexOf(customHeader) + 2, item);
                        }
                    } else if (data.type == 2) {
                        if (!items.contains(item)) {
                            items.add(items.indexOf(facebookHeader) + 1, item);
                        }
                    } else if (data.type == 3) {
                        if (!items.contains(item)) {
                            items.add(items.indexOf(twitterHeader) + 1, item);
                        }
                    }
                }
                adapter.notifyDataSetChanged();

                // The list is scrolled so its final row sits at the top edge.
                if ((items.size() - 1) >= 0) {
                    listView.setSelectionFromTop(items.size() - 1, 0);
                }
            }
        });
        searchDialog.showDlg();
    }

    /**
     * Polling restarts on both paths, so it runs again after the dialog closes whether or not
     * anything was saved.
     */
    private void onFinishedSelecting(boolean save) {
        if (save) {
            saveProviders();
            Toast.makeText(context, context.getString(R.string.list_updated_successfully), Toast.LENGTH_SHORT).show();
        }
        api.startCustomProvidersPolling();
    }

    /**
     * Only provider rows are written. Custom rows are added or removed as custom providers by
     * their check, built-in rows are enabled or disabled by the id mapped from their key, then
     * Firebase is updated and an analytics event is sent.
     */
    private void saveProviders() {
        for (ListItem item : items) {
            if (item.type == ProviderListAdapter.TYPE_PROVIDER) {
                // Rows from readFixedProviders were built with custom true, so they also go
                // through addCustomProvider and removeCustomProvider, not setIsProviderEnabled.
                if (item.custom) {
                    if (item.checked) {
                        api.addCustomProvider(item.data);
                    } else {
                        api.removeCustomProvider(item.data);
                    }
                } else {
                    api.setIsProviderEnabled(api.getProviderId(item.key), item.checked);
                }
            }
        }

        FirebaseUtils.updateFirebaseProviders(context);
        // The bracket regex strips the list's toString brackets, so "[A, B]" is sent as "A, B".
        Analytics.getInstance(context).sendEvent("User", "Selected Providers",
                api.getSelectedProvidersNames().toString().replaceAll("\\[|\\]", ""));
    }

    public void setOnSelectionListener(ActionSelection listener) {
        selectionListener = listener;
    }

    /**
     * Builds the built-in section from providerIds, then from Api's fixed providers. A category
     * row is added whenever the title differs from the previous row's title; currentCategory
     * carries over between the two loops, so a fixed provider in the last built-in category adds
     * no second header.
     */
    private void prepareBuiltinChannels(Hashtable<String, ProviderData> defaultProviders) {
        builtinItems = new ArrayList<>();

        String currentCategory = null;
        for (String providerKey : Providers.providerIds) {

            // Keys are mapped to ids through api.getProviderId before the providersByKey lookup,
            // as on every other lookup in this method.
            ProviderData providerData = Providers.providersByKey.get(api.getProviderId(providerKey));

            String categoryTitle = providerData.getCategoryName(context);
            // providerIds and the fixed providers are assumed to be ordered by category. A
            // category header is emitted whenever the category title changes, so unsorted input
            // would repeat headers.
            if (!TextUtils.equals(categoryTitle, currentCategory)) {
                builtinItems.add(new ListItem(ProviderListAdapter.TYPE_CATEGORY, categoryTitle));
                currentCategory = categoryTitle;
            }

            ListItem item = new ListItem(ProviderListAdapter.TYPE_PROVIDER, providerKey,
                    SharedAppUtils.get().fixProviderListName(api.getChannelName(providerKey)),
                    null, false, Providers.providersByKey.get(api.getProviderId(providerKey)));

            if (defaultProviders.containsKey(providerKey) || api.getIsProviderEnabled(api.getProviderId(providerKey))) {
                item.checked = true;
                // A preselected provider is enabled in Api at once, while the dialog is still
                // open, not only when Save is pressed.
                api.setIsProviderEnabled(api.getProviderId(providerKey), true);
            }
            builtinItems.add(item);
        }

        for (ProviderData p : this.api.readFixedProviders(false)) {
            String categoryTitle = p.getCategoryName(context);
            if (!TextUtils.equals(categoryTitle, currentCategory)) {
                builtinItems.add(new ListItem(ProviderListAdapter.TYPE_CATEGORY, categoryTitle));
                currentCategory = categoryTitle;
            }

            ListItem item = new ListItem(ProviderListAdapter.TYPE_PROVIDER, p.id, p.getProviderSelectionName(), null, true, p);
            // Fixed providers are checked from the preselection or Api but, unlike the first loop,
            // not enabled here.
            if (defaultProviders.containsKey(p.id) || api.getIsProviderEnabled(p.id)) {
                item.checked = true;
            }
            builtinItems.add(item);
        }

        // Runs after both loops, so it receives the whole built-in section.
        SharedAppUtils.get().addLinks(builtinItems, context);
    }

    /**
     * Local rows are custom providers with a non-empty location, checked and sorted; on the
     * existing-providers path the caller's localProviders are appended unchecked and unsorted
     * after them. The section always gets its header at the front and its local add button at the
     * end, even when no rows match.
     */
    private void prepareLocalChannels(ArrayList<ProviderData> customList, List<ProviderData> localProviders) {
        localItems = new ArrayList<>();

        if (customList.size() > 0) {

            ListItem item;
            for (ProviderData data : customList) {
                item = new ListItem(ProviderListAdapter.TYPE_PROVIDER, data.id, data.getProviderSelectionName(), null, true, data);
                item.checked = true;
                if (!TextUtils.isEmpty(data.location)) {
                    localItems.add(item);
                }
            }

            sortListItems(localItems);
        }

        if (includeExisting && localProviders != null) {
            ListItem item;
            for (ProviderData data : localProviders) {
                item = new ListItem(ProviderListAdapter.TYPE_PROVIDER, data.id, data.getProviderSelectionName(), null, true, data);
                // Key-only equality keeps a provider already taken from customList from appearing
                // twice.
                if (!localItems.contains(item)) {
                    localItems.add(item);
                }
            }
        }

        localItems.add(0, new ListItem(ProviderListAdapter.TYPE_CATEGORY, context.getString(R.string.local_channels)));
        localItems.add(new ListItem(ProviderListAdapter.TYPE_ADD_CHANNELS, "local", null));
    }

    /**
     * Feed rows are customList providers with no built-in row, no location and type 0, checked and
     * sorted. The header goes to index 0 and the hint text to index 1, a layout the +2 insert
     * offset in showCustomProviderSearchDialog depends on, and the add button goes last.
     */
    private void prepareCustomChannels(ArrayList<ProviderData> customList) {
        customItems = new ArrayList<>();
        customHeader = new ListItem(ProviderListAdapter.TYPE_CATEGORY, context.getString(R.string.additional_channels));

        if (customList.size() > 0) {

            ListItem item;
            for (ProviderData data : customList) {
                if (!doesListContainProvider(builtinItems, data)) {
                    item = new ListItem(ProviderListAdapter.TYPE_PROVIDER, data.id, data.getProviderSelectionName(), null, true, data);
                    item.checked = true;

                    if (TextUtils.isEmpty(data.location) && data.type == 0) {
                        customItems.add(item);
                    }
                }
            }

            sortListItems(customItems);
        }

        customItems.add(0, customHeader);

        ListItem info =
                new ListItem(ProviderListAdapter.TYPE_TEXT, context.getString(R.string.add_source_btn_hint));
        customItems.add(1, info);
        customItems.add(new ListItem(ProviderListAdapter.TYPE_ADD_CHANNELS, "custom", null));
    }

    /**
     * Uses the same built-in filter as the feed section and routes type 2 to Facebook and type 3
     * to Twitter, dropping other types. Each list gets its own header first and its own add button
     * last, with its rows sorted between them.
     */
    private void prepareSocialChannels(ArrayList<ProviderData> customList) {
        facebookItems = new ArrayList<>();
        twitterItems = new ArrayList<>();

        facebookHeader = new ListItem(ProviderListAdapter.TYPE_CATEGORY, context.getString(R.string.facebook));
        twitterHeader = new ListItem(ProviderListAdapter.TYPE_CATEGORY, context.getString(R.string.twitter));

        if (customList.size() > 0) {

            ListItem item;
            for (ProviderData data : customList) {
                if (!doesListContainProvider(builtinItems, data)) {
                    item = new ListItem(ProviderListAdapter.TYPE_PROVIDER, data.id, data.getProviderSelectionName(), null, true, data);
                    item.checked = true;

                    if (data.type == 2) {
                        facebookItems.add(item);
                    } else if (data.type == 3) {
                        twitterItems.add(item);
                    }
                }
            }

            sortListItems(facebookItems);
            sortListItems(twitterItems);
        }

        facebookItems.add(0, facebookHeader);
        facebookItems.add(new ListItem(ProviderListAdapter.TYPE_ADD_CHANNELS, "facebook", null));
        twitterItems.add(0, twitterHeader);
        twitterItems.add(new ListItem(ProviderListAdapter.TYPE_ADD_CHANNELS, "twitter", null));
    }

    /**
     * Only provider rows count; a section holding just its header, hint and add button returns
     * false.
     */
    private boolean hasChannels(ArrayList<ListItem> list) {
        for (ListItem item : list) {
            if (item.type == ProviderListAdapter.TYPE_PROVIDER) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan matching a provider row's key to the provider's id; non-provider rows are
     * skipped.
     */
    private boolean doesListContainProvider(ArrayList<ListItem> list, ProviderData data) {
        for (ListItem item : list) {
            if (item.type == ProviderListAdapter.TYPE_PROVIDER && TextUtils.equals(item.key, data.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the receiver once and registers it on each call. On the refresh action it saves and
     * rebuilds at once if the dialog has focus; otherwise it only sets refreshPending, which
     * onWindowFocusChanged acts on when focus returns.
     */
    private void registerRefreshReceiver() {
        if (this.refreshReceiver == null) {
            this.refreshReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        if (TextUtils.equals("com.zentania.celebs.evt5", intent.getAction())) {
                            logMessage("Refresh providers received");
                            if (hasFocus()) {
                                saveAndRefreshList();
                            } else {
                                refreshPending = true;
                            }
                        }
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zentania.celebs.evt5");
        this.context.registerReceiver(this.refreshReceiver, filter);
    }

    /**
     * A failed unregister is logged, and the field is cleared either way, so the next show builds
     * a fresh receiver.
     */
    private void unregisterRefreshReceiver() {
        if (this.refreshReceiver != null) {
            try {
                this.context.unregisterReceiver(this.refreshReceiver);
            } catch (Exception e) {
                ExceptionHandler.logException(e);
            }
            this.refreshReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        shown = false;
        if (selectionListener != null) {
            selectionListener.onDismiss();
        }

        unregisterRefreshReceiver();

        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("com.zentania.celebs.evt5");
        context.sendBroadcast(intent);
    }

    @Override
    protected void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        logMessage("onWindowFocusChanged " + hasFocus);

        if (hasFocus && refreshPending) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    saveAndRefreshList();
                }
            });
        }
    }

    /**
     * Current checks are saved first because init(false, …) takes built-in checks only from Api
     * and custom rows from getCustomProviders; without the save, unsaved changes would be lost in
     * the rebuild.
     */
    private void saveAndRefreshList() {
        refreshPending = false;

        saveProviders();

        init(false, true);
    }

    /**
     * Reads the process-wide flag, true from the first show until onDestroy.
     */
    public static boolean isShown() {
        return shown;
    }

    //region Inner classes

    public interface ActionSelection {
        /**
         * Called from onDestroy with no arguments, so the listener cannot tell a save from a
         * cancel.
         */
        void onDismiss();
    }

    /**
     * Adapter with four row kinds keyed by ListItem.type; getView inflates a row only when there
     * is no recycled view, then binds it by type. Category rows are the pinned section headers for
     * PinnedSectionListView.
     */
    class ProviderListAdapter extends ArrayAdapter<ListItem> implements PinnedSectionListView.PinnedSectionListAdapter {

        /**
         * These constants are also the values stored in ListItem.type, and getViewTypeCount must
         * stay at their count.
         */
        private static final int TYPE_PROVIDER = 0;
        private static final int TYPE_CATEGORY = 1;
        private static final int TYPE_TEXT = 2;
        private static final int TYPE_ADD_CHANNELS = 3;

        /**
         * The theme wrapper passed in from init, used for inflating rows.
         */
        private Context context;

        public ProviderListAdapter(final List<ListItem> objects, Context context) {
            super(context, R.layout.provider_list_item, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View rowView = convertView;
            LayoutInflater inflater = null;
            // ListView hands back only recycled views of the same getItemViewType, so a reused
            // view already has the layout its type needs.
            if (rowView == null) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (type == TYPE_PROVIDER) {
                    rowView = createProviderViewItem(inflater, parent);
                } else if (type == TYPE_CATEGORY) {
                    rowView = createCategoryViewItem(inflater, parent);
                } else if (type == TYPE_TEXT) {
                    rowView = createTextViewItem(inflater, parent);
                } else if (type == TYPE_ADD_CHANNELS) {
                    rowView = createAddButtonViewItem(inflater, parent);
                }
            }

            if (type == TYPE_PROVIDER) {
                updateProviderViewItem(rowView, position);
            } else if (type == TYPE_CATEGORY) {
                updateCategoryViewItem(rowView, position);
            } else if (type == TYPE_TEXT) {
                updateTextViewItem(rowView, position);
            } else if (type == TYPE_ADD_CHANNELS) {
                updateAddBtnViewItem(rowView, position);
            }

            return rowView;
        }

        //region Provider list item

        private void updateProviderViewItem(View view, int position) {

            // Reads from the outer items list, the same list this adapter wraps, so it matches
            // getItem(position).
            final ListItem item = items.get(position);

            TextView textView = (TextView) view.findViewById(R.id.name);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.chk);
            // The checkbox tag carries the row's item, so the one listener set in
            // createProviderViewItem updates whichever item a recycled view now shows; the row's
            // tag holds the checkbox for the row click.
            checkBox.setTag(item);

            textView.setText(getItem(position).title);
            checkBox.setChecked(item.checked);

            view.setTag(checkBox);
        }

        private View createProviderViewItem(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.provider_list_item, parent, false);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.chk);
            // Checking writes the item and calls notifyDataSetChanged; unchecking only writes the
            // item.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListItem item = (ListItem) checkBox.getTag();
                    if (checkBox.isChecked()) {
                        item.checked = true;
                        notifyDataSetChanged();
                    } else {
                        item.checked = false;
                    }

                }
            });

            // A click anywhere on the row goes to the checkbox found in the row's tag;
            // performClick toggles the box before its own listener runs, so both paths update the
            // item the same way.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v.getTag();
                    checkBox.performClick();
                }
            });

            return view;
        }

        //endregion

        //region Category list item

        private void updateCategoryViewItem(View view, int position) {
            // toString returns the row's title.
            String item = getItem(position).toString();
            TextView textView = (TextView) view.findViewById(R.id.name);
            textView.setText(item);
        }

        private View createCategoryViewItem(LayoutInflater inflater, ViewGroup parent) {
            return inflater.inflate(R.layout.category_list_item, parent, false);
        }

        //endregion

        //region Text list item

        private void updateTextViewItem(View view, int position) {

            ListItem item = getItem(position);

            TextView name = (TextView) view.findViewById(R.id.name);
            // The title is read as HTML; rows that carry a url are wrapped in a blue font tag.
            Spanned text = Html.fromHtml(item.toString());
            if (item.url != null) {
                text = Html.fromHtml("<font color=\"#0000FF\">" + text + "</font>");
            }
            name.setText(text);
            // The tag lets the click listener in createTextViewItem find the row's url.
            name.setTag(item);
        }

        private View createTextViewItem(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.text_provider_list_item, parent, false);

            TextView name = (TextView) view.findViewById(R.id.name);
            // Opens the row's url in a viewing activity. NEW_TASK is needed because the start
            // comes from the dialog's application context rather than an activity; a failure such
            // as no handler is logged.
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ListItem item = (ListItem) view.getTag();
                    if (item.url != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            ProviderSelection.this.context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandler.logException(e);
                        }
                    }
                }
            });

            return view;
        }

        //endregion

        //region Add button list item

        private void updateAddBtnViewItem(View view, int position) {

            // The button label comes from the section key that the prepare methods gave the
            // add-button row; the tag lets the click listener use the same key.
            ListItem item = items.get(position);

            Button button = (Button) view.findViewById(R.id.btn_add);
            if (TextUtils.equals(item.key, "custom")) {
                button.setText(R.string.add_custom_channels);
            } else if (TextUtils.equals(item.key, "local")) {
                button.setText(R.string.add_local_channels);
            } else if (TextUtils.equals(item.key, "facebook")) {
                button.setText(R.string.add_fb_channels);
            } else if (TextUtils.equals(item.key, "twitter")) {
                button.setText(R.string.add_twitter_channels);
            }
            button.setTag(item);
        }

        private View createAddButtonViewItem(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.add_btn_list_item, parent, false);

            Button button = (Button) view.findViewById(R.id.btn_add);
            // Sends the click to the add flow matching the row key; an unknown key does nothing.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListItem item = (ListItem) v.getTag();
                    if (TextUtils.equals(item.key, "custom")) {
                        onAddCustomChannels();
                    } else if (TextUtils.equals(item.key, "local")) {
                        onAddLocalChannels();
                    } else if (TextUtils.equals(item.key, "facebook")) {
                        onAddFbPages();
                    } else if (TextUtils.equals(item.key, "twitter")) {
                        onAddTwitterUsers();
                    }
                }
            });

            return view;
        }

        //endregion

        @Override
        public int getItemViewType(int position) {
            // A null item falls back to the provider type.
            ListItem item = getItem(position);
            return item != null ? item.type : TYPE_PROVIDER;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of TYPE constants, since ListView requires every view type to
            // be below this count.
            return 4;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only category rows stay pinned at the top while scrolling.
            return viewType == TYPE_CATEGORY;
        }
    }

    /**
     * Model for every row kind. key identifies the row, custom separates added channels from
     * built-in ones, and data carries the provider for provider rows; equals compares keys only,
     * which every contains and indexOf on items relies on.
     */
    public static class ListItem {
        public boolean checked;
        public String key;
        public String title;
        public String url;
        public boolean custom;
        public ProviderData data;
        public int type;

        public ListItem(int type, String key, String title, String url) {
            this(type, key, title, url, false, null);
        }

        public ListItem(int type, String key, String title, String url, boolean custom, ProviderData data) {
            this.type = type;
            this.key = key;
            this.title = title;
            this.url = url;
            this.custom = custom;
            this.data = data;
        }

        public ListItem(int type, String key, String title) {
            this(type, key, title, null);
        }

        /**
         * The key doubles as the title, so header rows built this way have their visible text as
         * their key.
         */
        public ListItem(int type, String key) {
            this(type, key, key);
        }

        @Override
        public String toString() {
            return title;
        }

        @Override
        public boolean equals(Object o) {
            // Equal when keys match through TextUtils.equals, so two rows with null keys are also
            // equal; type, title and data are not compared.
            return TextUtils.equals(((ListItem) o).key, key);
        }
    }

    //endregion

}
