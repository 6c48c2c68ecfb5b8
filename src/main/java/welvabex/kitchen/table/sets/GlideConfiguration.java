package welvabex.kitchen.table.sets;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Applies common setup details to the Glide image loading library.
 */
public class GlideConfiguration implements GlideModule {

    /**
     * With four bytes per pixel, a 1000 by 1000 image decodes to about 4 MB.
     */
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        // Prefer ARGB_8888 for better image quality, at the cost of
        // higher memory usage.
        builder.setDecodeFormat(
                com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(final Context context, final Glide glide) {
    }
}
