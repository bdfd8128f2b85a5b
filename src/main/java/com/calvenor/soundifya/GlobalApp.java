/*
 * Application subclass that keeps the player's process-wide state in public static fields and sets
 * up libraries when the process starts. onCreate stores the instance and the typeface cache, then
 * does the rest of its setup on a new thread: image caches, fonts, analytics, ads, crash
 * reporting, a cookie store, the media service, screen metrics, saved preferences, a receiver for
 * system events and an activity lifecycle callback. When the home activity is destroyed while
 * finishing, that callback writes equalizer, playlist and favorites state back to preferences and
 * stops the media service one second later. Static helpers map paths and ids to list indices and
 * create and fill MediaStore playlists, and a main-thread timer offers a rating dialog on
 * whichever known activity is open.
 */
package com.calvenor.soundifya;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.FacebookSdk;
import com.facebook.ads.NativeAdsManager;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.h6ah4i.android.media.audiofx.IBassBoost;
import com.h6ah4i.android.media.audiofx.IEqualizer;
import com.h6ah4i.android.media.audiofx.ILoudnessEnhancer;
import com.h6ah4i.android.media.audiofx.IPreAmp;
import com.h6ah4i.android.media.audiofx.IVirtualizer;
import com.calvenor.soundifya.adapter.AlbumGridAdapter;
import com.calvenor.soundifya.adapter.PlaylistAdapter;
import com.calvenor.soundifya.activity.AudioTagActivity;
import com.calvenor.soundifya.activity.EqualizerActivity;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.home.HomeFragment;
import com.calvenor.soundifya.model.AlbumModel;
import com.calvenor.soundifya.model.ArtistModel;
import com.calvenor.soundifya.model.AudioModel;
import com.calvenor.soundifya.model.CachedTrackInfo;
import com.calvenor.soundifya.model.CodedLabel;
import com.calvenor.soundifya.model.FileNode;
import com.calvenor.soundifya.model.FileTree;
import com.calvenor.soundifya.model.GenreModel;
import com.calvenor.soundifya.model.GntModel;
import com.calvenor.soundifya.model.MxmModel;
import com.calvenor.soundifya.model.NamedEntries;
import com.calvenor.soundifya.model.PlaylistModel;
import com.calvenor.soundifya.model.ShortRange;
import com.calvenor.soundifya.metadata.MetadataFetcher;
import com.calvenor.soundifya.metadata.MusixmatchClient;
import com.calvenor.soundifya.metadata.NetworkUtils;
import com.calvenor.soundifya.metadata.Recognizer;
import com.calvenor.soundifya.player.PlayerManager;
import com.calvenor.soundifya.receiver.SystemEventReceiver;
import com.calvenor.soundifya.service.MediaPlayerService;
import com.calvenor.soundifya.store.SharedPrefsCookieStore;
import com.calvenor.soundifya.utils.AppMemoryTrimmableRegistry;
import com.calvenor.soundifya.utils.CacheParamsSupplier;
import com.calvenor.soundifya.utils.FontOverride;
import com.calvenor.soundifya.views.BaseMediaActivity;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import io.fabric.sdk.android.Fabric;

import org.jaudiotagger.tag.TagOptionSingleton;

/*
  This class holds all global variables
  This class will be initialized first
 */

public class GlobalApp extends Application {
    /**
     * Assigned first thing in onCreate, before the setup thread starts, so static code on either
     * thread can reach a Context; null before onCreate runs.
     */
    @SuppressLint("StaticFieldLeak")
    public static GlobalApp instance;

    /**
     * Main-thread Handler holding the pending rateRunnable; onCreate creates it only when
     * rateItEnabled is true, and resetRateTimer replaces it.
     */
    static Handler rateHandler;

    /**
     * Navigation bar width and height from getNavigationBarSize at startup, or (0,0) when the
     * usable and real display sizes are equal.
     */
    public static Point navigationBarSize;
    /**
     * Copy of the full display size, written as a side effect of getNavigationBarSize; onCreate
     * reports it to Crashlytics only after making that call.
     */
    public static Point realScreenSize;
    /**
     * Master track list; playlistIndices and favoriteIndices hold positions in it, so reordering
     * it changes which tracks those indices name when paths are saved.
     */
    public static ArrayList<AudioModel> audioList;
    /**
     * Searched by indexOfAlbumId; artistList below is searched by indexOfArtistId, and both
     * lookups need the list to be non-null.
     */
    public static ArrayList<AlbumModel> albumList;
    public static ArrayList<ArtistModel> artistList;
    public static ArrayList<GenreModel> genreList;
    public static ArrayList<PlaylistModel> playlistList;
    /**
     * Boxed result of NetworkUtils.isConnectionFast, set on the setup thread and null until that
     * thread reaches it.
     */
    public static Boolean networkFast;
    public static ArrayList<CachedTrackInfo> trackInfoList;
    /**
     * When the home activity finishes, it is paused and drops audio focus if playing, and its
     * position is saved when PlayerManager.stopped is set.
     */
    public static PlayerManager mediaPlayerManager;
    public static MxmModel lyricsModel;
    public static GntModel gracenoteModel;
    public static AudioModel currentTrack = new AudioModel();
    public static boolean isAudioActive = false;
    public static boolean gntFetched = false;
    public static boolean gntFailed = false;
    public static boolean isShuffling = false;
    public static int actionBarHeight;
    public static int statusBarHeight;
    /**
     * Projection createPlaylist uses to read back the row it just inserted.
     */
    public static final String[] queryColumns = new String[]{"_id", "name", "_data"};
    /**
     * Replaced by the stored Usertoken preference at startup, but only while musixmatchEnabled is
     * true.
     */
    public static String userToken = "";
    public static Boolean checkUserToken = false;
    public static boolean isPreparing = false;
    public static boolean preparePending = false;
    public static Object lockObject = new Object();
    public static boolean isPlaylistOpen = false;
    public static String lastQuery = "";
    public static boolean isTabletMode = false;
    public static boolean isAppFinishing = false;

