/*
 * Image view whose measured height follows its width, rounded down to an even number, so 301 px
 * gives 300. If measuring throws, the default measurement is used instead.
 */
package com.lorranex.android.olymposoft.view;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

public class Image extends SimpleDraweeView {
    public Image(Context ctx, AttributeSet attributeSet) {
        super(ctx, attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            setMeasuredDimension(
                    MeasureSpec.getSize(widthMeasureSpec),
                    (MeasureSpec.getSize(widthMeasureSpec) / 2) * 2
            );
        } catch (Exception e) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
