// Stand-in for the q.rorbin VerticalTabLayout library (not served): a tab showing its title text, coloured with the
// title's selected or normal colour as the tab is selected or not.
package q.rorbin.verticaltablayout.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class QTabView extends TabView {
    private final TextView titleView;
    private TabTitle title = new TabTitle.Builder().build();

    public QTabView(Context context) {
        super(context);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        titleView.setPadding(padding, padding, padding, padding);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        applyTitle();
    }

    public TextView getTitleView() {
        return titleView;
    }

    @Override
    public QTabView setTitle(TabTitle title) {
        this.title = title;
        applyTitle();
        return this;
    }

    @Override
    protected void onCheckedChanged(boolean checked) {
        applyTitle();
    }

    private void applyTitle() {
        titleView.setText(title.content);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, title.textSize);
        titleView.setTextColor(isChecked() ? title.colorSelected : title.colorNormal);
    }
}
