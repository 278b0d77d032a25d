package com.mivorio.dev546104.app960961;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

// Decode images as ARGB_8888.

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // This is only a preference, so decoding may still use another format.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }

}
