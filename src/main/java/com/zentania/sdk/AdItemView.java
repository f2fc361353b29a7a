/*
 * Builds a native-ad row entirely in code: a hidden square icon beside a vertical body holding an
 * image, then a padded text column with title, body text and a footer row. The footer row pairs a
 * sponsor strip (privacy icon, spacer, label) with a call-to-action button. Each view takes an id
 * from ViewIdRegistry under a fixed name, and findViewByName later resolves those names back to
 * child views. When a parent is passed, the constructor finally swaps the root's layout params for
 * the parent's own nested LayoutParams type, found by reflection.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A plain LinearLayout keeps its default horizontal orientation here, so the icon and the body sit
 * side by side.
 */
class AdItemView extends LinearLayout {

    public AdItemView(Context context, ViewGroup parent) {
        super(context);
        ViewGroup.MarginLayoutParams rootParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, //width
                ViewGroup.LayoutParams.MATCH_PARENT); //height
        this.setLayoutParams(rootParams);
        this.setBackgroundColor(Color.WHITE);
        // The params object is edited after setLayoutParams; View keeps that same object, so the
        // root ends up wrap-content in both directions.
        rootParams.height = LayoutParams.WRAP_CONTENT;
        rootParams.width = LayoutParams.WRAP_CONTENT;
        // Ids come from the registry by name, so the same name always yields the id that
        // findViewByName looks up.
        this.setId(ViewIdRegistry.getViewId("ad_item"));
{
            ImageView icon = new ImageView(context);
            LayoutParams iconParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            icon.setLayoutParams(iconParams);
            icon.setBackgroundDrawable(null);
            // A 50dp square with 10dp on every side takes 70dp of row width once it is made
            // visible.
            iconParams.height = dpToPx(50);
            iconParams.setMargins(dpToPx(10),dpToPx(10),dpToPx(10),dpToPx(10));
            iconParams.width = dpToPx(50);
            // GONE takes no space in the layout, so the body gets the full row until a caller
            // shows the icon.
            icon.setVisibility(View.GONE);
            icon.setId(ViewIdRegistry.getViewId("icon"));
            this.addView(icon);
        }
{
            LinearLayout body = new LinearLayout(context);
            LayoutParams bodyParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            body.setLayoutParams(bodyParams);
            bodyParams.height = LayoutParams.WRAP_CONTENT;
            // Match-parent width lets the body fill whatever width is left beside the icon.
            bodyParams.width = LayoutParams.MATCH_PARENT;
            body.setOrientation(LinearLayout.VERTICAL);
            body.setId(ViewIdRegistry.getViewId("elm19"));
{
            AspectImageView image = new AspectImageView(context);
            LayoutParams imageParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            image.setLayoutParams(imageParams);
            image.setAdjustViewBounds(true);
            image.setBackgroundDrawable(null);
            imageParams.height = LayoutParams.WRAP_CONTENT;
            // Inside the vertical body, weight 1 lets the image take any extra height beyond the
            // text column's wrap-content size.
            imageParams.weight = 1;
            imageParams.width = LayoutParams.MATCH_PARENT;
            image.setId(ViewIdRegistry.getViewId("image"));
            body.addView(image);
        }
{
            LinearLayout textColumn = new LinearLayout(context);
            LayoutParams textColumnParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            textColumn.setLayoutParams(textColumnParams);
            textColumnParams.height = LayoutParams.MATCH_PARENT;
            textColumnParams.width = LayoutParams.MATCH_PARENT;
            textColumn.setOrientation(LinearLayout.VERTICAL);
            // Each of these four calls changes one side and reads back the other three, so their
            // order does not matter. The result is 10dp left and right and 7dp top and bottom.
            textColumn.setPadding(textColumn.getPaddingLeft(),textColumn.getPaddingTop(),textColumn.getPaddingRight(),dpToPx(7));
            textColumn.setPadding(dpToPx(10),textColumn.getPaddingTop(),textColumn.getPaddingRight(),textColumn.getPaddingBottom());
            textColumn.setPadding(textColumn.getPaddingLeft(),textColumn.getPaddingTop(),dpToPx(10),textColumn.getPaddingBottom());
            textColumn.setPadding(textColumn.getPaddingLeft(),dpToPx(7),textColumn.getPaddingRight(),textColumn.getPaddingBottom());
            textColumn.setId(ViewIdRegistry.getViewId("elm39"));
{
            TextView title = new TextView(context);
            LayoutParams titleParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            title.setLayoutParams(titleParams);
            title.setGravity(Gravity.START);
            // Layout gravity places the view within the column, while setGravity above aligns the
            // text inside the view.
            titleParams.gravity = Gravity.TOP|Gravity.START;
            titleParams.height = LayoutParams.WRAP_CONTENT;
            titleParams.width = LayoutParams.MATCH_PARENT;
            title.setText("Clash of the Clans");
            title.setTextColor(Color.BLACK);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            title.setTypeface(null, Typeface.BOLD);
            title.setId(ViewIdRegistry.getViewId("title"));
            textColumn.addView(title);
}
{
            TextView contentText = new TextView(context);
            LayoutParams contentTextParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            contentText.setLayoutParams(contentTextParams);
            contentText.setGravity(Gravity.START);
            contentTextParams.gravity = Gravity.TOP|Gravity.START;
            contentTextParams.height = LayoutParams.WRAP_CONTENT;
            // The 5dp margins above and below separate the body text from the title and the
            // footer.
            contentTextParams.bottomMargin = dpToPx(5);
            contentTextParams.topMargin = dpToPx(5);
            contentTextParams.width = LayoutParams.MATCH_PARENT;
            contentText.setText("one two three five six seven eight nine ten eleven");
            contentText.setTextColor(Color.BLACK);
            contentText.setId(ViewIdRegistry.getViewId("content"));
            textColumn.addView(contentText);
}
{
            LinearLayout footerRow = new LinearLayout(context);
            LayoutParams footerRowParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            footerRow.setLayoutParams(footerRowParams);
            footerRowParams.height = LayoutParams.WRAP_CONTENT;
            // The footer row's top margin adds to the body text's bottom margin, leaving 10dp
            // between them.
            footerRowParams.topMargin = dpToPx(5);
            footerRowParams.width = LayoutParams.MATCH_PARENT;
            footerRow.setOrientation(LinearLayout.HORIZONTAL);
            footerRow.setId(ViewIdRegistry.getViewId("elm81"));
{
            LinearLayout sponsorRow = new LinearLayout(context);
            LayoutParams sponsorRowParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            sponsorRow.setLayoutParams(sponsorRowParams);
            sponsorRowParams.gravity = Gravity.BOTTOM|Gravity.START;
            sponsorRowParams.height = LayoutParams.WRAP_CONTENT;
            sponsorRowParams.bottomMargin = dpToPx(3);
            sponsorRowParams.weight = 1;
            // Zero width with weight 1 gives the sponsor row all the horizontal space the button
            // leaves, which pushes the button to the end edge.
            sponsorRowParams.width = dpToPx(0);
            sponsorRow.setOrientation(LinearLayout.HORIZONTAL);
            sponsorRow.setId(ViewIdRegistry.getViewId("elm90"));
{
            ImageView privacyIcon = new ImageView(context);
            LayoutParams privacyIconParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            privacyIcon.setLayoutParams(privacyIconParams);
            privacyIcon.setBackgroundDrawable(null);
            privacyIconParams.gravity = Gravity.START|Gravity.CENTER_VERTICAL;
            // A fixed 20dp square keeps the row height steady whether or not an image is ever set.
            privacyIconParams.height = dpToPx(20);
            privacyIconParams.width = dpToPx(20);
            privacyIcon.setId(ViewIdRegistry.getViewId("native_ad_privacy_information_icon_image"));
            sponsorRow.addView(privacyIcon);
}
{
            View spacer = new View(context);
            LayoutParams spacerParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            spacer.setLayoutParams(spacerParams);
            // A 1dp-high, 5dp-wide view only adds a horizontal gap between the privacy icon and
            // the label.
            spacerParams.height = dpToPx(1);
            spacerParams.width = dpToPx(5);
            spacer.setId(ViewIdRegistry.getViewId("sponsored_image_spacer"));
            sponsorRow.addView(spacer);
}
{
            TextView sponsoredLabel = new TextView(context);
            LayoutParams sponsoredLabelParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            sponsoredLabel.setLayoutParams(sponsoredLabelParams);
            sponsoredLabel.setGravity(Gravity.START);
            sponsoredLabelParams.gravity = Gravity.START|Gravity.CENTER_VERTICAL;
            sponsoredLabelParams.height = LayoutParams.WRAP_CONTENT;
            sponsoredLabelParams.width = LayoutParams.WRAP_CONTENT;
            sponsoredLabel.setText("Sponsored");
            // The colour is a literal ARGB int with full alpha, not a resource id.
            sponsoredLabel.setTextColor(0xff959595);
            sponsoredLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            sponsoredLabel.setId(ViewIdRegistry.getViewId("sponsored"));
            sponsorRow.addView(sponsoredLabel);
}
            // Children are added in order, so the sponsor row comes before the button in the
            // footer.
            footerRow.addView(sponsorRow);
}
{
            ShadowButton button = new ShadowButton(context);
            LayoutParams buttonParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            button.setLayoutParams(buttonParams);
            buttonParams.gravity = Gravity.BOTTOM|Gravity.END;
            buttonParams.height = LayoutParams.WRAP_CONTENT;
            buttonParams.width = LayoutParams.WRAP_CONTENT;
            // Same pattern as the text column: 20dp left and right, 10dp top and bottom.
            button.setPadding(button.getPaddingLeft(),button.getPaddingTop(),button.getPaddingRight(),dpToPx(10));
            button.setPadding(dpToPx(20),button.getPaddingTop(),button.getPaddingRight(),button.getPaddingBottom());
            button.setPadding(button.getPaddingLeft(),button.getPaddingTop(),dpToPx(20),button.getPaddingBottom());
            button.setPadding(button.getPaddingLeft(),dpToPx(10),button.getPaddingRight(),button.getPaddingBottom());
            // The radius is passed in pixels, so 3dp becomes 6px at a density of 2.0.
            button.setCornerRadius(dpToPx(3));
            button.setId(ViewIdRegistry.getViewId("button"));
{
            TextView ctaLabel = new TextView(context);
            // This is the base ViewGroup.LayoutParams type, so it carries only width and height,
            // with no margins, gravity or weight.
            ViewGroup.LayoutParams ctaLabelParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, //width
                    ViewGroup.LayoutParams.MATCH_PARENT); //height
            ctaLabel.setLayoutParams(ctaLabelParams);
            // A non-clickable label does not consume the tap, so the touch reaches the enclosing
            // button.
            ctaLabel.setClickable(false);
            ctaLabelParams.height = LayoutParams.WRAP_CONTENT;
            ctaLabelParams.width = LayoutParams.WRAP_CONTENT;
            // The label starts empty and stays zero-width until a caller sets its text.
            ctaLabel.setText("");
            ctaLabel.setTextColor(Color.WHITE);
            ctaLabel.setId(ViewIdRegistry.getViewId("cta"));
            button.addView(ctaLabel);
}
            footerRow.addView(button);
}
            textColumn.addView(footerRow);
}
            body.addView(textColumn);
}
            this.addView(body);
}
        //sets the layout params of the root respective to the params type of the specified parent
        if(parent!=null){
            // The search starts at the parent's runtime class. A subclass without its own nested
            // LayoutParams falls through to its superclass.
            Class parentRef=parent.getClass();
            while(true){
                Class layoutParamClassRef;
                try {
                    // For a custom FrameLayout subclass, the name built from that subclass fails
                    // to load, so the loop moves up to FrameLayout. It then loads
                    // FrameLayout$LayoutParams. An anonymous class has a null canonical name, so
                    // its lookup also fails and the loop moves up.
                    layoutParamClassRef = parentRef!=null ? Class.forName(parentRef.getCanonicalName()+"$LayoutParams") : null;
                } catch (Exception excpt) {
                    parentRef=parentRef.getSuperclass();
                    continue;
                }
                try {
                    // Only a constructor that takes exactly ViewGroup.LayoutParams is used. It
                    // receives the current wrap-content params, so the width and height carry over
                    // into the new type.
                    this.setLayoutParams((ViewGroup.LayoutParams) layoutParamClassRef.getDeclaredConstructor(ViewGroup.LayoutParams.class).newInstance(this.getLayoutParams()));
                    // Returning here leaves the constructor as soon as one conversion succeeds.
                    return;
                } catch (Exception excpt) {
                    // A missing constructor, or a failed instantiation or cast, surfaces as an
                    // unchecked exception naming the parent.
                    throw new RuntimeException("failed to create layout params for root " + parent);
                }
            }
        }
    }

    public int spToPx(int sp) {
        // The cast truncates toward zero, so 15sp at a scaled density of 1.5 gives 22.5 and then
        // 22px.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,sp,getContext().getResources().getDisplayMetrics());
    }

    public int dpToPx(int dp) {
        // Same truncation: 7dp at density 1.5 is 10.5, which gives 10px. Sizes therefore never
        // round up.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getContext().getResources().getDisplayMetrics());
    }

    /**
     * An unregistered name yields null without a search. A registered id that belongs to a view
     * outside this subtree also yields null from findViewById.
     */
    public View findViewByName(String id){
        Integer viewId;
        return ((viewId = ViewIdRegistry.viewIdsByName.get(id))!=null) ? findViewById(viewId) : null;
    }

    
}
