/*
 * Binds a list of articles to list rows, choosing one of four row layouts for each article: plain
 * text, image, Facebook post or Twitter post. getView inflates a row or reuses a recycled one,
 * compares the row's tags (the article last bound, its image URL and the orientation) with the new
 * article, and rebinds only what changed. It also cancels stale image loads on recycled rows.
 * update fills the type-specific parts through one of four helpers, then the shared date,
 * provider, arrow and unread marker. Image loads go through Picasso, and success or failure is
 * recorded in the url_tag so that a later bind can skip or retry the load.
 */
package com.zentania.newsflash.common;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.palette.graphics.Palette;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.zentania.celebs.R;
import com.zentania.newsflash.common.consts.Colors;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.FbArticle;
import com.zentania.newsflash.common.datasets.TwitterArticle;
import com.zentania.newsflash.common.views.ExtendedImageView;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ArticleListAdapter extends ArrayAdapter<Article> {

	/**
	 * Called from getView each time a row is handed to the list, including when the row needed no
	 * rebinding.
	 */
	public interface EventListener {
		public void onItemVisible(int position, Article article);
	}

	private Context context;
	private List<Article> articles;
	/**
	 * Caches the placeholder drawable id found for each channel, where -1 marks a channel with no
	 * matching drawable, so the reflective lookup in getPlaceholderId runs at most once per
	 * channel.
	 */
	private HashMap<String, Integer> placeholderIds;
	private EventListener listener;
	/**
	 * Static, so every adapter shares it, and each constructor resets it to 600 dp converted to
	 * pixels.
	 */
	private static int maxImageHeight;
	/**
	 * Starts false, so rows without a social type use the text layout until
	 * setShouldShowImages(true).
	 */
	private boolean shouldShowImages;
	/**
	 * Stored on each bound row under orientation_tag; a mismatch after rotation forces a full
	 * rebind.
	 */
	private int orientation;

	public ArticleListAdapter(List<Article> articles, EventListener listener, Context context, int orientation) {
		super(context, R.layout.article_list_item, articles);
		this.articles = articles;
		this.listener = listener;
		this.context = context;
		placeholderIds = new HashMap<String, Integer>();
		maxImageHeight = (int) Utils.convertDpToPx(600, ApplicationContext.get(this.context));
		setOrientation(orientation);
	}

	@Override
	public int getViewTypeCount() {
		// Must match the range 0 to 3 that getItemViewType returns, so the list recycles rows only
		// among views of the same layout.
		return 4;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Article article = articles.get(position);
		boolean viewInitialized = false;

		if (convertView == null) {
      convertView = generateArticleItemView(position);
      viewInitialized = true;
    }
    // This should be after the if block because the convertView might have been assigned in the block above

    if (viewInitialized || shouldUpdateView(convertView, article)) {
			// If the view is being reused, cancel any pending image load requests
			if (!viewInitialized) {
				// A recycled row may still have Picasso loads pending for its previous article;
				// cancelling them keeps a late result from landing in this row.
				if (this.getItemViewType(position) == 1) {
					ImageView iv = ((ImageView) convertView.findViewById(R.id.image));
					Picasso.get().cancelRequest(iv);
				} else if (this.getItemViewType(position) == 2 || this.getItemViewType(position) == 3) {
					ImageView iv = ((ImageView) convertView.findViewById(R.id.image));
					Picasso.get().cancelRequest(iv);
					iv = ((ImageView) convertView.findViewById(R.id.profile_pic));
					Picasso.get().cancelRequest(iv);
				}
			}

      // Every inflated layout is cast to ArticleCardViewItem here, so each layout's root must be
      // that class.
      ArticleCardViewItem item = (ArticleCardViewItem) convertView;
      // forceUpdate is true when the row last showed a different article, which makes the image
      // helpers reload without comparing URLs.
      update(article, item, position, shouldForceUpdate(convertView, article));
    }

		if (listener != null) {
			listener.onItemVisible(position, article);
		}

		return convertView;
	}

	/**
	 * Returns true for a fresh row (no article tag) or a row that last showed another articleId.
	 */
	private boolean shouldForceUpdate(View view, Article article) {
		Article previousArticle = (Article) view.getTag();
		return previousArticle == null || !TextUtils.equals(previousArticle.articleId, article.articleId);
	}

  /**
   * The marker is shown for unread articles, so a marker still shown for an article now marked
   * read means the row is stale. The null check comes first, so the orientation tag is unboxed
   * only on rows that update has already tagged.
   */
  private boolean shouldUpdateView(View view, Article article) {
    Article previousArticle = (Article) view.getTag();
    return  previousArticle == null ||
            ((ArticleCardViewItem) view).isMarkerShown() == article.read ||
            !TextUtils.equals(previousArticle.articleId, article.articleId) || 
						((Integer) view.getTag(R.id.orientation_tag)).intValue() != orientation;
  }

  /**
   * The url_tag is set only when a load succeeds and is cleared on error or when the image is
   * hidden, so a failed or hidden image is loaded again on the next bind.
   */
  private boolean shouldUpdateImage(ArticleCardViewItem item, ImageView view, Article article) {
    Article previousArticle = (Article) item.getTag();
    String previousUrl = (String) view.getTag(R.id.url_tag);
    return  previousArticle == null ||
            previousUrl == null ||
            !TextUtils.equals(previousUrl, article.imageUrl) || 
						((Integer) item.getTag(R.id.orientation_tag)).intValue() != orientation;
  }

	/**
	 * Tags are written last so that the should* checks on the next getView compare against this
	 * bind.
	 */
	public void update(Article article, ArticleCardViewItem item, int position, boolean forceUpdate) {
		switch (getItemViewType(position)) {
		case 0:
			updateTextArticle(article, item);
			break;
		case 1:
			updateImageArticle(article, item, forceUpdate);
			break;
		case 2:
			updateFBArticle(article, item, forceUpdate);
			break;
		case 3:
			updateTwitterArticle(article, item, forceUpdate);
		}
		
		// With a date of zero or less the date text is not touched, so a recycled row keeps the
		// date of its previous article.
		if (article.date > 0) {
			Date date = new Date(article.date);
			SharedAppUtils utils = SharedAppUtils.get();
			DateFormat df = utils.getDateInstance();
			DateFormat tf = utils.getTimeInstance();

			TextView dateTV = (TextView) item.findViewById(R.id.date);
			// Builds the date, a separator, then the time in bold, for example "3/4/21 | <b>9:15
			// AM</b>" in a US locale.
			dateTV.setText(Html.fromHtml(df.format(date) + " | <b>" + tf.format(date) + "</b>"));
		}

		TextView provider = (TextView) item.findViewById(R.id.provider);
		// Not every layout has a provider view, hence the null check.
		if (provider != null) {
			if (article.providerName != null && article.providerName.length() > 0) {
				provider.setText(article.providerName);
				provider.setVisibility(View.VISIBLE);
			} else {
				provider.setVisibility(View.GONE);
			}
		}

		// Arrow
		if (!TextUtils.isEmpty(article.link)) {
			item.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
		} else {
			item.findViewById(R.id.arrow).setVisibility(View.GONE);
		}

		// Marker
		item.showMarker(article.read ? false : true);
		item.setTag(article);
		item.setTag(R.id.orientation_tag, orientation);
	}

	private void updateTextArticle(Article article, ArticleCardViewItem item) {
		TextView title = (TextView) item.findViewById(R.id.title);
		title.setText(article.title);
	}

	/**
	 * The provider label and image shadows stay off until the image arrives; if no placeholder
	 * drawable exists, the banner shows the provider name over a provider colour in the meantime.
	 */
	private void updateImageArticle(final Article article, final ArticleCardViewItem item, boolean forceUpdate) {
		TextView title = (TextView) item.findViewById(R.id.title);
		title.setText(article.title);
		item.findViewById(R.id.provider).setVisibility(View.GONE);
		final RequestCreator creator = Picasso.get().load(article.imageUrl).tag("picasso").fit().centerCrop();
		final ExtendedImageView imageView = (ExtendedImageView) item.findViewById(R.id.image);
		imageView.enableTopShadow(false);
		imageView.enableBottomShadow(false);
		final TextView banner = (TextView) item.findViewById(R.id.provider_banner);
		final View actionButton = item.findViewById(R.id.mainImageActionBtn);
		if (article.isVideo) {
			actionButton.setVisibility(View.VISIBLE);
		} else {
			actionButton.setVisibility(View.GONE);
		}
		Picasso.get().cancelRequest(imageView);
		// The load is skipped when the same URL already loaded in this orientation, which avoids
		// flicker on a plain rebind.
		if (forceUpdate || shouldUpdateImage(item, imageView, article)) {
			prepareImagePlaceholder(article, creator, banner, imageView);
			creator.into(imageView, new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {
					// Once the image is shown it replaces the banner, so the provider label and
					// shadows appear.
					item.findViewById(R.id.provider).setVisibility(View.VISIBLE);
					imageView.setTag(R.id.url_tag, article.imageUrl);
					imageView.enableTopShadow(true);
					imageView.enableBottomShadow(true);
					banner.setVisibility(View.GONE);
				}

				@Override
				public void onError(Exception e) {
					imageView.setTag(R.id.url_tag, null);
				}
			});
		}
	}

	/**
	 * Fills a Facebook row: the story text, an optional sub-title, the message, the profile
	 * picture, the attachment image sized from its stored dimensions, and the attachment text
	 * block.
	 */
	private void updateFBArticle(final Article article, final ArticleCardViewItem item, boolean forceUpdate) {
		final FbArticle fbArticle = (FbArticle) article;

		final TextView title = (TextView) item.findViewById(R.id.story);
		// An empty title falls back to the provider name.
		if (!TextUtils.isEmpty(article.title)) {
			title.setText(article.title);
		} else {
			title.setText(article.providerName);
		}

		TextView subTitle = (TextView) item.findViewById(R.id.sub_title);
		// The sub-title shows the provider only for profileType 2, and only when the story line is
		// not already showing that same name.
		if (fbArticle.profileType == 2 && !TextUtils.equals(fbArticle.providerName, title.getText())) {
			subTitle.setText(fbArticle.providerName);
			subTitle.setVisibility(View.VISIBLE);
		} else {
			subTitle.setVisibility(View.GONE);
		}

		TextView message = (TextView) item.findViewById(R.id.message);
		if (!TextUtils.isEmpty(fbArticle.content)) {
			message.setText(fbArticle.content);
			message.setVisibility(View.VISIBLE);
		} else {
			message.setVisibility(View.GONE);
		}

		ImageView profilePic = (ImageView) item.findViewById(R.id.profile_pic);
		Picasso.get().cancelRequest(profilePic);
		// The profile picture is reloaded on every bind, with no URL check.
		Picasso.get().load(fbArticle.profilePic).tag("picasso").fit().centerCrop().into(profilePic);
		final View imageContainer = item.findViewById(R.id.image_container);
		final ExtendedImageView image = (ExtendedImageView) item.findViewById(R.id.image);

		// Clearing the url_tag here makes the image load again once images are enabled or a URL
		// appears.
		if (TextUtils.isEmpty(article.imageUrl) || !shouldShowImages) {
			image.setTag(R.id.url_tag, null);
			imageContainer.setVisibility(View.GONE);
		} else if (forceUpdate || shouldUpdateImage(item, image, article)) {
			// Drops the size listener left by an earlier bind, so it cannot resize this row for
			// the old article.
			image.setOnSizeChangedListener(null);
			imageContainer.setVisibility(View.VISIBLE);

			// The image is sized only when its dimensions are known
			if (fbArticle.imageHeight != 0 && fbArticle.imageWidth != 0) {
				// With no width yet, the whole row is hidden until onSizeChanged sizes the image,
				// so the row does not first appear at the wrong height.
				if (image.getWidth() != 0) { // width is already known
					updateFBImageView(image.getWidth(), fbArticle, image, item);
				} else {
					item.setVisibility(View.INVISIBLE);
				}

				// The listener stays attached, so each later size change recomputes the height and
				// reloads the image.
				image.setOnSizeChangedListener(new ExtendedImageView.OnSizeChangedListener() {

					@Override
					public void onSizeChanged(int w, int h, int oldW, int oldH) {
						// A zero new width falls back to the old width, so the image is not
						// resized to nothing.
						if (w > 0) {
							updateFBImageView(w, fbArticle, image, item);
						} else {
							updateFBImageView(oldW, fbArticle, image, item);
						}
						item.setVisibility(View.VISIBLE);
					}
				});
			} else {
				loadUnsizedImage(fbArticle.imageUrl, image);
			}
		}

		((ImageView) item.findViewById(R.id.social_logo)).setImageResource(com.zentania.newsflash.R.drawable.ic_facebook);
		// Becomes true when the attachment has a title or text; this controls the text block, the
		// triangle and the border.
		boolean shouldShow = false;
		TextView attachmentTitle = (TextView) item.findViewById(R.id.title);
		if (!TextUtils.isEmpty(fbArticle.attachmentTitle)) {
			attachmentTitle.setText(fbArticle.attachmentTitle);
			attachmentTitle.setVisibility(View.VISIBLE);
			shouldShow = true;
		} else {
			attachmentTitle.setVisibility(View.GONE);
		}

		TextView description = (TextView) item.findViewById(R.id.description);
		if (!TextUtils.isEmpty(fbArticle.attachmentText)) {
			description.setText(fbArticle.attachmentText);
			description.setVisibility(View.VISIBLE);
			shouldShow = true;
		} else {
			description.setVisibility(View.GONE);
		}

		TextView sourcenameTv = (TextView) item.findViewById(R.id.attachmentSourceName);
		// The source name appears only with attachment text, never on its own.
		if (shouldShow && fbArticle.attachmentSourceName != null) {
			sourcenameTv.setText(fbArticle.attachmentSourceName);
			sourcenameTv.setVisibility(View.VISIBLE);
		} else {
			sourcenameTv.setVisibility(View.GONE);
		}

		View actionButton = item.findViewById(R.id.mainImageActionBtn);
		// The play button needs a visible image and a post type of "video".
		if (imageContainer.getVisibility() == View.VISIBLE && TextUtils.equals(fbArticle.postType, "video")) {
			actionButton.setVisibility(View.VISIBLE);
		} else {
			actionButton.setVisibility(View.GONE);
		}

		if (shouldShow) {
			item.findViewById(R.id.img_txt_container).setVisibility(View.VISIBLE);
			item.findViewById(R.id.triangle).setVisibility(View.VISIBLE);
			item.findViewById(R.id.img_bottom_border).setVisibility(View.VISIBLE);
		} else {
			item.findViewById(R.id.img_txt_container).setVisibility(View.GONE);
			item.findViewById(R.id.triangle).setVisibility(View.GONE);
			item.findViewById(R.id.img_bottom_border).setVisibility(View.GONE);
		}

		item.findViewById(R.id.img_txt_container).setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    // The attachment container stays visible if either the text block or the image container is
    // showing.
    item.findViewById(R.id.attachmentContainer).setVisibility(shouldShow || imageContainer.getVisibility() != View.GONE ? View.VISIBLE : View.GONE);

	}

	/**
	 * Mirrors updateFBArticle for tweets. The screen name and caption get an "@" prefix, the title
	 * view is always hidden, and the size listener passes the new width as it is, with no fallback
	 * to the old width.
	 */
	private void updateTwitterArticle(final Article article, final ArticleCardViewItem item, boolean forceUpdate) {
		final TwitterArticle twitterArticle = (TwitterArticle) article;

		final TextView title = (TextView) item.findViewById(R.id.story);
		if (!TextUtils.isEmpty(article.title)) {
			title.setText(article.title);
		} else {
			title.setText(article.providerName);
		}

		item.findViewById(R.id.title).setVisibility(View.GONE);

		TextView subTitle = (TextView) item.findViewById(R.id.sub_title);
		if (!TextUtils.isEmpty(twitterArticle.screenName)) {
			subTitle.setText("@" + twitterArticle.screenName);
			subTitle.setVisibility(View.VISIBLE);
		} else {
			subTitle.setVisibility(View.GONE);
		}

		TextView message = (TextView) item.findViewById(R.id.message);
		if (!TextUtils.isEmpty(twitterArticle.content)) {
			message.setText(twitterArticle.content);
			message.setVisibility(View.VISIBLE);
		} else {
			message.setVisibility(View.GONE);
		}

		ImageView profilePic = (ImageView) item.findViewById(R.id.profile_pic);
		Picasso.get().cancelRequest(profilePic);
		Picasso.get().load(twitterArticle.profilePic).tag("picasso").fit().centerCrop().into(profilePic);
		final View imageContainer = item.findViewById(R.id.image_container);
		final ExtendedImageView image = (ExtendedImageView) item.findViewById(R.id.image);

		if (TextUtils.isEmpty(article.imageUrl) || !shouldShowImages) {
			image.setTag(R.id.url_tag, null);
			imageContainer.setVisibility(View.GONE);
		} else if (forceUpdate || shouldUpdateImage(item, image, article)) {
			image.setOnSizeChangedListener(null);
			imageContainer.setVisibility(View.VISIBLE);

			// The image is sized only when its dimensions are known
			if (twitterArticle.imageHeight != 0 && twitterArticle.imageWidth != 0) {
				if (image.getWidth() != 0) { // width is already known
					updateTwitterImageView(image.getWidth(), twitterArticle, image, item);
				} else {
					item.setVisibility(View.INVISIBLE);
				}

				image.setOnSizeChangedListener(new ExtendedImageView.OnSizeChangedListener() {

					@Override
					public void onSizeChanged(int w, int h, int oldW, int oldH) {
						updateTwitterImageView(w, twitterArticle, image, item);
						item.setVisibility(View.VISIBLE);
					}
				});
			} else {
				loadUnsizedImage(twitterArticle.imageUrl, image);
			}
		}

		((ImageView) item.findViewById(R.id.social_logo)).setImageResource(com.zentania.newsflash.R.drawable.ic_twitter);
		boolean shouldShow = false;

		TextView description = (TextView) item.findViewById(R.id.description);
		if (!TextUtils.isEmpty(twitterArticle.body)) {
			description.setText(twitterArticle.body);
			description.setVisibility(View.VISIBLE);
			shouldShow = true;
		} else {
			description.setVisibility(View.GONE);
		}

		TextView sourcenameTv = (TextView) item.findViewById(R.id.attachmentSourceName);
		if (shouldShow && twitterArticle.caption != null) {
			sourcenameTv.setText("@" + twitterArticle.caption);
			sourcenameTv.setVisibility(View.VISIBLE);
		} else {
			sourcenameTv.setVisibility(View.GONE);
		}

		View actionButton = item.findViewById(R.id.mainImageActionBtn);
		// The play button appears for tweet types "video" and "animated_gif" only, and only when
		// the image container is visible.
		if (imageContainer.getVisibility() == View.VISIBLE &&
        (TextUtils.equals(twitterArticle.tweetType, "video") || TextUtils.equals(twitterArticle.tweetType, "animated_gif"))
    ) {
			actionButton.setVisibility(View.VISIBLE);
		} else {
			actionButton.setVisibility(View.GONE);
		}

		if (shouldShow) {
			item.findViewById(R.id.img_txt_container).setVisibility(View.VISIBLE);
			item.findViewById(R.id.triangle).setVisibility(View.VISIBLE);
			item.findViewById(R.id.img_bottom_border).setVisibility(View.VISIBLE);
		} else {
			item.findViewById(R.id.img_txt_container).setVisibility(View.GONE);
			item.findViewById(R.id.triangle).setVisibility(View.GONE);
			item.findViewById(R.id.img_bottom_border).setVisibility(View.GONE);
		}

		item.findViewById(R.id.img_txt_container).setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    item.findViewById(R.id.attachmentContainer).setVisibility(shouldShow || imageContainer.getVisibility() != View.GONE ? View.VISIBLE : View.GONE);

	}

  /**
   * Picks the layout from the view type; any type outside 0 to 3 gets a bare ArticleCardViewItem
   * without a layout.
   */
  public View generateArticleItemView(int position) {
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View convertView = null;
    // A null parent means the inflated root is not attached, so the LayoutParams below are set by
    // hand.
    ViewGroup parent = null;

    // The position is mapped through getItemViewType to the row's view type.
    switch (getItemViewType(position)) {
      case 0:
        convertView = inflater.inflate(R.layout.article_list_item, parent);
        break;
      case 1:
        convertView = inflater.inflate(R.layout.image_article_list_item, parent);
        break;
      case 2:
      case 3:
        convertView = inflater.inflate(R.layout.social_article_list_item, parent);
        break;
      default:
        return new ArticleCardViewItem(context);
    }

    // Both dimensions are MATCH_PARENT because an inflated root with no parent carries no list
    // layout params.
    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

    return convertView;
  }

	/**
	 * With no stored size, the picture fills the image view as it is.
	 */
	private void loadUnsizedImage(final String imageUrl, final ImageView imageView) {
		// The same URL bookkeeping as the other loaders: record the URL on success, clear it on
		// failure.
		Picasso.get().load(imageUrl).tag("picasso").fit().centerCrop().into(imageView, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {
				imageView.setTag(R.id.url_tag, imageUrl);
			}

			@Override
			public void onError(Exception e) {
				imageView.setTag(R.id.url_tag, null);
			}
		});
	}

	/**
	 * Height is capped at maxImageHeight pixels before the ratio is taken. Example: a 1200x800
	 * image with maxImageHeight 900 gives a ratio of 1.5, so a 600 px wide view gets height 400.
	 * If imageHeight exceeds maxImageHeight, the capped height makes the ratio smaller and the
	 * view taller.
	 */
	private void updateFBImageView(int width, final FbArticle fbArticle, final ImageView imageView, ViewGroup view) {
		final int height = fbArticle.imageHeight < maxImageHeight ? fbArticle.imageHeight : maxImageHeight;
		float aspectRatio = (fbArticle.imageWidth / (float) height);

		int resizeHeight = (int) (width / aspectRatio);

		imageView.getLayoutParams().height = resizeHeight;
		imageView.requestLayout();

		// No fit() here, because the explicit resize already gives the target size.
		RequestCreator creator = Picasso.get().load(fbArticle.imageUrl).tag("picasso").centerCrop();
		creator.resize(width, imageView.getLayoutParams().height);
		// The size listener may call this repeatedly, so the previous load for this view is
		// cancelled first.
		Picasso.get().cancelRequest(imageView);
		creator.into(imageView, new com.squareup.picasso.Callback() {

			@Override
			public void onSuccess() {
				imageView.setTag(R.id.url_tag, fbArticle.imageUrl);
			}

			@Override
			public void onError(Exception e) {
				imageView.setTag(R.id.url_tag, null);
			}
		});
	}

	/**
	 * The same sizing as updateFBImageView. Example: a 1000x2000 image with maxImageHeight 1500
	 * gives a ratio of 1000/1500 = 0.667, so a 600 px wide view gets a height of 900. When
	 * usePlaceholder is set, getPlaceholder() is loaded instead, but the url_tag still records
	 * imageUrl, so shouldUpdateImage will not reload the real image.
	 */
	private void updateTwitterImageView(int width, final TwitterArticle twitterArticle, final ImageView imageView, ViewGroup view) {
		final int height = twitterArticle.imageHeight < maxImageHeight ? twitterArticle.imageHeight : maxImageHeight;
		float aspectRatio = (twitterArticle.imageWidth / (float) height);

		int resizeHeight = (int) (width / aspectRatio);

		imageView.getLayoutParams().height = resizeHeight;
		imageView.requestLayout();

		RequestCreator creator;
    if (twitterArticle.usePlaceholder == true) {
      creator = Picasso.get().load(twitterArticle.getPlaceholder()).tag("picasso").centerCrop();
    } else {
      creator = Picasso.get().load(twitterArticle.imageUrl).tag("picasso").centerCrop();
    }
		creator.resize(width, imageView.getLayoutParams().height);
		Picasso.get().cancelRequest(imageView);
		creator.into(imageView, new com.squareup.picasso.Callback() {

			@Override
			public void onSuccess() {
				imageView.setTag(R.id.url_tag, twitterArticle.imageUrl);
			}

			@Override
			public void onError(Exception e) {
				imageView.setTag(R.id.url_tag, null);
			}
		});
	}

	/**
	 * A positive id becomes Picasso's placeholder; -1 means no drawable exists, so the banner and
	 * a background colour derived from providerName stand in for it.
	 */
	private void prepareImagePlaceholder(Article article, RequestCreator creator, TextView banner, ImageView imageView) {
		int placeholderId = getPlaceholderId(article);
		if (placeholderId > 0) {
			creator.placeholder(placeholderId);
		}

		// If no placeholder was found for this article
		// show the provider name on the banner and color
		// the image background with the provider's color
		if (placeholderId == -1) {
			int color = Colors.colorGenerator.getColor(article.providerName);

			banner.setText(article.providerName);
			// A swatch built from the provider colour supplies a body text colour meant to stay
			// readable on that background.
			banner.setTextColor(new Palette.Swatch(color, 10).getBodyTextColor());
			banner.setVisibility(View.VISIBLE);
			imageView.setBackgroundColor(color);
		} else {
			banner.setVisibility(View.GONE);
		}
	}

	/**
	 * Nothing is redrawn here; rows pick up the new value on their next getView, because their
	 * orientation tag no longer matches.
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void onScreenRotate(int newOrientation) {
		setOrientation(newOrientation);
	}

	/**
	 * Looks for a drawable named by the custom provider's coverImageId, or else by the channel,
	 * using reflection on the drawable class. Any failure gives -1. The result is cached under the
	 * channel, so later articles on that channel reuse the first article's result whatever their
	 * provider.
	 */
	private int getPlaceholderId(Article article) {
		int currentId = 0;
		if (placeholderIds.containsKey(article.channel)) {
			currentId = placeholderIds.get(article.channel);
		}

		if (currentId == 0) {
			String imageName = null;
			ApplicationContext app = ApplicationContext.get(context);
			Api api = Api.getInstance(app);
			if (api.getCustomProvider(article.providerId) != null) {
				imageName = api.getCustomProvider(article.providerId).coverImageId;
			}

			if (TextUtils.isEmpty(imageName)) {
				imageName = article.channel;
			}

			try {
				Field field = com.zentania.newsflash.R.drawable.class.getField(imageName);
				currentId = field.getInt(null);
			} catch (Exception e) {
				currentId = -1;
			}

			placeholderIds.put(article.channel, currentId);
		}

		return currentId;
	}

	List<Article> getArticles() {
		return articles;
	}

	/**
	 * Example: type 1 maps to 2, type 2 maps to 3, and any other article gives 1 only when it has
	 * an imageUrl and images are enabled; otherwise it gives 0.
	 */
	@Override
	public int getItemViewType(int position) {
		int res = -1;
		Article article = articles.get(position);
		if(article.type == 1) { //fb articles
      res = 2;
    } else if(article.type == 2) { // twitter articles
      res = 3;
    } else if (article.imageUrl == null || !shouldShowImages) {
      res =  0;
    } else {
      res =  (article.imageUrl == null) ? -1 : 1;
    }

    return res;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * For a valid position the id is the hash of articleId; hasStableIds returns false, so the
	 * list does not rely on these ids staying the same.
	 */
	@Override
	public long getItemId(int position) {
		long id = (long) (Math.random() * Long.MAX_VALUE);
		if (position >= 0 && position < articles.size()) {
			if (articles.size() > 0) {
				id = articles.get(position).articleId.hashCode();
			}
		}

		return id;
	}

	/**
	 * Changes how getItemViewType maps articles, so rows get their new layout on the next getView.
	 */
	public void setShouldShowImages(boolean shouldShowImages) {
		this.shouldShowImages = shouldShowImages;
	}

	public boolean getShouldShowImages() {
		return shouldShowImages;
	}

}
