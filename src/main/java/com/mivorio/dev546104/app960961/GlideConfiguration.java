/*
 * Glide module that only changes builder options, while registerComponents leaves Glide's
 * components as they are.
 */
package com.mivorio.dev546104.app960961;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

// Decode images as ARGB_8888.

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 uses four bytes per pixel, so a 1000 by 1000 image takes about 4 MB in memory.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
