package welvabex.kitchen.table.sets;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * Applies common setup details to the Glide image loading library.
 */
public class GlideConfiguration implements a {

    /**
     * With four bytes per pixel, a 1000 by 1000 image decodes to about 4 MB.
     */
    @Override
    public final void a(final GlideBuilder temp) {
        // Prefer ARGB_8888 for better image quality, at the cost of
        // higher memory usage.
        temp.g =
                com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
