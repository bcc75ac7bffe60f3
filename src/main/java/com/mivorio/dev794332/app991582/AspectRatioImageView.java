/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * which dimensions to fit, an optional ancestor id and two ratios. onMeasure takes the
 * measure-spec sizes minus padding as a content box. It can shrink that box to a scaled size of
 * the named ancestor. It then fits the drawable to the width, the height or both, and passes
 * EXACTLY specs to ImageView.onMeasure. With no drawable, no fit flag or no usable intrinsic size,
 * it measures normally.
 */
package com.mivorio.dev794332.app991582;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Id of the ancestor whose size, times the ratios, can cap the content box; View.NO_ID
     * disables the cap.
     */
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView( Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.AspectRatioImageView,
                defStyleAttr, 0);

        // Bit 0 of the fit flags scales to the width, bit 1 scales to the height
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x01) == 0x01;
        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x02) == 0x02;
        // NO_ID means no ancestor id was given, which turns off the ancestor cap.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_sizeAncestor, View.NO_ID);
        // Both ratios default to 1 and only multiply the ancestor's size; they never reshape the
        // drawable itself.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED spec the size can be 0, and padding can make these values negative.
        final int contentWidth = MeasureSpec.getSize(widthMeasureSpec) - (getPaddingLeft() + getPaddingRight());
        final int contentHeight = MeasureSpec.getSize(heightMeasureSpec) - (getPaddingTop() + getPaddingBottom());

        double widthConstraint = contentWidth, heightConstraint = contentHeight;

        // The ancestor is looked up only when an id is set and at least one ratio differs from 1,
        // so ratios of 1 and 1 skip the walk entirely.
        if (ratioParentId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
            View vParent = getParent() instanceof View ? (View) getParent() : null;
            // Climbs through View parents until the first id match, or until a parent is not a
            // View, which ends the walk at the root.
            while (vParent != null) {
                if (vParent.getId() == ratioParentId) {
                    final ViewGroup.LayoutParams lp = vParent.getLayoutParams();
                    if (lp != null) {
                        double parentWidthConstraint, parentHeightConstraint;
                        // A width of 0 or below covers MATCH_PARENT and WRAP_CONTENT, so the
                        // ancestor's last measured width is used instead. For a fixed 1000 px
                        // width with widthRatio 0.5 and 20 px of horizontal padding, the cap is
                        // 480.
                        if (lp.width <= 0) {
                            parentWidthConstraint = (vParent.getMeasuredWidth() * widthRatio) - (getPaddingLeft() + getPaddingRight());
                        }
                        else {
                            parentWidthConstraint = (lp.width * widthRatio) - (getPaddingLeft() + getPaddingRight());
                        }
                        if (lp.height <= 0) {
                            parentHeightConstraint = (vParent.getMeasuredHeight() * heightRatio) - (getPaddingTop() + getPaddingBottom());
                        }
                        else {
                            parentHeightConstraint = (lp.height * heightRatio) - (getPaddingTop() + getPaddingBottom());
                        }
                        // The cap only ever shrinks the box, and a non-positive cap is ignored.
                        if (parentWidthConstraint > 0 && widthConstraint > parentWidthConstraint) {
                            widthConstraint = parentWidthConstraint;
                        }
                        if (parentHeightConstraint > 0 && heightConstraint > parentHeightConstraint) {
                            heightConstraint = parentHeightConstraint;
                        }
                    }
                    // Stops at the first matching ancestor even when it has no layout params.
                    break;
                }
                vParent = vParent.getParent() instanceof View ? (View) vParent.getParent() : null;
            }
        }

        final Drawable d = getDrawable();

        if (d != null)
	    {
            // Fitting both ways picks the smaller scale so the drawable fits inside the box. A
            // 200x100 drawable in a 300x300 box gives wScale 1.5 and hScale 3, so scale 1.5 and
            // 300x150 plus padding; the +0.5 rounds to nearest.
            if (fitWidth && fitHeight) {
                final double dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, which falls back to normal
                // measuring.
                if (dw > 0 && dh > 0) {
                    // Math.abs keeps the scale positive when padding has pushed a constraint below
                    // zero.
                    final double wScale = Math.abs(widthConstraint / dw);
                    final double hScale = Math.abs(heightConstraint / dh);
                    final double scale = Math.min(wScale, hScale);
                    final int newWidth = (int) (dw * scale + 0.5);
                    final int newHeight = (int) (dh * scale + 0.5);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(newWidth + (getPaddingLeft() + getPaddingRight()), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(newHeight + (getPaddingTop() + getPaddingBottom()), MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitWidth) {
                final double dw = d.getIntrinsicWidth();
                if (dw > 0) {
                    // The width spec is kept and the height follows the drawable's ratio. A 400 px
                    // width and a 200x100 drawable give a height of 200 plus vertical padding.
                    final double newHeight = widthConstraint * d.getIntrinsicHeight() / dw;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + (getPaddingTop() + getPaddingBottom()), MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitHeight) {
                final double dh = d.getIntrinsicHeight();
                if (dh > 0) {
                    // Mirror of the width case: the height spec is kept and the width is derived
                    // from the drawable's ratio.
                    final double newWidth = heightConstraint * d.getIntrinsicWidth() / dh;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + (getPaddingLeft() + getPaddingRight()), MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
	    }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
