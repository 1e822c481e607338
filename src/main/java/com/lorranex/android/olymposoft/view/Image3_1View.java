/*
 * Image view that is three times as wide as it is tall, taking its width from the measure spec and
 * ignoring the height spec; any exception while measuring falls back to the default measurement.
 */
package com.lorranex.android.olymposoft.view;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

public class Image3_1View extends SimpleDraweeView {
    public Image3_1View(Context ctx, AttributeSet attributeSet) {
        super(ctx, attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // Height is one third of the width, truncated: 900 px gives 300, and 1080 gives 360.
            setMeasuredDimension(
                    MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getSize(widthMeasureSpec) / 3
            );
        } catch (Exception e) {
            // The parent then measures with both specs unchanged.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
