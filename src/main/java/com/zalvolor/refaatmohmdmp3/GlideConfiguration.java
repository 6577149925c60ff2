/*
 * A Glide module that makes decoded images prefer the ARGB_8888 format, using more memory for full
 * colour and alpha.
 */
package com.zalvolor.refaatmohmdmp3;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{

	@Override
	public final void applyOptions(final Context context, final GlideBuilder builder)
	{
		// Image quality preference
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide keeps its default components.
	 */
	@Override
	public final void registerComponents(final Context context, final Glide glide)
	{
	}

}
