package com.zentania.sdk;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Builds the sidebar layout in code: header, apps area, footer, border and hide button. Each view's
 * id comes from ViewIdRegistry by name, so findViewByName can find it.
 */
class ResourceLoader extends FrameLayout {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    ResourceLoader(Context context, ViewGroup parent) {
        super(context);
        FrameLayout sidebar = add(this, new FrameLayout(context), "zentania_sidebar", MATCH, MATCH);
        LinearLayout content = add(sidebar, new LinearLayout(context), "zentania_content", MATCH, MATCH);
        content.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = add(content, new LinearLayout(context), "zentania_header", MATCH, dpToPx(50));
        header.setBackgroundColor(0xFF333333);
        add(header, new View(context), "btnBack", dpToPx(40), dpToPx(50)).setPadding(dpToPx(8), dpToPx(12), dpToPx(8), dpToPx(12));
        add(header, new View(context), "btnFavicon", dpToPx(50), dpToPx(50)).setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        TextView title = add(header, new TextView(context), "zentania_title", 0, MATCH);
        ((LinearLayout.LayoutParams) title.getLayoutParams()).weight = 1;
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setSingleLine(true);
        add(header, new View(context), "zentania_btnFullScreen", dpToPx(50), dpToPx(50)).setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        add(header, new View(context), "zentania_btnHeaderMenu", dpToPx(50), dpToPx(50)).setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        add(header, new View(context), "zentania_btnCloseMiniApp", dpToPx(50), dpToPx(50)).setPadding(dpToPx(15), dpToPx(15), dpToPx(15), dpToPx(15));

        FrameLayout appsArea = add(content, new FrameLayout(context), "zentania_apps_area", MATCH, 0);
        ((LinearLayout.LayoutParams) appsArea.getLayoutParams()).weight = 1;
        ProgressBar loading = add(appsArea, new ProgressBar(context), "zentania_loading", WRAP, WRAP);
        ((FrameLayout.LayoutParams) loading.getLayoutParams()).gravity = Gravity.CENTER;

        LinearLayout footer = add(content, new LinearLayout(context), "zentania_footer", MATCH, dpToPx(55));
        footer.setBackgroundColor(0xFFDEDEDE);
        add(footer, new View(context), "zentania_btnMenu", dpToPx(55), dpToPx(55)).setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));
        LinearLayout navMenu = add(footer, new LinearLayout(context), "zentania_navMenu", 0, MATCH);
        ((LinearLayout.LayoutParams) navMenu.getLayoutParams()).weight = 1;
        add(footer, new LinearLayout(context), "zentania_altMenu", 0, MATCH);

        add(sidebar, new View(context), "zentania_sidebarBorder", dpToPx(3), MATCH).setBackgroundColor(0xFF515151);
        FrameLayout hideButton = add(sidebar, new FrameLayout(context), "zentania_btnHideSidebar", dpToPx(45), dpToPx(45));
        ((FrameLayout.LayoutParams) hideButton.getLayoutParams()).gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        hideButton.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
    }

    private <T extends View> T add(ViewGroup parent, T view, String name, int width, int height) {
        view.setId(ViewIdRegistry.getViewId(name));
        parent.addView(view, width, height);
        return view;
    }

    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    public View findViewByName(String id) {
        Integer viewId;
        return ((viewId = ViewIdRegistry.viewIdsByName.get(id)) != null) ? findViewById(viewId) : null;
    }
}
