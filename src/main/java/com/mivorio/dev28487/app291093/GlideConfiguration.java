package com.mivorio.dev28487.app291093;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public void a(GlideBuilder builder) {
        // Glide decodes with full 8-bit alpha and colour channels, at four bytes per pixel.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
