// Stand-in for the q.rorbin VerticalTabLayout library (not served): the base of a tab that VerticalTabLayout holds;
// a tab is checked while it is the selected one.
package q.rorbin.verticaltablayout.widget;

import android.content.Context;
import android.widget.Checkable;
import android.widget.FrameLayout;

public abstract class TabView extends FrameLayout implements ITabView, Checkable {
    private boolean checked;

    public TabView(Context context) {
        super(context);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setSelected(checked);
        onCheckedChanged(checked);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    protected abstract void onCheckedChanged(boolean checked);
}
