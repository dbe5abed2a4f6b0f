/*
 * Glide module that sets Glide's decode format to prefer ARGB_8888 bitmaps.
 */
package com.bramelio.lagump3letralirik;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
	@Override
	public final void applyOptions(Context context, GlideBuilder builder)
	{
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so no extra loaders or decoders are registered.
	 */
	@Override
	public void registerComponents(Context context, Glide glide)
	{
	}
}