    public static String currentTrackPath = "";
    public static String currentArtist = "";
    public static String currentScreen = "";

    public static boolean restoreLastTrack = true;
    public static boolean isPaused = false;
    public static String detailType = "";
    public static boolean isPlaybackReady = false;
    public static int folderDepth = 0;
    public static boolean isFirstLaunch = false;
    public static boolean musixmatchEnabled = false;
    public static boolean noFavorites = true;
    public static boolean isPlayerOpen = false;
    public static boolean isEqualizerOpen = false;
    public static boolean isWidgetVisible = false;
    public static boolean isNotificationShown = false;
    public static boolean isSleepTimerOn = false;
    public static boolean trackPrepared = false;
    public static boolean appInitialized = false;
    /**
     * Loaded from the RepeatMode preference at startup, with "none" as the default in both places.
     */
    public static String repeatMode = "none";
    public static boolean isPlaybackReady2 = false;
    public static boolean libraryEmpty = false;
    public static boolean isAppClosing = false;
    public static boolean recognizerUnavailable = false;
    /**
     * clearArt, lockScreenControls and colorFeel are loaded from ClearArt, LockScreen and
     * ColorFeel at startup and written back under the same keys when the home activity finishes.
     */
    public static boolean clearArt = true;
    public static boolean lockScreenControls = true;
    public static SharedPreferences preferences;
    /**
     * Written to the PreAmpLevel preference when the home activity finishes.
     */
    public static float preAmpLevelFloat = 0.5f;
    public static boolean cachesTrimmed = false;
    /**
     * Both the initial value and the EqualizerCheck preference default are -1, so the field reads
     * -1 until a value has been saved.
     */
    public static int equalizerCheck = -1;
    public static boolean equalizerEnabled = true;
    public static boolean internalEqualizer = true;
    /**
     * Loaded from SensorConfig (default "Shake") and saved back under the same key on close.
     */
    public static String sensorConfig = "Shake";
    public static boolean showTutorial = true;
    public static boolean colorFeel = true;
    /**
     * Gates both the rating timer and the dialog; choosing the first or third dialog item clears
     * it, the second keeps it, and it is persisted as RateIt.
     */
    public static boolean rateItEnabled = true;
    /**
     * Set when showRateDialog finds no activity to host the dialog or when showing it throws.
     */
    public static boolean rateDialogFailed = false;
    public static boolean tutorialFromHome = false;
    public static int shakeThreshold = 12;
    public static boolean isDownloading = false;
    public static boolean isTrackReady = true;
    public static boolean bandChange = true;
    public static boolean isDebugMode = false;

    public static Notification notification;
    public static RemoteViews notificationSmallView;
    public static RemoteViews notificationBigView;
    /**
     * Path-to-Typeface map used by loadTypeface; created on the main thread before the setup
     * thread starts, so it is non-null once onCreate returns.
     */
    public static Map<String, Typeface> typefaceCache;
    public static ArrayList<ImageView> imageViews;
    public static ArrayList<Uri> missingArtwork;

    //Screen Dimensions
    public static int shortSide;
    /**
     * After the swap in onCreate, shortSide is never larger than longSide, whatever the
     * orientation at startup.
     */
    public static int longSide;
    /**
     * Set from whichever side is larger, which after the swap is always longSide.
     */
    public static int maxScreenDimension;
    /**
     * densityDpi from the application's resources, also reported to Crashlytics.
     */
    public static int screenDensity;

    //Activity References
    public static PlayerActivity playerActivity;
    /**
     * showRateDialog picks its host from these references in the order equalizer, audio tag,
     * player, home, and openRatePage launches from the one named by screenName.
     */
    public static AudioTagActivity audioTagActivity;
    public static HomeActivity homeActivity;
    public static EqualizerActivity equalizerActivity;
    public static ArrayList<Integer> selectedIndices;
    public static HomeFragment homeFragment;

