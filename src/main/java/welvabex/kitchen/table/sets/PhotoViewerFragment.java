/*
 * Builds one pager page showing a photo with its title and caption band. The arguments carry the
 * asset path, texts and caption toggle, so a recreated fragment rebuilds the same page; the cache
 * given to newInstance lives only in a field and is looked up again when missing. An already
 * decoded photo comes from the shared cache, otherwise an ImageLoadTask decodes it and fills the
 * view later. setCaptionsVisible may be called before or after the view exists.
 */
package welvabex.kitchen.table.sets;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

/** One page of a viewer: the photo, with its title and caption over it. */
public final class PhotoViewerFragment extends Fragment {

    private static final String ARG_ASSET_PATH = "assetPath";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";

    private ImageCache imageCache;
    private View captionsView;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean captionsVisible, ImageCache imageCache) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        fragment.setArguments(args);
        // Not kept in the arguments, so it is null after the system recreates the fragment;
        // onCreateView covers that case.
        fragment.imageCache = imageCache;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View page = inflater.inflate(R.layout.photo_viewer_page, container, false);

        String assetPath = args.getString(ARG_ASSET_PATH);
        ImageView photo = (ImageView) page.findViewById(R.id.photo);
        if (imageCache == null) {
            imageCache = ImageCache.getInstance(getActivity());
        }
        ImageLoadTask task = new ImageLoadTask(photo, assetPath);
        // Tagged with the path so the load task fills this view only if it still shows this photo
        // when decoding ends.
        photo.setTag(assetPath);
        BitmapDrawable drawable = imageCache.getDrawable(assetPath, task);
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            // A cache hit starts no task, so the tag is cleared; a miss keeps it for the task's
            // check.
            photo.setTag(null);
        }
        registerForContextMenu(photo);

        String title = args.getString(ARG_TITLE);
        String caption = args.getString(ARG_CAPTION);
        ((TextView) page.findViewById(R.id.title)).setText(title);
        ((TextView) page.findViewById(R.id.caption)).setText(caption);
        captionsView = page.findViewById(R.id.captions);
        // Both empty, as in gallery 117709, hides the band for good, because setCaptionsVisible
        // returns early while it is GONE.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(caption)) {
            // nothing to show: the captions stay gone whatever the toggle says
            captionsView.setVisibility(View.GONE);
        } else {
            // Passes false so the first display does not fade.
            setCaptionsVisible(args.getBoolean(ARG_CAPTIONS_VISIBLE), false);
        }
        return page;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped with the view so later toggles only update the arguments.
        captionsView = null;
    }

    /** Stores whether the captions show, and applies it to the view once there is one. */
    public void setCaptionsVisible(boolean visible, boolean animate) {
        // Stored first so the choice survives even when no view exists yet or the band is hidden.
        getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
        if (captionsView == null || captionsView.getVisibility() == View.GONE) {
            return;
        }
        // INVISIBLE rather than GONE keeps the band's space and keeps later calls able to toggle
        // it.
        captionsView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (animate) {
            // Posted so the fade starts on a later pass of the view's message queue.
            captionsView.post(new AnimationStarter(captionsView, AnimationUtils.loadAnimation(getActivity(),
                    visible ? android.R.anim.fade_in : android.R.anim.fade_out)));
        }
    }
}
