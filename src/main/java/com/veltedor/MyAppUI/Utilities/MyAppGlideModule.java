package com.veltedor.MyAppUI.Utilities;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide's annotation processor generates GlideApp (and its typed requests) beside this class.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {

    /** No library declares old-style modules in a manifest, so Glide need not look there. */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
