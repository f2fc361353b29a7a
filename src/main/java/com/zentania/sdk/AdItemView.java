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
 * Builds the ad layout in code. Each view's id comes from ViewIdRegistry by name, so
 * findViewByName can find it.
 */
class AdItemView extends LinearLayout {

    public AdItemView(Context context, ViewGroup parent) {
        super(context);
        ViewGroup.MarginLayoutParams viewGroupLayoutParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, //width
                ViewGroup.LayoutParams.MATCH_PARENT); //height
        this.setLayoutParams(viewGroupLayoutParams);
        this.setBackgroundColor(Color.WHITE);
        // The params object was already set on this view, and the view keeps that same object.
        // Changing fields afterwards still applies before the first layout. The net size is wrap
        // content both ways.
        viewGroupLayoutParams.height = LayoutParams.WRAP_CONTENT;
        viewGroupLayoutParams.width = LayoutParams.WRAP_CONTENT;
        this.setId(ViewIdRegistry.getViewId("ad_item"));
{
            // The root keeps LinearLayout's default horizontal orientation, so this icon sits left
            // of the content column.
            ImageView childView = new ImageView(context);
            LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            childView.setLayoutParams(layoutParams);
            childView.setBackgroundDrawable(null);
            layoutParams.height = dpToPx(50);
            layoutParams.setMargins(dpToPx(10),dpToPx(10),dpToPx(10),dpToPx(10));
            layoutParams.width = dpToPx(50);
            // GONE, so the icon takes no room until it is made visible.
            childView.setVisibility(View.GONE);
            childView.setId(ViewIdRegistry.getViewId("icon"));
            this.addView(childView);
        }
{
            LinearLayout childView = new LinearLayout(context);
            LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            childView.setLayoutParams(layoutParams);
            layoutParams.height = LayoutParams.WRAP_CONTENT;
            layoutParams.width = LayoutParams.MATCH_PARENT;
            childView.setOrientation(LinearLayout.VERTICAL);
            childView.setId(ViewIdRegistry.getViewId("elm19"));
{
            AspectImageView childView2 = new AspectImageView(context);
            LayoutParams layoutParams2 = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            childView2.setLayoutParams(layoutParams2);
            childView2.setAdjustViewBounds(true);
            childView2.setBackgroundDrawable(null);
            layoutParams2.height = LayoutParams.WRAP_CONTENT;
            // Weight 1 gives the image any height left over in the vertical column.
            layoutParams2.weight = 1;
            layoutParams2.width = LayoutParams.MATCH_PARENT;
            childView2.setId(ViewIdRegistry.getViewId("image"));
            childView.addView(childView2);
        }
{
            LinearLayout childView2 = new LinearLayout(context);
            LayoutParams layoutParams2 = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            childView2.setLayoutParams(layoutParams2);
            layoutParams2.height = LayoutParams.MATCH_PARENT;
            layoutParams2.width = LayoutParams.MATCH_PARENT;
            childView2.setOrientation(LinearLayout.VERTICAL);
            // Each setPadding call changes one side. The net padding is 10 dp left and right, 7 dp
            // top and bottom.
            childView2.setPadding(childView2.getPaddingLeft(),childView2.getPaddingTop(),childView2.getPaddingRight(),dpToPx(7));
            childView2.setPadding(dpToPx(10),childView2.getPaddingTop(),childView2.getPaddingRight(),childView2.getPaddingBottom());
            childView2.setPadding(childView2.getPaddingLeft(),childView2.getPaddingTop(),dpToPx(10),childView2.getPaddingBottom());
            childView2.setPadding(childView2.getPaddingLeft(),dpToPx(7),childView2.getPaddingRight(),childView2.getPaddingBottom());
            childView2.setId(ViewIdRegistry.getViewId("elm39"));
{
            TextView childView3 = new TextView(context);
            LayoutParams layoutParams3 = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            childView3.setLayoutParams(layoutParams3);
            childView3.setGravity(Gravity.START);
            layoutParams3.gravity = Gravity.TOP|Gravity.START;
            layoutParams3.height = LayoutParams.WRAP_CONTENT;
            layoutParams3.width = LayoutParams.MATCH_PARENT;
            childView3.setText("Clash of the Clans");
            childView3.setTextColor(Color.BLACK);
            childView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            childView3.setTypeface(null, Typeface.BOLD);
            childView3.setId(ViewIdRegistry.getViewId("title"));
            childView2.addView(childView3);
}
{
            TextView childView3 = new TextView(context);
            LayoutParams layoutParams3 = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            childView3.setLayoutParams(layoutParams3);
            childView3.setGravity(Gravity.START);
            layoutParams3.gravity = Gravity.TOP|Gravity.START;
            layoutParams3.height = LayoutParams.WRAP_CONTENT;
            layoutParams3.bottomMargin = dpToPx(5);
            layoutParams3.topMargin = dpToPx(5);
            layoutParams3.width = LayoutParams.MATCH_PARENT;
            childView3.setText("one two three five six seven eight nine ten eleven");
            childView3.setTextColor(Color.BLACK);
            childView3.setId(ViewIdRegistry.getViewId("content"));
            childView2.addView(childView3);
}
{
            LinearLayout childView3 = new LinearLayout(context);
            LayoutParams layoutParams3 = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            childView3.setLayoutParams(layoutParams3);
            layoutParams3.height = LayoutParams.WRAP_CONTENT;
            layoutParams3.topMargin = dpToPx(5);
            layoutParams3.width = LayoutParams.MATCH_PARENT;
            childView3.setOrientation(LinearLayout.HORIZONTAL);
            childView3.setId(ViewIdRegistry.getViewId("elm81"));
{
            LinearLayout childView4 = new LinearLayout(context);
            LayoutParams layoutParams4 = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            childView4.setLayoutParams(layoutParams4);
            layoutParams4.gravity = Gravity.BOTTOM|Gravity.START;
            layoutParams4.height = LayoutParams.WRAP_CONTENT;
            layoutParams4.bottomMargin = dpToPx(3);
            layoutParams4.weight = 1;
            // Zero width with weight 1 lets this part take all the row width the button leaves.
            layoutParams4.width = dpToPx(0);
            childView4.setOrientation(LinearLayout.HORIZONTAL);
            childView4.setId(ViewIdRegistry.getViewId("elm90"));
{
            ImageView childView5 = new ImageView(context);
            LayoutParams layoutParams5 = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            childView5.setLayoutParams(layoutParams5);
            childView5.setBackgroundDrawable(null);
            layoutParams5.gravity = Gravity.START|Gravity.CENTER_VERTICAL;
            layoutParams5.height = dpToPx(20);
            layoutParams5.width = dpToPx(20);
            childView5.setId(ViewIdRegistry.getViewId("native_ad_privacy_information_icon_image"));
            childView4.addView(childView5);
}
{
            View childView5 = new View(context);
            LayoutParams layoutParams5 = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            childView5.setLayoutParams(layoutParams5);
            layoutParams5.height = dpToPx(1);
            // A 5 dp gap between the privacy icon and the label.
            layoutParams5.width = dpToPx(5);
            childView5.setId(ViewIdRegistry.getViewId("sponsored_image_spacer"));
            childView4.addView(childView5);
}
{
            TextView childView5 = new TextView(context);
            LayoutParams layoutParams5 = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            childView5.setLayoutParams(layoutParams5);
            childView5.setGravity(Gravity.START);
            layoutParams5.gravity = Gravity.START|Gravity.CENTER_VERTICAL;
            layoutParams5.height = LayoutParams.WRAP_CONTENT;
            layoutParams5.width = LayoutParams.WRAP_CONTENT;
            childView5.setText("Sponsored");
            childView5.setTextColor(0xff959595);
            childView5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            childView5.setId(ViewIdRegistry.getViewId("sponsored"));
            childView4.addView(childView5);
}
            childView3.addView(childView4);
}
{
            ShadowButton childView4 = new ShadowButton(context);
            LayoutParams layoutParams4 = new LayoutParams(
                    LayoutParams.MATCH_PARENT, //width
                    LayoutParams.MATCH_PARENT); //height
            childView4.setLayoutParams(layoutParams4);
            layoutParams4.gravity = Gravity.BOTTOM|Gravity.END;
            layoutParams4.height = LayoutParams.WRAP_CONTENT;
            layoutParams4.width = LayoutParams.WRAP_CONTENT;
            // Each call changes one side. The net padding is 20 dp left and right, 10 dp top and
            // bottom.
            childView4.setPadding(childView4.getPaddingLeft(),childView4.getPaddingTop(),childView4.getPaddingRight(),dpToPx(10));
            childView4.setPadding(dpToPx(20),childView4.getPaddingTop(),childView4.getPaddingRight(),childView4.getPaddingBottom());
            childView4.setPadding(childView4.getPaddingLeft(),childView4.getPaddingTop(),dpToPx(20),childView4.getPaddingBottom());
            childView4.setPadding(childView4.getPaddingLeft(),dpToPx(10),childView4.getPaddingRight(),childView4.getPaddingBottom());
            childView4.setCornerRadius(dpToPx(3));
            childView4.setId(ViewIdRegistry.getViewId("button"));
{
            TextView childView5 = new TextView(context);
            ViewGroup.LayoutParams layoutParams5 = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, //width
                    ViewGroup.LayoutParams.MATCH_PARENT); //height
            childView5.setLayoutParams(layoutParams5);
            // Not clickable, so it does not consume touches meant for the enclosing button.
            childView5.setClickable(false);
            layoutParams5.height = LayoutParams.WRAP_CONTENT;
            layoutParams5.width = LayoutParams.WRAP_CONTENT;
            childView5.setText("");
            childView5.setTextColor(Color.WHITE);
            childView5.setId(ViewIdRegistry.getViewId("cta"));
            childView4.addView(childView5);
}
            childView3.addView(childView4);
}
            childView2.addView(childView3);
}
            childView.addView(childView2);
}
            this.addView(childView);
}
        //sets the layout params of the root respective to the params type of the specified parent
        if(parent!=null){
            // Walks up the parent's class chain to find a nested LayoutParams class that matches
            // the parent type.
            Class parentRef=parent.getClass();
            while(true){
                Class layoutParamClassRef;
                try {
                    // A nested or anonymous class has a canonical name containing dots, or a null
                    // canonical name. Either way the lookup throws, and the walk moves to the
                    // superclass. ViewGroup itself declares LayoutParams, so the walk ends there
                    // at the latest.
                    layoutParamClassRef = parentRef!=null ? Class.forName(parentRef.getCanonicalName()+"$LayoutParams") : null;
                } catch (Exception excpt) {
                    parentRef=parentRef.getSuperclass();
                    continue;
                }
                try {
                    this.setLayoutParams((ViewGroup.LayoutParams) layoutParamClassRef.getDeclaredConstructor(ViewGroup.LayoutParams.class).newInstance(this.getLayoutParams()));
                    return;
                } catch (Exception excpt) {
                    // Once a class is found, any failure to build it is fatal. There is no retry
                    // with a superclass.
                    throw new RuntimeException("failed to create layout params for root " + parent);
                }
            }
        }
    }

    public int spToPx(int sp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,sp,getContext().getResources().getDisplayMetrics());
    }

    public int dpToPx(int dp) {
        // Truncates toward zero. Example: 10 dp at density 2.0 gives 20 px, and 5 dp at 1.33 gives
        // 6.65, which becomes 6.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getContext().getResources().getDisplayMetrics());
    }

    public View findViewByName(String id){
        Integer viewId;
        // Returns null when the name has no registered id. Otherwise it searches this view and its
        // descendants.
        return ((viewId = ViewIdRegistry.viewIdsByName.get(id))!=null) ? findViewById(viewId) : null;
    }

    
}