    //Equalizer and internal effects
    public static IBassBoost bassBoost;
    public static IVirtualizer virtualizer;
    public static IPreAmp preAmp;
    public static ILoudnessEnhancer loudnessEnhancer;
    public static IEqualizer equalizer;
    /**
     * Serialized with Gson under EqualizerModel when the home activity finishes, only if non-null.
     */
    public static ArrayList<ShortRange> equalizerModels;
    /**
     * bassLevel, virtualizerLevel and loudnessLevel are stored as ints under BassLevel,
     * VirtualizerLevel and LoudnessLevel on close.
     */
    public static short bassLevel;
    public static short virtualizerLevel;
    public static int loudnessLevel;

    public static ArrayList<CodedLabel> dataList;
    /**
     * Parsed from the TreeUri preference on API 19 and later; on older versions it stays null.
     */
    public static Uri treeUri;


    public static FileTree folderTree;
    /**
     * Positions in audioList; getPlaylistPaths turns them into paths, saved as PlaylistPaths only
     * when both lists are non-null.
     */
    public static ArrayList<Integer> playlistIndices;


    /**
     * Serialized with Gson under CustomPresets on close when non-null.
     */
    public static ArrayList<NamedEntries> customPresets;


    public static Parcelable artistListState;
    public static Parcelable albumListState;
    public static Parcelable genreListState;
    public static Parcelable playlistListState;
    public static Parcelable trackListState;
    public static AlbumGridAdapter albumGridAdapter;
    public static FileNode currentFolder;

    public static NativeAdsManager adLoader;

    /**
     * Created on the setup thread; on close an empty list stores FavoritesPlaylist as an empty
     * string, otherwise as a JSON array of paths.
     */
    public static ArrayList<Integer> favoriteIndices;
    public static PlaylistAdapter playlistAdapter;
    public static long lastPlayTime;
    public static long lastPauseTime;
    /**
     * System screen-off timeout in milliseconds, read at startup with 30 * 1000 (30 seconds) as
     * the fallback when the setting is absent.
     */
    public static long screenOffTimeout;
    public static int lastPlayedIndex;


    public static String spotifyCoverUrl;
    public static MetadataFetcher metadataFetcher;
    public static Recognizer recognizer;
    public static BaseMediaActivity secondaryScreen;
    public static boolean mxmFetched, mxmFailed;
    public static boolean noSyncedLyrics = false;
    public static boolean mxmCoverMissing = false;
    public static boolean adLoadPending = false;
    public static Object pendingAd;
    public static boolean pauseOnUnplug = true;
    public static boolean notificationControlsEnabled = true;
    public static String playerState = "";
    public static ArrayList<Integer> unshuffledQueue;
    public static boolean refreshTrackList = false;
    public static boolean showingFavorites = false;
    public static boolean trackInfoResolved, tagsEdited, tagReadFailed, playRequested;

