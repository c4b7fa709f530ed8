/*
 * Displays one photo-history entry, either as a zoomable image with damage rectangles or as a
 * playable video, depending on the entry that the activity-scoped PhotoHistoryViewModel returns
 * for this page's tab position. onCreate resolves the entry, onCreateView binds the views, and
 * onViewCreated picks the media path, so the entry must be resolved before the view is built. A
 * tap on either media type toggles the view model's fullscreen flag. After a real image loads, its
 * damages are drawn and an initial centered zoom is applied.
 */
package org.hr.verc.photohistory;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.hr.damageid.R;

import org.hr.libs.facebookFrescoSamples.AnimatedZoomableController;
import org.hr.libs.facebookFrescoSamples.GestureListenerWrapper;
import org.hr.verc.rectangledemo.RectangleZoomableImageView;

public class PhotoHistoryFragment extends Fragment {
    RectangleZoomableImageView zoomableDraweeView;
    VideoView videoView;
    ImageView damageFlagImageView;
    ProgressBar progressBar;

    /**
     * Created only on the video path, so its null check in onPause tells whether this page shows a
     * video.
     */
    private MediaController mediaController;

    private PhotoHistoryViewModel photoHistoryViewModel;

    private PhotoHistory photoHistory;

    /**
     * The tab position is stored in the arguments bundle so it survives the system recreating the
     * fragment; the pager passes its page index here.
     */
    public static PhotoHistoryFragment newInstance(int tabPosition) {
        Bundle args = new Bundle();
        args.putInt("tab_position_extra", tabPosition);
        PhotoHistoryFragment fragment = new PhotoHistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to the activity, so every page and the host share one instance, including its
        // fullscreen state and the lists this page reads from.
        photoHistoryViewModel = new ViewModelProvider(getActivity()).get(PhotoHistoryViewModel.class);

        int tabPosition = 0;
        if (getArguments() != null) {
            tabPosition = getArguments().getInt("tab_position_extra", 0);
        }
        photoHistory = photoHistoryViewModel.getPhotoHistory(tabPosition);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_photo_history, container, false);
        zoomableDraweeView = view.findViewById(R.id.zoomableDraweeView);
        videoView = view.findViewById(R.id.videoView);
        damageFlagImageView = view.findViewById(R.id.damageFlagImageView);
        progressBar = view.findViewById(R.id.progressBar);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // An empty photo always takes the image path, which then shows the no-photo drawable
        // instead of trying to play nothing.
        if (!photoHistory.photo.isEmpty() && photoHistory.isVideo) {
            setupVideoView();
            loadVideo(photoHistory.photo);
        } else {
            zoomableDraweeView.handleOnlyZoomEvents = true;
            zoomableDraweeView.existingDamageColor = Color.RED;
            zoomableDraweeView.setTapListener(new GestureListenerWrapper() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // Leaving fullscreen restores the damage flag according to hasDamage; entering
                    // fullscreen always hides the flag.
                    if (photoHistoryViewModel.isFullscreen()) {
                        if (photoHistory.hasDamage) {
                            damageFlagImageView.setVisibility(View.VISIBLE);
                        } else {
                            damageFlagImageView.setVisibility(View.GONE);
                        }
                        photoHistoryViewModel.toggleFullscreen(false);
                    } else {
                        damageFlagImageView.setVisibility(View.GONE);
                        photoHistoryViewModel.toggleFullscreen(true);
                    }
                    return true;
                }
            });
            loadImage(photoHistory);
        }
        // Sets the flag's initial state for both media paths.
        if (photoHistory.hasDamage) {
            damageFlagImageView.setVisibility(View.VISIBLE);
        } else {
            damageFlagImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the video path creates a controller, so image pages skip this. Because the pager
        // resumes only the current page, swiping away from a video page also pauses its playback.
        if (mediaController != null) {
            mediaController.hide();
            videoView.pause();
        }
    }

    private void setupVideoView() {
        mediaController = new MediaController(getContext());
        videoView.setMediaController(mediaController);
        // Each ACTION_DOWN flips fullscreen and shows or hides the controls to match; show(0)
        // keeps the controls up until hide is called. Returning true for every event consumes all
        // touches, so the VideoView's own touch handling never runs.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (photoHistoryViewModel.isFullscreen()) {
                        mediaController.hide();
                        photoHistoryViewModel.toggleFullscreen(false);
                    } else {
                        mediaController.show(0);
                        photoHistoryViewModel.toggleFullscreen(true);
                    }
                }
                return true;
            }
        });
        // Returning true tells VideoView the error is handled, so it shows no error dialog of its
        // own; the spinner is hidden so it does not keep spinning.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                progressBar.setVisibility(View.GONE);
                mediaController.hide();
                return true;
            }
        });
        // The spinner shown by loadVideo stays visible until the player is prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mediaPlayer) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds a Fresco request from the no_photo drawable when the path is null or empty, and
     * otherwise from the parsed URI with progressive rendering. It installs the request with a
     * listener that draws damages once the final image arrives; the listener captures this
     * parameter, not the field.
     */
    private void loadImage(PhotoHistory photoHistory) {
        videoView.setVisibility(View.GONE);
        zoomableDraweeView.setVisibility(View.VISIBLE);

        ImageRequest request;
        if (photoHistory.photo == null || photoHistory.photo.isEmpty()) {
            request = ImageRequestBuilder
                    .newBuilderWithResourceId(R.drawable.no_photo)
                    .build();
        } else {
            request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(photoHistory.photo))
                    .setProgressiveRenderingEnabled(true)
                    .build();
        }

        PipelineDraweeControllerBuilder controllerBuilder = Fresco
                .newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(zoomableDraweeView.getController());
        final AbstractDraweeController controller = controllerBuilder
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(
                            String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable
                    ) {
                        // Damages and the initial zoom apply only to real photos; the no_photo
                        // drawable gets neither.
                        if (photoHistory.photo != null && !photoHistory.photo.isEmpty()) {
                            zoomableDraweeView.setExistingDamages(photoHistory.damages);
                            zoomableDraweeView.showExistingDamages(true);
                            // Posted, so setInitialZoomToImage runs on a later main-thread pass
                            // rather than inside the listener callback.
                            zoomableDraweeView.post(new Runnable() {
                                @Override public void run() {
                                    setInitialZoomToImage();
                                }
                            });
                        }
                    }
                })
                .build();

        zoomableDraweeView.getHierarchy().setPlaceholderImage(R.drawable.time_to_optimize);
        zoomableDraweeView.getHierarchy().setProgressBarImage(new ProgressBarDrawable());
        zoomableDraweeView.setController(controller);
    }

    private void setInitialZoomToImage() {
        // Zoom in around the center so the image fills the view along the axis where it leaves empty space.
        AnimatedZoomableController zoomableController = (AnimatedZoomableController) zoomableDraweeView
                .getZoomableController();

        // The formula treats a negative offset as the empty margin on each side. Example: width
        // 1000 and offset -100 give 1 / (1 + (-200)/1000) = 1 / 0.8 = 1.25, which scales an
        // 800-pixel-wide image up to 1000.
        int widthOffset = zoomableDraweeView.computeHorizontalScrollOffset();
        if (widthOffset < 0) {
            int imageViewWidth = zoomableDraweeView.getWidth();
            PointF centerPoint = new PointF(0.5f, 0.5f);
            float zoomLevel = 1 / (1 + ((float) (widthOffset * 2)) / imageViewWidth);
            // Zooms about the image's relative center (0.5, 0.5), mapped to its current view
            // position, so the center stays in place while scaling.
            zoomableController.zoomToPoint(zoomLevel, centerPoint, zoomableController.mapImageToView(centerPoint));
            // Returning here means at most one axis is adjusted, and width is checked first.
            return;
        }

        // The same computation is used vertically, only when the width leaves no gap; for example,
        // height 1200 with offset -300 gives 1 / (1 - 600/1200) = 2.
        int heightOffset = zoomableDraweeView.computeVerticalScrollOffset();
        if (heightOffset < 0) {
            int imageViewHeight = zoomableDraweeView.getHeight();
            PointF centerPoint = new PointF(0.5f, 0.5f);
            float zoomLevel = 1 / (1 + ((float) (heightOffset * 2)) / imageViewHeight);
            zoomableController.zoomToPoint(zoomLevel, centerPoint, zoomableController.mapImageToView(centerPoint));
        }
    }

    /**
     * Shows the spinner and starts playback at once. The prepared or error listener from
     * setupVideoView hides the spinner, so setupVideoView must run first.
     */
    private void loadVideo(String path) {
        zoomableDraweeView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoPath(path);
        videoView.start();
    }
}
