/*
 * An ImageView that reads a tint color list from its attributes and applies it as a color filter.
 * The color chosen is the one for the current drawable state. When that state changes, the filter
 * is recomputed, but only if the list is stateful.
 */
package com.mivorio.dev669496.app701547;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // A Resources.NotFoundException here is swallowed, so a bad tint reference leaves the view
        // without a filter instead of failing inflation.
        try
        {
            if (context != null)
            {
                TintTypedArray styledAttributes = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

                // A resource id of 0 means the attribute is not a resource reference, so the else
                // branch reads an inline color instead.
                int tintListId = styledAttributes.getResourceId(R.styleable.TintableImageView_tint, 0);

                if (tintListId != 0)
                {
                    // AppCompatResources resolves color state list resources, including
                    // theme-dependent ones, on older platform versions too.
                    tintList = AppCompatResources.getColorStateList(context, tintListId);
                }
                else
                {
                    tintList = styledAttributes.getColorStateList(R.styleable.TintableImageView_tint);
                }

                styledAttributes.recycle();

                applyTint();
            }
        }
        catch (Resources.NotFoundException e)
        {
            // Ignore
        }
    }

    private void applyTint()
    {
        if(tintList != null)
        {
            // The fallback 0, a fully transparent color, is used when no state in the list
            // matches.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        // A list that is not stateful gives one color for every state, and that color was already
        // applied at construction.
        if(tintList != null && tintList.isStateful())
        {
            applyTint();
        }
    }
}
