/*
 * A text label that places itself over a SeekBar thumb by setting its own left margin from the
 * bar's progress. attachToSeekBar relies on a width recorded during measuring, so it needs a
 * measure pass first and must be called again each time the label should follow a new progress.
 */
package com.rentatro.smarthome.customview;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatTextView;

public class ThumbTextView extends AppCompatTextView {

    private LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    public ThumbTextView(Context context) {
        super(context);
    }

    public ThumbTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachToSeekBar(SeekBar seekBar) {
        String text = getText().toString();
        if (!TextUtils.isEmpty(text) && seekBar != null) {
            Paint paint = getPaint();
            float len = paint.measureText(text);
            // The track width is this view's recorded width less the bar's paddings. Example:
            // width 1000, paddings 50, progress 50 of 100, text 100 wide gives track 900, value
            // 450 - 50 = 400, margin 450 within bounds 50 and 850, so the text centre is at 500.
            int seekBarWidth = this.width - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
            double value = ((float) seekBarWidth * (float) (seekBar.getProgress() * 1.0 / seekBar.getMax())) - len / 2.0;
            int x = (int) ((width - len - seekBar.getPaddingRight()));
            int y = seekBar.getPaddingLeft();
            int margin = (int) value + y;
            // Clamps the margin so the text never starts left of the bar's left padding or runs
            // past its right padding.
            margin = (margin <= y) ? y : ((margin < x) ? margin : x);  //y，margin，x的排序是从小到大，如果满足margin >y && x >margin，则margin = margin，

            lp.setMargins(margin, 0, 0, 0);
            setLayoutParams(lp);
        }
    }

    /**
     * Recorded on the first measure only; later measures keep this value.
     */
    private int width = 0; //此控件的宽度

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (width == 0) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
    }
}
