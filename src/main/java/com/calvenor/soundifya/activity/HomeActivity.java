/*
 * Hosts the home screen of the player: it loads the device's audio library from MediaStore into
 * GlobalApp, then swaps the fragment in homeContainer from a tutorial or splash to HomeFragment
 * and to the detail screens opened from the navigation drawer. Loading is a chain in which each
 * stage runs on its own thread and starts the next, mostly by posting to the UI thread: tracks,
 * the now-playing queue, albums, artists, genres, playlists, Recently Added, Favorites and the
 * folder tree, after which showHomeFragment decides what to show. Every stage reads or replaces
 * shared lists in GlobalApp, and later stages map file paths back to positions in
 * GlobalApp.audioList, so tracks must load first. The bottom track changer is a pager over the
 * queue whose pages start PlayerActivity, and playback callbacks keep its play icon, progress bar
 * and the drawer header in step. Album art URIs that cannot be opened are cleared from tracks and
 * albums and remembered so the next album load skips them.
 */
package com.calvenor.soundifya.activity;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.transition.Fade;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.transformer.DepthPageTransformer;
import com.calvenor.soundifya.transition.BounceVisibility;
import com.calvenor.soundifya.transition.ZoomVisibility;
import com.calvenor.soundifya.home.HomeFragment;
import com.calvenor.soundifya.home.SettingsFragment;
import com.calvenor.soundifya.home.SplashFragment;
import com.calvenor.soundifya.home.TrackDetailFragment;
import com.calvenor.soundifya.home.TutorialFragment;
import com.calvenor.soundifya.model.AlbumModel;
import com.calvenor.soundifya.model.ArrayContainsList;
import com.calvenor.soundifya.model.ArtistModel;
import com.calvenor.soundifya.model.AudioModel;
import com.calvenor.soundifya.model.FileNode;
import com.calvenor.soundifya.model.FileTree;
import com.calvenor.soundifya.model.GenreModel;
import com.calvenor.soundifya.model.PlaylistModel;
import com.calvenor.soundifya.playback.PlaybackController;
import com.calvenor.soundifya.service.MediaPlayerService;
import com.calvenor.soundifya.views.BaseMediaActivity;
import com.calvenor.soundifya.views.CustomViewPager;
import com.calvenor.soundifya.views.InvisibleTouchTextView;
import com.calvenor.soundifya.views.PlayPauseView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class HomeActivity extends BaseMediaActivity {
    public RelativeLayout controlsLayout;
    public RelativeLayout trackChangerLayout;
    /**
     * Set when a track changer page is tapped, just before PlayerActivity starts; the same model
     * is also published as GlobalApp.currentTrack.
     */
    public AudioModel currentTrack;
    /**
     * Created in setupTrackChanger; its trackIds copy of the queue decides which track each pager
     * position shows.
     */
    public TrackPagerAdapter trackChangerAdapter;
    public CustomViewPager trackPager;
    public ProgressBar progressBar;
    public PlayPauseView playPauseView;
    /**
     * The HomeFragment in homeContainer, created by setupTrackChanger or showTrackChanger and null
     * before either has run, which is why most drawer and back handlers check it first.
     */
    public HomeFragment trackChangerFragment;
    /**
     * Loaded once in initViews from the app's font assets; regularTypeface and plainTypeface are
     * read from the same file.
     */
    public Typeface regularTypeface, plainTypeface, boldTypeface;
    public DrawerLayout drawerLayout;
    public FloatingActionButton detailFab;
    public NavigationView navigationView;
    /**
     * Queue position the pager moves away from. It starts at GlobalApp.lastPlayedIndex when the
     * activity is built, and playPrevious, playNext and refresh write it again just before they
     * move the pager.
     */
    public int startPosition = GlobalApp.lastPlayedIndex;
    /**
     * True from the moment showFormatUnsupported builds its dialog until that dialog is dismissed.
     */
    public boolean dialogShowing = false;
    /**
     * Filled once in initViews with lower-case audio file extensions, written without dots.
     */
    public ArrayContainsList supportedExtensions = new ArrayContainsList();
    /**
     * Cleared at the end of initViews and set in onDestroy, so code still holding this instance
     * can tell whether it has been torn down.
     */
    public boolean destroyed = false;
    /**
     * Set only when a splash is put on screen, by initViews or showHomeFragment; showHomeFragment
     * treats null as no splash and builds the track changer or a new splash instead.
     */
    public SplashFragment splashFragment;
    public RelativeLayout trackChangerContainer;
    /**
     * Seconds summed over all loading stages; each stage adds its own elapsed time and
     * buildFolders prints the total. The stages run one after another, so no two additions happen
     * at the same time.
     */
    double totalLoadTime;
    CoordinatorLayout rootLayout;
    SharedPreferences prefs;
    /**
     * Pixel size of the default display read in initViews; almost every size in this class is a
     * fraction of these two values.
     */
    int screenHeight;
    int screenWidth;
    /**
     * drawerItemPicked and pendingMenuTitle carry a navigation choice from the item listener to
     * onDrawerClosed, so the chosen screen opens only after the drawer has finished closing.
     */
    boolean drawerItemPicked = false;
    String pendingMenuTitle = "";
    /**
     * Kept by onDrawerOpened and onDrawerClosed so that an idle drawer state can tell which end
     * the drawer settled at.
     */
    boolean drawerOpen = false;
    boolean restored = false;

    /**
     * Linear search of GlobalApp.audioList for the first track whose data path equals path,
     * ignoring case; null entries and entries with a null path are skipped. Every call scans the
     * whole list, so mapping a genre, playlist, saved queue or favorites list costs one full pass
     * per looked-up path.
     */
    public static int findTrackIndexByPath(String path) {


        if (path != null) {
            for (int i = 0; i < GlobalApp.audioList.size(); i++) {
                AudioModel model = GlobalApp.audioList.get(i);
                if (model != null) {
                    if (model.getDataPath() != null) {
                        if (model.getDataPath().equalsIgnoreCase(path)) {
                            return i;
                        }
                    }
                }
            }
        }


        // -9999 means not found, returned for a null path or a path no track has. Every caller
        // here keeps only results of 0 or more, so such a path is simply dropped.
        return -9999;
    }

    /**
     * Tests the track's art URI. When it can't be opened, the URI is cleared from the track and
     * from every album using it. It is also recorded in GlobalApp.missingArtwork so loadAlbums leaves it
     * unset on the next load. A null URI only clears the track's art.
     */
    public static synchronized void clearMissingArt(Uri path, AudioModel model, Context context) {
        // This method and applyMissingArt are both static synchronized and share the class lock,
        // so the background scan in scheduleMissingArtCheck and page building in TrackPagerAdapter
        // never test art at the same moment.
        boolean pathExists = false;
        if (path != null) {
            if (path.toString() != null) {
                if (uriExists(path, context)) {
                    pathExists = true;
                }
            }
        }

        if (!pathExists && path != null) {
            GlobalApp.missingArtwork.add(path);
            clearAlbumUri(path);
            model.setAlbumArtUri(null);
            System.out.println("File was not found " + path.toString());

        } else if (!pathExists) {
            model.setAlbumArtUri(null);

        }


    }

    /**
     * Same test as clearMissingArt, but also fills view: the gray note drawable when the art URI
     * is null or cannot be opened, otherwise the URI itself. It runs on the caller's thread, and
     * each call opens the URI once through uriExists, so building a page pays for one file open.
     */
    public static synchronized void applyMissingArt(Uri path, AudioModel model, Context context, ImageView view) {
        boolean pathExists = false;
        if (path != null) {
            if (path.toString() != null) {
                if (uriExists(path, context)) {
                    pathExists = true;
                }
            }
        }

        if (!pathExists && path != null) {
            GlobalApp.missingArtwork.add(path);
            clearAlbumUri(path);
            model.setAlbumArtUri(null);
            view.setImageResource(R.drawable.music_note_gray);
            System.out.println("File was not found " + path.toString());

        } else if (!pathExists) {
            model.setAlbumArtUri(null);
            view.setImageResource(R.drawable.music_note_gray);
        } else {

            view.setImageURI(path);
        }


    }

    /**
     * Reports whether the content resolver can open path for reading. Any exception, such as a
     * missing album art entry, gives false, and a descriptor that does open is closed straight
     * away. A null descriptor with no exception still counts as existing.
     */
    public static boolean uriExists(Uri path, Context context) {
        boolean pathExists = true;
        try {
            AssetFileDescriptor assetFileDescriptor =
                    context.getContentResolver().openAssetFileDescriptor(
                            path, "r");
            if (assetFileDescriptor != null) {
                assetFileDescriptor.close();
            }

        } catch (Exception e) {
            pathExists = false;
        }
        return pathExists;
    }

    /**
     * Unsets the art of every album in GlobalApp.albumList whose art URI equals uri, so album
     * views stop pointing at an image that could not be opened. Albums that already have no art
     * are skipped.
     */
    public static void clearAlbumUri(Uri uri) {
        for (int i = 0; i < GlobalApp.albumList.size(); i++) {
            AlbumModel m = GlobalApp.albumList.get(i);
            if (m.getAlbumArtUri() != null) {
                if (m.getAlbumArtUri().equals(uri)) {
                    m.setAlbumArtUri(null);
                }
            }
        }
    }

    /**
     * Starts library loading before any view exists. The loader threads hand UI work back with
     * runOnUiThread, and onCreate itself runs on the UI thread, so nothing they post can run
     * before initViews has finished and splashFragment has been set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Published before super.onCreate, so fragments that the framework restores during that
        // call can already reach this activity through GlobalApp.
        GlobalApp.homeActivity = this;
        // A non-null bundle means this instance is being rebuilt from saved state rather than
        // started fresh.
        if (savedInstanceState != null) {
            restored = true;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        // Entry animation for this activity; onBackPressed uses the reverse pair when it moves the
        // task to the back.
        overridePendingTransition(R.animator.activity_open_translate, R.animator.activity_close_scale);
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); // the worker reads them
        loadLibrary();
        initViews();

    }

    /**
     * Initialize views.
     */
    private void initViews() {

        // prefs is read again here; onCreate has already assigned it before loadLibrary, so the
        // loader threads that read it never see null.
        prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        // Display.getWidth and getHeight give pixels, read once per initViews call.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        // Each setting is copied into GlobalApp, with its default when the key has never been
        // written: tutorial on, sensor mode "Shake", lock screen controls on, color feel on,
        // levels 0 and pre-amp 0.5. Bass and virtualizer levels are stored as ints and narrowed to
        // short here.
        GlobalApp.showTutorial = prefs.getBoolean("ShowTut", true);
        GlobalApp.sensorConfig = prefs.getString("SensorConfig", "Shake");
        GlobalApp.lockScreenControls = prefs.getBoolean("LockScreen", true);
        GlobalApp.colorFeel = prefs.getBoolean("ColorFeel", true);
        GlobalApp.bassLevel = (short) prefs.getInt("BassLevel", 0);
        GlobalApp.virtualizerLevel = (short) prefs.getInt("VirtualizerLevel", 0);
        GlobalApp.preAmpLevelFloat = prefs.getFloat("PreAmpLevel", 0.5f);
        GlobalApp.loudnessLevel = prefs.getInt("LoudnessLevel", 0);

        regularTypeface = GlobalApp.loadTypeface("Programme-Regular.otf", getApplicationContext());
        plainTypeface = GlobalApp.loadTypeface("Programme-Regular.otf", getApplicationContext());
        boldTypeface = GlobalApp.loadTypeface("Programme-Bold.otf", getApplicationContext());

        // The 20 extensions are appended to supportedExtensions, which is created empty with the
        // activity, so it is filled once per instance.
        String[] extensions = new String[]{"mp4", "m4a", "m4p", "m4b", "m4r", "m4v", "dsf", "wma",
                "wav", "wave", "aiff", "aif", "aifc", "mp3", "flac", "ogg", "oga", "asf", "ra", "ram"};
        supportedExtensions.addAll(Arrays.asList(extensions));

        rootLayout = (CoordinatorLayout) findViewById(R.id.soundifyaRoot);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_home);
        // Locked closed until setupTrackChanger or showTrackChanger unlocks it, so the drawer
        // cannot be opened over the tutorial or splash.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        detailFab = (FloatingActionButton) findViewById(R.id.fab_home_detail);
        navigationView = (NavigationView) findViewById(R.id.navigation_view_home);

        // The header is inflated with no parent and added in code; updateNavHeader later fills it
        // by reading header view 0.
        View header = LayoutInflater.from(getApplicationContext()).inflate(R.layout.naviagtion_header_home, null);
        SimpleDraweeView bg = (SimpleDraweeView) header.findViewById(R.id.background_nav_header);
        // The header image takes 40% of the screen height, for example 768 px on a 1920 px screen.
        bg.getLayoutParams().height = (int) (screenHeight * 0.40);

        TextView title = (TextView) header.findViewById(R.id.title_nav_header);
        TextView artist = (TextView) header.findViewById(R.id.artist_nav_header);
        // Selected state is what a TextView needs before it runs a marquee on text too long for
        // it.
        title.setSelected(true);
        artist.setSelected(true);
        navigationView.addHeaderView(header);

        // The drawer is 82% of the screen width, for example 885 px of 1080.
        navigationView.getLayoutParams().width = (int) (screenWidth * 0.82);

        // loadFavorites clears noFavorites on a worker thread that may not have run yet, which is
        // why onResume applies the same rule again.
        if (GlobalApp.noFavorites) {
            MenuItem favPlaylist = navigationView.getMenu().findItem(R.id.drawer_favourite);
            favPlaylist.setVisible(false);
        } else {
            MenuItem favPlaylist = navigationView.getMenu().findItem(R.id.drawer_favourite);
            favPlaylist.setVisible(true);
        }

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    // This method will trigger on item Click of navigation menu
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

                        // Remember the picked item; it is handled once the drawer has closed
                        drawerItemPicked = true;
                        // Only the title is kept; onDrawerClosed compares it, ignoring case, with
                        // the localized menu strings, so an item whose title matches none of them
                        // does nothing.
                        pendingMenuTitle = menuItem.getTitle().toString();

                        // Closing drawer on item click
                        drawerLayout.closeDrawers();

                        // Returning true lets NavigationView show the item as selected.
                        return true;
                    }
                });

        // ColorStateList takes the first state set that matches, so pressed wins over checked: a
        // pressed item is primary, an unchecked one dark gray and a checked one primary.
        int[][] state = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}
        };

        int[] color = new int[]{
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.dark_gray),
                getResources().getColor(R.color.colorPrimary)
        };

        ColorStateList colorStateList = new ColorStateList(state, color);

        navigationView.setItemIconTintList(colorStateList);
        navigationView.setItemTextColor(colorStateList);

        // Keeps the status bar and HomeFragment's toolbar title in step with the drawer, and runs
        // the deferred navigation choice once the drawer has closed.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerOpen = false;
                // Only a close that followed an item pick does anything here; closing by swipe or
                // by tapping outside leaves drawerItemPicked false.
                if (drawerItemPicked) {
                    drawerItemPicked = false;

                    if (pendingMenuTitle.equalsIgnoreCase(
                            getString(R.string.favorites))) {

                        if (!GlobalApp.noFavorites) {
                            // Favorites is the last entry of playlistList because loadFavorites
                            // appends it after loadPlaylists and loadRecentlyAdded. With three
                            // media store playlists the list is [p0, p1, p2, Recently Added,
                            // Favorites], size 5, so 4 is passed as clusterIndex.
                            int index = GlobalApp.playlistList.size() - 1;

                            FragmentManager fragmentManager = getSupportFragmentManager();
                            // detailType is set before the transaction because it also becomes the
                            // name of the back stack entry below.
                            GlobalApp.detailType = "Playlist";
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            TrackDetailFragment detailFragment = new TrackDetailFragment();
                            Bundle b = new Bundle();
                            b.putInt("clusterIndex", index);


                            // From Lollipop on, framework transitions animate the swap:
                            // HomeFragment bounces out and the detail zooms in, while the other
                            // directions are cleared so that popping back runs no detail
                            // animation. Older versions use the animation resources instead, with
                            // no exit animation for the fragment being replaced.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                trackChangerFragment.setExitTransition(new BounceVisibility());
                                detailFragment.setEnterTransition(new ZoomVisibility());
                                trackChangerFragment.setEnterTransition(null);
                                detailFragment.setExitTransition(null);
                                detailFragment.setReenterTransition(null);
                                detailFragment.setReturnTransition(null);
                            } else {
                                // Set fragment transition animation
                                fragmentTransaction.setCustomAnimations(R.anim.frag_open
                                        , 0, R.anim.frag_open_reenter,
                                        0);
                            }

                            detailFragment.setArguments(b);

                            fragmentTransaction.replace(R.id.homeContainer, detailFragment);
                            // The back stack entry is named after detailType, and onBackPressed
                            // reads these names to restore it.
                            fragmentTransaction.addToBackStack(GlobalApp.detailType);
                            fragmentTransaction.commit();
                        }
                    } else if (pendingMenuTitle.equalsIgnoreCase(
                            getString(R.string.my_library))) {
                        // My Library only returns HomeFragment's media pager to its first page;
                        // nothing is added to the back stack.
                        if (trackChangerFragment.mediaPager != null) {
                            trackChangerFragment.mediaPager.setCurrentItem(0);
                        }
                    } else if (pendingMenuTitle.equalsIgnoreCase(
                            getString(R.string.now_playing))) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        GlobalApp.detailType = "NowPlaying";
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        TrackDetailFragment detailFragment = new TrackDetailFragment();
                        Bundle b = new Bundle();
                        // Now Playing always opens cluster 0.
                        b.putInt("clusterIndex", 0);


                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            trackChangerFragment.setExitTransition(new BounceVisibility());
                            detailFragment.setEnterTransition(new ZoomVisibility());
                            trackChangerFragment.setEnterTransition(null);
                            detailFragment.setExitTransition(null);
                            detailFragment.setReenterTransition(null);
                            detailFragment.setReturnTransition(null);
                        } else {
                            // Set fragment transition animation
                            fragmentTransaction.setCustomAnimations(R.anim.frag_open
                                    , 0, R.anim.frag_open_reenter,
                                    0);
                        }

                        detailFragment.setArguments(b);

                        fragmentTransaction.replace(R.id.homeContainer, detailFragment);
                        fragmentTransaction.addToBackStack(GlobalApp.detailType);
                        fragmentTransaction.commit();
                    } else if (pendingMenuTitle.equalsIgnoreCase(
                            getString(R.string.create_new_playlist))) {
                        showCreatePlaylistDialog();
                    } else if (pendingMenuTitle.equalsIgnoreCase(
                            getString(R.string.rate_it))) {
                        rateApp();
                    } else if (pendingMenuTitle.equalsIgnoreCase(
                            getString(R.string.tutorial))) {
                        showTutorial();
                    } else if (pendingMenuTitle.equalsIgnoreCase(
                            getString(R.string.settings))) {

                        FragmentManager fragmentManager = getSupportFragmentManager();
                        GlobalApp.detailType = "Settings";
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // Settings opens SettingsFragment with no arguments.
                        SettingsFragment detailFragment = new SettingsFragment();

                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            trackChangerFragment.setExitTransition(new BounceVisibility());
                            detailFragment.setEnterTransition(new ZoomVisibility());
                            trackChangerFragment.setEnterTransition(null);
                            detailFragment.setExitTransition(null);
                            detailFragment.setReenterTransition(null);
                            detailFragment.setReturnTransition(null);
                        } else {
                            // Set fragment transition animation
                            fragmentTransaction.setCustomAnimations(R.anim.frag_open
                                    , 0, R.anim.frag_open_reenter,
                                    0);
                        }


                        fragmentTransaction.replace(R.id.homeContainer, detailFragment);
                        fragmentTransaction.addToBackStack(GlobalApp.detailType);
                        fragmentTransaction.commit();

                    }

                    // Cleared so that a later close without a pick cannot reuse this title.
                    pendingMenuTitle = "";
                }

            }

            // A drag start, and an idle state with the drawer open, both stop HomeFragment's
            // animations, hide its toolbar title while the app bar is collapsed and tint the
            // status bar transparent black. An idle state with the drawer closed brings the title
            // and the dark primary status bar back.
            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_DRAGGING) {

                    if (trackChangerFragment != null) {
                        trackChangerFragment.cancelAnimations();
                    }

                    if (trackChangerFragment != null) {
                        if (trackChangerFragment.toolbarTitle != null) {
                            if (!trackChangerFragment.appBarExpanded) {
                                trackChangerFragment.toolbarTitle.setVisibility(View.GONE);
                            }
                        }
                    }
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().setStatusBarColor(getResources().getColor(R.color.transparent_black));
                    }
                } else if (newState == DrawerLayout.STATE_IDLE) {
                    // Check if drawer is open or closed
                    if (drawerOpen) {


                        if (trackChangerFragment != null) {
                            trackChangerFragment.cancelAnimations();
                        }

                        if (trackChangerFragment != null) {
                            if (trackChangerFragment.toolbarTitle != null) {
                                if (!trackChangerFragment.appBarExpanded) {
                                    trackChangerFragment.toolbarTitle.setVisibility(View.GONE);
                                }
                            }
                        }
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            getWindow().setStatusBarColor(getResources().getColor(R.color.transparent_black));
                        }
                    } else {

                        // The title is shown again without looking at appBarExpanded, so it
                        // reappears whatever state the app bar is in.
                        if (trackChangerFragment.toolbarTitle != null) {
                            trackChangerFragment.toolbarTitle.setVisibility(View.VISIBLE);
                        }

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                        }
                    }
                }
            }
        });

        // Hidden at start; in this class only showTrackChanger makes it visible again.
        trackChangerLayout = (RelativeLayout) findViewById(R.id.trackChangerLayout);

        if (trackChangerLayout != null) {
            trackChangerLayout.setVisibility(View.GONE);
        }

        // ShowTut defaults to true, so a first launch starts on the tutorial. Otherwise
        // SplashFragment shows while the library loads and is kept in splashFragment for
        // showHomeFragment.
        if (GlobalApp.showTutorial) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            TutorialFragment frag = new TutorialFragment();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                frag.setExitTransition(new Fade());
                frag.setEnterTransition(new Fade());
            } else {
                trans.setCustomAnimations(R.anim.frag_open
                        , 0, R.anim.frag_open_reenter,
                        0);
            }
            // Added without a back stack entry, so back from the tutorial or splash reaches
            // onBackPressed with a count of 0.
            trans.add(R.id.homeContainer, frag);

            trans.commit();
        } else {


            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            splashFragment = new SplashFragment();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {


                splashFragment.setEnterTransition(new Fade());
                splashFragment.setExitTransition(new BounceVisibility());
            } else {
                trans.setCustomAnimations(R.anim.frag_open
                        , 0, R.anim.frag_open_reenter,
                        0);
            }
            trans.add(R.id.homeContainer, splashFragment);

            trans.commit();

        }

        destroyed = false;
    }

    /**
     * Back is handled by back stack depth: at 0 the task goes to the background, or folders move
     * up one level; at 1 the detail is popped and the track changer is put back at the bottom;
     * above 1 the next entry's name becomes detailType before popping. The detail FAB is hidden in
     * every case.
     */
    @Override
    public void onBackPressed() {


        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        Log.i("HomeActivity", "count " + backStackCount);

        if (detailFab != null) {
            detailFab.setVisibility(View.GONE);
        }

        if (backStackCount == 0) {
            GlobalApp.detailType = "";
            if (trackChangerFragment != null) {
                if (trackChangerFragment.mediaPager != null) {
                    // On page 4, back moves up through folderAdapter while folderDepth is above 0.
                    // Everywhere else the task goes to the back instead of finishing, so the
                    // activity and its loaded library stay alive.
                    if (trackChangerFragment.mediaPager.getCurrentItem() == 4) {
                        if (GlobalApp.folderDepth > 0) {
                            trackChangerFragment.folderAdapter.handleBackPress();
                        } else {
                            moveTaskToBack(true);
                            overridePendingTransition(R.animator.activity_open_scale, R.animator.activity_close_translate);
                        }
                    } else {
                        moveTaskToBack(true);
                        overridePendingTransition(R.animator.activity_open_scale, R.animator.activity_close_translate);
                    }
                } else {
                    moveTaskToBack(true);
                    overridePendingTransition(R.animator.activity_open_scale, R.animator.activity_close_translate);
                }
            } else {
                moveTaskToBack(true);
                overridePendingTransition(R.animator.activity_open_scale, R.animator.activity_close_translate);
            }

        } else if (backStackCount == 1) {
            // Popping the only entry returns to HomeFragment, which has no detail type.
            GlobalApp.detailType = "";
            getSupportFragmentManager().popBackStack();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
            // Places the track changer flush with the bottom. From Lollipop on, the layout starts
            // statusBarHeight lower and is lifted by the same amount: with screenHeight 1920,
            // height 205 and a 72 px status bar, topMargin is 1787, the lifted top is 1715 and the
            // bottom edge lands on 1920. Older versions pin it with bottom gravity.
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) trackChangerLayout.getLayoutParams();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                params.topMargin = screenHeight - params.height + GlobalApp.statusBarHeight;
            } else {
                params.gravity = Gravity.BOTTOM;
            }
            trackChangerLayout.setLayoutParams(params);

            if (trackChangerFragment != null) {
                if (trackChangerFragment.appBar != null) {
                    // Expanded without animation so HomeFragment reappears with its full app bar.
                    trackChangerFragment.appBar.setExpanded(true, false);
                }
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                trackChangerLayout.setTranslationY(-GlobalApp.statusBarHeight);
            } else {
                trackChangerLayout.setTranslationY(0);
            }

            // progressBar is null until setupTrackChanger has run, hence the check.
            if (progressBar != null) {
                progressBar.setTranslationY(0);
            }

        } else if (backStackCount > 1) {
            FragmentManager fm = getSupportFragmentManager();

            // Each entry was named with GlobalApp.detailType when it was added, so the entry at
            // count - 2 becomes the top one after the pop below. With entries "Playlist" then
            // "AddSongs" the count is 2, so the title becomes "Playlist".
            GlobalApp.detailType = fm.getBackStackEntryAt(backStackCount - 2).getName();

            if (GlobalApp.isNotificationShown) {
                GlobalApp.isNotificationShown = false;
                GlobalApp.detailType = "";
            }

            getSupportFragmentManager().popBackStack();
        }

        // isNotificationShown is cleared on every back press, and whenever it was set it also
        // wipes detailType.
        if (GlobalApp.isNotificationShown) {
            GlobalApp.isNotificationShown = false;
            GlobalApp.detailType = "";
        }
    }

    /**
     * Restarts the bar for a new track at position 0 with the duration reported by
     * mediaPlayerManager as maximum, so progress values must use that same unit. progressBar must
     * already exist, which means setupTrackChanger has run.
     */
    public void resetProgress() {
        progressBar.setProgress(0);
        progressBar.setMax(GlobalApp.mediaPlayerManager.getDuration());
    }

    public void enablePaging() {
        // No effect until setupTrackChanger has created trackPager.
        if (trackPager != null) {
            trackPager.setPagingEnabled(true);
        }
    }

    /**
     * Called by HomeFragment once a finished track has been handled for the repeat mode.
     * shouldDismiss is true when playback stopped at the end of the queue: the play icon, the
     * progress updates and the published state then follow the pause. While the UI is hidden the
     * notification follows too, showing the next track or, at the end, the play button.
     */
    public void onTrackFinished(boolean shouldDismiss) {
        // With shouldDismiss false the next track already plays, so the play icon, progress
        // updates and published state are left alone.
        if (shouldDismiss) {
            if (playPauseView != null) {
                playPauseView.showPaused(0);
            }
            if (trackChangerFragment != null) {
                trackChangerFragment.stopProgressUpdates();
            }
            if (GlobalApp.playerActivity != null) {
                GlobalApp.playerActivity.refreshPlayState();
            }
            MediaPlayerService.updatePlaybackState();
        }
        loadIfUiHidden(shouldDismiss);
    }

    /**
     * Called by the tag editor after it saved a new cover. Cached images are dropped, the track
     * lists and the track changer are rebuilt when HomeFragment resumes, and the drawer header is
     * drawn again.
     */
    public void refreshUi() {
        // Dropping Fresco's memory cache makes the next load of the same art URI read the new
        // cover, since album art URIs do not change when the image behind them does.
        Fresco.getImagePipeline().clearMemoryCaches();
        GlobalApp.isPlaylistOpen = true;
        if (navigationView != null) {
            updateNavHeader(GlobalApp.currentTrack);
        }
    }

    /**
     * Called when the network is back and an ad load was pending. The home screen requests no ad,
     * so there is nothing to load again.
     */
    public void loadAd() {
    }

    /**
     * Headset unplugged or audio focus lost: pauses only when playing, unlike the play/pause toggle.
     */
    public void pauseIfPlaying() {
        // The isPlaying check makes repeated calls do nothing while already paused, so a second
        // unplug or focus event leaves the state as it is.
        if (GlobalApp.mediaPlayerManager != null && GlobalApp.mediaPlayerManager.isPlaying()) {
            GlobalApp.mediaPlayerManager.pause();
            if (playPauseView != null) {
                playPauseView.showPaused(0);
            }
            MediaPlayerService.updatePlaybackState();
            loadIfUiHidden(true);
        }
    }

    /**
     * Notification skip buttons. The track changer moves one page from startPosition, so
     * HomeFragment's page listener plays that entry and sets lastPlayedIndex. Without the track
     * changer the entry is played directly.
     */
    public void playPrevious() {
        // Example: with lastPlayedIndex 5, startPosition becomes 5 and the pager moves to page 4.
        // lastPlayedIndex counts pages of the queue, not positions in audioList, because a page
        // tap stores the page position.
        if (trackPager != null) {
            startPosition = GlobalApp.lastPlayedIndex;
            trackPager.setCurrentItem(GlobalApp.lastPlayedIndex - 1);
        } else {
            // Without a pager the index is stepped here before playTrack is called.
            GlobalApp.lastPlayedIndex = GlobalApp.lastPlayedIndex - 1;
            PlaybackController.playTrack(this, null);
        }
    }

    public void playNext() {
        // Mirror of playPrevious one page forward: with lastPlayedIndex 5 the pager moves to page
        // 6.
        if (trackPager != null) {
            startPosition = GlobalApp.lastPlayedIndex;
            trackPager.setCurrentItem(GlobalApp.lastPlayedIndex + 1);
        } else {
            GlobalApp.lastPlayedIndex = GlobalApp.lastPlayedIndex + 1;
            PlaybackController.playTrack(this, null);
        }
    }

    /**
     * Shows a one-button, non-cancelable notice that tag editing does not handle this format;
     * dialogShowing stays true until it is dismissed. The title is a custom view, and the message
     * and button are styled after show because AlertDialog creates those views only when it is
     * shown.
     */
    public void showFormatUnsupported() {
        dialogShowing = true;
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        alert.setTitle(getString(R.string.format_not_supported).toUpperCase())
                .setMessage(
                        Html.fromHtml("Soundifya <font color='grey'>doesn't support this audio format for tag editing. However you can play it.<font>"))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.dismiss();
                    }
                }).setCancelable(false);

        LayoutInflater myinflater = LayoutInflater.from(getApplicationContext());
        View myView = myinflater.inflate(R.layout.sleep_timer_title_single, null);
        TextView myTextView = (TextView) myView.findViewById(R.id.sleep_title);

        myTextView.setTypeface(regularTypeface, Typeface.BOLD);
        myTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        myTextView.setTextColor(getResources().getColor(R.color.dark_gray2));

        myTextView.setText(getString(R.string.format_not_supported).toUpperCase());

        alert.setCustomTitle(myView);

        AlertDialog dialog = alert.create();
        dialog.show();
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);

        if (textView != null) {
            textView.setTypeface(regularTypeface, Typeface.BOLD);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setLineSpacing(10, 1);

            // The margins are plain pixels, not dp, so the 40 px side inset looks narrower on
            // denser screens.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)textView.getLayoutParams();
            int left = 40;
            int top = 0;
            int  right = 40;
            int bottom = 0;
            params.setMargins(left, top, right, bottom);

            textView.setLayoutParams(params);
        }

        // getButton returns the button only after show, which is why this comes after
        // dialog.show().
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        b.setTypeface(regularTypeface, Typeface.BOLD);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }
        });
    }

    /**
     * Same return to HomeFragment as a back press with one back stack entry, but the pop runs
     * immediately and detailType is left as it is. trackChangerFragment, trackChangerLayout and
     * progressBar are used without checks, so setupTrackChanger must have run first.
     */
    public void restoreHomeState() {

        getSupportFragmentManager().popBackStackImmediate();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)
                trackChangerLayout.getLayoutParams();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            params.topMargin = screenHeight - params.height + GlobalApp.statusBarHeight;
        } else {
            params.gravity = Gravity.BOTTOM;
        }

        trackChangerLayout.setLayoutParams(params);

        if (trackChangerFragment.appBar != null) {
            trackChangerFragment.appBar.setExpanded(true, false);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            trackChangerLayout.setTranslationY(-GlobalApp.statusBarHeight);
        } else {
            trackChangerLayout.setTranslationY(0);
        }

        progressBar.setTranslationY(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removes the app's notification with this fixed id each time the home screen comes to the
        // front.
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(5999);


        if (navigationView != null) {
            // loadFavorites can change noFavorites on a worker after initViews has set the item, so
            // visibility is applied again on every resume.
            if (GlobalApp.noFavorites) {
                MenuItem favPlaylist = navigationView.getMenu().findItem(R.id.drawer_favourite);
                favPlaylist.setVisible(false);
            } else {
                MenuItem favPlaylist = navigationView.getMenu().findItem(R.id.drawer_favourite);
                favPlaylist.setVisible(true);
            }
        }
    }

    /**
     * Only the toolbar's home button is handled here: it applies the same opening look as a drawer
     * drag, opens the drawer and consumes the event. Every other item falls through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                if (trackChangerFragment != null) {
                    trackChangerFragment.cancelAnimations();
                }

                if (trackChangerFragment != null) {
                    if (trackChangerFragment.toolbarTitle != null) {
                        if (!trackChangerFragment.appBarExpanded) {
                            trackChangerFragment.toolbarTitle.setVisibility(View.GONE);
                        }
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.transparent_black));
                }
                drawerLayout.openDrawer(GravityCompat.START);
                ret = true;
                break;
        }

        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Decides what follows loading. When libraryEmpty is false and the tutorial is not
     * showing, the splash is told to finish, or the track changer is built at once if there is no
     * splash. When libraryEmpty is true (loadTracks sets it for an empty library), the splash
     * shows its empty-library view, created first if needed. While the tutorial shows, nothing
     * happens.
     */
    public void showHomeFragment() {
        if (!GlobalApp.libraryEmpty) {
            if (!GlobalApp.showTutorial) {
                if (splashFragment != null) {
                    splashFragment.markFinished();
                } else {
                    // With no splash on screen the track changer is built here directly.
                    setupTrackChanger();
                }
            }
        } else {
            Log.i("HomeActivity", "empty library");
            if (splashFragment != null) {
                splashFragment.showEmptyLibrary();
            } else {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction trans = fm.beginTransaction();
                splashFragment = new SplashFragment();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    splashFragment.setEnterTransition(new Fade());
                    splashFragment.setExitTransition(new BounceVisibility());
                } else {
                    trans.setCustomAnimations(R.anim.frag_open
                            , 0, R.anim.frag_open_reenter,
                            0);
                }
                trans.replace(R.id.homeContainer, splashFragment);
                trans.commit();


                // The new splash starts in its normal state; showEmptyLibrary is called 4000 ms
                // after the commit on whatever splashFragment holds at that time.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        splashFragment.showEmptyLibrary();
                    }
                }, 4000);
            }
        }
    }

    /**
     * Builds the bottom track changer and puts HomeFragment into homeContainer, replacing the
     * splash or tutorial. It expects GlobalApp.playlistIndices to be filled, since the new adapter
     * copies it. Three seconds later a background scan starts clearing art that cannot be opened.
     */
    public void setupTrackChanger() {
        trackPager = (CustomViewPager) findViewById(R.id.track_changer_home);
        trackChangerAdapter = new TrackPagerAdapter();
        trackPager.setAdapter(trackChangerAdapter);
        trackPager.setPageTransformer(false, new DepthPageTransformer());
        // Two pages on each side of the current one stay built, so short swipes neither rebuild
        // pages nor open their art again.
        trackPager.setOffscreenPageLimit(2);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) trackChangerLayout.getLayoutParams();

        // 4.6 dp converted to pixels for the screen density, for example 13.8 px at density 3.
        float playHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.6f,
                getResources().getDisplayMetrics());

        playPauseView = (PlayPauseView) findViewById(R.id.play_pause_view_track_changer);
        if (playPauseView != null) {
            playPauseView.showPaused(0L);
        }


        // Height is 10% of the screen plus that strip: 192 + 13 = 205 px on a 1920 px screen at
        // density 3. The top margin then follows the same rule as in onBackPressed.
        params.height = (int) (0.1 * screenHeight) + (int) playHeight;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            params.topMargin = screenHeight - params.height + GlobalApp.statusBarHeight;
        } else {
            params.gravity = Gravity.BOTTOM;
        }

        trackChangerLayout.setLayoutParams(params);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar_trackChanger);
        controlsLayout = (RelativeLayout) findViewById(R.id.controls_track_changer);

        trackChangerContainer = (RelativeLayout) findViewById(R.id.trackChangerContainer);

        trackChangerFragment = new HomeFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            trackChangerFragment.setExitTransition(new BounceVisibility());
            trackChangerFragment.setEnterTransition(new Fade());
        } else {
            trans.setCustomAnimations(R.anim.frag_open
                    , 0, R.anim.frag_open_reenter,
                    0);
        }
        trans.replace(R.id.homeContainer, trackChangerFragment);
        // Allowing state loss lets the swap go through even when this runs from a posted callback
        // after the activity saved its state; an IllegalStateException is only printed and the
        // rest of setup continues.
        try {
            trans.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // The drawer becomes usable only now that trackChangerFragment exists, which the drawer
        // callbacks rely on.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // The art scan waits 3000 ms and then runs on its own thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduleMissingArtCheck();
            }
        }, 3000);


    }

    /**
     * Asks for a playlist name and, on confirm, opens TrackDetailFragment in "AddSongs" mode with
     * that name, on the back stack. The confirm button starts disabled and dimmed to 60% and is
     * enabled only while the field holds at least one character, so an empty name cannot be
     * confirmed.
     */
    public void showCreatePlaylistDialog() {
        View content = getLayoutInflater().inflate(R.layout.playlist_dialog, null);
        final EditText nameInput = (EditText) content.findViewById(R.id.playlistnametxt);
        // The name field is 60% of the screen width.
        nameInput.getLayoutParams().width = (int) (screenWidth * 0.60);
        nameInput.setTypeface(plainTypeface);

        final ContextThemeWrapper dialogThemeContext = new ContextThemeWrapper(this,
                R.style.RadioDialogTheme);
        AlertDialog.Builder alb = new AlertDialog.Builder(dialogThemeContext);
        // The plain title is replaced by the custom title view set below.
        alb.setTitle("Create New Playlist".toUpperCase(Locale.ENGLISH))
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                GlobalApp.detailType = "AddSongs";
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                TrackDetailFragment detailFragment = new TrackDetailFragment();
                                Bundle b = new Bundle();
                                b.putInt("clusterIndex", 0);
                                b.putString("playlistName", nameInput.getText().toString());

                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    trackChangerFragment.setExitTransition(new BounceVisibility());
                                    detailFragment.setEnterTransition(new ZoomVisibility());
                                } else {
                                    // Set fragment transition animation
                                    fragmentTransaction.setCustomAnimations(R.anim.frag_open
                                            , 0, R.anim.frag_open_reenter,
                                            0);
                                }

                                detailFragment.setArguments(b);

                                fragmentTransaction.replace(R.id.homeContainer, detailFragment);
                                fragmentTransaction.addToBackStack(GlobalApp.detailType);
                                // Allowing state loss keeps the click from throwing if the
                                // activity has already saved its state.
                                fragmentTransaction.commitAllowingStateLoss();
                                dialog.dismiss();
                            }
                        }).setView(content).setCancelable(false);


        LayoutInflater myinflater = LayoutInflater.from(getApplicationContext());
        View myView = myinflater.inflate(R.layout.sleep_timer_title_single, null);
        TextView myTextView = (TextView) myView.findViewById(R.id.sleep_title);


        myTextView.setTypeface(regularTypeface, Typeface.BOLD);
        myTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        myTextView.setTextColor(getResources().getColor(R.color.dark_gray2));
        myTextView.setText(getString(R.string.create_new_playlist).toUpperCase());

        alb.setCustomTitle(myView);

        AlertDialog alert = alb.create();
        // Set on the created dialog, this overrides the builder's setCancelable(false), so back
        // closes the dialog without creating anything.
        alert.setCancelable(true);
        alert.show();
        // Looked up after show, once AlertDialog has created its buttons.
        final Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setTextColor(getResources().getColor(R.color.colorPrimary));
        b.setAlpha(.6f);
        b.setEnabled(false);
        nameInput.addTextChangedListener(new TextWatcher() {
                                             public void afterTextChanged(Editable s) {
                                             }

                                             public void beforeTextChanged(CharSequence s, int start,
                                                                           int count, int after) {
                                             }

                                             public void onTextChanged(
                                                     CharSequence s, int start, int before, int count) {

                                                 // Typing "a" enables the button; deleting back to an
                                                 // empty field dims and disables it again.
                                                 if (s.length() > 0) {
                                                     b.setAlpha(1);
                                                     b.setEnabled(true);
                                                 } else {
                                                     b.setAlpha(.6f);
                                                     b.setEnabled(false);
                                                 }
                                             }
                                         }
        );
        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        if (textView != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)textView.getLayoutParams();
            int left = 40;
            int top = 0;
            int  right = 40;
            int bottom = 0;
            params.setMargins(left, top, right, bottom);

            textView.setLayoutParams(params);
        }
        b.setTypeface(regularTypeface, Typeface.BOLD);
    }

    /**
     * Fills the drawer header with m's title, artist and art through Fresco; navigationView and m
     * must both be non-null. Missing art falls back to bundled drawables addressed by res: URIs,
     * and each request is resized to its view so full-size images are not decoded.
     */
    public void updateNavHeader(AudioModel m) {
        View v = navigationView.getHeaderView(0);

        TextView title = (TextView) v.findViewById(R.id.title_nav_header);
        TextView artist = (TextView) v.findViewById(R.id.artist_nav_header);

        title.setText(m.getTitle());
        artist.setText(m.getArtist());

        SimpleDraweeView smallArt = (SimpleDraweeView) v.findViewById(R.id.circle_nav_header);

        Uri smallArtUri = m.getAlbumArtUri();
        // With no art the small circle shows the gray note on a dark gray background; with art the
        // background is transparent.
        if (smallArtUri == null) {
            Uri uri = new Uri.Builder()
                    .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                    .path(String.valueOf(R.drawable.music_note_gray))
                    .build();

            smallArtUri = uri;
            smallArt.setBackgroundColor(getResources().getColor(R.color.dark_gray2));
        } else {
            smallArt.setBackgroundColor(getResources().getColor(R.color.transparent));

        }

        // Square decode of 16% of the screen width, for example 172 px on a 1080 px screen.
        int size = (int) (screenWidth * 0.16);
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(smallArtUri)
                .setResizeOptions(new ResizeOptions(size, size))
                .build();
        // Passing the old controller lets Fresco reuse it instead of building a fresh one each
        // time the header changes.
        PipelineDraweeController controller = (PipelineDraweeController)
                Fresco.newDraweeControllerBuilder()
                        .setOldController(smallArt.getController())
                        .setImageRequest(request)
                        .build();
        smallArt.setController(controller);


        SimpleDraweeView artView = (SimpleDraweeView) v.findViewById(R.id.background_nav_header);

        Uri artUri = m.getAlbumArtUri();
        if (artUri == null) {
            Uri uri = new Uri.Builder()
                    .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                    .path(String.valueOf(R.drawable.no_cover_art_square))
                    .build();

            artUri = uri;
        }

        // The background is decoded at 38% of the width by 19% of the height, for example 410 x
        // 364 px on a 1080 x 1920 screen.
        int height = (int) (screenHeight * 0.19);
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(artUri)
                .setResizeOptions(new ResizeOptions((int) (screenWidth * 0.38), height))
                .build();
        PipelineDraweeController controller2 = (PipelineDraweeController)
                Fresco.newDraweeControllerBuilder()
                        .setOldController(artView.getController())
                        .setImageRequest(imageRequest)
                        .build();
        artView.setController(controller2);
    }

    /**
     * Opens this app's store page, preferring the Play Store app and falling back to the web page
     * in a browser when no activity of that package handles the market link.
     */
    public void rateApp() {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getPackageName()));
        boolean marketFound = false;

        // find all applications able to handle our rateIntent
        final List<ResolveInfo> otherApps = getPackageManager()
                .queryIntentActivities(rateIntent, 0);
        for (ResolveInfo otherApp : otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // open Google Play in its own task, on top of any page it already shows
                rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rateIntent.setComponent(componentName);
                // this make sure only the Google Play app is allowed to
                // intercept the intent
                startActivity(rateIntent);
                marketFound = true;
                break;

            }
        }

        // if GP not present on device, open web browser
        if (!marketFound) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            startActivity(webIntent);
        }
    }

    /**
     * Replaces whatever is in homeContainer with the tutorial, hides the track changer and locks
     * the drawer closed, without a back stack entry. tutorialFromHome is set here but not on the
     * first-launch path in initViews.
     */
    public void showTutorial() {
        if (trackChangerLayout != null) {
            trackChangerLayout.setVisibility(View.GONE);
        }
        GlobalApp.tutorialFromHome = true;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        TutorialFragment frag = new TutorialFragment();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            frag.setExitTransition(new Fade());
            frag.setEnterTransition(new Fade());
        } else {
            trans.setCustomAnimations(R.anim.frag_open
                    , 0, R.anim.frag_open_reenter,
                    0);
        }
        trans.replace(R.id.homeContainer, frag);

        trans.commit();

        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Puts a new HomeFragment back into homeContainer, shows the track changer strip and unlocks
     * the drawer. Unlike setupTrackChanger it leaves the pager, adapter and layout sizes as they
     * are.
     */
    public void showTrackChanger() {


        trackChangerFragment = new HomeFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            trackChangerFragment.setExitTransition(new BounceVisibility());
            trackChangerFragment.setEnterTransition(new Fade());
        } else {
            trans.setCustomAnimations(R.anim.frag_open
                    , 0, R.anim.frag_open_reenter,
                    0);
        }
        trans.replace(R.id.homeContainer, trackChangerFragment);
        trans.commitAllowingStateLoss();

        if (trackChangerLayout != null) {
            trackChangerLayout.setVisibility(View.VISIBLE);
        }

        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Entry to the loading chain: loadTracks starts it and each stage starts the next.
     */
    public void loadLibrary() {
        loadTracks();
    }

    /**
     * Reads every music row from MediaStore on a new thread into AudioModel objects sorted by
     * title, ignoring case, and publishes them as GlobalApp.audioList. A non-empty library goes on
     * to the queue and album loading; an empty one is marked empty and initialized,
     * showHomeFragment is asked for the empty view at once, and no later stage runs.
     */
    public void loadTracks() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                double start = System.currentTimeMillis();
                Uri allAudio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                String[] cursor_cols = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.ARTIST_ID,
                        MediaStore.Audio.Media.COMPOSER,
                        MediaStore.Audio.Media.TRACK,
                        MediaStore.Audio.Media.YEAR,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DURATION

                };

                // Keeps only rows the media store flags as music.
                String where = MediaStore.Audio.Media.IS_MUSIC + "=1";

                // Reset before the scan so art found missing in an earlier load is tested again.
                GlobalApp.missingArtwork = new ArrayList<>();

                Cursor audio_cursor = getContentResolver().query(allAudio, cursor_cols,
                        where, null, MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC");
                ArrayList<AudioModel> audio_list = new ArrayList<>();

                Log.i("Soundifya", "fetching audio home");

                if (audio_cursor != null) {
                    try {
                        while (audio_cursor.moveToNext()) {


                            String artist = audio_cursor.getString(audio_cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.Media.ARTIST));

                            String album = audio_cursor.getString(audio_cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.Media.ALBUM));

                            String title = audio_cursor.getString(audio_cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.Media.TITLE));

                            String data = audio_cursor.getString(audio_cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.Media.DATA));

                            // Rows with no file path are skipped, since every later lookup matches
                            // tracks by path.
                            if (data != null) {

                                long albumId = audio_cursor.getLong(
                                        audio_cursor.getColumnIndexOrThrow
                                                (MediaStore.Audio.Media.ALBUM_ID));


                                long duration = audio_cursor.getLong(
                                        audio_cursor.getColumnIndexOrThrow
                                                (MediaStore.Audio.Media.DURATION));


                                String year = String.valueOf(audio_cursor.getInt(
                                        audio_cursor.getColumnIndexOrThrow(
                                                MediaStore.Audio.Media.YEAR)));

                                String track = String.valueOf(audio_cursor.getInt(
                                        audio_cursor.getColumnIndexOrThrow(
                                                MediaStore.Audio.Media.TRACK)));

                                String displayName = audio_cursor.getString(audio_cursor.getColumnIndexOrThrow
                                        (MediaStore.Audio.Media.DISPLAY_NAME));

                                String composer = audio_cursor.getString(audio_cursor.getColumnIndexOrThrow
                                        (MediaStore.Audio.Media.COMPOSER));

                                long artistId = audio_cursor.getLong(audio_cursor.getColumnIndexOrThrow
                                        (MediaStore.Audio.Media.ARTIST_ID));

                                long trackId = audio_cursor.getLong(audio_cursor.getColumnIndexOrThrow
                                        (MediaStore.Audio.Media._ID));

                                // The art URI is derived from the album id without checking that
                                // an image exists; scheduleMissingArtCheck and applyMissingArt
                                // clear it later when it cannot be opened.
                                Uri albumArtUri = ContentUris.withAppendedId(
                                        Uri.parse("content://media/external/audio/albumart"), albumId);


                                // Null, empty and "<unknown>" artists and albums all get the same
                                // label, so they group together.
                                if (artist == null || artist.equalsIgnoreCase("") || artist.equalsIgnoreCase("<unknown>")) {
                                    artist = "Unknown Artist";
                                }


                                if (album == null || album.equalsIgnoreCase("") || album.equalsIgnoreCase("<unknown>")) {
                                    album = "Unknown Album";
                                }

                                AudioModel audioModel = new AudioModel();
                                audioModel.setArtist(artist);
                                audioModel.setAlbum(album);
                                audioModel.setTitle(title);
                                audioModel.setDataPath(data);
                                audioModel.setDuration(duration);
                                audioModel.setYear(year);
                                // The media store track number can carry the disc in its thousands
                                // digit. A four-digit value such as 2005 gives disc "2" and track
                                // "5", and 1012 gives track "12" once the parse drops the zero; a
                                // shorter value such as 7 is only the track. Five or more digits
                                // set neither.
                                if(track.length() ==4) {
                                    audioModel.setTrackNumber(String.valueOf(Integer.parseInt(track.substring(1, 4))));
                                    audioModel.setDiscNumber(track.substring(0, 1));
                                }else if(track.length()<4){
                                    audioModel.setTrackNumber(String.valueOf(Integer.parseInt(track)));
                                }
                                audioModel.setDisplayName(displayName);
                                audioModel.setComposer(composer);
                                audioModel.setAlbumArtUri(albumArtUri);
                                audioModel.setAlbumId(albumId);
                                audioModel.setId(trackId);
                                audioModel.setArtistId(artistId);
                                // index is the track's position in audio_list, the same number
                                // findTrackIndexByPath returns once the list is published.
                                audioModel.setIndex(audio_list.size());

                                audio_list.add(audioModel);
                            }

                        }
                    } finally {
                        if (audio_cursor != null) {
                            audio_cursor.close();
                        }
                    }
                }

                if (audio_cursor != null) {
                    audio_cursor.close();
                }

                double end = System.currentTimeMillis();
                double elapsedTime = ((end - start) / 1000);
                totalLoadTime += elapsedTime;
                System.out.println("Track time " + elapsedTime);

                Log.i("Soundifya", "Total Tracks :" + audio_list.size());

                // Published only after the whole scan has finished.
                GlobalApp.audioList = audio_list;

                if (audio_list.size() > 0) {
                    // buildNowPlayingQueue also starts loadAlbums, so the chain continues from
                    // there.
                    GlobalApp.playlistIndices = buildNowPlayingQueue();
                } else {

                    // For an empty library the later stages never run, so albums, artists, genres,
                    // playlists and folders are not loaded.
                    GlobalApp.libraryEmpty = true;
                    GlobalApp.appInitialized = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showHomeFragment();
                        }
                    });


                }


            }
        }).start();

    }

    /**
     * Loads albums on a new thread, sorted by name ignoring case, publishes them as
     * GlobalApp.albumList and then posts loadArtists to the UI thread.
     */
    public void loadAlbums() {


        new Thread(new Runnable() {
            @Override
            public void run() {
                double start = System.currentTimeMillis();

                String[] cursor_cols = new String[]{
                        MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                        MediaStore.Audio.Albums.ARTIST};

                Cursor album_cursor = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        cursor_cols, null, null, MediaStore.Audio.Albums.ALBUM + " COLLATE NOCASE ASC");
                ArrayList<AlbumModel> album_list = new ArrayList<>();

                if (album_cursor != null) {
                    try {
                        while (album_cursor.moveToNext()) {


                            String album = album_cursor.getString(album_cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.Albums.ALBUM));

                            Long albumId = album_cursor.getLong((album_cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.Albums._ID)));

                            int noOfSongs = album_cursor.getInt((album_cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.Albums.NUMBER_OF_SONGS)));


                            Uri albumArtUri = ContentUris.withAppendedId(
                                    Uri.parse("content://media/external/audio/albumart"), albumId);


                            String artist = album_cursor.getString(album_cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.Albums.ARTIST));


                            if (artist == null || artist.equalsIgnoreCase("") || artist.equalsIgnoreCase("<unknown>")) {
                                artist = "Unknown Artist";
                            }

                            if (album == null || album.equalsIgnoreCase("") || album.equalsIgnoreCase("<unknown>")) {
                                album = "Unknown Album";
                            }

                            AlbumModel albumModel = new AlbumModel();

                            albumModel.setTitle(album);
                            albumModel.setArtist(artist);
                            // Album art URIs that clearMissingArt or applyMissingArt recorded as
                            // unreadable stay unset here. GlobalApp.missingArtwork is reset at the start of
                            // loadTracks.
                            if (!GlobalApp.missingArtwork.contains(albumArtUri)) {
                                albumModel.setAlbumArtUri(albumArtUri);
                            }
                            albumModel.setAlbumId(albumId);
                            albumModel.setIndex(album_list.size());

                            // Albums with no songs are dropped. Their index was taken from the
                            // list size before this check, so kept albums still number 0, 1, 2
                            // without gaps: with song counts 3, 0 and 5 the kept albums get
                            // indices 0 and 1.
                            if (noOfSongs > 0) {
                                album_list.add(albumModel);
                            }

                        }
                    } finally {
                        if (album_cursor != null) {
                            album_cursor.close();
                        }
                    }
                }


                if (album_cursor != null) {
                    album_cursor.close();
                }

                double end = System.currentTimeMillis();
                double elapsedTime = ((end - start) / 1000);
                System.out.println("Album time " + elapsedTime);
                totalLoadTime += elapsedTime;

                GlobalApp.albumList = album_list;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        loadArtists();
                    }
                });
            }
        }).start();

    }

    /**
     * Loads artists on a new thread, sorted by name ignoring case, keeps those with at least one
     * album and one track, publishes them as GlobalApp.artistList and then posts loadGenres.
     */
    public void loadArtists() {


        new Thread(new Runnable() {
            @Override
            public void run() {
                double start = System.currentTimeMillis();

                String[] cursor_cols = new String[]{
                        MediaStore.Audio.Artists._ID,
                        MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
                        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,

                };


                Cursor artist_cursor = getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                        cursor_cols, null, null, MediaStore.Audio.Artists.ARTIST + " COLLATE NOCASE ASC");
                ArrayList<ArtistModel> artist_list = new ArrayList<>();

                if (artist_cursor != null) {
                    try {
                        ArtistModel unknownArtistModel = null;
                        while (artist_cursor.moveToNext()) {


                            String artist = artist_cursor.getString(artist_cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.Artists.ARTIST));


                            if (artist == null || artist.equalsIgnoreCase("") || artist.equalsIgnoreCase("<unknown>")) {
                                artist = "Unknown Artist";
                            }


                            String noOfAlbums = artist_cursor.getString(artist_cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));

                            String noOfSongs = artist_cursor.getString(artist_cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.Artists.NUMBER_OF_TRACKS));

                            Long artistId = artist_cursor.getLong(artist_cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.Artists._ID));


                            ArtistModel artistModel = new ArtistModel();

                            artistModel.setName(artist);
                            artistModel.setArtistId(artistId);
                            artistModel.setAlbumCount(noOfAlbums);
                            artistModel.setTrackCount(noOfSongs);
                            artistModel.setIndex(artist_list.size());


                            // The counts arrive as strings and are parsed here. An artist labelled
                            // Unknown Artist is held back and added when the last cursor row is
                            // handled, so it ends the list instead of sitting at its sorted place.
                            if (Integer.parseInt(noOfAlbums) > 0 && Integer.parseInt(noOfSongs) > 0) {
                                if (!artist.equalsIgnoreCase("Unknown Artist")) {
                                    artist_list.add(artistModel);
                                } else {
                                    unknownArtistModel = artistModel;
                                }
                                if (artist_cursor.getPosition() == (artist_cursor.getCount() - 1)) {
                                    if (unknownArtistModel != null) {
                                        artist_list.add(unknownArtistModel);
                                    }
                                }
                            }

                        }
                    } finally {
                        if (artist_cursor != null) {
                            artist_cursor.close();
                        }
                    }
                }

                if (artist_cursor != null) {
                    artist_cursor.close();
                }

                double end = System.currentTimeMillis();
                double elapsedTime = ((end - start) / 1000);
                System.out.println("Artist time " + elapsedTime);
                totalLoadTime += elapsedTime;

                GlobalApp.artistList = artist_list;


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        loadGenres();
                    }
                });
            }
        }).start();

    }

    /**
     * Loads genres on a new thread, counting each genre's members with a second query per genre,
     * publishes the genres that have members as GlobalApp.genreList and then posts loadPlaylists.
     * Member paths are matched against audioList, so tracks must already be loaded.
     */
    public void loadGenres() {


        new Thread(new Runnable() {
            @Override
            public void run() {
                double start = System.currentTimeMillis();

                String[] cursor_cols = new String[]{
                        MediaStore.Audio.Genres._ID,
                        MediaStore.Audio.Genres.NAME};

                Cursor genre_cursor = getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                        cursor_cols, null, null, MediaStore.Audio.Genres.NAME + " COLLATE NOCASE ASC");
                ArrayList<GenreModel> genre_list = new ArrayList<>();
                GenreModel unknownGenreModel = null;
                if (genre_cursor != null) {
                    try {
                        while (genre_cursor.moveToNext()) {


                            String genre = genre_cursor.getString(genre_cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.Genres.NAME));

                            // A null name stays null; such a genre is counted but never added to
                            // genre_list below.
                            if (genre != null) {
                                if (genre.equalsIgnoreCase("") || genre.equalsIgnoreCase("<unknown>")) {
                                    genre = "Unknown Genre";
                                }
                            }

                            Long genreId = genre_cursor.getLong(genre_cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.Genres._ID));


                            // Only the first member's track index is kept; the genre's size is its member count
                            Uri genreUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
                            Cursor memberCursor = null;
                            ArrayList<Integer> trackIndices = null;
                            int noOfSongs = 0;
                            try {
                                String[] memberCols = {MediaStore.Audio.Media.DATA};
                                memberCursor = getContentResolver().query(genreUri, memberCols, null, null,
                                        null);

                                trackIndices = new ArrayList<>();
                                if (memberCursor != null && memberCursor.moveToNext()) {
                                    String data = memberCursor.getString(memberCursor
                                            .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                                    int index = findTrackIndexByPath(data);
                                    if (index >= 0) {
                                        trackIndices.add(index);
                                    }
                                }
                            } finally {
                                if (memberCursor != null) {
                                    // Taken in finally before the close: the number of member
                                    // rows, including tracks not found in audioList.
                                    noOfSongs = memberCursor.getCount();
                                    memberCursor.close();
                                }
                            }


                            GenreModel genreModel = null;
                            if (noOfSongs > 0) {
                                genreModel = new GenreModel();

                                genreModel.setName(genre);
                                genreModel.setSongCount(noOfSongs);
                                genreModel.setTrackIndices(trackIndices);
                                genreModel.setGenreId(genreId);

                                if (genre != null) {
                                    if (!genre.equalsIgnoreCase("Unknown Genre")) {
                                        genre_list.add(genreModel);
                                    } else {
                                        unknownGenreModel = genreModel;
                                    }
                                }

                                // Unknown Genre is appended when the last cursor row is reached,
                                // the same way loadArtists places Unknown Artist last.
                                if (genre_cursor.getPosition() == (genre_cursor.getCount() - 1)) {
                                    if (unknownGenreModel != null) {
                                        genre_list.add(unknownGenreModel);
                                    }
                                }
                            }

                        }
                    } finally {
                        if (genre_cursor != null) {
                            genre_cursor.close();
                        }
                    }
                }


                if (genre_cursor != null) {
                    genre_cursor.close();
                }

                double end = System.currentTimeMillis();
                double elapsedTime = ((end - start) / 1000);
                System.out.println("Genres time " + elapsedTime);
                totalLoadTime += elapsedTime;

                GlobalApp.genreList = genre_list;


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        loadPlaylists();
                    }
                });
            }
        }).start();

    }

    /**
     * Loads media store playlists on a new thread, sorted by name as stored, and publishes those
     * with members as GlobalApp.playlistList, replacing the previous list, then posts
     * loadRecentlyAdded. Recently Added and Favorites are appended to this list afterwards, so it
     * must be assigned first.
     */
    public void loadPlaylists() {


        new Thread(new Runnable() {
            @Override
            public void run() {
                double start = System.currentTimeMillis();

                String[] cursor_cols = new String[]{
                        MediaStore.Audio.Playlists._ID,
                        MediaStore.Audio.Playlists.NAME,
                        MediaStore.Audio.Playlists.DATA};
                Cursor playlist_cursor = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                        cursor_cols, null, null, MediaStore.Audio.Playlists.NAME);
                ArrayList<PlaylistModel> playlist_list = new ArrayList<>();
                if (playlist_cursor != null) {
                    try {
                        while (playlist_cursor.moveToNext()) {


                            String playlistName = playlist_cursor.getString(playlist_cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.Playlists.NAME));

                            // Playlists without a name are skipped.
                            if (playlistName != null) {

                            } else {
                                continue;
                            }

                            Long playlistId = playlist_cursor.getLong(playlist_cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.Playlists._ID));

                            PlaylistModel playlistModel = new PlaylistModel();

                            // Names holding both words are normalized, ignoring case: "My most
                            // played" becomes "Most Played" and "recently played songs" becomes
                            // "Recently Played".
                            if (playlistName.toLowerCase(Locale.ENGLISH).contains("most") && playlistName.toLowerCase(Locale.ENGLISH).contains("played")) {
                                playlistName = "Most Played";
                            }

                            if (playlistName.toLowerCase(Locale.ENGLISH).contains("recent") && playlistName.toLowerCase(Locale.ENGLISH).contains("played")) {
                                playlistName = "Recently Played";
                            }

                            playlistModel.setName(playlistName);
                            playlistModel.setPlaylistId(playlistId);

                            // Members come in play order; of the three requested columns only DATA
                            // is read.
                            Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                            String orderby = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
                            String[] columnsNeeded = {MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.DATA,
                                    MediaStore.Audio.AudioColumns.ALBUM_ID};

                            Cursor playlistMembers = null;
                            ArrayList<Integer> playlist = null;
                            int length = 0;
                            try {
                                playlistMembers = getContentResolver().query(playlistUri, columnsNeeded, null, null, orderby);
                                playlist = new ArrayList<>();
                                // As with genres, only the first member is mapped to a track
                                // index, while the full member count becomes the track count.
                                if (playlistMembers != null && playlistMembers.moveToNext()) {

                                    String playlistSong = playlistMembers.getString(playlistMembers.getColumnIndexOrThrow
                                            (MediaStore.Audio.AudioColumns.DATA));

                                    int index = findTrackIndexByPath(playlistSong);
                                    if (index >= 0) {
                                        playlist.add(index);
                                    }

                                }
                            } finally {
                                if (playlistMembers != null) {
                                    length = playlistMembers.getCount();
                                    playlistMembers.close();
                                }
                            }

                            playlistModel.setTrackCount(length);
                            playlistModel.setTrackIndices(playlist);
                            if (length > 0) {
                                playlist_list.add(playlistModel);

                            }

                        }
                    } finally {
                        if (playlist_cursor != null) {
                            playlist_cursor.close();
                        }
                    }
                }


                if (playlist_cursor != null) {
                    playlist_cursor.close();
                }

                double end = System.currentTimeMillis();
                double elapsedTime = ((end - start) / 1000);
                System.out.println("Playlist time " + elapsedTime);
                totalLoadTime += elapsedTime;

                GlobalApp.playlistList = playlist_list;


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadRecentlyAdded();
                    }
                });
            }
        }).start();

    }

    /**
     * Builds a Recently Added playlist on a new thread from all music sorted by date added, newest
     * first, appends it to GlobalApp.playlistList and then runs loadFavorites on the same thread.
     */
    public void loadRecentlyAdded() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                double start = System.currentTimeMillis();


                String[] cols = new String[]{
                        MediaStore.Audio.Media.DATA
                };

                String where = MediaStore.Audio.Media.IS_MUSIC + "=1";

                Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        cols, where, null, MediaStore.Audio.Media.DATE_ADDED);


                PlaylistModel recentlyAddedPlaylist = new PlaylistModel();

                recentlyAddedPlaylist.setName("Recently Added");
                // Fixed ids for the two built-in playlists: 0 here, 1 for Favorites.
                recentlyAddedPlaylist.setPlaylistId(0L);

                ArrayList<Integer> list = new ArrayList<>();
                if (cursor != null) {
                    try {
                        // The track count is every music row, including rows whose path is not in
                        // audioList and so get no index.
                        recentlyAddedPlaylist.setTrackCount(cursor.getCount());

                        // The cursor is ascending by date, so walking from the last row back to
                        // the first lists the newest track first. An empty cursor is already
                        // before its first row, so the loop never runs.
                        cursor.moveToLast();
                        while (!cursor.isBeforeFirst()) {

                            String song = cursor.getString(cursor.getColumnIndexOrThrow
                                    (MediaStore.Audio.AudioColumns.DATA));

                            int index = findTrackIndexByPath(song);
                            if (index >= 0) {
                                list.add(index);
                            }

                            cursor.moveToPrevious();
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }

                recentlyAddedPlaylist.setTrackIndices(list);
                GlobalApp.playlistList.add(recentlyAddedPlaylist);

                double end = System.currentTimeMillis();
                double elapsedTime = ((end - start) / 1000);
                totalLoadTime += elapsedTime;
                System.out.println("Recently Added time " + elapsedTime);

                // Called directly, not posted, so Favorites and the folder tree are built on this
                // same worker thread.
                loadFavorites();
            }
        }).start();


    }

    /**
     * Rebuilds the saved play queue from the JSON string list of paths under PlaylistPaths,
     * keeping only paths still in audioList. With no saved key, or when none of the saved paths is
     * found, the queue is every track in library order. Example: saved [a, gone, b] with a at 3
     * and b at 0 gives [3, 0]. It also posts loadAlbums, so calling it continues the loading
     * chain.
     */
    public ArrayList<Integer> buildNowPlayingQueue() {
        ArrayList<Integer> queue = new ArrayList<>();
        if (prefs.contains("PlaylistPaths")) {

            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<String>>(){}.getType();
            ArrayList<String> targetList = gson.fromJson(prefs.getString(
                    "PlaylistPaths", ""), type);

            for (int i = 0; i < targetList.size(); i++) {
                int index = findTrackIndexByPath(targetList.get(i));
                if (index >= 0) {
                    queue.add(index);
                }
            }

            // Fallback to all songs if playlist is empty
            if (queue.size() <= 0) {
                for (int i = 0; i < GlobalApp.audioList.size(); i++) {
                    queue.add(i);
                }
            }

        } else {
            for (int i = 0; i < GlobalApp.audioList.size(); i++) {
                queue.add(i);
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAlbums();
            }
        });

        return queue;
    }

    /**
     * Appends the Favorites entry to GlobalApp.playlistList and, when a non-empty JSON path list
     * is stored under FavoritesPlaylist, maps it to track indices in GlobalApp.favoriteIndices.
     * The entry itself gets only a name and id 1, not the indices. It runs on loadRecentlyAdded's
     * worker thread and ends by building the folders.
     */
    public void loadFavorites() {
        double start = System.currentTimeMillis();
        PlaylistModel favoritePlaylist = new PlaylistModel();

        favoritePlaylist.setName("Favorites");
        favoritePlaylist.setPlaylistId(1L);

        if (prefs.contains("FavoritesPlaylist")) {
            ArrayList<Integer> favoritePlaylistList = new ArrayList<Integer>();
            ArrayList<String> targetList;
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<String>>(){}.getType();
            String favPlaylist = prefs.getString("FavoritesPlaylist", "");
            // An empty stored string leaves favoriteIndices and noFavorites as they were.
            if (!favPlaylist.equalsIgnoreCase("")) {
                targetList = gson.fromJson(favPlaylist, type);

                for (int i = 0; i < targetList.size(); i++) {
                    int index = findTrackIndexByPath(targetList.get(i));
                    if (index >= 0) {
                        favoritePlaylistList.add(index);
                    }
                }

                GlobalApp.favoriteIndices = favoritePlaylistList;
                // With noFavorites false, the drawer shows the Favorites item (see onResume and
                // initViews).
                GlobalApp.noFavorites = false;
            }
        }

        // Appended last, which the drawer's Favorites action relies on when it opens
        // playlistList.size() - 1.
        GlobalApp.playlistList.add(favoritePlaylist);

        double end = System.currentTimeMillis();
        double elapsedTime = ((end - start) / 1000);
        totalLoadTime += elapsedTime;
        System.out.println("Favorite time " + elapsedTime);


        buildFolders();
    }

    /**
     * Builds GlobalApp.folderTree from each track's path, passing the model and its audioList
     * position, then marks the app initialized and posts showHomeFragment. This is the last
     * loading stage for a non-empty library.
     */
    public void buildFolders() {
        double start = System.currentTimeMillis();

        GlobalApp.folderTree = new FileTree(getApplicationContext(),
                new FileNode("", ""));


        for (int i = 0; i < GlobalApp.audioList.size(); i++) {
            GlobalApp.folderTree.addPath(GlobalApp.audioList.get(i).getDataPath(), GlobalApp.audioList.get(i), i);
        }

        double end = System.currentTimeMillis();
        double elapsedTime = ((end - start) / 1000);
        totalLoadTime += elapsedTime;
        System.out.println("Folders time " + elapsedTime);

        System.out.println("Total Time For Execution " + totalLoadTime);

        // Set before showHomeFragment is posted, so it is already true when the home screen is
        // chosen.
        GlobalApp.appInitialized = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showHomeFragment();
            }
        });
    }

    /**
     * Tests the art URI of every track on a new thread with clearMissingArt, clearing those that
     * cannot be opened from tracks and albums. Each call takes the class lock on its own, so page
     * building in TrackPagerAdapter can run between two tracks.
     */
    public void scheduleMissingArtCheck() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                double start = System.currentTimeMillis();
                for (int i = 0; i < GlobalApp.audioList.size(); i++) {
                    AudioModel model = GlobalApp.audioList.get(i);
                    clearMissingArt(model.getAlbumArtUri(), model, getApplicationContext());
                }

                double end = System.currentTimeMillis();
                double elapsedTime = ((end - start) / 1000);
                System.out.println("elapsed time album not found " + elapsedTime);
            }
        }).start();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks this instance as torn down for any code that still holds it.
        destroyed = true;
    }

    /**
     * One page per entry of trackIds. trackIds is a copy of GlobalApp.playlistIndices taken when
     * the adapter is created and again by refresh().
     */
    public class TrackPagerAdapter extends PagerAdapter {

        /**
         * True by default, so pages test their art with applyMissingArt; when false they show the
         * URI untested, or the gray note when there is none.
         */
        boolean useAlbumArt = true;
        public ArrayList<Integer> trackIds = new ArrayList<>(GlobalApp.playlistIndices);

        @Override
        public int getCount() {
            return trackIds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * POSITION_NONE tells ViewPager that every page is stale, so a data change rebuilds all
         * pages instead of keeping the old ones.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Builds the page for queue position position: trackIds maps it to an audioList index, and
         * the page shows that track's title, artist and art.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final int index = trackIds.get(position);
            final AudioModel model = GlobalApp.audioList.get(index);

            View trackChangerItem = getLayoutInflater().inflate(R.layout.track_changer_item,
                    container, false);

            RelativeLayout layout =
                    (RelativeLayout) trackChangerItem.findViewById(R.id.track_changer_root);

            layout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap opens the player only while paging is enabled and no track is
                            // preparing. isPreparing is set here to block a second tap and is not
                            // cleared in this class. lastPlayedIndex receives the page position,
                            // not the audioList index.
                            if (trackPager.isPagingEnabled()) {
                                if (!GlobalApp.isPreparing) {
                                    GlobalApp.isPreparing = true;
                                    GlobalApp.lastPlayedIndex = position;
                                    int index = trackIds.get(position);
                                    currentTrack = GlobalApp.audioList.get(index);
                                    Log.i("HomeActivity", "path " + currentTrack.getDataPath());

                                    GlobalApp.currentTrack = currentTrack;
                                    Intent i = new Intent(HomeActivity.this, PlayerActivity.class);
                                    startActivity(i);
                                }
                            }
                        }
                    });

            final InvisibleTouchTextView title =
                    (InvisibleTouchTextView) trackChangerItem.findViewById(R.id.song_title_track_changer);
            final InvisibleTouchTextView artistView =
                    (InvisibleTouchTextView) trackChangerItem.findViewById(R.id.song_artist_track_changer);

            title.setSelected(true);
            artistView.setSelected(true);

            // Returning false leaves the touch unhandled, so it reaches the page layout's click
            // listener.
            title.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            artistView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            ImageView albumArt =
                    (ImageView) trackChangerItem.findViewById(R.id.album_art_track_changer);

            title.setText(model.getTitle());
            artistView.setText(model.getArtist());

            Uri albumArtUri = model.getAlbumArtUri();

            // Art is 13% by 10% of the screen height, for example 249 x 192 px on a 1920 px
            // screen.
            albumArt.getLayoutParams().width = (int) (screenHeight * 0.13);
            albumArt.getLayoutParams().height = (int) (screenHeight * 0.10);
            albumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);

            if (useAlbumArt) {
                applyMissingArt(albumArtUri, model, getApplicationContext(), albumArt);
            } else if (albumArtUri != null) {
                albumArt.setImageURI(albumArtUri);
            } else {
                albumArt.setImageResource(R.drawable.music_note_gray);
            }

            // Added at index 0 of the container, and the same view is returned as the page key.
            container.addView(trackChangerItem, 0);

            return trackChangerItem;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Called once a track is prepared: the pages follow the queue as it is now and the pager
         * shows the entry at lastPlayedIndex. startPosition is set first, so the move plays
         * nothing.
         */
        public void refresh() {
            trackIds = new ArrayList<>(GlobalApp.playlistIndices);
            startPosition = GlobalApp.lastPlayedIndex;
            // Setting the adapter again makes ViewPager drop its pages and rebuild them from the
            // new trackIds.
            trackPager.setAdapter(this);
            // Moves without animation.
            trackPager.setCurrentItem(GlobalApp.lastPlayedIndex, false);
            updateNavHeader(GlobalApp.currentTrack);
        }
    }

}
