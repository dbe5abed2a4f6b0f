package com.bramelio.lagump3letralirik;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
	@Override
	public final void a(GlideBuilder builder)
	{
		// Decode images in full 32-bit color with alpha, not a lower-memory format.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
