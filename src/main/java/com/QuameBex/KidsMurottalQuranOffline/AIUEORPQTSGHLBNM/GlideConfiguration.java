package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer decoding bitmaps as ARGB_8888, four bytes per pixel with alpha.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
