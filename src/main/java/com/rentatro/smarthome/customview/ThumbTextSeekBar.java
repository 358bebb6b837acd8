package com.rentatro.smarthome.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A SeekBar with a ThumbTextView label above it that follows the thumb.
 */
public class ThumbTextSeekBar extends LinearLayout {

    private final ThumbTextView tvThumb;
    private final SeekBar seekBar;

    public ThumbTextSeekBar(Context context) {
        this(context, null);
    }

    public ThumbTextSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // ThumbTextView places itself with LinearLayout margins, so it must sit in this layout.
        tvThumb = new ThumbTextView(context);
        addView(tvThumb, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        seekBar = new SeekBar(context);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public ThumbTextView getTvThumb() {
        return tvThumb;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    /**
     * Sets the label and moves it over the thumb.
     */
    public void setThumbText(String text) {
        tvThumb.setText(text);
        tvThumb.attachToSeekBar(seekBar);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(listener);
    }
}
