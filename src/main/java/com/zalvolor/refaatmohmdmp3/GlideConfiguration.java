package com.zalvolor.refaatmohmdmp3;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Decoding prefers ARGB_8888, four bytes per pixel, for image quality.
 */
public class GlideConfiguration implements GlideModule
{

	@Override
	public final void a(final GlideBuilder builder)
	{
		// Image quality preference
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}

}
