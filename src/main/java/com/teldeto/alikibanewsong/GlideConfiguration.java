package com.teldeto.alikibanewsong;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    /**
     * ARGB_8888 stores four bytes per pixel, so decoded bitmaps use more memory.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // Prefer higher quality images.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * The app adds no components of its own to Glide.
     */
    @Override
    public final void registerComponents(Context context, Glide glide)
    {
    }
}