    @Override
    public void onCreate() {
        // The platform requires the superclass onCreate to run before any other work here.
        super.onCreate();
        instance = this;
        FacebookSdk.sdkInitialize(getApplicationContext());
        typefaceCache = new HashMap<>();
        // Everything from here to the rate timer runs on this thread, so onCreate returns without
        // waiting; fields such as preferences, favoriteIndices and shortSide keep their defaults,
        // often null or 0, until the thread assigns them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The ActivityManager is handed to CacheParamsSupplier to size the bitmap memory
                // cache.
                ActivityManager activityManager = (ActivityManager)
                        getSystemService(ACTIVITY_SERVICE);
                // Main and small-image disk caches are both built with Integer.MAX_VALUE as their
                // maximum size.
                com.facebook.cache.disk.DiskCacheConfig diskCacheBuilder =
                        com.facebook.cache.disk.DiskCacheConfig.newBuilder(GlobalApp.this).setMaxCacheSize(Integer.MAX_VALUE).build();

                com.facebook.cache.disk.DiskCacheConfig smallImageDiskCacheBuilder =
                        com.facebook.cache.disk.DiskCacheConfig.newBuilder(GlobalApp.this).setMaxCacheSize(Integer.MAX_VALUE).build();
                // Built here but only takes effect when Fresco.initialize receives it further
                // down; downsampling and the memory trim registry are part of it.
                com.facebook.imagepipeline.core.ImagePipelineConfig imagePipelineConfig = com.facebook.imagepipeline.core.ImagePipelineConfig
                        .newBuilder(getApplicationContext())
                        .setMainDiskCacheConfig(diskCacheBuilder)
                        .setSmallImageDiskCacheConfig(smallImageDiskCacheBuilder)
                        .setBitmapMemoryCacheParamsSupplier(new CacheParamsSupplier(activityManager))
                        .setDownsampleEnabled(true)
                        .setMemoryTrimmableRegistry(new AppMemoryTrimmableRegistry())
                        .build();
                // On KitKat and older, tints the platform overscroll edge and glow drawables with
                // colorPrimaryAlpha, the edge with SRC_ATOP and the glow with MULTIPLY.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    Resources resources = getApplicationContext().getResources();
                    int edgeGlowDrawableId = resources.getIdentifier("overscroll_edge", "drawable",
                            "android");
                    int glowDrawableId = resources.getIdentifier("overscroll_glow", "drawable",
                            "android");
                    // getIdentifier returns 0 when the platform has no such drawable, and
                    // getDrawable(0) then throws Resources.NotFoundException, which is caught so
                    // the second drawable and the rest of startup still run.
                    try {
                        //noinspection deprecation
                        Drawable drawable = resources.getDrawable(edgeGlowDrawableId);
                        if (drawable != null) {
                            drawable.setColorFilter(resources
                                            .getColor(R.color.colorPrimaryAlpha),
                                    PorterDuff.Mode.SRC_ATOP);
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                    try {
                        @SuppressWarnings("deprecation") Drawable drawable = resources
                                .getDrawable(glowDrawableId);
                        if (drawable != null) {
                            drawable.setColorFilter(resources
                                            .getColor(R.color.colorPrimaryAlpha),
                                    PorterDuff.Mode.MULTIPLY);
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }


                }
                // All four default families are pointed at the same bundled font asset, so text
                // using any of them renders in it.
                FontOverride.setDefaultFont(GlobalApp.this, "MONOSPACE", "Programme-Regular.otf");
                FontOverride.setDefaultFont(GlobalApp.this, "DEFAULT", "Programme-Regular.otf");
                FontOverride.setDefaultFont(GlobalApp.this, "SERIF", "Programme-Regular.otf");
                FontOverride.setDefaultFont(GlobalApp.this, "SANS_SERIF", "Programme-Regular.otf");
                // Fresco must be initialized before any Drawee view loads an image; this runs on
                // the setup thread with the config built above.
                com.facebook.drawee.backends.pipeline.Fresco.initialize(getApplicationContext(), imagePipelineConfig);
                AppEventsLogger logger = AppEventsLogger.newLogger(GlobalApp.this, "YOUR_FACEBOOK_APP_ID");
                Bundle bundle = new Bundle();
                bundle.putString("activity_name", "GlobalApp");
                logger.logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP, bundle);
                MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
                // Crash reporting is built with its core explicitly not disabled and registered
                // through Fabric; the Crashlytics.setString and setInt calls below come after this
                // on the same thread.
                Crashlytics crashlytics = new Crashlytics.Builder()
                        .core(new CrashlyticsCore.Builder().disabled(false).build())
                        .build();
                Fabric.with(GlobalApp.this, crashlytics);
                // Installs a process-wide default CookieHandler backed by SharedPrefsCookieStore;
                // ACCEPT_ORIGINAL_SERVER accepts only cookies whose domain matches the server that
                // set them.
                SharedPrefsCookieStore myCookieStore =
                        new SharedPrefsCookieStore(getApplicationContext());
                CookieManager cookieManager = new CookieManager(myCookieStore, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
                CookieHandler.setDefault(cookieManager);


                screenOffTimeout = Settings.System.getLong(getContentResolver(),
                        Settings.System.SCREEN_OFF_TIMEOUT, 30 * 1000);


                // Starts the media service at startup; it is stopped again only in the delayed
                // shutdown after the home activity finishes.
                final Intent intent = new Intent(GlobalApp.this, MediaPlayerService.class);
                startService(intent);

                musixmatchEnabled = MusixmatchClient.isAvailable();

                WindowManager windowManager = (WindowManager) getApplicationContext()
                        .getSystemService(Context.WINDOW_SERVICE);


                // Puts the jaudiotagger tag library into its Android mode before any tags are
                // read.
                TagOptionSingleton.getInstance().setAndroid(true);
                DisplayMetrics dm = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(dm);
                longSide = dm.heightPixels;
                shortSide = dm.widthPixels;
                dataList = new ArrayList<>();

                Crashlytics.setString("manafacturer", Build.MANUFACTURER);
                Crashlytics.setString("brand", Build.BRAND);
                // Puts the smaller side first: with widthPixels 1920 and heightPixels 1080 in
                // landscape, shortSide becomes 1080 and longSide 1920.
                if (shortSide > longSide) {
                    int temp = shortSide;
                    shortSide = longSide;
                    longSide = temp;
                }


                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                //Get Shared Preferences
                preferences = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());
                // A stored Usertoken other than "empty" (ignoring case) becomes userToken; when
                // the key is missing or holds "empty", a MusixmatchClient is constructed with the
                // application context instead.
                if (musixmatchEnabled) {
                    if (preferences.contains("Usertoken")) {
                        userToken = preferences.getString("Usertoken", "empty");
                        if (userToken.equalsIgnoreCase("empty")) {
                            MusixmatchClient musixmatchClient = new MusixmatchClient(getApplicationContext());
                        }
                    } else {
                        MusixmatchClient musixmatchClient = new MusixmatchClient(getApplicationContext());
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    treeUri = Uri.parse(preferences.getString("TreeUri", ""));
                }
                repeatMode = preferences.getString("RepeatMode", "none");
                clearArt = preferences.getBoolean("ClearArt", true);
                lockScreenControls = preferences.getBoolean("LockScreen", true);
                equalizerCheck = preferences.getInt("EqualizerCheck", -1);
                equalizerEnabled = preferences.getBoolean("EqualizerEnabled", true);
                internalEqualizer = preferences.getBoolean("InternalEq", true);
                sensorConfig = preferences.getString("SensorConfig", "Shake");
                colorFeel = preferences.getBoolean("ColorFeel", true);
                rateItEnabled = preferences.getBoolean("RateIt", true);

                //Store screen dimensions
                if (shortSide > longSide) {
                    maxScreenDimension = shortSide;
                } else {
                    maxScreenDimension = longSide;
                }

                screenDensity = displayMetrics.densityDpi;
                Crashlytics.setInt("device_density", GlobalApp.screenDensity);


                // These lists are created only here, so code reaching them before the setup thread
                // gets this far sees null.
                trackInfoList = new ArrayList<>();
                favoriteIndices = new ArrayList<>();
                imageViews = new ArrayList<>();
                // Connection checks only feed the log; Wi-Fi is tested first, so when both report
                // connected only the Wi-Fi line is written.
                networkFast = NetworkUtils.isConnectionFast(getApplicationContext());
                Log.i("Soundifya", "Network is fast ? " + networkFast);
                if (NetworkUtils.isWifiConnected(getApplicationContext())) {
                    Log.i("Soundifya", "Wi-Fi Connected");
                } else if (NetworkUtils.isMobileConnected(getApplicationContext())) {
                    Log.i("Soundifya", "Mobile data connected");
                }
                actionBarHeight = getActionBarHeight();
                statusBarHeight = getStatusBarHeight();
                // Must run before the realScreenSize check below, since getNavigationBarSize is
                // what assigns realScreenSize.
                navigationBarSize = getNavigationBarSize(getApplicationContext());
                if (realScreenSize != null) {
                    Crashlytics.setInt("device_width", realScreenSize.x);
                    Crashlytics.setInt("device_height", realScreenSize.y);
                }
                // Screen on/off, connectivity change and headset plug broadcasts all go to one
                // SystemEventReceiver registered on the application.
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
                SystemEventReceiver receiver = new SystemEventReceiver();
                registerReceiver(receiver, intentFilter);

                logger.logEvent("fb_mobile_tutorial_completion");
                // Only onActivityDestroyed does any work; the platform delivers these callbacks on
                // the main thread.
                registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle bundle) {

                    }

                    @Override
                    public void onActivityStarted(Activity activity) {

                    }

                    @Override
                    public void onActivityResumed(Activity activity) {

                    }

                    @Override
                    public void onActivityPaused(Activity activity) {

                    }

                    @Override
                    public void onActivityStopped(Activity activity) {

                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        Log.i("Soundifya", "Activity destroyed " + activity.getLocalClassName());
                        System.out.println("is finishing " + activity.isFinishing());
                        // getLocalClassName is relative to the application package, so
                        // HomeActivity in the activity subpackage yields "activity.HomeActivity";
                        // the match ignores case.
                        if (activity.getLocalClassName().equalsIgnoreCase("activity.HomeActivity")) {
                            // The closing path runs only when homeActivity is finishing, so a
                            // destroy without finishing skips saving and shutdown.
                            if (homeActivity.isFinishing()) {
                                isAppClosing = true;
                                if (mediaPlayerManager != null && mediaPlayerManager.isPlaying()) {
                                    mediaPlayerManager.pause();
                                    mediaPlayerManager.abandonAudioFocus();
                                }

                                // Removes the notification with id 5999 so no player controls
                                // remain after closing.
                                NotificationManager notificationManager =
                                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                notificationManager
                                        .cancel(5999);
                                // All values go into one editor and are saved together by the
                                // single apply call below.
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("ShowTut", showTutorial);
                                editor.putBoolean("RateIt", rateItEnabled);
                                if (equalizerModels != null) {
                                    editor.putString("EqualizerModel", new Gson().toJson(equalizerModels));
                                }
                                editor.putBoolean("BandChange", bandChange);
                                if (customPresets != null) {
                                    editor.putString("CustomPresets", new Gson().toJson(customPresets));
                                }
                                editor.putBoolean("EqualizerEnabled", equalizerEnabled);
                                editor.putInt("EqualizerCheck", equalizerCheck);
                                editor.putInt("BassLevel", bassLevel);
                                editor.putInt("VirtualizerLevel", virtualizerLevel);
                                editor.putFloat("PreAmpLevel", preAmpLevelFloat);
                                editor.putInt("LoudnessLevel", loudnessLevel);
                                editor.putBoolean("InternalEq", internalEqualizer);
                                editor.putString("SensorConfig", sensorConfig);
                                if (audioList != null && playlistIndices != null) {
                                    ArrayList<String> selectedSongs = getPlaylistPaths();
                                    editor.putString("PlaylistPaths", new Gson().toJson(selectedSongs));
                                }
                                if (!favoriteIndices.isEmpty()) {
                                    ArrayList<String> favoritesList = getFavoritePaths();
                                    editor.putString("FavoritesPlaylist", new
                                            Gson().toJson(favoritesList));
                                } else {
                                    editor.putString("FavoritesPlaylist", "");
                                }
                                editor.putBoolean("ClearArt", clearArt);
                                editor.putBoolean("LockScreen", lockScreenControls);
                                editor.putBoolean("ColorFeel", colorFeel);
                                editor.putInt("LastPlayed", lastPlayedIndex);
                                // LastPosition is saved only when PlayerManager.stopped is set,
                                // read from mediaPlayerManager.
                                if (PlayerManager.stopped) {
                                    editor.putInt("LastPosition",
                                            mediaPlayerManager.getCurrentPosition());
                                }


                                // apply updates the in-memory preferences at once and writes to
                                // disk asynchronously.
                                editor.apply();
                                // Progress updates are stopped before the delayed service
                                // shutdown.
                                if (homeActivity != null && homeActivity.trackChangerFragment != null) {
                                    homeActivity.trackChangerFragment.stopProgressUpdates();
                                }
                                // The Handler is created on the main thread; after 1000 ms it
                                // shuts the service down, stops it and shuts Fresco down, in that
                                // order.
                                new Handler().postDelayed(new Runnable() {
                                                              @Override
                                                              public void run() {

                                                                  MediaPlayerService.shutdown();
                                                                  stopService(new Intent(GlobalApp.this, MediaPlayerService.class));
                                                                  com.facebook.drawee.backends.pipeline.Fresco.shutDown();

                                                              }
                                                          }

                                        ,
                                        1000);


                            }
                        } else if (activity.getLocalClassName().equals("activity.PlayerActivity")) {
                            // Destroying PlayerActivity always cancels notification 5999; home
                            // state is restored only when launchMode is empty, favorites are
                            // empty, isPlayerOpen is set and the home back stack holds exactly one
                            // entry.
                            NotificationManager notificationManager =
                                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            notificationManager
                                    .cancel(5999);
                            if (playerActivity != null) {
                                if (playerActivity.launchMode.equalsIgnoreCase("") && favoriteIndices
                                        .isEmpty()) {
                                    if (isPlayerOpen) {
                                        if (homeActivity.getSupportFragmentManager
                                                () != null && homeActivity
                                                .getSupportFragmentManager()
                                                .getBackStackEntryCount() == 1) {
                                            homeActivity.restoreHomeState();
                                        }
                                    }
                                }
                            }
                        }
                    }

                });


            }

        }).start();
        // Runs on the main thread; after 300000 ms (five minutes) rateRunnable calls
        // showRateDialog, which checks showTutorial and rateItEnabled again.
        if (rateItEnabled) {
            rateHandler = new Handler();
            rateHandler.postDelayed(rateRunnable, 300000);
        }

    }


    /**
     * Example: usable 1080x1920 and real 1080x2040 returns (1080, 120); landscape usable 1920x1080
     * and real 2040x1080 returns (120, 1080). Width is checked first, so it wins if both differ.
     */
    public static Point getNavigationBarSize(Context context) {
        Point appUsableSize = getDisplaySize(context);
        Point realScreenSize = getRealDisplaySize(context);
        GlobalApp.realScreenSize = new Point(realScreenSize);
        // navigation bar on the right
        if (appUsableSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        // navigation bar is not present
        return new Point();
    }

    /**
     * Display.getSize reports the area available to the app, which excludes system decorations
     * such as the navigation bar.
     */
    public static Point getDisplaySize(final Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Returns the full physical display size; below API 14 neither branch runs and the result
     * stays (0,0).
     */
    public static Point getRealDisplaySize(final Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // API 14 to 16 reach getRawWidth and getRawHeight through reflection; if a call
            // throws, it is logged and the fields not yet set stay 0.
            try {
                size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ex) {
                Log.i("Soundifya", ex.getMessage());
            }
        }

        return size;
    }

    /**
     * Creates each asset typeface once per path and reuses it afterwards; typefaceCache must
     * already exist, which onCreate guarantees.
     */
    public static Typeface loadTypeface(String path, Context context) {
        Typeface tf = typefaceCache.get(path);

        if (tf == null) {
            AssetManager assets = context.getResources().getAssets();
            tf = Typeface.createFromAsset(assets, path);

            typefaceCache.put(path, tf);
        }

        return tf;
    }


    /**
     * Resolves actionBarSize from the application theme and converts the complex dimension in
     * tv.data to pixels for the current display metrics.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
    }

    /**
     * Looks up the platform status_bar_height dimension; getIdentifier returns 0 when it is
     * absent, and the height is then 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    /**
     * Returns the first index whose data path equals path ignoring case, skipping null entries; a
     * null path or no match gives -9999. audioList must be non-null.
     */
    public static int indexOfAudioPath(String path) {
        if (path != null) {
            for (int i = 0; i < audioList.size(); i++) {
                AudioModel model = audioList.get(i);
                if (model != null && model.getDataPath() != null) {
                    if (model.getDataPath().equalsIgnoreCase(path)) {
                        return i;
                    }
                }

            }
        }
        return -9999;
    }

    /**
     * Linear search returning the first artist with the given id, or -9999 when none matches;
     * artistList must be non-null.
     */
    public static int indexOfArtistId(long artistId) {
        int length = artistList.size();
        int index = -9999;
        for (int i = 0; i < length; i++) {
            if (artistList.get(i).getArtistId() == artistId) {
                index = i;
                break;
            }


        }
        return index;
    }

    /**
     * Maps each playlistIndices entry to that track's data path, keeping order; every index must
     * be within audioList's bounds.
     */
    public ArrayList<String> getPlaylistPaths() {
        ArrayList<String> pathList = new ArrayList<>();

        for (int i = 0; i < playlistIndices.size(); i++) {
            int index = playlistIndices.get(i).intValue();
            pathList.add(audioList.get
                    (index).getDataPath());
        }
        return pathList;
    }

    /**
     * Same mapping as getPlaylistPaths but over favoriteIndices; every index must be valid for
     * audioList.
     */
    public ArrayList<String> getFavoritePaths() {
        ArrayList<String> favsList = new ArrayList<>();
        for (int i = 0; i < favoriteIndices.size(); i++) {
            int index = favoriteIndices.get(i).intValue();
            favsList.add(audioList.get(index).getDataPath());
        }
        return favsList;
    }

    /**
     * Linear search returning the first album with the given id, or -9999 when none matches.
     */
    public static int indexOfAlbumId(long albumId) {
        int index = -9999;
        int albumListSize = albumList.size();
        for (int i = 0; i < albumListSize; i++) {
            long listAlbumId = albumList.get(i).getAlbumId();
            if (listAlbumId == albumId) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * The new member's PLAY_ORDER is the current member count, so members keep the order they
     * were added in. Nothing is inserted when the
     * count query returns a null cursor.
     */
    public static void addAudioToPlaylist(ContentResolver resolver, int audioId, long playlistId) {
        String[] cols = new String[]{
                "count(*)"
        };
        // Members table of the given playlist on the external volume; the count and the insert
        // both use it.
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor cursor = resolver.query(uri, cols, null, null, null);
        if (cursor != null) {
            // A count(*) query yields a single row, so the count is read from the first row; e.g.
            // three existing members give PLAY_ORDER 3.
            cursor.moveToFirst();
            int base = cursor.getInt(0);
            cursor.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base);
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
            resolver.insert(uri, values);
        }
    }

    /**
     * Returns the new playlist's id, or -1 when the insert returns no URI or reading it back finds
     * no row.
     */
    public static long createPlaylist(ContentResolver resolver, String name) {
        long id = -1;

        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);

        // The returned URI names the newly inserted playlist row and is queried directly to read
        // its _id.
        Uri newPlaylistUri = resolver.insert(uri, values);

        if (newPlaylistUri != null) {

            Cursor c = resolver.query(newPlaylistUri, queryColumns, null, null, null);
            if (c != null && c.moveToNext()) {
                // The id is read as an int and widened to long on assignment.
                id = c.getInt(c.getColumnIndex(MediaStore.Audio.Playlists._ID));
                c.close();
            }

        }

        return id;
    }


    /**
     * Posted by onCreate and resetRateTimer; simply shows the rating dialog when the delay ends.
     */
    Runnable rateRunnable = new Runnable() {
        @Override
        public void run() {
            showRateDialog();
        }
    };

    /**
     * Shows nothing while showTutorial is true or after rateItEnabled has been cleared.
     */
    public void showRateDialog() {
        if (!showTutorial) {
            if (rateItEnabled == true) {

                // Item order matters: onClick below treats 0 as rate, 1 as later and 2 as no
                // thanks; the last two are greyed through HTML.
                CharSequence[] items = {Html.fromHtml("Show your Love and Rate It"), Html.fromHtml("<font color='grey'>" +
                        "Maybe Later</font>"), Html.fromHtml("<font color='grey'>No Thanks</font>")};
                Context context = getApplicationContext();
                AlertDialog.Builder builder = null;
                String screenName = "";
                // Only the first non-null activity in this chain is considered; a player activity
                // launched in "lockscreen" mode ends the chain with no builder, so home is not
                // tried and rateDialogFailed is set.
                if (equalizerActivity != null && equalizerActivity.getApplicationContext() != null) {
                    screenName = "equalizer";
                    context = equalizerActivity.getApplicationContext();
                    builder = new AlertDialog.Builder(equalizerActivity, R.style.AlertDialogTheme);
                } else if (audioTagActivity != null && audioTagActivity.getApplicationContext() != null) {
                    screenName = "audiotag";
                    context = audioTagActivity.getApplicationContext();
                    builder = new AlertDialog.Builder(audioTagActivity, R.style.AlertDialogTheme);
                } else if (playerActivity != null && playerActivity.getApplicationContext() != null) {
                    if (playerActivity.launchMode != null) {
                        if (!playerActivity.launchMode.equalsIgnoreCase
                                ("lockscreen")) {
                            screenName = "player";
                            context = playerActivity.getApplicationContext();
                            builder = new AlertDialog.Builder(playerActivity, R.style.AlertDialogTheme);
                        }
                    }

                } else if (homeActivity != null && homeActivity.getApplicationContext() != null) {
                    screenName = "home";
                    context = homeActivity.getApplicationContext();
                    builder = new AlertDialog.Builder(homeActivity, R.style.AlertDialogTheme);
                }
                if (builder != null) {
                    builder.setIcon(R.drawable.ic_favorite_black_24dp);
                    final Context finalContext = context;
                    final String finalScreenName = screenName;
                    // Rating opens the store page from the host activity and clears rateItEnabled;
                    // "later" keeps it set; "no thanks" clears it.
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    if (item == 0) {
                                        GlobalApp.openRatePage(finalContext, finalScreenName);
                                        GlobalApp.rateItEnabled = false;
                                    } else if (item == 1) {
                                        GlobalApp.rateItEnabled = true;

                                    } else if (item == 2) {
                                        GlobalApp.rateItEnabled = false;
                                    }
                                    dialog.dismiss();
                                }
                            }

                    );
                    builder.setTitle(Html.fromHtml("<font color='grey'>" +
                            "Rate</font> Soundifya"));
                    // Any exception while showing, such as one from a host window that can no
                    // longer show dialogs, is swallowed and recorded in rateDialogFailed.
                    try {
                        builder.show();
                    } catch (Exception e) {
                        rateDialogFailed = true;
                    }

                } else {
                    rateDialogFailed = true;
                    System.out.println("builder null global app");
                }

            } else {
                System.out.println("already rated");
            }
        } else {
            System.out.println("tut shown cancel");
        }
    }

    /**
     * Drops the pending rateRunnable and schedules it again 300000 ms from now; rateHandler must
     * already have been created.
     */
    public void resetRateTimer() {
        rateHandler.removeCallbacks(rateRunnable);
        rateHandler = new Handler();
        rateHandler.postDelayed(rateRunnable, 300000);

    }

    /**
     * The context supplies only the package name and package manager; the launch itself goes
     * through the activity field named by screenName, which must be non-null, and an unrecognized
     * screenName starts nothing.
     */
    public static void openRatePage(Context context, String screenName) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        boolean marketOpened = false;
        // Searches activities that handle the market URI for one in the com.android.vending
        // package and targets it explicitly.
        for (ResolveInfo pkg : context.getPackageManager().queryIntentActivities(goToMarket, 0)) {
            if (pkg.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo act = pkg.activityInfo;
                ComponentName cn = new ComponentName(act.applicationInfo.packageName, act.name);
                // NEW_TASK, RESET_TASK_IF_NEEDED and CLEAR_TOP make the store open in its own
                // task, not on top of this app's back stack.
                goToMarket.setFlags
                        (Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                goToMarket.setComponent(cn);

                if (screenName.equalsIgnoreCase("equalizer")) {
                    equalizerActivity.startActivity(goToMarket);

                } else if (screenName.equalsIgnoreCase("player")) {
                    playerActivity.startActivity(goToMarket);
                } else if (screenName.equalsIgnoreCase("audiotag")) {
                    audioTagActivity.startActivity(goToMarket);
                } else if (screenName.equalsIgnoreCase("home")) {
                    homeActivity.startActivity(goToMarket);
                }
                marketOpened = true;
                break;


            }
        }
        // Without the store app, falls back to the web listing opened with ACTION_VIEW, from the
        // same activity chosen by screenName.
        if (!marketOpened)

        {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            +
                            context.getPackageName()));
            if (screenName.equalsIgnoreCase("equalizer")) {
                equalizerActivity.startActivity(intent);

            } else if (screenName.equalsIgnoreCase("player")) {
                playerActivity.startActivity(intent);
            } else if (screenName.equalsIgnoreCase("audiotag")) {
                audioTagActivity.startActivity(intent);
            } else if (screenName.equalsIgnoreCase("home")) {
                homeActivity.startActivity(intent);
            }
        }
    }












}
