/*
 * Shows a searchable list of feed results in which the user ticks feeds to add, then reports the
 * picks when the dialog closes. Subclasses supply the search, its cancellation, the title and
 * article loading. The constructor wires the search box so that the IME search action or Enter
 * starts runSearchRequest behind a loading dialog, and every result list ends in
 * showSearchResults. Ticking a row opens a FeedPreviewDialog, and approval stores the feed:
 * results whose link matches a built-in provider go into selectedProviders, others become custom
 * providers keyed by a link hash. On dismissal both maps are handed to the ActionSelection
 * listener.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.palette.graphics.Palette;

import com.amulyakhare.textdrawable.TextDrawable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.zentania.celebs.R;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.PinnedSectionListView;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.consts.Colors;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseSearchDialog extends BaseAlertDialog {

	/**
	 * Shared by all rows; updateFeedViewItem resets its width, height and text color before each
	 * build, so between calls it holds the last row's settings.
	 */
	private final TextDrawable.IBuilder placeholderBuilder;
	/**
	 * Set in a field initialiser, which runs after the superclass constructor and before this
	 * constructor's body, so it is ready when the body uses it.
	 */
	private ApplicationContext appContext = getContext();
    /**
     * Built-in providers currently picked, keyed by provider id; it starts as a copy of
     * appProviders, so the caller's map is not changed.
     */
    private Map<String, ProviderData> selectedProviders;


	/**
	 * Built-in providers keyed by RSS URL, used to tell whether a result is a built-in feed;
	 * getFixedProviderByUrl handles trailing slashes when matching.
	 */
	private Map<String, ProviderData> providersByUrl;
	private ActionSelection        selectionListener;

	EditText searchInput;
    private ListView resultsList;
	private ProgressDialog progressDialog;
    /**
     * Custom feeds currently picked, keyed by the link-hash id from getProviderId; it is a copy of
     * the constructor argument, and each change is also pushed to Api as it happens.
     */
    private Map<String, ProviderData> customProviders;

    /**
     * Callback each search path uses to hand a list to showSearchResults; a null or empty list
     * shows the no-results view.
     */
    public abstract interface OnSearchFinishedListener {
		void onSearchFinished(List<? extends SearchResult> results);
	}

	/**
	 * Hook run at the end of this constructor; the default does nothing. Because it runs inside
	 * the superclass constructor, a subclass's own fields are not yet initialised when it is
	 * called.
	 */
	protected void fetchInitialResults(OnSearchFinishedListener finishedListener){

	}

	public BaseSearchDialog(Activity activity, Map<String, ProviderData> appProviders, Map<String, ProviderData> customProviders) {
		super(activity, R.layout.rss_search_dlg);

		final Api            api       = Api.getInstance(appContext);
		
		resultsList = (ListView) findViewById(R.id.listView);
		searchInput = (EditText) findViewById(R.id.searchView);
		// The adapter starts empty and is kept for the dialog's life; showSearchResults clears and
		// refills it rather than replacing it.
		resultsList.setAdapter(new FeedsAdapter(new ArrayList<ListItem>(), getContextThemeWrapper()));
		resultsList.setVerticalFadingEdgeEnabled(false);
		setImeVisibility(true, searchInput);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// The search action is consumed even when the text is blank or there is no
				// network; in those cases nothing is started.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (Utils.isNetworkAvailable(appContext)) {
						if(!TextUtils.isEmpty(searchInput.getText().toString().trim())) {
							// The previous loading dialog is replaced and the running request
							// cancelled before the new request starts. The loading dialog's
							// dismiss listener also cancels the running request.
							showLoadingDialog();

							setImeVisibility(false, searchInput);
							//change focus from edit text to list view
							resultsList.requestFocus();
							cancelCurrentSearchRequest();
							runSearchRequest(new OnSearchFinishedListener() {
								@Override
								public void onSearchFinished(List<? extends SearchResult> results) {
									showSearchResults(results);
								}
							});
						}

					} else {
						Toast.makeText(appContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
					}
					return true;
				}
				return false;
			}
		});
		searchInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter is turned into the search action on key up only, so one press starts one
				// search; key down falls through and returns false.
				if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
					if(event.getAction() == KeyEvent.ACTION_UP){
						searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

						return true;
					}
				}
				return false;
			}
		});


		// Asks for the keyboard at once, as well as through the request setImeVisibility posted
		// above.
		InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchInput,0);

		findViewById(R.id.noResults).setVisibility(View.GONE);

		this.selectedProviders = new HashMap<>();
		// Copies appProviders, so ticking feeds here leaves the caller's map untouched until
		// onDismiss hands this copy back.
		this.selectedProviders = new HashMap<>(appProviders);

		providersByUrl = new HashMap<>();
		// Each built-in id goes through api.getProviderId before lookup in
		// Providers.providersByKey, and the provider found is indexed by its rssUrl; a later
		// provider with the same URL replaces an earlier one.
		for (String id : Providers.providerIds) {
            ProviderData data = Providers.providersByKey.get(api.getProviderId(id));
            providersByUrl.put(data.rssUrl, data);
		}

        this.customProviders = new HashMap<>(customProviders);

		// Rectangular text placeholder with 15 dp text; its size and colors are set for each row.
		placeholderBuilder = TextDrawable.builder().beginConfig().fontSize((int) Utils.convertDpToPx(15, appContext)).endConfig().rect();

		// Runs last, once the list, adapter and maps above exist, because its listener ends in
		// showSearchResults.
		fetchInitialResults(new OnSearchFinishedListener() {
			@Override
			public void onSearchFinished(List<? extends SearchResult> results) {
				showSearchResults(results);
			}
		});
	}

	/**
	 * Custom feed id is the decimal String.hashCode of the result's link, so the same link always
	 * gives the same id. A null link throws here.
	 */
	protected String getProviderId(SearchResult result) {
		return String.valueOf(result.link.hashCode());
	}



	/**
	 * Must start a search for the current text and pass its results to the listener; it is called
	 * from the IME action right after cancelCurrentSearchRequest.
	 */
	protected abstract void runSearchRequest(OnSearchFinishedListener finishedListener);
	/**
	 * Called before each new search, whenever a loading dialog is dismissed, and when this dialog
	 * closes, so it can be called with no request running.
	 */
	protected abstract void cancelCurrentSearchRequest();
	protected abstract int getDialogTitle();


	/**
	 * Dismisses the loading dialog first, which through its listener also calls
	 * cancelCurrentSearchRequest. Null or empty results leave the list empty and show the
	 * noResults view; otherwise each result becomes a ListItem titled by result.title and the list
	 * scrolls to the top.
	 */
	private void showSearchResults(List<? extends SearchResult> results) {
		hideLoadingDialog();
		FeedsAdapter adapter = (FeedsAdapter) resultsList.getAdapter();
		adapter.clear();

		if (results != null && results.size() > 0) {

			for (SearchResult result : results) {
				adapter.add(new ListItem(result.title, result));
			}

			findViewById(R.id.noResults).setVisibility(View.GONE);
			resultsList.setSelectionFromTop(0, 0);
		} else {
			findViewById(R.id.noResults).setVisibility(View.VISIBLE);
		}
		resultsList.setSelectionAfterHeaderView();
	}

	/**
	 * visible true shows the soft keyboard on the next pass of the view's message queue; false
	 * hides it at once.
	 */
	private void setImeVisibility(boolean visible ,final View view) {
		Runnable showIME = new Runnable() {

			public void run() {

				InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.showSoftInput(searchInput, 0);
			}
		};

		if (visible) {
			view.post(showIME);
		} else {
			view.removeCallbacks(showIME);
			// Also, for good measure, just to make sure that it gets hidden, I will hide it now
			InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		}
	}


	/**
	 * Keeps one loading dialog at a time: an earlier one is dismissed, which also cancels the
	 * running request through its listener, before a new one is shown.
	 */
	private void showLoadingDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(appContext.getString(R.string.searching_sources));
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				logMessage("dismissed");
				cancelCurrentSearchRequest();
			}
		});
		progressDialog.showDlg();
	}

	/**
	 * Clearing the field after dismiss stops the same dialog from being dismissed again here or in
	 * showLoadingDialog.
	 */
	private void hideLoadingDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}


	/**
	 * Row model for FeedsAdapter. The payload holds the SearchResult that the row code casts back,
	 * and toString returns the title for any code that shows the item as text.
	 */
	public static class ListItem {
		public String title;         //outputted on the list item.
		public Object payload;       //user object.

		public ListItem(String title, Object payload) {
			this.title = title;
			this.payload = payload;
		}

		@Override
		public String toString() {
			return title;
		}
	}

    /**
     * Every dismissal, including one through the positive button whose own handler is empty, ends
     * in onFinishedSelecting(true), so on this path the listener receives canceled as false.
     */
    @Override
    protected AlertDialog.Builder buildDialog() {
	    AlertDialog.Builder result = super.buildDialog();
	    result.setTitle(getDialogTitle())
                .setPositiveButton(appContext.getString(R.string.approve).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int id) {

                    }
                })
	            .setOnDismissListener(new DialogInterface.OnDismissListener() {
		            @Override
		            public void onDismiss(DialogInterface dialog) {
			            onFinishedSelecting(true);
		            }
	            });

	    return result;
    }

	@Override
	protected void onShowDialogCalled() {
		super.onShowDialogCalled();
	}

	/**
	 * Stops the search and every image load tagged picasso_search in updateFeedViewItem, then
	 * hands both maps to selectionListener. That call has no null check, so setOnSelectionListener
	 * must be called before the dialog can be dismissed. confirmed is inverted into the canceled
	 * flag.
	 */
	void onFinishedSelecting(boolean confirmed) {
		cancelCurrentSearchRequest();
		Picasso.get().cancelTag("picasso_search");

		selectionListener.onDismiss(!confirmed, selectedProviders, customProviders);
	}

	public void setOnSelectionListener(ActionSelection listener) {
		selectionListener = listener;
	}

	/**
	 * Adapter for result rows with one view type and no pinned sections. Each row is inflated once
	 * by createProviderViewItem and rebound by updateFeedViewItem on every getView.
	 */
	class FeedsAdapter extends ArrayAdapter<ListItem> implements PinnedSectionListView.PinnedSectionListAdapter {

		private Context context;

		public FeedsAdapter(List<ListItem> objects, Context context) {
			super(context, R.layout.provider_list_item, objects);
			this.context = context;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return false;
		}

		@Override
		public int getItemViewType(int position) {
			return 0; //this adapter is filled with normal elements.
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			// Only type 0 exists, so a null convertView is always inflated and every view is then
			// rebound.
			final int type = this.getItemViewType(position);
			View view = convertView;

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				switch (type) {
					case 0:
						view = createProviderViewItem(inflater, parent);
						break;
				}
			}

			//update the view.
			switch (type) {
				case 0:
					updateFeedViewItem(view, position);
					break;
			}
			return view;
		}


		/**
		 * Rebinds a possibly recycled row. The check mark is tagged with the current item so the
		 * click listener, created once per row, acts on the right result. Its visibility comes
		 * from isSelected, not from the view's old state.
		 */
		private void updateFeedViewItem(View itemView, int position) {
			ListItem item   = getItem(position);
			SearchResult result = (SearchResult) item.payload;
			TextView    title       = (TextView) itemView.findViewById(R.id.name);
			TextView subText = (TextView) itemView.findViewById(R.id.sub_title);
			View  chk         = itemView.findViewById(R.id.chk);
			chk.setTag(item);        //append the tag on the chkbox.
			title.setText(item.title);

			// The subtitle shows the result's description as text.
			if(!TextUtils.isEmpty(result.description)){
				subText.setText(result.description);
				subText.setVisibility(View.VISIBLE);

			}else{
				subText.setVisibility(View.GONE);
			}


			boolean selected = isSelected((SearchResult) item.payload);
			if (selected) {
				chk.setVisibility(View.VISIBLE);
			} else {
				chk.setVisibility(View.GONE);
			}

			// Cancels any image request left over from the row's previous item before the
			// placeholder is drawn, so an old image cannot land on this row.
			Picasso.get().cancelRequest((ImageView) itemView.findViewById(com.facebook.R.id.image));

			ImageView iv = (ImageView) itemView.findViewById(com.facebook.R.id.image);

			// The placeholder color comes from the title, and the Swatch picks a body text color
			// readable on that color. The tile is then sized to the image view's layout and shows
			// up to four uppercase initials of the title.
			int color = Colors.colorGenerator.getColor(result.title);
			Palette.Swatch sw = new Palette.Swatch(color, 10);

			((TextDrawable.IConfigBuilder) placeholderBuilder).width(iv.getLayoutParams().width)
					.height(iv.getLayoutParams().height)
					.textColor(sw.getBodyTextColor());
			TextDrawable placeholder = placeholderBuilder.build(Utils.getInitials(result.title, 4).toUpperCase(), color);
			iv.setImageDrawable(placeholder);

			// Rows without an image keep only the placeholder. Otherwise Picasso loads the image
			// fitted and center-cropped, shows the placeholder meanwhile, and tags the request so
			// onFinishedSelecting can cancel it.
			if (result.image != null) {
				iv.setVisibility(View.VISIBLE);
				//load and draw image.
				RequestCreator rc =  Picasso.get().load(result.image).tag("picasso_search").fit().centerCrop();
				rc.placeholder(iv.getDrawable());
				Picasso.get().cancelRequest(iv);

				rc.into(iv);
			}

			itemView.setTag(chk);    //save the chk on the view.
		}

		private void onUserConfirmedRssFeed(ListItem item) {
			addFeed((SearchResult) item.payload);
		}


		/**
		 * Inflates a row and attaches its click listener once. The listener reads the current item
		 * from the check mark's tag, so a recycled row acts on whichever item was last bound to
		 * it.
		 */
		private View createProviderViewItem(LayoutInflater inflater, final ViewGroup parent) {
			final View itemView = inflater.inflate(R.layout.rss_feed_details_list_item, parent, false);
			final View chk      = itemView.findViewById(R.id.chk);    //show the selection check box.

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setImeVisibility(false, searchInput);
					final ListItem item = (ListItem) chk.getTag();
					//toggle selection
					chk.setVisibility(chk.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
					// The check mark's visibility is the selection state. Showing it opens the
					// preview, and the feed is added only if the preview is approved; hiding it
					// removes the feed at once.
					if (chk.getVisibility() == View.VISIBLE) {
						// The preview gets the same ProviderData that addFeed will store, built-in
						// or generated, and loads articles through the subclass's loadArticles.
						final FeedPreviewDialog dialog = new FeedPreviewDialog(BaseSearchDialog.this.getActivity(), getProviderData((SearchResult) item.payload), new FeedPreviewDialog.ArticleFetcher() {
							@Override
							public void fetchArticles(ProviderData provider, FeedPreviewDialog.OnCompleteListener finished) {
								loadArticles(provider, finished);
							}
						});
						dialog.showDlg();
						dialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								// 1 means the user approved the previewed feed
								if (dialog.getResult() == 1) {
									onUserConfirmedRssFeed(item);
								} else {
									// Any other preview result undoes the tick without touching
									// either map.
									chk.setVisibility(View.GONE);
								}

							}
						});
					} else {

						removeFeed((SearchResult) item.payload);
					}
				}
			});

			return itemView;

		}

		/**
		 * A result whose link matches a built-in provider is removed from selectedProviders by
		 * that provider's id. Any other result is treated as custom: it is removed by its
		 * link-hash id and also removed from Api storage.
		 */
		private void removeFeed(SearchResult data) {
			ProviderData fixedProviderSrc = getFixedProviderByUrl(data.link);
			if (fixedProviderSrc != null) {
				selectedProviders.remove(fixedProviderSrc.id);
			} else {     //its a custom provider (else).
				ProviderData provider = getProviderData(data);
                customProviders.remove(provider.id);
				Api.getInstance(appContext).removeCustomProvider(provider);
			}
		}

		/**
		 * Providers not flagged isCustom go into selectedProviders. Custom ones go into
		 * customProviders and are saved through Api.
		 */
		private void addFeed(SearchResult searchResult) {
			ProviderData provider = getProviderData(searchResult);
			if (provider != null)
				if (!provider.isCustom)
					selectedProviders.put(provider.id, provider);
				else {
                    customProviders.put(provider.id, provider);
					Api.getInstance(appContext).addCustomProvider(provider);
				}
		}

		/**
		 * Uses the same built-in-or-custom split as removeFeed, so a row's check mark reflects the
		 * map its feed would be stored in.
		 */
		private boolean isSelected(SearchResult data) {
			ProviderData fixedProviderSrc = getFixedProviderByUrl(data.link);
			if (fixedProviderSrc != null) {
				return selectedProviders.containsKey(fixedProviderSrc.id);
			} else {
				return (customProviders.containsKey(getProviderId(data)));
			}
		}

	}

	/**
	 * Ignores one trailing slash. A link ending in rss/ is first looked up ending in rss, then
	 * with the slash put back, so a stored URL matches with or without it. Returns null when
	 * neither form is a built-in provider.
	 */
	private ProviderData getFixedProviderByUrl(String url) {
	    if(url != null){
	        if(url.endsWith("/")){
	            url = url.substring(0, url.length() - 1);
            }
        }

		if (providersByUrl.containsKey(url)) {
			return providersByUrl.get(url);
		} else {
			return providersByUrl.get(url + "/");
		}
	}

	/**
	 * Returns the built-in provider when the link matches one. Otherwise it builds a custom
	 * provider whose id and channelId are the link hash, with the result's image, link and title,
	 * filed under the additional channels category. A new object is built on each call, so two
	 * calls for one link give equal ids but different objects.
	 */
	ProviderData getProviderData(SearchResult data) {
        String id = getProviderId(data);
        ProviderData provider = getFixedProviderByUrl(data.link);

        if (provider == null) {
            provider = generateProvider();
            provider.id = id;
            provider.channelId = id;
            provider.isCustom = true;
            provider.image = data.image;
            provider.rssUrl = data.link;
            provider.setCategory(R.string.additional_channels);
            provider.setProviderName(data.title);
        }

        return provider;
	}

    /**
     * Creates the empty provider that getProviderData fills in for custom feeds.
     */
    ProviderData generateProvider() {
        return new ProviderData();
    }


	/**
	 * Supplies articles to FeedPreviewDialog for the previewed provider; the preview's
	 * OnCompleteListener is passed through unchanged.
	 */
	protected abstract void loadArticles(ProviderData provider, FeedPreviewDialog.OnCompleteListener finalListener);

	/**
	 * Receives the outcome on dismissal; the two maps are this dialog's own copies, updated by the
	 * user's picks.
	 */
	public static interface ActionSelection {
		void onDismiss(boolean canceled, Map<String, ProviderData> selectedAppProviders, Map<String, ProviderData> customProviders);
	}

}
