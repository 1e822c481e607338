/*
 * Image view sized to a 16:9 ratio from the width it is offered, falling back to the parent's
 * measurement if that throws.
 */
package com.lorranex.android.olymposoft.view;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

public class Image16_9View extends SimpleDraweeView {
    public Image16_9View(Context ctx, AttributeSet attributeSet) {
        super(ctx, attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            setMeasuredDimension(
                    MeasureSpec.getSize(widthMeasureSpec),
                    (MeasureSpec.getSize(widthMeasureSpec) / 16) * 9
            );
        } catch (Exception e) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
