/*
 * Builds and shows the playback notification for the current track, with a round album-art image,
 * while the app's UI is out of sight. The notification, its small and big RemoteViews, and several
 * flags live in static GlobalApp fields, so every subclass instance shares them. onTrimMemory with
 * UI_HIDDEN calls showNotification. That method wires the control broadcasts, sets the track text
 * and play/pause icon, then asks the image pipeline for the cover. The decoded cover is copied and
 * handed to updateAlbumArt on a new thread, which crops, scales and rounds it, then posts to the
 * main looper to set the art and notify. onResume clears the flags and removes every notification.
 */
package com.calvenor.soundifya.views;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.RemoteViews;

import com.facebook.common.memory.MemoryTrimType;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.service.MediaPlayerService;

/**
 * Subclasses inherit the notification and memory-trim behaviour; the image library's trim
 * interface is met by trim, which only logs.
 */
public abstract class BaseMediaActivity extends AppCompatActivity implements com.facebook.common.memory.MemoryTrimmable {

    /**
     * The round art built by the latest updateAlbumArt run; the main-thread post reads this field,
     * so a later run replaces what both views receive.
     */
    Bitmap albumArt;
    /**
     * Set from onTrimMemory and cleared on load failure, on a null result and at the end of
     * updateAlbumArt, so it spans one fetch-and-draw cycle.
     */
    boolean albumArtBusy = false;
    /**
     * Static, so it is shared by every activity built on this class; true from a UI_HIDDEN trim
     * until the next onResume, and read by loadIfUiHidden.
     */
    public static boolean uiHidden = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Does nothing until GlobalApp.trackPrepared is set, and needs GlobalApp.currentTrack to be
     * non-null. isClick true means showPlay picks the icon; isClick false means the live player
     * state picks it.
     */
    public void showNotification(final boolean isClick, final boolean showPlay) {
        if (GlobalApp.trackPrepared) {
            System.out.println("player notification set");
            // The three shared objects are created together and then reused, so later calls only
            // rebind clicks, text and icons; if any one is null, all three are rebuilt.
            if (GlobalApp.notificationSmallView == null || GlobalApp.notificationBigView == null || GlobalApp.notification == null) {
                // Notification.Builder.build() only exists from API 16, so older devices use
                // getNotification().
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    GlobalApp.notification = new Notification.Builder(this).setWhen(System.currentTimeMillis())
                            .setSmallIcon(R.drawable.soundifya_notification).getNotification();
                else
                    GlobalApp.notification = new Notification.Builder(this).setWhen(System.currentTimeMillis())
                            .setSmallIcon(R.drawable.soundifya_notification).build();

                GlobalApp.notificationSmallView = new RemoteViews(getPackageName(), R.layout.player_notification);
                GlobalApp.notificationBigView = new RemoteViews(getPackageName(), R.layout.player_notification_big);
                Intent goToPlayerIntent = new Intent(BaseMediaActivity.this, PlayerActivity.class);
                // Tapping the notification body opens PlayerActivity.
                PendingIntent goToPlayer = PendingIntent.getActivity(BaseMediaActivity.this, 5999, goToPlayerIntent, 0);


                // bigContentView and priority are only available from API 16, so older devices get
                // the small layout alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    GlobalApp.notification.bigContentView = GlobalApp.notificationBigView;

                GlobalApp.notification.contentView = GlobalApp.notificationSmallView;
                GlobalApp.notification.contentIntent = goToPlayer;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    GlobalApp.notification.priority = Notification.PRIORITY_MAX;

            }

            // ACTION_PLAY drives the play/pause buttons.
            Intent playIntent = new Intent("com.calvenor.soundifya.receiver.ACTION_PLAY");
            // The four broadcasts share request code 100, but each has its own action, so
            // PendingIntent matching keeps them apart instead of collapsing them into one.
            PendingIntent playPending = PendingIntent.getBroadcast(BaseMediaActivity.this, 100, playIntent, 0);
            GlobalApp.notificationSmallView.setOnClickPendingIntent(R.id.play_pause_notification, playPending);
            GlobalApp.notificationBigView.setOnClickPendingIntent(R.id.play_pause_notification_large, playPending);

            Intent backwardIntent = new Intent("com.calvenor.soundifya.receiver.ACTION_BACKWARD");
            PendingIntent backwardPending = PendingIntent.getBroadcast(BaseMediaActivity.this, 100, backwardIntent, 0);
            // The back control is wired only in the big layout.
            GlobalApp.notificationBigView.setOnClickPendingIntent(R.id.backward_notification_big, backwardPending);

            Intent forwardIntent = new Intent("com.calvenor.soundifya.receiver.ACTION_FORWARD");
            PendingIntent forwardPending = PendingIntent.getBroadcast(BaseMediaActivity.this, 100, forwardIntent, 0);
            GlobalApp.notificationSmallView.setOnClickPendingIntent(R.id.forward_notification_small, forwardPending);
            GlobalApp.notificationBigView.setOnClickPendingIntent(R.id.forward_notification_big, forwardPending);

            Intent closeIntent = new Intent("com.calvenor.soundifya.receiver.ACTION_CLOSE");
            PendingIntent closePending = PendingIntent.getBroadcast(BaseMediaActivity.this, 100, closeIntent, 0);

            GlobalApp.notificationSmallView.setOnClickPendingIntent(R.id.cancel_notification, closePending);
            GlobalApp.notificationBigView.setOnClickPendingIntent(R.id.cancel_notification_big, closePending);


            // The big layout shows title, artist and album; the small one gets only title and
            // artist.
            GlobalApp.notificationBigView.setTextViewText(R.id.song_title_notification_big, GlobalApp.currentTrack.getTitle());
            GlobalApp.notificationBigView.setTextViewText(R.id.song_artist_notification_big, GlobalApp.currentTrack.getArtist());
            GlobalApp.notificationBigView.setTextViewText(R.id.song_album_notification_big, GlobalApp.currentTrack.getAlbum());

            GlobalApp.notificationSmallView.setTextViewText(R.id.song_title_notification_small, GlobalApp.currentTrack.getTitle());
            GlobalApp.notificationSmallView.setTextViewText(R.id.song_artist_notification_small, GlobalApp.currentTrack.getArtist());

            // While playing, the pause icon is shown and FLAG_ONGOING_EVENT stops the user from
            // swiping the notification away. While paused, flags drop to 0 and the play icon is
            // shown. For example, isClick=true with showPlay=false shows pause. Assigning flags
            // replaces any earlier flags.
            if (isClick) {
                if (!showPlay) {
                    GlobalApp.notification.flags = Notification.FLAG_ONGOING_EVENT;
                    GlobalApp.notificationSmallView.setImageViewResource(R.id.play_pause_notification, R.drawable.ic_pause_new);
                    GlobalApp.notificationBigView.setImageViewResource(R.id.play_pause_notification_large, R.drawable.ic_pause_new);
                } else {
                    GlobalApp.notification.flags = 0;
                    GlobalApp.notificationSmallView.setImageViewResource(R.id.play_pause_notification, R.drawable.ic_play_new);
                    GlobalApp.notificationBigView.setImageViewResource(R.id.play_pause_notification_large, R.drawable.ic_play_new);
                }

            } else {
                // Needs GlobalApp.mediaPlayerManager to be non-null on this path.
                if (GlobalApp.mediaPlayerManager.isPlaying()) {
                    GlobalApp.notification.flags = Notification.FLAG_ONGOING_EVENT;
                    GlobalApp.notificationSmallView.setImageViewResource(R.id.play_pause_notification, R.drawable.ic_pause_new);
                    GlobalApp.notificationBigView.setImageViewResource(R.id.play_pause_notification_large, R.drawable.ic_pause_new);
                } else {
                    GlobalApp.notification.flags = 0;
                    GlobalApp.notificationSmallView.setImageViewResource(R.id.play_pause_notification, R.drawable.ic_play_new);
                    GlobalApp.notificationBigView.setImageViewResource(R.id.play_pause_notification_large, R.drawable.ic_play_new);
                }
            }

            Uri coverArtUri = GlobalApp.currentTrack.getAlbumArtUri();

            SimpleDraweeView drawee = new SimpleDraweeView(getApplicationContext());
            drawee.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);

            // Tracks without art fall back to a res: URI for the grey note drawable, so a fetch
            // still happens and the art slot is filled.
            if (coverArtUri == null)
                coverArtUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.music_note_gray)).build();


            // The target edge is 30% of the screen's short side, e.g. shortSide 1080 gives 324 px.
            // updateAlbumArt uses the same formula, so the requested and drawn sizes agree.
            int WIDTH = (int) (GlobalApp.shortSide * 0.3);

            ImageRequest requestLow = ImageRequestBuilder.newBuilderWithSource(coverArtUri)
                    .setResizeOptions(new ResizeOptions(WIDTH, WIDTH))
                    .build();

            // The drawee is never added to a layout here; it only gives the controller builder an
            // old controller and, at the end, holds the new one.
            PipelineDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setOldController(drawee.getController());
            PipelineDraweeController controller = (PipelineDraweeController) builder.setImageRequest(requestLow).build();

            // CallerThreadExecutor runs the callbacks on whichever thread delivers the result, so
            // they must stay short; the heavy work is moved to a new thread below.
            com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().fetchDecodedImage(requestLow, drawee.getContext()).subscribe(new com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber() {
                @Override
                public void onFailureImpl(com.facebook.datasource.DataSource dataSource) {
                    // No art this time; a later UI hide can start a new load.
                    albumArtBusy = false;
                }

                @Override
                public void onNewResultImpl(@Nullable final Bitmap bitmap) {
                    // A result that is no plain bitmap ends the load as a failure does.
                    if (bitmap == null) {
                        albumArtBusy = false;
                        return;
                    }

                    // The pipeline may release its bitmap once this callback returns, so the
                    // worker thread gets its own Bitmap reference.
                    final Bitmap artCopy = Bitmap.createBitmap(bitmap);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // isClick is forwarded as direct, which chooses how updateAlbumArt
                            // posts the notification.
                            updateAlbumArt(artCopy, isClick);
                        }
                    }).start();
                }
            }, com.facebook.common.executors.CallerThreadExecutor.getInstance());

            drawee.setController(controller);
        }
    }



    /**
     * Scales each axis on its own, so the result is wantedWidth x wantedHeight, and the aspect
     * changes unless the input already matches. For example, 500x500 to 324x324 uses a factor of
     * 0.648 on both axes. Filtering is off.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        Matrix m = new Matrix();
        m.setScale((float) wantedWidth / bitmap.getWidth(), (float) wantedHeight / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);

    }

    /**
     * Clamps a negative lastPlayedIndex to 0, maps it through playlistIndices into audioList, and
     * shows the notification with showPlay choosing the icon. An index beyond the playlist throws
     * from get.
     */
    public void loadCurrentSong(boolean showPlay) {

        if (GlobalApp.lastPlayedIndex < 0)
            GlobalApp.lastPlayedIndex = 0;

        if (GlobalApp.lastPlayedIndex >= 0) {

            int currentIndex = GlobalApp.playlistIndices.get(GlobalApp.lastPlayedIndex);
            GlobalApp.currentTrack = GlobalApp.audioList.get(currentIndex);
            showNotification(true, showPlay);
        }
    }

    /**
     * Runs on the worker thread started by showNotification; drawing happens here, and only the
     * RemoteViews update and notify are posted to the main thread.
     */
    public void updateAlbumArt(Bitmap art, final boolean direct) {

        if (!GlobalApp.isAppClosing) {
            // Crops to a centred square first, so the square scaling below keeps the cover's
            // proportions.
            Bitmap bitmap = cropToSquare(art);
            bitmap = scaleBitmap(bitmap, (int) (GlobalApp.shortSide * 0.3), (int) (GlobalApp.shortSide * 0.3));

            int WIDTH = (int) (GlobalApp.shortSide * 0.3);
            int HEIGHT = (int) (GlobalApp.shortSide * 0.3);
            // A BitmapShader paint drawn as a circle of radius WIDTH/2 at the centre fills only
            // the disc. The ARGB_8888 corners stay transparent, which gives a round image.
            int radius = WIDTH / 2;
            albumArt = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            Shader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Paint paint = new Paint();
            paint.setShader(shader);
            paint.setAntiAlias(true);

            Canvas c = new Canvas(albumArt);
            c.drawCircle(radius, HEIGHT / 2, radius, paint);

            // The scaled square has already been painted into albumArt, so it can be recycled.
            bitmap.recycle();

            // Checked again because the app may begin closing while the image is processed.
            if (!GlobalApp.isAppClosing) {
                // RemoteViews edits and NotificationManager calls are posted to the main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        GlobalApp.notificationBigView.setImageViewBitmap(R.id.album_art_notification_big, albumArt);
                        GlobalApp.notificationSmallView.setImageViewBitmap(R.id.album_art_notification_small, albumArt);

                        if (!GlobalApp.isAppClosing) {
                            // The memory-trim path (direct false) posts the notification itself
                            // only when there is no player or it is paused; while playing,
                            // MediaPlayerService.updateNotification publishes it.
                            if (!direct) {
                                if (GlobalApp.mediaPlayerManager == null || GlobalApp.mediaPlayerManager.isPlaying() == false) {
                                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    manager.notify(5999, GlobalApp.notification);
                                } else {
                                    System.out.println("mediaplayer notified");
                                    MediaPlayerService.updateNotification();
                                }
                            } else {
                                // The click path always posts under id 5999 and only prints any
                                // exception thrown by notify.
                                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                try {
                                    manager.notify(5999, GlobalApp.notification);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }

        }

        // Reached on every path, including when the app is closing, so the next UI hide can start
        // a new load.
        albumArtBusy = false;
    }

    /**
     * Takes a centred square whose side is the shorter edge. For example, 800x600 starts at x =
     * 400 - 300 = 100 and yields 600x600; 600x800 starts at y = 100.
     */
    private Bitmap cropToSquare(Bitmap bitmap) {

        Bitmap output;
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            output = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap.getHeight());
        } else {
            output = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth());
        }

        return output;
    }

    /**
     * Rebuilds the notification for the current track only while the UI is hidden; while visible,
     * onResume has cleared notifications and nothing is done.
     */
    public void loadIfUiHidden(boolean showPlay) {

        if (uiHidden) {
            loadCurrentSong(showPlay);
        }
    }

    @Override
    public void onTrimMemory(int level) {

        // cachesTrimmed acts as a once-per-hide guard, reset in onResume. Only exact levels are
        // matched, so the running-pressure levels fall through every branch.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            if (GlobalApp.cachesTrimmed == false) {

                GlobalApp.cachesTrimmed = true;
                if (com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline() != null)
                    com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().clearMemoryCaches();

                // albumArtBusy stops a second art load from starting while one is running. Before
                // the first track is prepared (trackPrepared), showNotification starts none.
                if (albumArtBusy == false) {
                    albumArtBusy = GlobalApp.trackPrepared;
                    uiHidden = true;
                    showNotification(false, false);
                }
            }
            System.out.println("TRIM MEMORY ----- ui hidden");
        } else if (level == TRIM_MEMORY_BACKGROUND) {
            trim(MemoryTrimType.OnAppBackgrounded);
            if (com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline() != null)
                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().clearMemoryCaches();

            System.out.println("TRIM MEMORY ----- app in lru cache list");
        } else if (level == TRIM_MEMORY_COMPLETE) {
            trim(MemoryTrimType.OnCloseToDalvikHeapLimit);
            if (com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline() != null)
                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().clearMemoryCaches();
            System.out.println("TRIM MEMORY ----- process is gonna be killled soon do something vicious");
        } else if (level == TRIM_MEMORY_MODERATE) {
            trim(MemoryTrimType.OnSystemLowMemoryWhileAppInBackground);
            if (com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline() != null)
                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().clearMemoryCaches();
            System.out.println("TRIM MEMORY ----- middle of LRU cache");
        }
    }

    @Override
    public void onLowMemory() {
        // Clears the image pipeline's memory caches without the null check used in onTrimMemory.
        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().clearMemoryCaches();
        System.out.println("on low memory");
    }


    // memory trim callback of the image library
    public void trim(MemoryTrimType trimType) {
        System.out.println("memory trim called playeractivity");
        System.out.println("cache ratio " + trimType.getSuggestedTrimRatio());
    }

    @Override
    public void onResume() {

        // Resetting both flags lets the next UI_HIDDEN trim clear caches and rebuild the
        // notification again.
        GlobalApp.cachesTrimmed = false;
        uiHidden = false;
        // The service's notification and every other notification of this app are removed while an
        // activity is on screen.
        MediaPlayerService.removeNotification();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();

        super.onResume();
        // A rate dialog marked as failed is retried once on the next resume, and the flag is
        // cleared first.
        if (GlobalApp.rateDialogFailed) {
            GlobalApp.rateDialogFailed = false;
            if (GlobalApp.instance != null)
                GlobalApp.instance.showRateDialog();

        }
    }
}
