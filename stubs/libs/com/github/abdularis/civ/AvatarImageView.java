/*
 * Stand-in for com.github.abdularis.civ.AvatarImageView (library not served here).
 * Written from the app's callers (Login, PickProperty and Home splash views), which only call
 * setImageBitmap and setImageResource: a platform ImageView whose picture is clipped to a circle.
 */
package com.github.abdularis.civ;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/**
 * Clipping only; the library view can also draw initials through setText and setState.
 */
public class AvatarImageView extends ImageView {

    public AvatarImageView(Context context) {
        this(context, null);
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
    }
}
