/*
 * Reacts to the notification's play/pause, previous, next and close broadcasts by driving the
 * shared player state held in GlobalApp. Play/pause toggles playback, swaps the button icon and
 * re-posts notification 5999, and close pauses playback and cancels that notification. Previous
 * and next step lastPlayedIndex, either directly or through the home activity. They then rebuild
 * both RemoteViews from scratch, rewire their buttons, fill in the new track's text and request
 * album art through the Fresco pipeline. updateNotificationArt crops, scales and draws the decoded
 * art as a circle on a worker thread, then posts the final views and notification back on the main
 * thread.
 */
package com.calvenor.soundifya.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.widget.RemoteViews;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.playback.PlaybackController;
import com.calvenor.soundifya.service.MediaPlayerService;

public class AudioPlayerBroadcastReceiver extends BroadcastReceiver {
    /**
     * Circular art currently shown in both notification views; it is recycled and replaced each
     * time new art arrives.
     */
    Bitmap albumArtBitmap;


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // No action, close included, is handled while the player manager is null.
        if (GlobalApp.mediaPlayerManager != null) {
            if (action.equalsIgnoreCase("com.calvenor.soundifya.receiver.ACTION_PLAY")) {

                if (GlobalApp.mediaPlayerManager.isPlaying()) {
                    GlobalApp.playerState = "pause";
                    GlobalApp.mediaPlayerManager.pause();
                    MediaPlayerService.updatePlaybackState();

                    if (GlobalApp.notification != null) {
                        // Clearing the flags drops FLAG_NO_CLEAR, so a paused notification can be
                        // swiped away; the play branch sets it back.
                        GlobalApp.notification.flags = 0;
                        GlobalApp.notificationBigView.setImageViewResource(R.id.play_pause_notification_large,
                                R.drawable.ic_play_new);
                        GlobalApp.notificationSmallView.setImageViewResource(
                                R.id.play_pause_notification, R.drawable.ic_play_new);
                    }

                } else {
                    GlobalApp.playerState = "play";
                    // Starting resumes the current track; the notification is made non-clearable
                    // and shows the pause icon.
                    GlobalApp.mediaPlayerManager.start();

                    MediaPlayerService.notifyPlaybackStarted();

                    if (GlobalApp.notification != null) {
                        GlobalApp.notification.flags = Notification.FLAG_NO_CLEAR;

                        GlobalApp.notificationBigView.setImageViewResource(R.id.play_pause_notification_large,
                                R.drawable.ic_pause_new);
                        GlobalApp.notificationSmallView.setImageViewResource(R.id.play_pause_notification,
                                R.drawable.ic_pause_new);
                    } else {

                        // Without a notification the playback state is updated here as well as
                        // reporting the start above.
                        MediaPlayerService.updatePlaybackState();
                    }
                }

                // Notifying again with the same id 5999 replaces the shown notification so the new
                // icon appears; a failure to notify is printed and ignored.
                if (GlobalApp.notification != null) {

                    NotificationManager notificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    try {
                        notificationManager.notify(5999, GlobalApp.notification);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (action.equalsIgnoreCase("com.calvenor.soundifya.receiver.ACTION_BACKWARD") || action.equalsIgnoreCase("com.calvenor.soundifya.receiver.ACTION_FORWARD")) {
                // Previous and next are ignored unless notification controls are enabled.
                if (GlobalApp.notificationControlsEnabled) {
                    GlobalApp.playerState = "backforth";
                    try {
                        if (action.equalsIgnoreCase("com.calvenor.soundifya.receiver.ACTION_BACKWARD")) {
                            // At the first track nothing is played, yet the views below are still
                            // rebuilt for the current track.
                            if (GlobalApp.lastPlayedIndex != 0) {
                                if (GlobalApp.playerActivity != null) {
                                    // The cover pager moves to the target page before playback
                                    // changes, keeping the player screen on the same track.
                                    GlobalApp.playerActivity.currentPage = GlobalApp.lastPlayedIndex - 1;
                                    if (GlobalApp.playerActivity.coverPager != null) {
                                        GlobalApp.playerActivity.coverPager.setCurrentItem(GlobalApp.lastPlayedIndex - 1);
                                    }
                                }

                                // With the home activity present and the player closed, the home
                                // activity performs the step; otherwise the index is stepped here
                                // and playTrack is called.
                                if (GlobalApp.homeActivity != null && !GlobalApp.isPlayerOpen) {
                                    GlobalApp.homeActivity.playPrevious();
                                } else {
                                    GlobalApp.lastPlayedIndex = GlobalApp.lastPlayedIndex - 1;
                                    PlaybackController.playTrack(context, null);
                                }

                            }

                        } else {
                            // Next only acts below the last playlist entry: with 5 entries, index
                            // 4 plays nothing, but the views are still rebuilt.
                            if (GlobalApp.lastPlayedIndex < GlobalApp.playlistIndices.size() - 1) {

                                if (GlobalApp.playerActivity != null) {
                                    GlobalApp.playerActivity.currentPage = GlobalApp.lastPlayedIndex + 1;
                                    if (GlobalApp.playerActivity.coverPager != null) {
                                        GlobalApp.playerActivity.coverPager.setCurrentItem(GlobalApp.lastPlayedIndex + 1);
                                    }
                                }

                                if (GlobalApp.homeActivity != null && !GlobalApp.isPlayerOpen) {
                                    GlobalApp.homeActivity.playNext();
                                } else {
                                    if (GlobalApp.lastPlayedIndex < GlobalApp.playlistIndices.size()) {
                                        GlobalApp.lastPlayedIndex = GlobalApp.lastPlayedIndex + 1;
                                        PlaybackController.playTrack(context, null);
                                    }


                                }


                            }


                        }

                        // Fresh RemoteViews replace the old ones, so every click target and text
                        // is set again below; a null notification throws at the next assignment
                        // and the catch at the end skips the rest.
                        GlobalApp.notificationSmallView = new RemoteViews(context.getPackageName(), R.layout.player_notification);
                        GlobalApp.notificationBigView = new RemoteViews(context.getPackageName(), R.layout.player_notification_big);
                        //remote views for notifications
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // bigContentView exists only from Jelly Bean (API 16) on.
                            GlobalApp.notification.bigContentView = GlobalApp.notificationBigView;
                        }
                        GlobalApp.notification.contentView = GlobalApp.notificationSmallView;

                        Intent playPause =
                                new Intent("com.calvenor.soundifya.receiver.ACTION_PLAY");

                        // All four PendingIntents share request code 100 and flags 0; their
                        // differing actions keep them distinct, since PendingIntent matching
                        // compares the intent action.
                        PendingIntent playIntent = PendingIntent
                                .getBroadcast(context, 100,
                                        playPause, 0);
                        GlobalApp.notificationSmallView.setOnClickPendingIntent(R.id.play_pause_notification, playIntent);
                        GlobalApp.notificationBigView.setOnClickPendingIntent(R.id.play_pause_notification_large, playIntent);

                        Intent backward =
                                new Intent("com.calvenor.soundifya.receiver.ACTION_BACKWARD");

                        PendingIntent backwardIntent = PendingIntent
                                .getBroadcast(context, 100,
                                        backward, 0);
                        GlobalApp.notificationBigView.setOnClickPendingIntent(R.id.backward_notification_big, backwardIntent);


                        Intent forward =
                                new Intent("com.calvenor.soundifya.receiver.ACTION_FORWARD");

                        PendingIntent forwardIntent = PendingIntent
                                .getBroadcast(context, 100,
                                        forward, 0);
                        GlobalApp.notificationSmallView.setOnClickPendingIntent(R.id.forward_notification_small, forwardIntent);
                        GlobalApp.notificationBigView.setOnClickPendingIntent(R.id.forward_notification_big, forwardIntent);

                        Intent close =
                                new Intent("com.calvenor.soundifya.receiver.ACTION_CLOSE");

                        PendingIntent closeIntent = PendingIntent
                                .getBroadcast(context, 100,
                                        close, 0);
                        GlobalApp.notificationSmallView.setOnClickPendingIntent(R.id.cancel_notification, closeIntent);
                        GlobalApp.notificationBigView.setOnClickPendingIntent(R.id.cancel_notification_big, closeIntent);


                        // playlistIndices holds indexes into GlobalApp.audioList.
                        int songPosition = GlobalApp.playlistIndices.get(GlobalApp.lastPlayedIndex);
                        // The text below comes from the track at lastPlayedIndex as it stands
                        // after the step above.
                        GlobalApp.currentTrack = GlobalApp.audioList.get(songPosition);

                        GlobalApp.notificationBigView.setTextViewText(R.id.song_title_notification_big, GlobalApp.currentTrack.getTitle());
                        GlobalApp.notificationBigView.setTextViewText(R.id.song_artist_notification_big, GlobalApp.currentTrack.getArtist());
                        GlobalApp.notificationBigView.setTextViewText(R.id.song_album_notification_big, GlobalApp.currentTrack.getAlbum());

                        GlobalApp.notificationSmallView.setTextViewText(R.id.song_title_notification_small, GlobalApp.currentTrack.getTitle());
                        GlobalApp.notificationSmallView.setTextViewText(R.id.song_artist_notification_small, GlobalApp.currentTrack.getArtist());
                        // While a track plays the notification is ongoing and cannot be cleared by
                        // the user.
                        GlobalApp.notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

                        // The button shows pause, as a track is taken to be playing after the
                        // step.
                        GlobalApp.notificationBigView.setImageViewResource(R.id.play_pause_notification_large,
                                R.drawable.ic_pause_new);
                        GlobalApp.notificationSmallView.setImageViewResource(R.id.play_pause_notification,
                                R.drawable.ic_pause_new);

                        Uri artworkUri = GlobalApp.currentTrack.getAlbumArtUri();
                        final SimpleDraweeView draweeView = new SimpleDraweeView(context);
                        draweeView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);

                        Uri imageUri = null;
                        if (artworkUri != null) {
                            imageUri = artworkUri;
                        } else {

                            // Without album art, the gray note drawable is loaded through Fresco's
                            // res scheme, whose path is the resource id.
                            imageUri = new Uri.Builder()
                                    .scheme("res")

                                    .path(String.valueOf(R.drawable.music_note_gray))
                                    .build();
                        }

                        // Art is decoded at 30% of the screen's short side, for example 324 px for
                        // a short side of 1080; updateNotificationArt uses the same size.
                        int bitmapSize = (int) (GlobalApp.shortSide * 0.3);

                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri)

                                .setResizeOptions(new ResizeOptions(bitmapSize, bitmapSize))
                                .build();

                        // The controller is attached to an offscreen drawee view; the bitmap for
                        // the notification comes from the separate fetch below.
                        final PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                                .setOldController(draweeView.getController())
                                .setImageRequest(request)
                                .build();


                        // fetchDecodedImage hands its result to the subscriber below through
                        // CallerThreadExecutor, on the thread that produced it.
                        DataSource<CloseableReference<CloseableImage>>
                                dataSource = Fresco.getImagePipeline()
                                .fetchDecodedImage(request, draweeView.getContext());

                        dataSource.subscribe(new BaseBitmapDataSubscriber() {
                            @Override
                            public void onNewResultImpl(@Nullable Bitmap bitmap) {
                                // A result that is no plain bitmap keeps the previous art, as a failure does.
                                if (bitmap == null)
                                    return;
                                // Cropping, scaling and circle drawing run on a new thread rather
                                // than on the thread that delivers this callback.
                                final Bitmap bitmapCopy = Bitmap.createBitmap(bitmap);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateNotificationArt(bitmapCopy, context);
                                    }
                                }).start();
                            }

                            // A failed load leaves the previous art in place.
                            @Override
                            public void onFailureImpl(DataSource<CloseableReference<CloseableImage>>
                                                     dataSource) {
                            }
                        }, CallerThreadExecutor.getInstance());

                        draweeView.setController(controller);
                        // Playback start is reported once the views are rebuilt, whichever way the
                        // step was taken.
                        MediaPlayerService.notifyPlaybackStarted();

                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (action.equalsIgnoreCase("com.calvenor.soundifya.receiver.ACTION_CLOSE")) {

                // Only a playing track is paused; the state update and the cancel of notification
                // 5999 happen either way.
                if (GlobalApp.mediaPlayerManager != null) {
                    if (GlobalApp.mediaPlayerManager.isPlaying()) {
                        GlobalApp.mediaPlayerManager.pause();
                        GlobalApp.playerState = "pause";
                    }
                }
                MediaPlayerService.updatePlaybackState();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(5999);

            }
        }
    }

    /**
     * Turns a decoded bitmap into round art: center-cropped to a square, scaled to 30% of the
     * short side, then painted as a circle into a new ARGB_8888 bitmap with transparent corners.
     * It is called off the main thread, and the RemoteViews update and re-notify are posted to the
     * main looper.
     */
    public void updateNotificationArt(Bitmap bitmap, final Context context) {

        Bitmap squaredArt = cropToSquare(bitmap);

        Bitmap artResized = scaleBitmap(squaredArt, (int) (GlobalApp.shortSide * 0.3),
                (int) (GlobalApp.shortSide * 0.3));

        int w = (int) (GlobalApp.shortSide * 0.3), h = (int) (GlobalApp.shortSide * 0.3);
        int radius = w / 2;

        // The old bitmap is detached from both views before it is recycled, so neither view holds
        // a recycled bitmap.
        if (albumArtBitmap != null) {
            GlobalApp.notificationBigView.setImageViewBitmap(
                    R.id.album_art_notification_big, null);
            GlobalApp.notificationSmallView.setImageViewBitmap(
                    R.id.album_art_notification_small, null);
            albumArtBitmap.recycle();
        }

        albumArtBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(artResized, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(albumArtBitmap);
        // A circle centered at (w/2, h/2) with radius w/2 fills the square: at 324 px the radius
        // is 162.
        canvas.drawCircle(radius, h / 2, radius, paint);
        // The scaled source can be recycled once its pixels are drawn into albumArtBitmap through
        // the shader.
        artResized.recycle();

        // The runnable reads albumArtBitmap when it runs on the main thread, not when it is
        // posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GlobalApp.notificationBigView.setImageViewBitmap(R.id.album_art_notification_big,
                        albumArtBitmap);
                GlobalApp.notificationSmallView.setImageViewBitmap(R.id.album_art_notification_small,
                        albumArtBitmap);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(5999, GlobalApp.notification);
            }
        });

    }

    /**
     * Takes the centered square of the shorter side: a 400x300 bitmap starts at x = 200 - 150 = 50
     * and yields 300x300, and a 300x400 one starts at y = 50.
     */
    private Bitmap cropToSquare(Bitmap bitmap) {
        Bitmap croppedBitmap;
        if (bitmap.getWidth() >= bitmap.getHeight()) {

            croppedBitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight()
                            / 2, 0, bitmap.getHeight(), bitmap.getHeight()

            );
        } else {

            croppedBitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
                    bitmap.getWidth(), bitmap.getWidth()
            );
        }
        return croppedBitmap;
    }


    /**
     * Stretches to exactly the given size, ignoring aspect ratio: 300x300 to 324x324 scales both
     * axes by 1.08; filtering is off, so pixels are not smoothed.
     */
    public Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
//get the original width and height
        int width = bitmapToScale.getWidth();
        int height = bitmapToScale.getHeight();
// create a matrix for the manipulation
        Matrix matrix = new Matrix();
// resize the bit map
        matrix.postScale(((float) newWidth) / width, ((float) newHeight) / height);
// create the scaled Bitmap
        return Bitmap.createBitmap(bitmapToScale, 0, 0, width, height, matrix, false);
    }
}
