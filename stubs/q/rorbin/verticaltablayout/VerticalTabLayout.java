// Stand-in for the q.rorbin VerticalTabLayout library (not served): a scrolling vertical column of tabs; a tap
// selects a tab (or reselects the selected one) and tells the listeners.
package q.rorbin.verticaltablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import q.rorbin.verticaltablayout.widget.TabView;

/**
 * Tabs sit in a vertical LinearLayout inside the ScrollView, and a tap selects or reselects one;
 * unlike the library's layout, this stub draws no indicator beside the selected tab and offers no
 * ViewPager setup.
 */
public class VerticalTabLayout extends ScrollView {

    public interface OnTabSelectedListener {
        void onTabSelected(TabView tab, int position);

        void onTabReselected(TabView tab, int position);
    }

    private final LinearLayout tabStrip;
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private int selected = -1;
    /** A selection asked for before its tab was added; it is made when that tab is added. */
    private int pending = -1;

    public VerticalTabLayout(Context context) {
        this(context, null);
    }

    public VerticalTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.VERTICAL);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addTab(TabView tab) {
        int position = tabStrip.getChildCount();
        tabStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        tab.setChecked(false);
        tab.setOnClickListener(v -> setTabSelected(tabStrip.indexOfChild(v)));
        if (position == pending) {
            pending = -1;
            setTabSelected(position);
        }
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    public void setTabSelected(int position) {
        if (position < 0) return;
        if (position >= tabStrip.getChildCount()) {
            pending = position;
            return;
        }
        TabView tab = (TabView) tabStrip.getChildAt(position);
        if (position == selected) {
            for (OnTabSelectedListener l : new ArrayList<>(listeners)) l.onTabReselected(tab, position);
            return;
        }
        if (selected >= 0 && selected < tabStrip.getChildCount()) {
            ((TabView) tabStrip.getChildAt(selected)).setChecked(false);
        }
        selected = position;
        tab.setChecked(true);
        for (OnTabSelectedListener l : new ArrayList<>(listeners)) l.onTabSelected(tab, position);
    }
}
