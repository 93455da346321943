/*
 * Sizes an ImageView to match its drawable's proportions. The constructor reads the aspect mode
 * bits, an optional ancestor id and two ratios from XML attributes once. onMeasure then works in
 * three steps. It takes the content space as the incoming spec sizes minus padding, and may cap
 * that space to a fraction of a named ancestor. It then derives the missing dimension from the
 * drawable's intrinsic size and hands EXACTLY specs to ImageView. Incoming specs are passed
 * through unchanged when there is no drawable, no mode bit, or no usable intrinsic size.
 */
package com.obtano.bts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * True when aspectMode has bit 1 set, meaning the height is computed from the available width.
     */
    private final boolean ratioFromWidth;

    private final boolean ratioFromHeight;

    /**
     * Id of the ancestor whose size limits this view. It is used only when widthRatio or
     * heightRatio differs from 1.
     */
    private final int parentId;

    /**
     * Fraction of the ancestor's width (or heightRatio of its height) allowed as the cap,
     * defaulting to 1. With both ratios at 1 the ancestor search is skipped entirely, even if
     * parentId is set.
     */
    private final double widthRatio;

    private final double heightRatio;

    /**
     * Inflation uses this constructor, which delegates with a default style of 0.
     */
    public AspectRatioImageView (Context context, AttributeSet attrs)
    {
        this (context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Flag bit 1: height follows width; flag bit 2: width follows height
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Both flags come from the same attribute, aspectMode. With both bits set (value 3), the
        // image is scaled to fit inside both the available width and height.
        ratioFromWidth  = (styledAttributes.getInt(
            R.styleable.AspectRatioImageView_aspectMode, 0)
            & 1) == 1;
        ratioFromHeight = (styledAttributes.getInt(
            R.styleable.AspectRatioImageView_aspectMode, 0)
            & 2) == 2;
        // View.NO_ID means no ancestor cap is applied.
        parentId        = styledAttributes.getResourceId(
            R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio      = styledAttributes.getFloat(
            R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio     = styledAttributes.getFloat(
            R.styleable.AspectRatioImageView_heightRatio, 1);

        // Called only after every attribute has been read, because values cannot be read from a
        // recycled TypedArray.
        styledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The spec mode is ignored, so an UNSPECIFIED spec whose size is 0 yields zero content
        // space.
        int widthSize        = MeasureSpec.getSize  (widthMeasureSpec);
        int heightSize       = MeasureSpec.getSize  (heightMeasureSpec);
        int hPadExContent    = getPaddingLeft       () + getPaddingRight   ();
        int vPadExContent    = getPaddingTop        () + getPaddingBottom  ();
        // Content space excludes padding; for example, a spec width of 400 with 16 + 16 padding
        // gives 368.
        double widthExParent = widthSize - hPadExContent;
        double heightExParent = heightSize - vPadExContent;

        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1))
        {
            // Walks up from the direct parent and stops at the first ancestor with a matching id.
            // If none matches up to the window, which is no view, no cap is applied.
            View parent = getParent() instanceof View ? (View) getParent() : null;
            while(parent != null)
            {
                if (parent.getId() == parentId)
                {
                    ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
                    if (parentLayoutParams != null)
                    {
                        double widthLimit;
                        double heightLimit;
                        // A positive fixed layout width takes precedence, because MATCH_PARENT and
                        // WRAP_CONTENT are negative constants. Otherwise the ancestor's measured
                        // width is used, which may come from an earlier layout pass. Example:
                        // layout width 600, widthRatio 0.5 and padding 32 give a limit of 268.
                        if (parentLayoutParams.width  > 0)
                            widthLimit  =  parentLayoutParams.width * widthRatio
                                - hPadExContent;
                        else
                            widthLimit  =  parent.getMeasuredWidth() * widthRatio
                                - hPadExContent;
                        if (parentLayoutParams.height > 0)
                            heightLimit = parentLayoutParams.height * heightRatio
                                - vPadExContent;
                        else
                            heightLimit =  parent.getMeasuredHeight() * heightRatio
                                - vPadExContent;

                        // A limit can only shrink the space. A non-positive limit, such as from a
                        // measured size of 0, is ignored rather than collapsing the view.
                        if (widthLimit > 0 && widthExParent > widthLimit)
                            widthExParent = widthLimit;
                        if (heightLimit > 0 && heightExParent > heightLimit)
                            heightExParent = heightLimit;
                    }
                    // Stops at the first matching ancestor even when its LayoutParams are null, so
                    // no higher ancestor is ever considered.
                    break;
                }
                else
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable imageDrawable = getDrawable();
        if (imageDrawable != null)
        {
            // Fits inside both dimensions by taking the smaller scale. For example, space 368x500
            // with a 200x100 drawable gives factors 1.84 and 5, so the content is 368x184.
            // Math.abs keeps the factor non-negative when padding exceeds the spec size.
            if (ratioFromWidth && ratioFromHeight)
            {
                double intrW = imageDrawable.getIntrinsicWidth ();
                double intrH = imageDrawable.getIntrinsicHeight();
                if (intrW > 0 && intrH > 0)
                {
                    double ratio = Math.min(
                        Math.abs(widthExParent / intrW),
                        Math.abs(heightExParent / intrH));
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back because the specs describe the whole view, and EXACTLY makes ImageView
                    // take these sizes as given.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                            (int) (intrW * ratio + 0.5) + hPadExContent, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                            (int) (intrH * ratio + 0.5) + vPadExContent, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
            if (ratioFromWidth)
            {
                double intrW = imageDrawable.getIntrinsicWidth ();
                double intrH = imageDrawable.getIntrinsicHeight();
                // Only the intrinsic width is checked here, since it is the divisor. Example:
                // width 368 with a 200x100 drawable gives height 368 * 100 / 200 = 184, plus
                // vertical padding.
                if (intrW > 0)
                    super.onMeasure(
                        widthMeasureSpec, // Width is known; no need for its own spec
                        MeasureSpec.makeMeasureSpec(
                            (int) (0.5 + widthExParent * intrH / intrW) + vPadExContent,
                            MeasureSpec.EXACTLY));
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
            if (ratioFromHeight)
            {
                double intrW = imageDrawable.getIntrinsicWidth ();
                double intrH = imageDrawable.getIntrinsicHeight();
                // Mirrors the width-driven case: width = available height * intrW / intrH, plus
                // horizontal padding.
                if (intrH > 0)
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                            (int) (0.5 + heightExParent * intrW / intrH) + hPadExContent,
                            MeasureSpec.EXACTLY),
                        heightMeasureSpec); // Height is known; no need for its own spec
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
