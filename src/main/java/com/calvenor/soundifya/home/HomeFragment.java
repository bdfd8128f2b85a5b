package com.calvenor.soundifya.home;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gracenote.gnsdk.GnException;
import com.h6ah4i.android.media.IBasicMediaPlayer;
import com.h6ah4i.android.media.opensl.OpenSLMediaPlayerFactory;
import com.simplecityapps.recyclerview_fastscroll.interfaces.OnFastScrollStateChangeListener;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.activity.AudioTagActivity;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.adapter.AlbumGridAdapter;
import com.calvenor.soundifya.adapter.ArtistAdapter;
import com.calvenor.soundifya.adapter.FolderAdapter;
import com.calvenor.soundifya.adapter.GenreAdapter;
import com.calvenor.soundifya.adapter.PlaylistAdapter;
import com.calvenor.soundifya.adapter.SongsAdapter;
import com.calvenor.soundifya.behaviour.TrackChangerBehaviour;
import com.calvenor.soundifya.metadata.MetadataFetcher;
import com.calvenor.soundifya.model.AudioModel;
import com.calvenor.soundifya.model.CodedLabel;
import com.calvenor.soundifya.model.NamedEntries;
import com.calvenor.soundifya.model.ShortRange;
import com.calvenor.soundifya.playback.PlaybackController;
import com.calvenor.soundifya.player.PlayerManager;
import com.calvenor.soundifya.transition.BounceVisibility;
import com.calvenor.soundifya.transition.ZoomVisibility;
import com.calvenor.soundifya.utils.SpeedyLinearLayoutManager;
import com.calvenor.soundifya.views.RecyclerItemTouchListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

