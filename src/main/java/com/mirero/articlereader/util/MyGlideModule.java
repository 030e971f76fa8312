package com.mirero.articlereader.util;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Declares the app's Glide module. The default implementation is used.
 */
@GlideModule
public class MyGlideModule extends AppGlideModule {}
