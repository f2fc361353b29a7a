// Stand-in for EnhancedListView (a swipe-to-dismiss ListView library, not served by a registry): the
// project uses none of its swipe API, so it is a plain ListView with the three constructors.
package de.timroes.android.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class EnhancedListView extends ListView {

    public EnhancedListView(Context context) {
        super(context);
    }

    public EnhancedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
