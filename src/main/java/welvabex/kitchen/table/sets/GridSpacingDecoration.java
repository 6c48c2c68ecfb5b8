/*
 * Gives every grid cell the same padding of about one density-independent pixel on all four sides,
 * so neighbouring cells sit twice that apart.
 */
package welvabex.kitchen.table.sets;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Spaces the cells of a photo grid by 1dp on each side. */
public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public GridSpacingDecoration(Context context) {
        // Rounded to whole pixels: at density 2.625 the spacing is 3 px, at 0.75 it is 1 px.
        spacing = Math.round(context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
