package com.teldeto.alikibanewsong;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    /**
     * ARGB_8888 stores four bytes per pixel, so decoded bitmaps use more memory.
     */
    @Override
    public final void a(GlideBuilder builder)
    {
        // Prefer higher quality images.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