//class implementing the basic home ui of the app
//depends on HomeActivity semi-tightly
public class HomeFragment extends Fragment {
    /**
     * Playback position in milliseconds that the restore block reads from the "LastPosition"
     * preference, or 0 when the saved index is out of range; the prepared listener later seeks to
     * it and shows it on the progress bar.
     */
    int savedPosition;
    /**
     * Set in setupUi only when the toolbar view is found, so it stays null if the layout has no
     * toolbarHome.
     */
    public TextView toolbarTitle;
    View rootView;
    LayoutInflater inflater;
    /**
     * Cast from getContext() in onCreateView; most methods below dereference it without a null
     * check, so they rely on onCreateView having run first.
     */
    HomeActivity activity;
    RelativeLayout adContainer;
    ImageView searchButton;
    TabLayout tabLayout;
    /**
     * The list fields point at the views built most recently by instantiateItem. They are not
     * cleared when the pager destroys a page, so onPageSelected and onPause can save state from a
     * view that is no longer shown.
     */
    public FastScrollRecyclerView tracksList;
    FastScrollRecyclerView albumsList, genresList, artistsList;
    RecyclerView playlistsList;
    /**
     * Replaced by a new FolderAdapter each time the Folders page is built.
     */
    public FolderAdapter folderAdapter;
    public AppBarLayout appBar;
    public Toolbar toolbar;
    public ViewPager mediaPager;
    /**
     * A TrackChangerBehaviour that setupUi attaches to behaviourView by setting it on that view's
     * CoordinatorLayout params.
     */
    public CoordinatorLayout.Behavior behaviour;
    public CoordinatorLayout.LayoutParams behaviourParams;//needed for registering the behaviour
    public View behaviourView;//a view for which the behaviour will be declared
    /**
     * Adapter of the Tracks page, rebuilt each time that page is instantiated; onResume refreshes
     * it after a playlist was open, and the swipe handler reads createIndexList from it.
     */
    public SongsAdapter trackAdapter;
    RecyclerItemTouchListener swipeListener;
    /**
     * True only while the app bar's vertical offset is 0, as the offset listener in setupUi
     * reports it.
     */
    public boolean appBarExpanded = true;
    /**
     * Both fade their view's background from very_dark_gray to colorPrimary over 3000 ms,
     * interpolating ARGB colour ints with ArgbEvaluator.
     */
    ObjectAnimator tabLayoutAnimator, toolbarAnimator;
    /**
     * Created only on Lollipop and later, so it stays null on older devices; cancelAnimations
     * checks for that.
     */
    ValueAnimator statusBarAnimator;
    /**
     * A no-argument Handler is bound to the looper of the thread that constructs the fragment, so
     * progressUpdater runs on that thread.
     */
    Handler handler = new Handler();
    /**
     * Each run calls startProgressUpdates, which posts this runnable again 1000 ms later, so a
     * single post becomes a once-a-second loop that lasts until its callbacks are removed.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            startProgressUpdates();
        }
    };
    /**
     * pauseToggleEnabled blocks repeat play/pause taps for 200 ms after each toggle;
     * restoringPlayback is set when the restore block runs and is cleared at the end of setupUi
     * once the paused icon is scheduled.
     */
    boolean pauseToggleEnabled = true, restoringPlayback = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws ClassCastException if the host context is not a HomeActivity.
        activity = (HomeActivity) getContext();
        // When GlobalApp.appInitialized is false, the activity is finished and restarted instead of
        // building the UI. rootView is then returned as it stands, which is null on a fresh
        // instance.
        if (GlobalApp.appInitialized) {
            // onTrackCompleted moves the track pager to the next track only while this flag is
            // true; onResume sets it again.
            GlobalApp.isPaused = true;
            // Registers this instance globally; the status bar animator and other code reach the
            // fragment through this field.
            GlobalApp.homeFragment = this;
            Log.i("HomeFragment", "oncreate home frag");
            // Created lazily here because the restore block in setupUi reads LastPlayed,
            // LastPosition and the equalizer settings from it.
            if (GlobalApp.preferences == null)
                GlobalApp.preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            Window window = activity.getWindow();
            // On KitKat only, the translucent status and navigation bar flags are cleared and the
            // system UI visibility is reset to 0.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                window.getDecorView().setSystemUiVisibility(0);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            // On Lollipop and later the content is laid out behind the status bar, the window
            // draws the bar backgrounds in the given colours, and the recents entry gets a label,
            // icon and colorPrimary.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                        WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                window.setNavigationBarColor(getResources().getColor(R.color.splashblack));
                ActivityManager.TaskDescription description = new ActivityManager.TaskDescription(
                        "Soundifya - Feel The Music", BitmapFactory.decodeResource(getResources(), R.drawable.soundifya_playa_icon),
                        getResources().getColor(R.color.colorPrimary));
                activity.setTaskDescription(description);
            }

            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView = inflater.inflate(R.layout.home_fragment, container, false);
            tabLayoutAnimator = ObjectAnimator.ofObject((View) rootView.findViewById(R.id.tab_layout), "backgroundColor",
                    new ArgbEvaluator(), getResources().getColor(R.color.very_dark_gray), getResources().getColor(R.color.colorPrimary));
            tabLayoutAnimator.setDuration(3000);
            tabLayoutAnimator.start();
            toolbarAnimator = ObjectAnimator.ofObject((View) rootView.findViewById(R.id.toolbarHome), "backgroundColor",
                    new ArgbEvaluator(), getResources().getColor(R.color.very_dark_gray), getResources().getColor(R.color.colorPrimary));
            toolbarAnimator.setDuration(3000);
            toolbarAnimator.start();
            // ValueAnimator.ofArgb needs API 21, hence the version check; the status bar fades
            // from very_dark_gray to colorPrimaryDark over 3000 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                statusBarAnimator = ValueAnimator.ofArgb(getResources().getColor(R.color.very_dark_gray),
                        getResources().getColor(R.color.colorPrimaryDark)).setDuration(3000);
                statusBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // After detach getActivity() is null and updates are dropped. The colour
                        // is only applied while the fragment in GlobalApp.homeFragment is
                        // visible.
                        if (getActivity() != null)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // Checks the fragment held in GlobalApp.homeFragment, which
                                // onCreateView has just set to this instance.
                                if (GlobalApp.homeFragment.isVisible())
                                    getActivity().getWindow().setStatusBarColor((Integer) animation.getAnimatedValue());
                            }
                    }
                });
                statusBarAnimator.start();
            }
            // Kept for HomePagerAdapter.instantiateItem, which inflates every page except Albums
            // with it; it is stored before setupUi because setupUi installs that adapter.
            this.inflater = inflater;
            //begin of setup

            try {
                // A GnException thrown by setupUi is only printed, so any steps after the throwing
                // call are skipped and the screen can be left partly built.
                setupUi();
            } catch (GnException e) {
                e.printStackTrace();
            }
        } else {
            // The activity is closed and a fresh HomeActivity is launched with CLEAR_TOP and
            // NEW_TASK, so the app starts again from scratch.
            activity.finish();
            Intent reloadIntent = new Intent(activity, HomeActivity.class);
            reloadIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            reloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(reloadIntent);
        }
        return rootView;
    }

    /**
     * Wires the whole screen in order: app bar, behaviour, toolbar, search, action bar, metadata
     * fetcher, tabs, pager, play/pause, then the one-time restore and the track pager. Declared to
     * throw GnException, which onCreateView catches.
     */
    public void setupUi() throws GnException {
        //  tracks whether the app bar is fully expanded
        appBar = (AppBarLayout) rootView.findViewById(R.id.appBarHome);
        // verticalOffset is 0 when the app bar is fully shown and negative while it is scrolled
        // away.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                appBarExpanded = verticalOffset == 0;
            }
        });
        adContainer = (RelativeLayout) rootView.findViewById(R.id.googleAdContainerHome);
        behaviourView = rootView.findViewById(R.id.behaviourEmulator);
        // Setting the behaviour on the view's existing params and writing them back through
        // setLayoutParams makes the CoordinatorLayout pick up the new behaviour.
        behaviour = new TrackChangerBehaviour();
        behaviourParams = (CoordinatorLayout.LayoutParams) behaviourView.getLayoutParams();
        behaviourParams.setBehavior(behaviour);
        behaviourView.setLayoutParams(behaviourParams);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbarHome);
        if (toolbar != null) {
            // The toolbar is sized to a tenth of the screen's long side; with longSide 1920 it is
            // 192 px tall.
            toolbar.getLayoutParams().height = (int) (GlobalApp.longSide * 0.1);
            toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbarTitleHome);
            toolbarTitle.setText(getString(R.string.app_name));
            toolbarTitle.setTypeface(activity.plainTypeface);

        }
        searchButton = (ImageView) rootView.findViewById(R.id.search_home);
        // Opens search by replacing the homeContainer content with a new SearchFragment and adding
        // the transaction to the back stack under the name "Search", so Back returns to this
        // screen.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                GlobalApp.detailType = "Search";
                FragmentTransaction searchTransaction = fragmentManager.beginTransaction();
                SearchFragment searchFragment = new SearchFragment();
                // Lollipop and later use framework transitions: this fragment leaves with
                // BounceVisibility, search enters with ZoomVisibility, and every other transition
                // on both is cleared. Older versions use custom animations instead, with frag_open
                // on enter, frag_open_reenter on pop enter and no exit animations.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    HomeFragment.this.setExitTransition(new BounceVisibility());
                    searchFragment.setEnterTransition(new ZoomVisibility());
                    HomeFragment.this.setEnterTransition(null);
                    searchFragment.setExitTransition(null);
                    searchFragment.setReenterTransition(null);
                    searchFragment.setReturnTransition(null);
                } else {
                    searchTransaction.setCustomAnimations(R.anim.frag_open, 0, R.anim.frag_open_reenter, 0);
                }
                searchTransaction.replace(R.id.homeContainer, searchFragment);
                searchTransaction.addToBackStack(GlobalApp.detailType);
                searchTransaction.commit();
            }
        });
        // The title is cleared because toolbarTitle shows the app name; the home-as-up button
        // shows the menu icon.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // A new fetcher replaces any earlier global one each time setupUi runs; the track swipe
        // handler cancels it before opening the tag editor.
        GlobalApp.metadataFetcher = new MetadataFetcher(getContext(), activity);

        // Tracks and Folders tabs are always added; Albums, Artists, Genres and Playlists only
        // when their global list is non-null and non-empty. With albums and genres empty but
        // artists and playlists present, the tabs are Tracks, Artists, Folders, Playlists.
        // instantiateItem picks each page by its tab text, so pages follow this order.
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("Tracks"));
        if (GlobalApp.albumList != null && GlobalApp.albumList.size() > 0)
            tabLayout.addTab(tabLayout.newTab().setText("Albums"));
        if (GlobalApp.artistList != null && GlobalApp.artistList.size() > 0)
            tabLayout.addTab(tabLayout.newTab().setText("Artists"));
        if (GlobalApp.genreList != null && GlobalApp.genreList.size() > 0)
            tabLayout.addTab(tabLayout.newTab().setText("Genres"));
        tabLayout.addTab(tabLayout.newTab().setText("Folders"));
        if (GlobalApp.playlistList != null && GlobalApp.playlistList.size() > 0)
            tabLayout.addTab(tabLayout.newTab().setText("Playlists"));
        // Scrollable mode lets the tabs keep their natural width when there are too many to fit
        // the screen.
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Must run after every tab has been added, because it walks the tab views that exist at
        // that moment.
        styleTabFonts();

        mediaPager = (ViewPager) rootView.findViewById(R.id.media_list_pager);
        // The pager is as tall as the screen's long side, and its bottom padding equals the track
        // changer's height so the last list rows can scroll out from under that bar.
        mediaPager.getLayoutParams().height = GlobalApp.longSide;
        CoordinatorLayout.LayoutParams trackChangerParams = (CoordinatorLayout.LayoutParams) activity.trackChangerLayout.getLayoutParams();
        int paddingBottom = trackChangerParams.height;
        mediaPager.setPadding(0, 0, 0, paddingBottom);
        // Pages more than one step from the current one are destroyed. Returning to them runs
        // instantiateItem again and rebuilds their adapters, except the album adapter, which is
        // kept in GlobalApp.albumGridAdapter.
        mediaPager.setOffscreenPageLimit(1);

        // The page count is fixed at the number of tabs that exist now.
        HomePagerAdapter mMediaAdapter =
                new HomePagerAdapter(tabLayout.getTabCount());
        mediaPager.setAdapter(mMediaAdapter);
        mediaPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, float positionOffset, int
                    positionOffsetPixels) {

            }

            // Saves every list's scroll position whenever a page is selected, so a page the pager
            // destroys reopens where it was left.
            @Override
            public void onPageSelected(int position) {
                // Each list keeps its scroll state in the GlobalApp slot named after it, here as in
                // onPause and instantiateItem.
                if (artistsList != null)
                    GlobalApp.artistListState = artistsList.getLayoutManager().onSaveInstanceState();
                if (albumsList != null)
                    GlobalApp.albumListState = albumsList.getLayoutManager().onSaveInstanceState();
                if (genresList != null)
                    GlobalApp.genreListState = genresList.getLayoutManager().onSaveInstanceState();
                if (playlistsList != null)
                    GlobalApp.playlistListState = playlistsList.getLayoutManager().onSaveInstanceState();
                if (tracksList != null)
                    GlobalApp.trackListState = tracksList.getLayoutManager().onSaveInstanceState();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Tab Adapter
        mediaPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener
                (tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mediaPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Sets the initial play/pause icon from the player's state; showPaused is used when no
        // player manager exists yet.
        if (activity.playPauseView != null) {
            if (GlobalApp.mediaPlayerManager != null && GlobalApp.mediaPlayerManager.isPlaying())
                activity.playPauseView.showPlaying(0);
            else
                activity.playPauseView.showPaused(0);
        }
        if (activity.playPauseView != null) {
            activity.playPauseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks go through playPauseToggle, which ignores repeat taps for 200 ms.
                    playPauseToggle();
                }
            });
        }

        // Restores the last played track once; restoreLastTrack is cleared so later setupUi calls skip
        // this block. An index at or past playlistIndices.size() resets both index and position to
        // 0; for example, LastPlayed 7 with 5 entries gives index 0, position 0. A negative index
        // is clamped only after that check, so it keeps its saved position. playlistIndices must
        // be non-empty, or get(0) throws.
        if (GlobalApp.restoreLastTrack) {
            GlobalApp.restoreLastTrack = false;
            restoringPlayback = true;
            // Either branch below leaves lastPlayedIndex inside 0 to playlistIndices.size() - 1
            // when the list is non-empty.
            GlobalApp.lastPlayedIndex = GlobalApp.preferences.getInt("LastPlayed", 0);
            if (GlobalApp.lastPlayedIndex < GlobalApp.playlistIndices.size()) {
                savedPosition = GlobalApp.preferences.getInt("LastPosition", 0);
            } else {
                savedPosition = 0;
                GlobalApp.lastPlayedIndex = 0;
            }
            if (GlobalApp.lastPlayedIndex < 0)
                GlobalApp.lastPlayedIndex = 0;
            // playlistIndices maps a pager position to an index in audioList; with playlistIndices
            // [4, 2, 9] and lastPlayedIndex 1, the current track is audioList.get(2).
            int index = GlobalApp.playlistIndices.get(GlobalApp.lastPlayedIndex);
            GlobalApp.currentTrack = GlobalApp.audioList.get(index);
            if (activity.navigationView != null)
                activity.updateNavHeader(GlobalApp.currentTrack);
            // The effects and player preparation run off the main thread, and the loop below polls
            // every second, with no timeout, until PlayerManager reports it is initialized.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // wait until the player manager is ready
                    while (!PlayerManager.initialized) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        // A high-quality equalizer is tried first. If it fails, a standard
                        // equalizer on the player's audio session is used, and if that also fails
                        // the equalizer stays as it was.
                        if (PlayerManager.playerFactory == null)
                            PlayerManager.playerFactory = new OpenSLMediaPlayerFactory(activity);
                        GlobalApp.equalizer = PlayerManager.playerFactory.createHQEqualizer();

                    } catch (Exception e) {
                        try {
                            GlobalApp.equalizer = PlayerManager.playerFactory.createEqualizer(GlobalApp.mediaPlayerManager.getAudioSessionId());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    try {
                        // Each effect is created in its own try block, so one failing effect
                        // leaves the others as they are.
                        GlobalApp.bassBoost = PlayerManager.playerFactory.createBassBoost(GlobalApp.mediaPlayerManager.getAudioSessionId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        GlobalApp.virtualizer = PlayerManager.playerFactory.createVirtualizer(GlobalApp.mediaPlayerManager.getAudioSessionId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        GlobalApp.preAmp = PlayerManager.playerFactory.createPreAmp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        GlobalApp.loudnessEnhancer = PlayerManager.playerFactory.createLoudnessEnhancer(GlobalApp.mediaPlayerManager.getAudioSessionId());
                    } catch (Exception e) {
                        System.out.println("loudness enhacer not working");
                        e.printStackTrace();
                    }
                    // Every effect that exists is switched on here; the equalizer is set again
                    // further down from GlobalApp.equalizerEnabled.
                    if (GlobalApp.bassBoost != null)
                        GlobalApp.bassBoost.setEnabled(true);
                    if (GlobalApp.virtualizer != null)
                        GlobalApp.virtualizer.setEnabled(true);
                    if (GlobalApp.preAmp != null)
                        GlobalApp.preAmp.setEnabled(true);
                    if (GlobalApp.loudnessEnhancer != null)
                        GlobalApp.loudnessEnhancer.setEnabled(true);
                    if (GlobalApp.equalizer != null)
                        GlobalApp.equalizer.setEnabled(true);
                    // restore the saved equalizer settings from the preferences
                    Gson equalizerGson = new Gson();
                    String equalizerJson = GlobalApp.preferences.getString("EqualizerModel", "");
                    Type equalizerType = new TypeToken<ArrayList<ShortRange>>() {
                    }.getType();
                    GlobalApp.bandChange = GlobalApp.preferences.getBoolean("BandChange", true);
                    if (!GlobalApp.bandChange)
                        GlobalApp.equalizerModels = equalizerGson.fromJson(equalizerJson, equalizerType);
                    else GlobalApp.bandChange = false;
                    // Gson returns null for an empty JSON string, so a missing preference becomes
                    // an empty list here; the same holds for the custom presets below.
                    if (GlobalApp.equalizerModels == null) GlobalApp.equalizerModels = new ArrayList<>();
                    Gson presetsGson = new Gson();
                    String presetsJson = GlobalApp.preferences.getString("CustomPresets", "");
                    Type presetsType = new TypeToken<ArrayList<NamedEntries>>() {
                    }.getType();
                    GlobalApp.customPresets = presetsGson.fromJson(presetsJson, presetsType);
                    if (GlobalApp.customPresets == null) GlobalApp.customPresets = new ArrayList<>();
                    if (GlobalApp.equalizer != null) {
                        short bands = GlobalApp.equalizer.getNumberOfBands();
                        // With no saved levels, one ShortRange per band is created with level 50;
                        // for a 5-band equalizer that gives bands 0 to 4, each at 50.
                        if (GlobalApp.equalizerModels.size() <= 0) {

                            for (short i = 0; i < bands; i++) {
                                GlobalApp.equalizerModels.add(new ShortRange(i, (short) 50));
                            }
                        }
                        // The band number passed to setBandLevel is the model's position in the
                        // list, so saved models must stay in band order.
                        for (int i = 0; i < GlobalApp.equalizerModels.size(); i++) {
                            ShortRange model = GlobalApp.equalizerModels.get(i);
                            try {
                                GlobalApp.equalizer.setBandLevel((short) i, model.getLevel());
                            } catch (UnsupportedOperationException e) {
                                e.printStackTrace();
                            }
                        }

                        // Each built-in preset is appended to GlobalApp.dataList with its name and
                        // index, so a 10-preset equalizer adds entries 0 to 9.
                        short numberOfPresets = GlobalApp.equalizer.getNumberOfPresets();
                        for (short i = 0; i < numberOfPresets; i++) {
                            String presetName = GlobalApp.equalizer.getPresetName(i);
                            CodedLabel model = new CodedLabel(presetName, i);
                            GlobalApp.dataList.add(model);
                        }
                        // This overrides the setEnabled(true) above, so the equalizer ends up
                        // switched on only when the user setting allows it.
                        GlobalApp.equalizer.setEnabled(GlobalApp.equalizerEnabled);
                    }
                    if (GlobalApp.bassBoost != null)
                        GlobalApp.bassBoost.setStrength(GlobalApp.bassLevel);
                    if (GlobalApp.virtualizer != null)
                        GlobalApp.virtualizer.setStrength(GlobalApp.virtualizerLevel);
                    // The pre-amp level never goes below 0.1: a stored 0 becomes 0.1, while 0.5
                    // stays 0.5.
                    if (GlobalApp.preAmp != null)
                        GlobalApp.preAmp.setLevel(Math.max(0.1f, GlobalApp.preAmpLevelFloat));
                    // If setting the stored gain throws, the gain is tried again at a tenth of
                    // that value, 2000 becoming 200. Only when that also fails is the problem
                    // logged to Crashlytics, with the first exception's message.
                    try {
                        if (GlobalApp.loudnessEnhancer != null)
                            GlobalApp.loudnessEnhancer.setTargetGain(GlobalApp.loudnessLevel);
                    } catch (Exception e) {
                        try {
                            if (GlobalApp.loudnessEnhancer != null)
                                GlobalApp.loudnessEnhancer.setTargetGain(GlobalApp.loudnessLevel / 10);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            Crashlytics.log("Loudness enhancer problem value " + GlobalApp.loudnessLevel + " exception " + e.getMessage());
                        }
                    }
                    GlobalApp.currentTrackPath = GlobalApp.currentTrack.getDataPath();
                    // The prepared callback marks playback ready and clears preparePending, which
                    // lets another waiting prepare go ahead. A separate thread then seeks to
                    // savedPosition and installs the completion listener that calls
                    // onTrackCompleted.
                    GlobalApp.mediaPlayerManager.setOnPreparedListener(new IBasicMediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(IBasicMediaPlayer mp) {
                            GlobalApp.preparePending = false;
                            GlobalApp.isAudioActive = true;
                            GlobalApp.isPlaybackReady = true;
                            Log.i("HomeFragment", "preparing done");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    GlobalApp.trackPrepared = true;
                                    GlobalApp.mediaPlayerManager.seekTo(savedPosition);
                                    GlobalApp.mediaPlayerManager.setOnCompletionListener(new IBasicMediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(IBasicMediaPlayer mp) {
                                            onTrackCompleted();
                                        }
                                    });
                                }
                            }).start();
                            // The progress bar shows the restored position, its maximum becomes
                            // the track duration, and updateProgressFrom starts the once-a-second
                            // update loop.
                            if (activity != null && activity.progressBar != null) {
                                activity.progressBar.setProgress(savedPosition);
                                activity.progressBar.setMax(GlobalApp.mediaPlayerManager.getDuration());
                            }
                            updateProgressFrom(GlobalApp.mediaPlayerManager);
                        }

                    });
                    try {
                        // The data source is the current track's file path as a file URI; an
                        // IOException from it or from prepare is only logged, which leaves the
                        // player unprepared.
                        GlobalApp.mediaPlayerManager.setDataSource(getContext(), Uri.fromFile(new File(GlobalApp.currentTrack.getDataPath())));
                        // GlobalApp.preparePending is used here as a prepare-in-progress flag. It is
                        // set before prepare() and cleared in the prepared listener above. If it
                        // is already set, this thread waits in one-second steps, with no timeout,
                        // until it clears, then claims it and prepares.
                        if (!GlobalApp.preparePending) {
                            GlobalApp.preparePending = true;
                            Log.i("HomeFragment", "preparing");
                            GlobalApp.mediaPlayerManager.prepare();
                        } else {
                            Log.i("HomeFragment", "wait for previous prepare");
                            while (GlobalApp.preparePending) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            GlobalApp.preparePending = true;
                            Log.i("HomeFragment", "waiting for previous done preparing");
                            GlobalApp.mediaPlayerManager.prepare();
                        }
                    } catch (IOException e) {
                        Log.i("HomeFragment", "io exception");
                        e.printStackTrace();
                    }

                }
            }).start();
        }
        // startPosition is the page the track pager listener compares against to tell a forward
        // swipe from a backward one.
        activity.startPosition = GlobalApp.lastPlayedIndex;

        // The pager is moved before the listener below is added, so this jump does not reach
        // onPageSelected and does not start playback.
        if (activity.trackPager != null)
            activity.trackPager.setCurrentItem(GlobalApp.lastPlayedIndex);
        if (activity.trackChangerContainer != null)
            activity.trackChangerContainer.getLayoutParams().height = (int) (GlobalApp.longSide * 0.1);
        if (activity.trackPager != null)
            activity.trackPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(final int position, float positionOffset, int
                        positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Only a move of exactly one page plays a track. With startPosition 3, page 4
                    // plays forward and page 2 plays backward; a jump from 3 to 6 plays nothing
                    // and only updates the nav header and startPosition. Paging stays disabled
                    // here until other code enables it again.
                    if ((position - 1) == activity.startPosition) {
                        Log.i("HomeFragment", "page forward");
                        activity.trackPager.setPagingEnabled(false);
                        activity.playPauseView.showPlaying(200);
                        activity.resetProgress();
                        GlobalApp.lastPlayedIndex = position;
                        PlaybackController.playTrack(getContext(), GlobalApp.playerActivity);
                    }
                    if ((position + 1) == activity.startPosition) {
                        Log.i("HomeFragment", "page backward");
                        activity.trackPager.setPagingEnabled(false);
                        activity.resetProgress();
                        activity.playPauseView.showPlaying(200);
                        GlobalApp.lastPlayedIndex = position;
                        PlaybackController.playTrack(getContext(), null);
                    }

                    if (activity.navigationView != null) {
                        int audioIndex;
                        // A position past the end of playlistIndices falls back to its last entry
                        // for the header; with 5 entries, position 7 shows playlistIndices.get(4).
                        if (position < GlobalApp.playlistIndices.size())
                            audioIndex = GlobalApp.playlistIndices.get(position);
                        else
                            audioIndex = GlobalApp.playlistIndices.get(GlobalApp.playlistIndices.size() - 1);
                        AudioModel audioModel = GlobalApp.audioList.get(audioIndex);
                        activity.updateNavHeader(audioModel);
                    }
                    // Updated after the checks above so the next selection is compared with this
                    // page.
                    activity.startPosition = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // While the user drags, the controls are hidden and the progress bar is dimmed
                    // to 0.6 alpha; when the pager is idle both fade back to full alpha over 200
                    // ms. The settling state changes nothing.
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        activity.controlsLayout.clearAnimation();
                        activity.controlsLayout.setAlpha(0f);
                        activity.progressBar.clearAnimation();
                        activity.progressBar.setAlpha(0.6f);
                    } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                        activity.controlsLayout.animate().alpha(1f).setDuration(200);
                        activity.progressBar.animate().alpha(1f).setDuration(200);

                    }
                }
            });
        if (activity.trackChangerLayout != null)
            activity.trackChangerLayout.setVisibility(View.VISIBLE);


        // After a restore the icon is set to paused 1500 ms later, through GlobalApp.homeActivity.
        if (restoringPlayback) {
            restoringPlayback = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (GlobalApp.homeActivity != null)
                        if (GlobalApp.homeActivity.playPauseView != null)
                            GlobalApp.homeActivity.playPauseView.showPaused(0);
                }
            }, 1500);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The whole audio list is written under "Audiodata" before the superclass saves the
        // fragment's own state.
        outState.putParcelableArrayList("Audiodata", GlobalApp.audioList);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs each time the screen returns to the front, for example after the search fragment is
     * popped off the back stack.
     */
    @Override
    public void onResume() {
        super.onResume();
        GlobalApp.isPaused = true;
        // onPause locks the drawer closed again.
        activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        System.out.println("drawer unlock " + activity.drawerLayout.getDrawerLockMode(activity.navigationView));
        Log.i("HomeFragment", "onresume home frag");
        // The app bar is shown fully again, without animation.
        if (appBar != null)
            appBar.setExpanded(true, false);
        // Only refreshed while audio is active, because refreshProgressBar reads the player's
        // duration and position.
        if (GlobalApp.isAudioActive)
            refreshProgressBar();
        // On Lollipop and later the track changer is lifted by the status bar height, because the
        // content is laid out behind the status bar there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            activity.trackChangerLayout.setTranslationY(-GlobalApp.statusBarHeight);
        else activity.trackChangerLayout.setTranslationY(0);
        if (activity.progressBar != null)
            activity.progressBar.setTranslationY(0);
        // A non-empty currentArtist is reset to an empty string and the play/pause icon is synced
        // with the player once.
        if (!GlobalApp.currentArtist.equals("")) {
            GlobalApp.currentArtist = "";
            if (GlobalApp.mediaPlayerManager.isPlaying()) {
                if (activity.playPauseView != null)
                    activity.playPauseView.showPlaying(0);
            } else {
                if (activity.playPauseView != null)
                    activity.playPauseView.showPaused(0);
            }
        }
        // The playlist-open flag is consumed once: it is cleared and both the track list and the
        // track changer adapters redraw.
        if (GlobalApp.isPlaylistOpen) {
            GlobalApp.isPlaylistOpen = false;
            if (trackAdapter != null) {
                trackAdapter.notifyDataSetChanged();
            }
            if (activity != null && activity.trackChangerAdapter != null) activity.trackChangerAdapter.notifyDataSetChanged();
        }
        if (GlobalApp.isAppFinishing)
            activity.showFormatUnsupported();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The drawer stays closed while another screen covers this one; onResume unlocks it.
        activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Saves the same five scroll states into the same GlobalApp slots as onPageSelected, for
        // instantiateItem to restore later.
        if (artistsList != null)
            GlobalApp.artistListState = artistsList.getLayoutManager().onSaveInstanceState();
        if (albumsList != null)
            GlobalApp.albumListState = albumsList.getLayoutManager().onSaveInstanceState();
        if (genresList != null)
            GlobalApp.genreListState = genresList.getLayoutManager().onSaveInstanceState();
        if (playlistsList != null)
            GlobalApp.playlistListState = playlistsList.getLayoutManager().onSaveInstanceState();
        if (tracksList != null)
            GlobalApp.trackListState = tracksList.getLayoutManager().onSaveInstanceState();
    }


    /**
     * Removing pending callbacks before posting keeps only one progressUpdater queued; without it,
     * each call would add another loop running in parallel.
     */
    public void startProgressUpdates() {
        // Remove scheduled updates.
        handler.removeCallbacks(progressUpdater);
        if (activity != null && activity.progressBar != null)
            activity.progressBar.setProgress(GlobalApp.mediaPlayerManager.getCurrentPosition());
        handler.postDelayed(progressUpdater, 1000);
    }

    /**
     * Like startProgressUpdates, but reads the position from the given manager. A
     * NullPointerException, for example from a null activity or manager, is caught so the loop is
     * still scheduled.
     */
    public void updateProgressFrom(PlayerManager managerObject) {
        handler.removeCallbacks(progressUpdater);
        try {
            if (activity.progressBar != null)
                activity.progressBar.setProgress(managerObject.getCurrentPosition());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        handler.postDelayed(progressUpdater, 1000);
    }

    /**
     * The TabLayout's first child is the strip holding one view per tab; every TextView directly
     * inside a tab view gets the activity's plainTypeface.
     */
    public void styleTabFonts() {
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(activity.plainTypeface);
                }
            }
        }
    }

    /**
     * The maximum is set before the progress because a ProgressBar clamps progress to its current
     * maximum, so a long track could otherwise show too little progress.
     */
    public void refreshProgressBar() {
        // Remove scheduled updates.
        handler.removeCallbacks(progressUpdater);
        if (activity.progressBar != null) {
            activity.progressBar.setMax(GlobalApp.mediaPlayerManager.getDuration());
            activity.progressBar.setProgress(GlobalApp.mediaPlayerManager.getCurrentPosition());
        }
        handler.postDelayed(progressUpdater, 1000);
    }

    /**
     * Runs when a track finishes. Nothing happens at all, not even onTrackFinished, while
     * GlobalApp.preparePending is true or GlobalApp.isDownloading is set. Modes are matched ignoring
     * case; an unknown mode only reports with shouldDismiss false. shouldDismiss stays true only
     * in "none" mode when the last entry of playlistIndices has finished.
     */
    public void onTrackCompleted() {
        boolean shouldDismiss = true;
        if (!GlobalApp.preparePending) {
            if (!GlobalApp.isDownloading) {
                if (GlobalApp.repeatMode.equalsIgnoreCase("none")) {
                    // In "none" mode after the last entry, playback pauses and the activity is
                    // told to dismiss. Otherwise startPosition is set to the finished index and
                    // the pager moves one page on, so the listener's forward branch plays it:
                    // lastPlayedIndex 2 puts the pager on page 3 and plays the next track.
                    if (GlobalApp.lastPlayedIndex == GlobalApp.playlistIndices.size() - 1) {
                        GlobalApp.mediaPlayerManager.pause();
                    } else if (GlobalApp.isPaused && GlobalApp.homeActivity.trackPager != null) {
                        GlobalApp.homeActivity.startPosition = GlobalApp.lastPlayedIndex;
                        GlobalApp.homeActivity.trackPager.setCurrentItem(GlobalApp.lastPlayedIndex + 1);
                        shouldDismiss = false;
                    } else {
                        shouldDismiss = false;
                    }
                } else if (GlobalApp.repeatMode.equalsIgnoreCase("single")) {
                    // "single" replays the current track and restarts the progress loop.
                    GlobalApp.mediaPlayerManager.start();
                    startProgressUpdates();
                    shouldDismiss = false;
                } else if (GlobalApp.repeatMode.equalsIgnoreCase("all")) {
                    // In "all" mode the last entry wraps around. With one entry the track is
                    // simply replayed; with 5 entries and index 4, lastPlayedIndex and
                    // startPosition become -1 and the pager goes to page 0, which the forward
                    // branch (0 - 1 == -1) plays.
                    if (GlobalApp.lastPlayedIndex == (GlobalApp.playlistIndices.size() - 1)) {
                        if (GlobalApp.playlistIndices.size() == 1) {
                            GlobalApp.mediaPlayerManager.start();
                            startProgressUpdates();
                            shouldDismiss = false;
                        } else {
                            GlobalApp.lastPlayedIndex = -1;
                            if (GlobalApp.isPaused && GlobalApp.homeActivity.trackPager != null) {
                                GlobalApp.homeActivity.startPosition = -1;
                                GlobalApp.homeActivity.trackPager.setCurrentItem(GlobalApp.lastPlayedIndex + 1);
                                shouldDismiss = false;
                            } else {
                                shouldDismiss = false;
                            }
                        }
                    } else {
                        // Before the last entry, "all" mode advances exactly like "none" mode.
                        if (GlobalApp.isPaused && GlobalApp.homeActivity.trackPager != null) {
                            GlobalApp.homeActivity.startPosition = GlobalApp.lastPlayedIndex;
                            GlobalApp.homeActivity.trackPager.setCurrentItem(GlobalApp.lastPlayedIndex + 1);
                        }
                        shouldDismiss = false;
                    }
                } else {
                    shouldDismiss = false;
                }
                // Reached in every mode while no prepare is pending and nothing is downloading;
                // only "none" after the last entry passes true.
                activity.onTrackFinished(shouldDismiss);
                Log.i("HomeFragment", "home oncomplete called");
            }
        }
    }

    /**
     * Each accepted tap disables further toggles and re-enables them 200 ms later through a
     * Handler on the calling thread, so a double tap does not pause and resume at once.
     */
    public void playPauseToggle() {
        if (pauseToggleEnabled) {
            pauseToggleEnabled = false;
            if (GlobalApp.mediaPlayerManager.isPlaying()) {
                GlobalApp.mediaPlayerManager.pause();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pauseToggleEnabled = true;
                    }
                }, 200);
            } else {

                GlobalApp.mediaPlayerManager.start();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pauseToggleEnabled = true;
                    }
                }, 200);
            }
        }
    }

    /**
     * Once no callback is queued, the loop stops, because progressUpdater only posts itself again
     * while it runs.
     */
    public void stopProgressUpdates() {
        if (handler != null)
            handler.removeCallbacks(progressUpdater);
    }

    /**
     * Only the status bar animator is stopped, and only when it has been started; the tab and
     * toolbar animators are left running.
     */
    public void cancelAnimations() {
        if (statusBarAnimator != null && statusBarAnimator.isStarted()) {
            statusBarAnimator.removeAllListeners();
            statusBarAnimator.cancel();
        }
    }

    /**
     * One page per tab. The view returned by instantiateItem is also the page's key object, so
     * isViewFromObject compares by identity.
     */
    private class HomePagerAdapter extends PagerAdapter {
        /**
         * Fixed at construction from the tab count in setupUi and returned by getCount.
         */
        int tabCount;

        public HomePagerAdapter(int tabCount) {
            this.tabCount = tabCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View holdingView = null;
            // A one-element array lets the anonymous listeners share the saved translation. onFastScrollStart()
            // stores the current offset and slides the track changer down by its height; onFastScrollStop()
            // restores the stored offset.
            final float[] translationHolder = {0f};
            // Pages are chosen by tab text, ignoring case, so changing a tab label in setupUi must
            // be matched here.
            if (tabLayout.getTabAt(position).getText().toString().equalsIgnoreCase("Tracks")) {
                holdingView = inflater.inflate(R.layout.track_listview, collection, false);
                tracksList = (FastScrollRecyclerView) holdingView.findViewById(R.id.songslistview);
                // setHasFixedSize means item changes never resize the list itself, so RecyclerView
                // can skip a full relayout.
                tracksList.setHasFixedSize(true);
                SpeedyLinearLayoutManager trackListManager = new SpeedyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                // The saved scroll state is restored into the layout manager before it is
                // attached, so the first layout opens at the saved position.
                if (GlobalApp.trackListState != null)
                    trackListManager.onRestoreInstanceState(GlobalApp.trackListState);
                tracksList.setLayoutManager(trackListManager);
                tracksList.setStateChangeListener(new OnFastScrollStateChangeListener() {
                    @Override
                    public void onFastScrollStart() {
                        // slide the track changer out while fast scrolling
                        translationHolder[0] = GlobalApp.homeActivity.trackChangerLayout.getTranslationY();
                        CoordinatorLayout.LayoutParams layParam = (CoordinatorLayout.LayoutParams) GlobalApp.homeActivity.trackChangerLayout.getLayoutParams();
                        GlobalApp.homeActivity.trackChangerLayout.animate().translationY(layParam.height).setDuration(200);
                    }

                    @Override
                    public void onFastScrollStop() {
                        GlobalApp.homeActivity.trackChangerLayout.animate().translationY(translationHolder[0]).setDuration(200);
                    }
                });
                // While a finger moves in the list, the pager is told not to intercept, so
                // vertical drags and fast scrolling are not taken as page swipes; it may intercept
                // again after up or cancel. Returning false leaves the event to the list.
                tracksList.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                break;
                            case MotionEvent.ACTION_MOVE:
                                mediaPager.requestDisallowInterceptTouchEvent(true);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                mediaPager.requestDisallowInterceptTouchEvent(false);
                                break;
                        }

                        return false;
                    }


                });
                // setHasStableIds must be called before setAdapter, because RecyclerView rejects
                // the change once the adapter has observers.
                trackAdapter = new SongsAdapter(getContext(), GlobalApp.audioList, inflater, activity);
                trackAdapter.setHasStableIds(true);
                tracksList.setAdapter(trackAdapter);
                // Fresco's image pipeline is paused while the user drags the list and resumed once
                // it is idle; the settling state leaves it as it is.
                tracksList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            if (!com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().isPaused()) {
                                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().pause();
                            }
                        } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().isPaused()) {
                                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().resume();
                            }
                        }
                    }
                });
                // Handles swipes on track rows: a row of view type 1 opens the tag editor for its
                // song, and any other row is added to the adapter's selection.
                swipeListener = new RecyclerItemTouchListener(HomeFragment.this.getContext(), tracksList, R.id.foreground_listview, R.id.background_listview, new RecyclerItemTouchListener.SwipeListener() {
                    @Override
                    public void onSwipe(RecyclerView recyclerView, int[] positions) {
                        for (int i : positions) {
                            Log.i("HomeFragment", "position " + i);
                            SongsAdapter adapter = (SongsAdapter) recyclerView.getAdapter();
                            if (adapter.getItemViewType(i) == 1) {
                                final int songPosition = adapter.toSongPosition(i);
                                // A swipe is ignored while the activity shows a dialog, and also
                                // when toSongPosition returns a negative value.
                                if (!activity.dialogShowing) {
                                    if (songPosition >= 0) {
                                        // File renaming and media store work run on a new thread;
                                        // fetcher and recognizer jobs are cancelled first.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (GlobalApp.metadataFetcher != null)
                                                    GlobalApp.metadataFetcher.cancel();
                                                if (GlobalApp.recognizer != null)
                                                    GlobalApp.recognizer.cancel();
                                                AudioModel audioModel = GlobalApp.audioList.get(songPosition);
                                                File trackFile = new File(audioModel.getDataPath());
                                                // split the path at the last dot into name and extension;
                                                // a path without one gives an empty ext, which no
                                                // supported format matches
                                                String[] pathParts = audioModel.getDataPath().split("\\.(?=[^\\.]+$)");
                                                // For /music/live.set/song.mpga, pathParts is
                                                // [/music/live.set/song, mpga], so ext is mpga and
                                                // the new file is /music/live.set/song.mpga renamed
                                                // to song.mp3.
                                                String ext = pathParts.length > 1 ? pathParts[1] : "";
                                                // ext becomes mp3 even if the rename fails. Only a
                                                // successful rename removes the old file and its
                                                // media store row, updates the stored path and
                                                // scans both the new and old files.
                                                if (ext.equalsIgnoreCase("mpga")) {
                                                    ext = "mp3";
                                                    File mp3File = new File(pathParts[0] + ".mp3");
                                                    boolean wasRenamed = trackFile.renameTo(mp3File);
                                                    // After a successful rename the old path normally no
                                                    // longer exists; delete runs only if it still does.
                                                    if (wasRenamed && trackFile.exists()) {
                                                        Log.i("HomeFragment", "delete file " + trackFile.delete());
                                                    }
                                                    // The old row is removed from the external audio
                                                    // table by appending the track's id to this content
                                                    // URI.
                                                    Uri uri = Uri.parse("content://media/external/audio/media");
                                                    if (wasRenamed)
                                                        Log.i("HomeFragment", "delete after renaming " + activity.getContentResolver().delete(ContentUris.withAppendedId(uri, audioModel.getId()), null, null));
                                                    Log.i("HomeFragment", "rename " + wasRenamed);
                                                    if (wasRenamed) {
                                                        audioModel.setDataPath(mp3File.getAbsolutePath());
                                                        GlobalApp.audioList.set(songPosition, audioModel);
                                                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mp3File)));
                                                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(trackFile)));
                                                    }
                                                }
                                                // The tag editor gets the index list from the track
                                                // adapter and the song's position in audioList.
                                                if (activity.supportedExtensions.contains(ext)) {
                                                    Log.i("HomeFragment", "ext supported");
                                                    Intent tagIntent = new Intent(activity, AudioTagActivity.class);
                                                    tagIntent.putIntegerArrayListExtra("ProvPlaylist", trackAdapter.createIndexList());
                                                    tagIntent.putExtra("position", songPosition);
                                                    try {
                                                        // Started from the worker thread, and any failure is
                                                        // only printed.
                                                        startActivity(tagIntent);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    Log.i("HomeFragment", "not supported " + ext);
                                                    // The unsupported-format message must be shown on
                                                    // the UI thread, because this code runs on the
                                                    // worker thread.
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            activity.showFormatUnsupported();
                                                        }
                                                    });
                                                }
                                            }
                                        }).start();
                                    }
                                }
                            } else {
                                ((SongsAdapter) recyclerView.getAdapter()).addSelectedPosition(i);
                            }
                        }

                    }

                    @Override
                    public boolean canSwipe(RecyclerView recyclerView, int position) {
                        // Every track row can be swiped; onSwipe decides what the swipe does.
                        return true;
                    }
                });
                tracksList.addOnItemTouchListener(swipeListener);
            } else if (tabLayout.getTabAt(position).getText().toString().equalsIgnoreCase("Albums")) {
                // This page is inflated with the activity's own layout inflater, unlike the
                // others.
                holdingView = activity.getLayoutInflater().inflate(R.layout.album_gridview, collection, false);
                albumsList = (FastScrollRecyclerView) holdingView.findViewById(R.id.media_gridview);
                albumsList.setHasFixedSize(true);
                // Two-column vertical grid.
                GridLayoutManager gridViewManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
                albumsList.setLayoutManager(gridViewManager);
                albumsList.setStateChangeListener(new OnFastScrollStateChangeListener() {
                    @Override
                    public void onFastScrollStart() {
                        // slide the track changer out while fast scrolling
                        translationHolder[0] = GlobalApp.homeActivity.trackChangerLayout.getTranslationY();
                        CoordinatorLayout.LayoutParams layParam = (CoordinatorLayout.LayoutParams) GlobalApp.homeActivity.trackChangerLayout.getLayoutParams();
                        GlobalApp.homeActivity.trackChangerLayout.animate().translationY(layParam.height).setDuration(200);
                    }

                    @Override
                    public void onFastScrollStop() {
                        GlobalApp.homeActivity.trackChangerLayout.animate().translationY(translationHolder[0]).setDuration(200);
                    }
                });
                albumsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            if (!com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().isPaused()) {
                                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().pause();
                            }
                        } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().isPaused()) {
                                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().resume();
                            }
                        }
                    }
                });

                // Unlike the other pages, the saved state is restored after the manager is
                // attached.
                if (GlobalApp.albumListState != null)
                    gridViewManager.onRestoreInstanceState(GlobalApp.albumListState);
                // The album adapter is built once and kept globally, so later rebuilds, even by
                // another HomeFragment instance, reuse the adapter built with the first fragment
                // passed in.
                if (GlobalApp.albumGridAdapter == null) {
                    GlobalApp.albumGridAdapter = new AlbumGridAdapter(getContext(), GlobalApp.albumList, inflater, activity, HomeFragment.this);
                }
                albumsList.setAdapter(GlobalApp.albumGridAdapter);
            } else if (tabLayout.getTabAt(position).getText().toString().equalsIgnoreCase("Artists")) {
                holdingView = inflater.inflate(R.layout.artist_listview, collection, false);
                artistsList = (FastScrollRecyclerView) holdingView.findViewById(R.id.artist_listview);
                artistsList.setHasFixedSize(true);
                SpeedyLinearLayoutManager manager = new SpeedyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                if (GlobalApp.artistListState != null)
                    manager.onRestoreInstanceState(GlobalApp.artistListState);
                artistsList.setLayoutManager(manager);
                artistsList.setStateChangeListener(new OnFastScrollStateChangeListener() {
                    @Override
                    public void onFastScrollStart() {
                        // slide the track changer out while fast scrolling
                        translationHolder[0] = GlobalApp.homeActivity.trackChangerLayout.getTranslationY();
                        CoordinatorLayout.LayoutParams layParam = (CoordinatorLayout.LayoutParams) GlobalApp.homeActivity.trackChangerLayout.getLayoutParams();
                        GlobalApp.homeActivity.trackChangerLayout.animate().translationY(layParam.height).setDuration(200);
                    }

                    @Override
                    public void onFastScrollStop() {
                        GlobalApp.homeActivity.trackChangerLayout.animate().translationY(translationHolder[0]).setDuration(200);
                    }
                });
                artistsList.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                break;
                            case MotionEvent.ACTION_MOVE:
                                mediaPager.requestDisallowInterceptTouchEvent(true);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                mediaPager.requestDisallowInterceptTouchEvent(false);
                                break;
                        }

                        return false;
                    }
                });
                ArtistAdapter adapter = new ArtistAdapter(getContext(), GlobalApp.artistList, inflater, activity, HomeFragment.this);
                artistsList.setAdapter(adapter);
                // Only rows of view type 0 can be swiped, and a swipe hides that row through the
                // adapter.
                RecyclerItemTouchListener listener = new RecyclerItemTouchListener(getContext(), artistsList, R.id.foreground_listview, R.id.background_listview, new RecyclerItemTouchListener.SwipeListener() {
                    @Override
                    public void onSwipe(RecyclerView recyclerView, int[] positions) {
                        for (int i : positions) {

                            ((ArtistAdapter) recyclerView.getAdapter()).hideItem(i);
                        }
                    }

                    @Override
                    public boolean canSwipe(RecyclerView recyclerView, int position) {
                        int type = ((ArtistAdapter) recyclerView.getAdapter()).getItemViewType(position);
                        return type == 0;
                    }
                });
                artistsList.addOnItemTouchListener(listener);
            } else if (tabLayout.getTabAt(position).getText().toString().equalsIgnoreCase("Genres")) {

                // The genre page reuses the artist list layout and view id.
                holdingView = inflater.inflate(R.layout.artist_listview, collection, false);
                genresList = (FastScrollRecyclerView) holdingView.findViewById(R.id.artist_listview);

                genresList.setHasFixedSize(true);
                SpeedyLinearLayoutManager manager = new SpeedyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                if (GlobalApp.genreListState != null)
                    manager.onRestoreInstanceState(GlobalApp.genreListState);
                genresList.setLayoutManager(manager);
                genresList.setStateChangeListener(new OnFastScrollStateChangeListener() {
                    @Override
                    public void onFastScrollStart() {
                        // slide the track changer out while fast scrolling
                        translationHolder[0] = GlobalApp.homeActivity.trackChangerLayout.getTranslationY();
                        CoordinatorLayout.LayoutParams layParam = (CoordinatorLayout.LayoutParams) GlobalApp.homeActivity.trackChangerLayout.getLayoutParams();
                        GlobalApp.homeActivity.trackChangerLayout.animate().translationY(layParam.height).setDuration(200);
                    }

                    @Override
                    public void onFastScrollStop() {
                        GlobalApp.homeActivity.trackChangerLayout.animate().translationY(translationHolder[0]).setDuration(200);
                    }
                });
                genresList.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                break;
                            case MotionEvent.ACTION_MOVE:
                                mediaPager.requestDisallowInterceptTouchEvent(true);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                mediaPager.requestDisallowInterceptTouchEvent(false);
                                break;
                        }

                        return false;
                    }
                });
                GenreAdapter adapter = new GenreAdapter(getContext(), GlobalApp.genreList, inflater, activity, HomeFragment.this);
                genresList.setAdapter(adapter);
                // As on the artist page, only rows of view type 0 can be swiped; a swipe dismisses
                // the row through dismissAd.
                RecyclerItemTouchListener listener = new RecyclerItemTouchListener(getContext(), genresList, R.id.foreground_listview, R.id.background_listview, new RecyclerItemTouchListener.SwipeListener() {
                    @Override
                    public void onSwipe(RecyclerView recyclerView, int[] positions) {
                        for (int i : positions) {
                            ((GenreAdapter) recyclerView.getAdapter()).dismissAd(i);
                        }
                    }

                    @Override
                    public boolean canSwipe(RecyclerView recyclerView, int position) {
                        int type = ((GenreAdapter) recyclerView.getAdapter()).getItemViewType(position);
                        return type == 0;
                    }
                });
                genresList.addOnItemTouchListener(listener);
                genresList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            if (!com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().isPaused()) {
                                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().pause();
                            }
                        } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().isPaused()) {
                                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().resume();
                            }
                        }
                    }
                });

            } else if (tabLayout.getTabAt(position).getText().toString().equalsIgnoreCase("Folders")) {
                // Folders reuse the artist list layout, but get no saved scroll state and no touch
                // listener for the pager.
                holdingView = inflater.inflate(R.layout.artist_listview, collection, false);
                FastScrollRecyclerView folderList = (FastScrollRecyclerView) holdingView.findViewById(R.id.artist_listview);
                folderList.setHasFixedSize(true);

                SpeedyLinearLayoutManager folderListManager = new SpeedyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                folderList.setLayoutManager(folderListManager);
                folderList.setStateChangeListener(new OnFastScrollStateChangeListener() {
                    @Override
                    public void onFastScrollStart() {
                        // slide the track changer out while fast scrolling
                        translationHolder[0] = GlobalApp.homeActivity.trackChangerLayout.getTranslationY();
                        CoordinatorLayout.LayoutParams layParam = (CoordinatorLayout.LayoutParams) GlobalApp.homeActivity.trackChangerLayout.getLayoutParams();
                        GlobalApp.homeActivity.trackChangerLayout.animate().translationY(layParam.height).setDuration(200);
                    }

                    @Override
                    public void onFastScrollStop() {
                        GlobalApp.homeActivity.trackChangerLayout.animate().translationY(translationHolder[0]).setDuration(200);
                    }
                });
                folderAdapter = new FolderAdapter(getContext(), inflater, activity);
                folderList.setAdapter(folderAdapter);
            } else if (tabLayout.getTabAt(position).getText().toString().equalsIgnoreCase("Playlists")) {

                holdingView = inflater.inflate(R.layout.artist_listview, collection, false);
                // Playlists use a plain RecyclerView and LinearLayoutManager, so this page has no
                // fast scroller and no track-changer slide.
                playlistsList = (RecyclerView) holdingView.findViewById(R.id.artist_listview);

                playlistsList.setHasFixedSize(true);
                LinearLayoutManager playlistListManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                if (GlobalApp.playlistListState != null)
                    playlistListManager.onRestoreInstanceState(GlobalApp.playlistListState);
                playlistsList.setLayoutManager(playlistListManager);

                // A new playlist adapter replaces GlobalApp.playlistAdapter each time this page is
                // built.
                GlobalApp.playlistAdapter = new PlaylistAdapter(getContext(), GlobalApp.playlistList, inflater, activity, HomeFragment.this);
                playlistsList.setAdapter(GlobalApp.playlistAdapter);

            }


            // The page view is added to the pager, then returned as the page's key object.
            collection.addView(holdingView, 0);

            return holdingView;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Only the view is removed; fields such as tracksList and trackAdapter keep pointing
            // at the destroyed page until it is built again.
            collection.removeView((View) view);
        }


    }
}
