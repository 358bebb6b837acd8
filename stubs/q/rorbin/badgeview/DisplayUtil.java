// Stand-in for the q.rorbin BadgeView library (not served): its dp-to-pixel helper, which the app uses widely.
package q.rorbin.badgeview;

import android.content.Context;

public class DisplayUtil {
    /** [dp] in pixels of this context's display, rounded. */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
