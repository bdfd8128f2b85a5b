/*
 * Runs the full-screen player. onCreate either starts the chosen queue entry through
 * PlaybackController or only shows the track already loaded, then starts startTrackLookup on a
 * worker thread. The cover ViewPager stands for the queue: any page change not already recorded in
 * currentPage plays that entry, so the buttons, swipes and the accelerometer all move the pager
 * through changeTrack. Nearly all state is in GlobalApp statics shared with PlaybackController,
 * the lookups and HomeActivity, and currentPage must be set before code moves the pager without
 * wanting playback. Between onResume and onPause a one-second Handler loop refreshes the seek bar,
 * and each loaded cover supplies a Palette colour for the background.
 */
package com.calvenor.soundifya.activity;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gracenote.gnsdk.GnException;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.adapter.PlayerBottomSheetAdapter;
import com.calvenor.soundifya.home.TrackDetailFragment;
import com.calvenor.soundifya.metadata.MetadataFetcher;
import com.calvenor.soundifya.metadata.Recognizer;
import com.calvenor.soundifya.model.ArrayContainsList;
import com.calvenor.soundifya.model.AudioModel;
import com.calvenor.soundifya.model.CachedTrackInfo;
import com.calvenor.soundifya.model.GntModel;
import com.calvenor.soundifya.model.MxmModel;
import com.calvenor.soundifya.playback.PlaybackController;
import com.calvenor.soundifya.utils.SlideToUnlock;
import com.calvenor.soundifya.views.BaseMediaActivity;
import com.calvenor.soundifya.views.PlayPauseView;
import com.calvenor.soundifya.views.SubtitleView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The player screen: one cover page per queue entry, the track's text, progress, play/pause,
 * previous/next, synced lyrics and the overflow sheet. Opened by a tap on a track it plays
 * playlistIndices[lastPlayedIndex]; opened from the notification or the lock screen it shows what
 * is playing. launchMode is the intent's type: "lockscreen" or "".
 */
public class PlayerActivity extends BaseMediaActivity {

    // Pauses playback when the sleep timer runs out, whether or not the screen is still open.
    static Handler sleepHandler = new Handler(Looper.getMainLooper());
    /**
     * Static, so a timer that is already set still fires after this activity is destroyed; it only
     * ever pauses and never resumes playback.
     */
    static Runnable sleepRunnable = new Runnable() {
        @Override
        public void run() {
            // A player that is already paused is left alone, so a timer that fires after a manual
            // pause does nothing.
            if (GlobalApp.mediaPlayerManager.isPlaying()) {
                GlobalApp.mediaPlayerManager.pause();
                if (GlobalApp.playerActivity != null) {
                    // playerActivity is null after onDestroy, so a timer that outlives the screen
                    // only pauses and touches no views.
                    GlobalApp.playerActivity.refreshPlayState();
                }
            }
        }
    };

    // The repeat modes HomeFragment.onTrackCompleted reads, in the order a tap moves through them.
    static final String[] REPEAT_MODES = {"none", "all", "single"};
    /**
     * REPEAT_ART[i] is the icon for REPEAT_MODES[i], so the two arrays must stay the same length
     * and in the same order.
     */
    static final int[] REPEAT_ART = {R.drawable.ic_repeat_none, R.drawable.ic_repeat_all, R.drawable.ic_repeat_single};

    /**
     * Set from the launching intent's MIME type in onCreate; any type other than "lockscreen"
     * behaves like the default.
     */
    public String launchMode = "";
    /**
     * The cover shown for the current track; empty until loadCover or updateArtwork sets it.
     */
    public String coverPath = "";
    /**
     * Read and reset by PlaybackController.onTrackCompleted: when set, the next prepared track
     * starts no lookup.
     */
    public boolean skipLookup = false;
    /**
     * The queue entry on screen. Code that moves coverPager sets it first when the move must not
     * start playback.
     */
    public int currentPage = -1;
    public ViewPager coverPager;
    public PagerAdapter coverAdapter;
    public PlayPauseView playPauseView;
    public SubtitleView lyricsView;
    public TrackView trackView;
    public Typeface typeface;
    public Typeface secondaryTypeface;
    public BottomSheetDialog bottomSheetDialog;
    public CoordinatorLayout coordinatorLayout;
    /**
     * True only while the unsupported-format dialog is up: showUnsupportedFormatDialog sets it and
     * the dialog's dismiss listener clears it.
     */
    public boolean formatDialogShowing = false;
    // Extensions the tag editor can write, lower case without the dot.
    public ArrayContainsList supportedFormats = new ArrayContainsList();

