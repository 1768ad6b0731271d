/*
 * Extends the support RecyclerView with all three standard view constructors, so it can be built
 * in code or inflated from layout XML, and overrides only the detach callback.
 */
package com.teldeto.alikibanewsong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

//
// A RecyclerView that drops its adapter when it is detached from the window.
//
public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Passing true also recycles the views already shown, so none stay bound to the dropped
        // adapter.
        swapAdapter(null, true);
    }
}
