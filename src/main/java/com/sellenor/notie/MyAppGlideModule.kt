package com.sellenor.notie

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Generates the GlideApp API used for image loading.
 */
@GlideModule
class MyAppGlideModule : AppGlideModule()
