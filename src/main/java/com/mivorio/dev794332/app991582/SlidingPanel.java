/*
 * Provides a LinearLayout panel whose animation duration comes from the panelDuration XML
 * attribute, defaulting to 300 when the attribute is absent. The panel loads a fade animation when
 * it is constructed. Its animationListener sets the panel to GONE whenever an animation it listens
 * to ends. SavedState carries one int through the view's saved-state Parcel.
 */
package com.mivorio.dev794332.app991582;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public final void onAnimationStart(Animation animation)
        {
        }

        @Override
        public final void onAnimationEnd(Animation animation)
        {
            // Once the animation finishes the panel is GONE: hidden, and it takes no
            // layout space.
            SlidingPanel.this.setVisibility(View.GONE);
        }
    };

    /**
     * writeToParcel writes the superclass state first and then savedValue, and the Parcel
     * constructor reads them back in that same order, so the two must stay in step.
     */
    static class SavedState extends View.BaseSavedState
    {
        int savedValue;

        private SavedState(Parcel source)
        {
            super(source);
            this.savedValue = source.readInt();
        }

        /**
         * Delegates to the private constructor and ignores the byte; CREATOR rebuilds states
         * through this form.
         */
        SavedState(Parcel source, byte ignored)
        {
            this(source);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.savedValue);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
            @Override
            public final SavedState createFromParcel(Parcel source) {
                return new SavedState(source, (byte)0);
            }
        };
    }

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // getInt returns 300 when panelDuration is unset, and recycle hands the TypedArray back
        // for reuse.
        TypedArray array = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.SlidingPanel, 0, 0);
        this.duration = array.getInt(R.styleable.SlidingPanel_panelDuration,300);
        array.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }
}