    RelativeLayout rootLayout;
    ImageView repeatView, favoriteView;
    SeekBar seekBar;
    TextView elapsedView, durationView, subtitleTextView;
    ProgressBar lyricsProgress;
    /**
     * Background colour for ColorFeel. It starts as black_900 and showCover replaces it with the
     * dark vibrant swatch of each cover it loads.
     */
    int themeColor;
    /**
     * True while the user drags the seek bar, so progressUpdater does not pull the thumb back to
     * the player position under the finger.
     */
    boolean seeking = false;
    SensorManager sensorManager;
    /**
     * Wall-clock time of the last skip caused by a shake, so that shakes can change the track at
     * most once a second.
     */
    long lastShakeTime = 0;
    /**
     * Latch for tilt mode. A skip sets it, and it is cleared only once the phone is close to level
     * again.
     */
    boolean tilted = false;
    /**
     * Made during construction on the main thread, so it uses the main looper and progressUpdater
     * may touch views.
     */
    Handler progressHandler = new Handler();
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The player is not read while a track is
            // being prepared.
            if (GlobalApp.isTrackReady && !seeking) {
                refreshProgress();
            }
            // Posts itself again every second until onPause removes it; onResume starts it again,
            // so the loop runs only while the screen is in the foreground.
            progressHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A null type keeps the empty default launchMode.
        if (getIntent().getType() != null) {
            launchMode = getIntent().getType();
        }
        super.onCreate(savedInstanceState);
        // Everything below reads GlobalApp state. Without that initialization, the else branch
        // closes this screen and opens HomeActivity instead.
        if (GlobalApp.appInitialized) {
            // Set before the layout is inflated: SlideToUnlock reads
            // GlobalApp.playerActivity.typeface.
            GlobalApp.playerActivity = this;
            GlobalApp.isPlayerOpen = true;
            if (launchMode.equalsIgnoreCase("lockscreen")) {
                // For the lock-screen launch the window shows over the keyguard and covers the
                // status bar.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            typeface = GlobalApp.loadTypeface("Programme-Regular.otf", getApplicationContext());
            secondaryTypeface = GlobalApp.loadTypeface("Lato-Regular_0.ttf", getApplicationContext());
            setContentView(R.layout.player_activity);
            overridePendingTransition(R.animator.activity_open_translate, R.animator.activity_close_scale);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // Other code compares track extensions with these entries, so each one stays lower
            // case and has no dot.
            supportedFormats.addAll(Arrays.asList("mp4", "m4a", "m4p", "m4b", "m4r", "m4v", "dsf", "wma",
                    "wav", "wave", "aiff", "aif", "aifc", "mp3", "flac", "ogg", "oga", "asf", "ra", "ram"));
            // Follows setContentView and the typeface loads because initViews finds views in the
            // layout and applies both typefaces.
            initViews();

            // The lists, search and the mini player set isPreparing before opening this screen;
            // the lists and search also clear isPlaybackReady, so their tap plays even the file
            // already loaded. A tap on the mini player's page (the file loaded) only shows it, like
            // the notification does.
            boolean listTap = !GlobalApp.isPlaybackReady;
            // Set to true at once, so a later open of this screen that no list or search tap has
            // cleared counts as a mini player or notification open.
            GlobalApp.isPlaybackReady = true;
            // Example: a list tap (isPreparing true, isPlaybackReady false) plays even the file
            // already loaded. A mini player tap plays only when its page's path differs from the
            // loaded file. Every other case only shows the current state.
            if (GlobalApp.isPreparing && (listTap || !GlobalApp.currentTrackPath.equals(GlobalApp.currentTrack.getDataPath()))) {
                // By its doc comments, PlaybackController calls back into showSelectedTrack when
                // the track is chosen and into onPlaybackStarted once it starts.
                PlaybackController.playTrack(getApplicationContext(), this);
            } else {
                // Nothing new is prepared, so the flag a caller may have set is cleared here
                // rather than in onPlaybackStarted.
                GlobalApp.isPreparing = false;
                showSelectedTrack();
                loadCover();
                refreshPlayState();
                if (GlobalApp.isTrackReady) {
                    refreshProgress();
                } else {
                    // A track still being prepared gets its lookup from here, not a second one
                    // once it is prepared.
                    skipLookup = true;
                }
                // The lookup reads preferences and builds network requests, so it runs off the UI
                // thread and posts its view work back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startTrackLookup(getApplicationContext(), PlayerActivity.this);
                    }
                }).start();
            }
        } else {
            // finish comes first so that this screen does not stay in the task under the
            // HomeActivity started next.
            finish();
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void initViews() {
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_player);
        rootLayout = (RelativeLayout) findViewById(R.id.root_player);
        // TrackView finds its text views in its constructor, so it can only be built after
        // setContentView.
        trackView = new TrackView();
        seekBar = (SeekBar) findViewById(R.id.seekbar_player);
        elapsedView = (TextView) findViewById(R.id.elapsed_player);
        durationView = (TextView) findViewById(R.id.duration_player);
        lyricsView = (SubtitleView) findViewById(R.id.lyrics_player);
        subtitleTextView = (TextView) findViewById(R.id.next_lyric_player);
        lyricsProgress = (ProgressBar) findViewById(R.id.lyrics_progress_player);
        playPauseView = (PlayPauseView) findViewById(R.id.play_pause_player);
        lyricsView.setTypeface(secondaryTypeface, Typeface.BOLD);
        subtitleTextView.setTypeface(secondaryTypeface);
        elapsedView.setTypeface(secondaryTypeface);
        durationView.setTypeface(secondaryTypeface);
        // Ties the lyrics view to the same shared player that the play, pause and seek controls
        // act on.
        lyricsView.setPlayer(GlobalApp.mediaPlayerManager);

        // Used until the first cover's palette replaces it in showCover.
        themeColor = getResources().getColor(R.color.black_900);
        if (GlobalApp.colorFeel) {
            applyThemeColor();
        } else {
            applyDefaultBackground();
        }

        findViewById(R.id.back_player).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Built once for each screen; its rows come from PlayerBottomSheetAdapter, which gets this
        // activity to call back into.
        bottomSheetDialog = new BottomSheetDialog(this);
        RecyclerView sheetList = new RecyclerView(this);
        sheetList.setLayoutManager(new LinearLayoutManager(this));
        sheetList.setAdapter(new PlayerBottomSheetAdapter(this));
        bottomSheetDialog.setContentView(sheetList);
        View overflow = findViewById(R.id.overflow_player);
        overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.show();
            }
        });

        coverPager = (ViewPager) findViewById(R.id.cover_pager_player);
        // The cover height is 85% of the screen's shorter side. For example, 1080 px gives (int)
        // 918.0 = 918 px.
        coverPager.getLayoutParams().height = (int) (GlobalApp.shortSide * 0.85);
        coverAdapter = new CoverAdapter();
        coverPager.setAdapter(coverAdapter);
        coverPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Code that must not start playback sets currentPage to the target before moving
                // the pager, so only a position different from currentPage comes from the user or
                // the sensor.
                if (position != currentPage) {
                    // A swipe, a button or the motion sensor: play that entry.
                    currentPage = position;
                    // PlaybackController plays playlistIndices[lastPlayedIndex], so this index
                    // must be set before playTrack is called.
                    GlobalApp.lastPlayedIndex = position;
                    // Shows the playing state at once, so the button does not show paused while
                    // the new track is prepared.
                    playPauseView.showPlaying(200);
                    PlaybackController.playTrack(getApplicationContext(), PlayerActivity.this);
                } else {
                    // Moved by code that plays the track itself (notification, tag editor).
                    showPage();
                    loadCover();
                }
            }
        });

        playPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the player's live state rather than on the icon, so the button stays
                // correct after a sleep timer or a notification action.
                if (GlobalApp.mediaPlayerManager.isPlaying()) {
                    GlobalApp.mediaPlayerManager.pause();
                    playPauseView.showPaused(0);
                } else {
                    GlobalApp.mediaPlayerManager.start();
                    playPauseView.showPlaying(0);
                    // The lyrics scroll again together with playback.
                    lyricsView.resumeSubtitle();
                }
            }
        });
        findViewById(R.id.previous_player).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // changeTrack ignores a page outside the queue, so previous does nothing on the
                // first entry and next does nothing on the last. A valid move plays through
                // onPageSelected.
                changeTrack(currentPage - 1);
            }
        });
        findViewById(R.id.next_player).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTrack(currentPage + 1);
            }
        });

        repeatView = (ImageView) findViewById(R.id.repeat_player);
        showRepeatMode();
        repeatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored at once: RepeatMode is the one key the exit code does not write back.
                GlobalApp.repeatMode = REPEAT_MODES[(repeatModeShown() + 1) % REPEAT_MODES.length];
                GlobalApp.preferences.edit().putString("RepeatMode", GlobalApp.repeatMode).apply();
                showRepeatMode();
            }
        });
        favoriteView = (ImageView) findViewById(R.id.favorite_player);
        favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // favoriteIndices holds audioList indices, not queue positions, so the page
                // position is mapped through playlistIndices first.
                Integer index = GlobalApp.playlistIndices.get(currentPage);
                // index stays a boxed Integer, so remove works by value. It returns false when the
                // value was absent, which makes one tap a toggle between adding and removing.
                if (!GlobalApp.favoriteIndices.remove(index)) {
                    GlobalApp.favoriteIndices.add(index);
                }
                // The drawer item (on home's resume) and the
                // Favorites playlist row follow it.
                GlobalApp.noFavorites = GlobalApp.favoriteIndices.isEmpty();
                if (GlobalApp.playlistAdapter != null) {
                    if (GlobalApp.noFavorites) {
                        GlobalApp.playlistAdapter.hideFavorites();
                    } else {
                        GlobalApp.playlistAdapter.showFavorites();
                    }
                }
                showFavorite();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only the elapsed label follows a drag. The player is seeked once, when the
                // finger is lifted.
                if (fromUser) {
                    elapsedView.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seeking = false;
                // refreshProgress sets the bar's max to the duration in ms, so the bar's progress
                // is already a position in ms.
                GlobalApp.mediaPlayerManager.seekTo(bar.getProgress());
                // The lyrics jump to the same position so that their timing matches the seek.
                lyricsView.seekSubtitle(bar.getProgress());
                lyricsView.resumeSubtitle();
            }
        });

        // Only the lock-screen launch gets the unlock slider and loses the overflow menu.
        if (launchMode.equalsIgnoreCase("lockscreen")) {
            // The overflow rows open other screens, which do not show over the lock screen.
            overflow.setVisibility(View.GONE);
            SlideToUnlock slideToUnlock = (SlideToUnlock) findViewById(R.id.slide_to_unlock_player);
            slideToUnlock.setVisibility(View.VISIBLE);
            slideToUnlock.setOnUnlockListener(new SlideToUnlock.OnUnlockListener() {
                @Override
                public void onUnlock() {
                    // Unlocking closes only this player screen.
                    finish();
                }
            });
        }
    }

    /**
     * Starts the online track-info and lyrics lookup for the current track, built as the tag editor
     * builds its own. Lyrics cached under the track's path are shown at once. Without the
     * cover-fetch setting no lookup runs.
     */
    public static void startTrackLookup(Context context, final PlayerActivity activity) {
        // Reads GlobalApp.currentTrack rather than the page on screen, so callers must have set
        // the current track before starting the lookup.
        AudioModel track = GlobalApp.currentTrack;
        boolean cached = false;
        // Cached info is stored as JSON with the file path as its preference key, and a stored
        // empty string counts as no cache.
        if (GlobalApp.preferences.contains(track.getDataPath())) {
            String json = GlobalApp.preferences.getString(track.getDataPath(), "");
            if (!json.equals("")) {
                // Replaces the shared trackInfoList with the cached list as a whole.
                GlobalApp.trackInfoList = new Gson().fromJson(json, new TypeToken<ArrayList<CachedTrackInfo>>() {
                }.getType());
                cached = true;
            }
        }
        // A cache present gives false. No cache with the cover-fetch setting off gives true. No
        // cache with the setting on gives false.
        GlobalApp.noSyncedLyrics = !cached && !GlobalApp.clearArt;
        // Posted because this method runs on a worker thread, and the view may only be touched on
        // the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.lyricsView.resumeSubtitle();
            }
        });
        // With the setting off, the lookup ends after the cache step: no models are reset and no
        // request is sent.
        if (!GlobalApp.clearArt) {
            return;
        }

        // Both sources start this track with empty models and with their fetched and failed flags
        // cleared.
        GlobalApp.lyricsModel = new MxmModel();
        GlobalApp.gracenoteModel = new GntModel();
        GlobalApp.mxmFetched = false;
        GlobalApp.mxmFailed = false;
        GlobalApp.gntFetched = false;
        GlobalApp.gntFailed = false;
        try {
            // If the constructor throws GnException, recognizer keeps its earlier value, and the
            // Musixmatch request below is still sent.
            GlobalApp.recognizer = new Recognizer(context, activity, false);
        } catch (GnException e) {
            e.printStackTrace();
        }
        GlobalApp.metadataFetcher = new MetadataFetcher(context, activity);

        String artist = track.getArtist();
        // An unknown or missing artist becomes an empty string, so the query sends an empty
        // q_artist and not the placeholder text.
        if (artist == null || artist.equalsIgnoreCase("<unknown>")) {
            artist = "";
        }
        try {
            String url;
            boolean isSearchRequest;
            // Title and artist go to matcher.track.get; no title searches by file name and artist;
            // an unknown title searches by title alone.
            if (track.getTitle() != null && !track.getTitle().equals("<unknown>")) {
                isSearchRequest = false;
                // Every query value is URL-encoded as UTF-8. The two search forms below ask for
                // page_size=1, so only the top hit comes back.
                url = "https://api.musixmatch.com/ws/1.1/matcher.track.get?apikey=YOUR_MUSIXMATCH_API_KEY&q_track=" + URLEncoder.encode(track.getTitle(), "UTF-8") + "&q_artist=" + URLEncoder.encode(artist, "UTF-8") + "&format=json";
            } else if (track.getTitle() == null) {
                isSearchRequest = true;
                url = "https://api.musixmatch.com/ws/1.1/track.search?apikey=YOUR_MUSIXMATCH_API_KEY&q_track=" + URLEncoder.encode(track.getDisplayName(), "UTF-8") + "&q_artist=" + URLEncoder.encode(artist, "UTF-8") + "&format=json&page_size=1";
            } else {
                isSearchRequest = true;
                url = "https://api.musixmatch.com/ws/1.1/track.search?apikey=YOUR_MUSIXMATCH_API_KEY&q_track=" + URLEncoder.encode(track.getTitle(), "UTF-8") + "&format=json&page_size=1";
            }
            // Passes whether the url is a track.search, so the fetcher can tell a search response
            // from a direct match.
            GlobalApp.metadataFetcher.requestTrackInfo(url, "trackinfo", isSearchRequest, track);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is an encoding that every Java platform must support, so this branch is not
            // expected to run.
            e.printStackTrace();
        }
    }

    /**
     * Shows the cover the lookup found ("mxm": Musixmatch/iTunes, "gnt": Gracenote) if index is
     * still the playing queue entry.
     */
    public void updateArtwork(final String source, final int index) {
        // Posted to the UI thread because it changes views and may be called from lookup threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Drops late results. A lookup for entry 3 that answers after a skip to entry 4
                // finds that index 3 no longer matches, so it does nothing.
                if (index == GlobalApp.lastPlayedIndex && index == currentPage) {
                    if (source.equals("mxm")) {
                        coverPath = GlobalApp.lyricsModel.getCoverArtUrl();
                    } else {
                        coverPath = GlobalApp.gracenoteModel.getCoverArtUrl();
                    }
                    showCover(Uri.parse(coverPath));
                }
            }
        });
    }

    /**
     * Shows the entry at lastPlayedIndex; PlaybackController calls it when a track is chosen.
     */
    public void showSelectedTrack() {
        // currentPage is set before the pager moves, so onPageSelected sees an equal position and
        // starts no second playback.
        currentPage = GlobalApp.lastPlayedIndex;
        if (coverPager.getCurrentItem() != currentPage) {
            // Jumps without the scroll animation and skips the call when the pager is already on
            // that page.
            coverPager.setCurrentItem(currentPage, false);
        }
        showPage();
    }

    // Text, progress and lyrics area for the track on the current page; its cover is reloaded.
    private void showPage() {
        trackView.update();
        // Cleared so that the earlier track's cover path does not remain; loadCover or
        // updateArtwork sets the new one.
        coverPath = "";
        // The progress and the elapsed label start at zero until the loop or onPlaybackStarted
        // reads the player.
        seekBar.setProgress(0);
        elapsedView.setText(formatTime(0));
        lyricsView.setText("");
        subtitleTextView.setText("");
        lyricsView.setVisibility(View.INVISIBLE);
        subtitleTextView.setVisibility(View.INVISIBLE);
        // Lyrics are only looked up with a Musixmatch user token.
        lyricsProgress.setVisibility(GlobalApp.checkUserToken ? View.VISIBLE : View.GONE);
        showFavorite();
    }

    // A mode the list lacks shows as "none".
    int repeatModeShown() {
        // indexOf returns -1 for an unknown mode, and Math.max lifts that to 0, which is "none".
        return Math.max(0, Arrays.asList(REPEAT_MODES).indexOf(GlobalApp.repeatMode));
    }

    void showRepeatMode() {
        repeatView.setImageResource(REPEAT_ART[repeatModeShown()]);
    }

    void showFavorite() {
        // Like the favourite toggle, it maps the queue position to an audioList index before it
        // looks in the favourite set.
        boolean favorite = GlobalApp.favoriteIndices.contains(GlobalApp.playlistIndices.get(currentPage));
        favoriteView.setImageResource(favorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
    }

    AudioModel pageTrack() {
        // Maps the page position through playlistIndices into audioList, so currentPage must be a
        // valid queue position.
        return GlobalApp.audioList.get(GlobalApp.playlistIndices.get(currentPage));
    }

    public void loadCover() {
        Uri uri = pageTrack().getAlbumArtUri();
        // A track without album art gets a res: uri of the bundled placeholder, so the page and
        // the palette both still load an image.
        if (uri == null) {
            uri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.no_cover_art_square)).build();
        }
        coverPath = uri.toString();
        showCover(uri);
    }

    // Puts the cover on the current page and takes the ColorFeel colour from it.
    private void showCover(Uri uri) {
        // instantiateItem tags every page with its position. A page that has not been built gives
        // null, and then only the palette is fetched.
        SimpleDraweeView cover = (SimpleDraweeView) coverPager.findViewWithTag(currentPage);
        if (cover != null) {
            cover.setImageURI(uri);
        }
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(100, 100))
                .build();
        // CallerThreadExecutor delivers the result on whichever thread the pipeline finishes on,
        // so the view update below is posted with runOnUiThread.
        Fresco.getImagePipeline().fetchDecodedImage(request, this).subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                if (bitmap != null) {
                    // The bitmap is released after this call, so the palette is made here.
                    themeColor = Palette.from(bitmap).generate().getDarkVibrantColor(getResources().getColor(R.color.black_900));
                    // ColorFeel is checked when the colour is applied, not when it is computed, so
                    // turning the setting off in between leaves the background as it is.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (GlobalApp.colorFeel) {
                                applyThemeColor();
                            }
                        }
                    });
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
            }
        }, CallerThreadExecutor.getInstance());
    }

    public void refreshTrackInfo() {
        // Posted to the UI thread so that worker threads can call it when the lookup changes the
        // track's text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                trackView.update();
            }
        });
    }

    public void refreshPlayState() {
        // A prepared track is started 500 ms later, so one that is not ready yet counts as playing.
        if (GlobalApp.mediaPlayerManager.isPlaying() || !GlobalApp.isTrackReady) {
            playPauseView.showPlaying(0);
        } else {
            playPauseView.showPaused(0);
        }
    }

    public void refreshProgress() {
        // Both values are in ms, and the bar's max becomes the duration, so a drag's progress is a
        // position the player can seek to directly.
        int duration = GlobalApp.mediaPlayerManager.getDuration();
        int position = GlobalApp.mediaPlayerManager.getCurrentPosition();
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        elapsedView.setText(formatTime(position));
        durationView.setText(formatTime(duration));
    }

    String formatTime(int ms) {
        // Example: 125000 ms gives 125000 / 60000 = 2 and (125000 / 1000) % 60 = 5, so "2:05".
        // Minutes are not limited, so three hours shows as "180:00"; Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%d:%02d", ms / 60000, (ms / 1000) % 60);
    }

    /**
     * Called from a worker thread once the prepared track has started.
     */
    public void onPlaybackStarted() {
        // The view work is posted to the UI thread; clearing isPreparing here marks that the
        // requested track has actually started.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GlobalApp.isPreparing = false;
                refreshPlayState();
                refreshProgress();
                lyricsView.resumeSubtitle();
            }
        });
    }

    void changeTrack(int page) {
        // The bounds check leaves the pager on its page at either end of the queue. A valid move
        // fires onPageSelected, which plays the entry.
        if (page >= 0 && page < coverAdapter.getCount()) {
            coverPager.setCurrentItem(page);
        }
    }

    public void hideProgress() {
        // Hides the lyrics spinner that showPage shows when a user token exists.
        lyricsProgress.setVisibility(View.GONE);
    }

    /**
     * The current and upcoming lyric lines stay invisible from showPage until lyrics arrive and
     * this is called.
     */
    public void showSubtitles() {
        lyricsView.setVisibility(View.VISIBLE);
        subtitleTextView.setVisibility(View.VISIBLE);
    }

    // The upcoming lyric line, under the current one.
    public void setSubtitleText(String text) {
        subtitleTextView.setText(text);
    }

    public void pauseSubtitles() {
        // Stops the lyric timing until resumeSubtitle is called from play, seek or a new track.
        lyricsView.stopSubtitle();
    }

    public void showSleepTimerDialog() {
        // minutes[i] belongs to choices[i]. "Off" is 0, which only cancels the pending timer.
        final int[] minutes = {0, 15, 30, 45, 60};
        CharSequence[] choices = {"Off", "15 Minutes", "30 Minutes", "45 Minutes", "60 Minutes"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle("Sleep Timer");
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any earlier timer is removed first, so at most one is ever pending, whichever
                // item is picked.
                sleepHandler.removeCallbacks(sleepRunnable);
                if (minutes[which] > 0) {
                    // Example: 45 gives 45 * 60000L = 2,700,000 ms. The long literal does the
                    // multiplication in long.
                    sleepHandler.postDelayed(sleepRunnable, minutes[which] * 60000L);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public void setAsRingtone() {
        // The ringtone points at the current track's MediaStore row by its id, not at its file
        // path.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, GlobalApp.currentTrack.getId());
        // Writing the system default ringtone requires the WRITE_SETTINGS permission to be granted
        // to the app.
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
    }

    public void applyThemeColor() {
        rootLayout.setBackgroundColor(themeColor);
        // A status bar colour can only be set from Lollipop on, so older versions change only the
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(themeColor);
        }
    }

    public void applyDefaultBackground() {
        // The fixed colour used when ColorFeel is off; themeColor is left as it is, so turning
        // ColorFeel on later can still use it.
        int color = getResources().getColor(R.color.very_dark_gray);
        rootLayout.setBackgroundColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Accelerometer readings in m/s², with gravity included.
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            if (GlobalApp.sensorConfig.equalsIgnoreCase("Shake")) {
                // shakeThreshold is in m/s^2 above gravity; one change a second.
                double force = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
                long now = System.currentTimeMillis();
                if (force > GlobalApp.shakeThreshold && now - lastShakeTime > 1000) {
                    lastShakeTime = now;
                    changeTrack(currentPage + 1);
                }
            } else if (GlobalApp.sensorConfig.equalsIgnoreCase("Tilt")) {
                // Tilted forth (right edge down) plays the next track, back the previous one; the
                // phone must come back level before the next change.
                if (!tilted && Math.abs(x) > 6) {
                    tilted = true;
                    // Example: x = -7 passes the threshold of 6 and plays the next entry. The
                    // magnitude of x must then fall below 2 before another tilt counts, and
                    // readings between 2 and 6 change nothing.
                    changeTrack(x < 0 ? currentPage + 1 : currentPage - 1);
                } else if (Math.abs(x) < 2) {
                    tilted = false;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public void registerSensor() {
        // Unregisters first, so calling it again, or calling it after a settings change, never
        // leaves two registrations.
        unregisterSensor();
        if (!GlobalApp.sensorConfig.equalsIgnoreCase("Off")) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            // SENSOR_DELAY_UI is a rate that suits the UI and is enough for shake and tilt
            // gestures.
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void unregisterSensor() {
        // sensorManager is non-null only while the listener is registered, so a second call does
        // nothing.
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
            sensorManager = null;
        }
    }

    public void showUnsupportedFormatDialog() {
        formatDialogShowing = true;
        // The message only reports the format; the dialog has no other action, and its positive
        // button only closes it.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(getString(R.string.format_not_supported).toUpperCase())
                .setMessage("Soundifya doesn't support this audio format for tag editing. However you can play it.")
                .setPositiveButton(android.R.string.yes, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                formatDialogShowing = false;
            }
        });
        dialog.show();
    }

    public void showSnackbar(String text) {
        // Attached to the coordinator layout so the Snackbar appears in the player's own layout.
        Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_LONG).show();
    }

    public void openArtistFragment(int artistIndex) {
        // getAlbumCount returns a string. A count of 0 or 1 opens the "ArtistOne" view, and any
        // other count, such as 3, opens the full "Artist" view.
        int albumCount = Integer.parseInt(GlobalApp.artistList.get(artistIndex).getAlbumCount());
        openDetail(albumCount != 1 && albumCount != 0 ? "Artist" : "ArtistOne", artistIndex);
    }

    public void openAlbumFragment(int albumIndex) {
        openDetail("Album", albumIndex);
    }

    // Puts the detail screen on HomeActivity's back stack, as the home lists do, and goes back there.
    private void openDetail(String type, int clusterIndex) {
        // Without a live HomeActivity no fragment is added, but the screen still goes back home.
        if (GlobalApp.homeActivity != null) {
            GlobalApp.detailType = type;
            TrackDetailFragment fragment = new TrackDetailFragment();
            Bundle args = new Bundle();
            args.putInt("clusterIndex", clusterIndex);
            fragment.setArguments(args);
            FragmentTransaction ft = GlobalApp.homeActivity.getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.frag_open, 0, R.anim.frag_open_reenter, 0);
            ft.replace(R.id.homeContainer, fragment);
            // The back stack entry is named after the detail type.
            ft.addToBackStack(GlobalApp.detailType);
            // HomeActivity is stopped under this screen, so its state is already saved.
            ft.commitAllowingStateLoss();
        }
        // Runs in both cases, so the detail screen (when there is one) shows as soon as
        // HomeActivity comes to the front.
        returnToHome();
    }

    public void returnToHome() {
        // Dismissed before the activity finishes, so the sheet is not left attached to a window
        // that is going away.
        bottomSheetDialog.dismiss();
        // Cleared so that closing this screen leaves HomeActivity's back stack as it is now.
        GlobalApp.isPlayerOpen = false;
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings the existing HomeActivity forward rather than creating
        // a new one, so the fragment just committed is kept.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        // Uses the same close animation as onBackPressed, so leaving by either path looks the
        // same.
        overridePendingTransition(R.animator.activity_open_scale, R.animator.activity_close_translate);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The lookups report covers and text here only while this is "player".
        GlobalApp.currentScreen = "player";
        refreshPlayState();
        // Posts the progress loop at once; onPause removes it again.
        progressHandler.post(progressUpdater);
        registerSensor();
    }

    @Override
    public void onPause() {
        super.onPause();
        // No progress refreshes and no sensor skips run while the screen is not in the foreground.
        progressHandler.removeCallbacks(progressUpdater);
        unregisterSensor();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Overrides the default exit animation with the player's close animation.
        overridePendingTransition(R.animator.activity_open_scale, R.animator.activity_close_translate);
    }

    @Override
    protected void onDestroy() {
        // GlobalApp's destroy callback runs inside super.onDestroy and still reads these.
        super.onDestroy();
        // The globals are cleared only if they still point at this instance, so an older instance
        // destroyed after a newer one opened does not wipe the newer one's reference.
        if (GlobalApp.playerActivity == this) {
            GlobalApp.playerActivity = null;
            GlobalApp.isPlayerOpen = false;
        }
    }

    /**
     * The title, artist and album lines of the track on the current page.
     */
    public class TrackView {
        /**
         * The layout's title, artist and album lines, found once in the constructor.
         */
        TextView titleView, artistView, albumView;

        TrackView() {
            titleView = (TextView) findViewById(R.id.title_player);
            artistView = (TextView) findViewById(R.id.artist_player);
            albumView = (TextView) findViewById(R.id.album_player);
            titleView.setTypeface(typeface, Typeface.BOLD);
            artistView.setTypeface(secondaryTypeface);
            albumView.setTypeface(secondaryTypeface);
            // A TextView scrolls a marquee ellipsis only while it is selected, so these lines are
            // selected from the start.
            titleView.setSelected(true);
            artistView.setSelected(true);
            albumView.setSelected(true);
        }

        public void update() {
            // Reads the entry on currentPage, which can differ from GlobalApp.currentTrack while a
            // newly chosen track is being prepared.
            AudioModel track = pageTrack();
            titleView.setText(track.getTitle());
            artistView.setText(track.getArtist());
            albumView.setText(track.getAlbum());
        }
    }

    /**
     * One cover page per queue entry, tagged with its position. Every page is rebuilt on
     * notifyDataSetChanged, so edited covers show.
     */
    class CoverAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // The pager has one page for each entry of playlistIndices, so changeTrack's bounds
            // follow the queue size.
            return GlobalApp.playlistIndices.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            SimpleDraweeView cover = new SimpleDraweeView(PlayerActivity.this);
            cover.getHierarchy().setPlaceholderImage(R.drawable.no_cover_art_square);
            cover.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            // showCover finds the page with findViewWithTag(currentPage), so the tag must be the
            // boxed position.
            cover.setTag(position);
            // Each page starts with its track's own album art; covers found by the lookups reach
            // only the current page, through showCover.
            cover.setImageURI(GlobalApp.audioList.get(GlobalApp.playlistIndices.get(position)).getAlbumArtUri());
            container.addView(cover);
            return cover;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page view itself is the key object from instantiateItem, so it can be removed
            // from the container directly.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Rebuilding every page costs a decode per page the pager keeps, but edited covers and
            // a changed queue show at once.
            return POSITION_NONE;
        }
    }
}
