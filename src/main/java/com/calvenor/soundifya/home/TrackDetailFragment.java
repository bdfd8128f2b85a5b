/*
 * Builds a detail screen for whichever item type GlobalApp.detailType names, choosing the layout,
 * data source and floating button behaviour from that string. For album, artist, genre and
 * ordinary playlist screens, onCreateView first runs a MediaStore query and stores the result on
 * the selected model; each of these paths then calls populateContent, which settles title and
 * trackIds, fills the header and cover, and calls setupViews to wire the toolbar, button, adapter
 * and swipe actions. The shuffle, album-play and add-songs actions write shared GlobalApp state
 * such as playlistIndices, isPreparing, currentTrack and playlistList before starting
 * PlayerActivity or showing a dialog. loadCover fetches the cover through Fresco and passes a
 * bitmap copy to applyPalette, whose colours tint the fast scroller and button and feed the
 * toolbar and status bar fades in the app bar offset listener.
 */
package com.calvenor.soundifya.home;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.adapter.AddSongsAdapter;
import com.calvenor.soundifya.adapter.NowPlayingAdapter;
import com.calvenor.soundifya.adapter.TrackListAdapter;
import com.calvenor.soundifya.activity.AudioTagActivity;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.model.AlbumModel;
import com.calvenor.soundifya.model.ArtistAlbumModel;
import com.calvenor.soundifya.model.ArtistModel;
import com.calvenor.soundifya.model.AudioModel;
import com.calvenor.soundifya.model.GenreModel;
import com.calvenor.soundifya.model.PlaylistModel;
import com.calvenor.soundifya.utils.ReorderTouchCallback;
import com.calvenor.soundifya.views.RecyclerItemTouchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

/**
 * Detail screen for one album, artist, artist album, genre, playlist, the play queue
 * ("NowPlaying") or the add-songs picker. Which one is shown depends on GlobalApp.detailType,
 * together with clusterIndex and albumPosition from the arguments. Track lists hold indexes into
 * GlobalApp.audioList.
 */
public class TrackDetailFragment extends Fragment {

    /**
     * Both start as the theme's primary and dark primary colours in onCreateView. applyPalette
     * replaces them with colours taken from the cover, and the app bar offset listener reads them
     * on every callback to recolour the toolbar and status bar.
     */
    int vibrantColor, darkColor;
    /**
     * clusterIndex selects the entry of the GlobalApp list that matches detailType, and
     * populateContent assigns nothing unless it is at least 0. albumPosition comes from the
     * "aapos" argument, picks the artist album for ArtistTwo and defaults to -9999 when absent.
     * The -9999 start value of clusterIndex survives only when the fragment has no argument
     * bundle.
     */
    public int albumPosition, clusterIndex = -9999;
    /**
     * Assigned in setupViews. onResume dereferences it, so setupViews must have run before the
     * first resume.
     */
    public FastScrollRecyclerView trackList;
    /**
     * Both are loaded on each setupViews call; titleTypeface is also used for the title, message
     * and button of the playlist-created dialog.
     */
    public Typeface titleTypeface, bodyTypeface;
    SimpleDraweeView coverArt;
    View rootView;
    FloatingActionButton fab;
    Toolbar toolbar;
    CollapsingToolbarLayout collapsingToolbar;
    AppBarLayout appBar;
    TextView titleView, subtitleView, toolbarTitleView;
    ImageView smallCover, backButton;
    /**
     * Set in populateContent from the first track with album art, or from the artist artwork. A
     * null value shows the gray note on the small cover and the placeholder in loadCover.
     */
    Uri coverUri;
    AlbumModel album;
    ArtistAlbumModel artistAlbum;
    HomeActivity activity;

    ArtistModel artist;
    GenreModel genre;
    PlaylistModel playlist;
    RecyclerItemTouchListener touchListener;
    /**
     * playlistName holds the target name in AddSongs mode. uniquePlaylistName appends to it in
     * place, so the later createPlaylist and dialog calls see the final name. title is filled by
     * populateContent and shown in the header and the toolbar.
     */
    String title, playlistName = "";
    /**
     * Row indexes into GlobalApp.audioList for this screen. It is null for Artist and for
     * Favorites it is the GlobalApp.favoriteIndices list itself. The same list is handed to the
     * adapters and sent to AudioTagActivity.
     */
    ArrayList<Integer> trackIds;

    public TrackDetailFragment() {
        // Required empty public constructor
    }



    /**
     * Returns the index in GlobalApp.audioList of the first track whose path matches, ignoring case,
     * or -9999 for a null or unknown path. The search is linear over every track.
     */
    public static int findTrackIndex(String path){
        // Matching uses equalsIgnoreCase, so when two paths differ only in letter case the earlier
        // track wins.
        if(path != null) {
            for (int i = 0; i < GlobalApp.audioList.size(); i++) {
                AudioModel track = GlobalApp.audioList.get(i);
                if (track != null && track.getDataPath() != null && track.getDataPath().equalsIgnoreCase(path)) {
                    return i;
                }
            }
        }
        return -9999;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "clusterIndex" reads as 0 through getInt, and a missing "playlistName" leaves
        // playlistName null.
        if (getArguments() != null) {
            clusterIndex = getArguments().getInt("clusterIndex");
            albumPosition = getArguments().getInt("aapos", -9999);
            playlistName = getArguments().getString("playlistName");
        }



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The host must be a HomeActivity, or the cast throws ClassCastException. Its
        // trackChangerLayout, detailFab, typefaces and flags are used throughout.
        activity = (HomeActivity)getContext();

        // When GlobalApp.appInitialized is false, no view is built. The activity is finished and
        // HomeActivity is started again with CLEAR_TOP and NEW_TASK. rootView stays null and null
        // is returned.
        if(GlobalApp.appInitialized) {
            CoordinatorLayout.LayoutParams trackChangerParams = (CoordinatorLayout.LayoutParams) activity.trackChangerLayout.getLayoutParams();
            // The track changer bar's top margin is longSide minus its height, plus
            // statusBarHeight for NowPlaying and AddSongs. For example, longSide 1920, height 150
            // and status bar 72 give 1842 here. onResume's translationY of -72 on Lollipop and
            // later then brings its top back to 1770.
            if(GlobalApp.detailType.equalsIgnoreCase("NowPlaying") || GlobalApp.detailType.equalsIgnoreCase("AddSongs")) {
                trackChangerParams.topMargin = GlobalApp.longSide - trackChangerParams.height + GlobalApp.statusBarHeight;
                activity.detailFab.setVisibility(View.VISIBLE);
            } else {
                trackChangerParams.topMargin = GlobalApp.longSide - trackChangerParams.height;
            }
            activity.trackChangerLayout.setLayoutParams(trackChangerParams);

            // Queue and picker screens get a solid dark primary status bar. The other types start
            // with transparent black, which the app bar listener later tints.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getActivity().getWindow();
                if(GlobalApp.detailType.equalsIgnoreCase("NowPlaying") || GlobalApp.detailType.equalsIgnoreCase("AddSongs")){
                    window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                } else {
                    window.setStatusBarColor(getResources().getColor(R.color.transparent_black));
                }
            }

            // The lookups of smallcoverTD, the title texts and the collapsing toolbar are made
            // only for the types that inflate track_detail_activity.
            if (GlobalApp.detailType.equalsIgnoreCase("NowPlaying") || GlobalApp.detailType.equalsIgnoreCase("AddSongs")) {
                rootView = inflater.inflate(R.layout.track_detail_now_playing, container, false);
            } else {
                rootView = inflater.inflate(R.layout.track_detail_activity, container, false);
            }

            // These defaults stay in use until applyPalette replaces them.
            vibrantColor = getResources().getColor(R.color.colorPrimary);
            darkColor = getResources().getColor(R.color.colorPrimaryDark);



            if (!GlobalApp.detailType.equalsIgnoreCase("NowPlaying") && !GlobalApp.detailType.equalsIgnoreCase("AddSongs")) {
                smallCover = (ImageView) rootView.findViewById(R.id.smallcoverTD);

                titleView = (TextView) rootView.findViewById(R.id.track_detail_title);
                subtitleView = (TextView) rootView.findViewById(R.id.track_detail_artist);

                titleView.setSelected(true);
                subtitleView.setSelected(true);

                RelativeLayout textLayout = (RelativeLayout) rootView.findViewById(R.id.text_layout_td);
                RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) textLayout.getLayoutParams();
                // Margins scale with the screen. With shortSide 1080 and longSide 1920, the right
                // margin is 54 and the bottom margin is 96.
                rlParams.rightMargin = (int) (GlobalApp.shortSide * 0.05);
                rlParams.bottomMargin = (int) (GlobalApp.longSide * 0.05);
                textLayout.setLayoutParams(rlParams);

                // Each transition name joins the type and clusterIndex, e.g. "smallcoverAlbum3",
                // and must equal the name on the view the shared transition starts from. The
                // artist types set none.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (GlobalApp.detailType.equalsIgnoreCase("Album")) {
                        smallCover.setTransitionName("smallcoverAlbum" + clusterIndex);
                    } else if (GlobalApp.detailType.equalsIgnoreCase("Playlist")) {
                        smallCover.setTransitionName("smallcoverPlaylist" + clusterIndex);
                    } else if (GlobalApp.detailType.equalsIgnoreCase("Genre")) {
                        smallCover.setTransitionName("smallcoverGenre" + clusterIndex);
                    }
                }

                // Album covers get a height factor slightly above the 0.30 width factor, while
                // other types are square. With shortSide 1080 an album cover is 324 wide by 358
                // high, and the others are 324 by 324.
                if (GlobalApp.detailType.equalsIgnoreCase("Album")) {
                    smallCover.getLayoutParams().height = (int) (.332307692373 * GlobalApp.shortSide);
                    smallCover.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.30);
                } else {
                    smallCover.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.30);
                    smallCover.getLayoutParams().height = (int) (GlobalApp.shortSide * 0.30);
                }
                RelativeLayout.LayoutParams sParams = (RelativeLayout.LayoutParams) smallCover.getLayoutParams();
                sParams.leftMargin = (int) (GlobalApp.shortSide * 0.06);
                sParams.rightMargin = (int) (GlobalApp.shortSide * 0.05);
                sParams.bottomMargin = (int) (GlobalApp.longSide * 0.02);
                smallCover.setLayoutParams(sParams);
                smallCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // Each load method stores its result on the selected model and then calls
            // populateContent itself. populateContent runs at once on the UI thread, so rootView
            // and the header views must already be set up at this point.
            if (GlobalApp.detailType.equalsIgnoreCase("Album")) {
                album = GlobalApp.albumList.get(clusterIndex);
                loadAlbumTracks(inflater);
            } else if (GlobalApp.detailType.equalsIgnoreCase("ArtistOne") || GlobalApp.detailType.equalsIgnoreCase("ArtistTwo") || GlobalApp.detailType.equalsIgnoreCase("Artist")) {
                artist = GlobalApp.artistList.get(clusterIndex);
                loadArtistAlbums(inflater);
            } else if (GlobalApp.detailType.equalsIgnoreCase("Genre")) {
                genre = GlobalApp.genreList.get(clusterIndex);
                loadGenreTracks(inflater);
            } else if (GlobalApp.detailType.equalsIgnoreCase("Playlist")) {
                playlist = GlobalApp.playlistList.get(clusterIndex);
                // Recently Added and Favorites skip the members query. populateContent takes
                // Favorites from GlobalApp.favoriteIndices and Recently Added from the playlist
                // model's existing indices.
                if (playlist.getName().equalsIgnoreCase("Recently Added") || playlist.getName().equalsIgnoreCase("Favorites")) {
                    populateContent(inflater);
                } else {
                    loadPlaylistTracks(inflater);
                }
            } else {
                // NowPlaying, AddSongs and any unmatched type go straight to populateContent
                // without a query.
                populateContent(inflater);
            }
        }else{
            activity.finish();
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }

        return rootView;
    }



    private void populateContent(final LayoutInflater inflater) {
        // This is called from onCreateView on the UI thread, and runOnUiThread then runs the body
        // immediately. As a result the header, cover and setupViews are all done before
        // onCreateView returns rootView.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A negative clusterIndex leaves title and trackIds untouched for every type. This
                // includes NowPlaying and AddSongs, whose lists do not otherwise depend on the
                // index.
                if(clusterIndex >= 0){
                    // showingFavorites is reset for every screen and set only when the Favorites
                    // playlist is shown.
                    GlobalApp.showingFavorites = false;

                    if (GlobalApp.detailType.equalsIgnoreCase("Playlist")) {
                        if (playlist.getName().equalsIgnoreCase("Favorites")) {
                            GlobalApp.showingFavorites = true;
                            trackIds = GlobalApp.favoriteIndices;
                        } else {
                            trackIds = playlist.getTrackIndices();
                        }
                        title = playlist.getName();

                    } else if (GlobalApp.detailType.equalsIgnoreCase("Album")) {
                        trackIds = album.getTrackIndices();
                        title = album.getTitle();

                    } else if (GlobalApp.detailType.equalsIgnoreCase("Genre")) {
                        trackIds = genre.getTrackIndices();
                        title = genre.getName();

                    } else if (GlobalApp.detailType.equalsIgnoreCase("ArtistOne")) {
                        // ArtistOne lists the tracks of the artist's first album, fetched by
                        // getAlbumTrackIds, while the header keeps the artist name.
                        artistAlbum = artist.getAlbums().get(0);
                        trackIds = getAlbumTrackIds(artistAlbum.getAlbumId());
                        title = artist.getName();

                    } else if (GlobalApp.detailType.equalsIgnoreCase("Artist")) {
                        // Artist shows albums rather than tracks, so trackIds is null. The header
                        // then shows an album count, and setupViews builds the album adapter.
                        artist = GlobalApp.artistList.get(clusterIndex);
                        trackIds = null;
                        title = artist.getName();
                    } else if (GlobalApp.detailType.equalsIgnoreCase("ArtistTwo")) {
                        // With albumPosition negative nothing is assigned, so trackIds stays null
                        // on a first build. The header branch below then returns to the previous
                        // screen.
                        if(albumPosition >= 0) {
                            artistAlbum = artist.getAlbums().get(albumPosition);
                            trackIds = getAlbumTrackIds(artistAlbum.getAlbumId());
                            title = artistAlbum.getTitle();
                        }
                    } else if(GlobalApp.detailType.equalsIgnoreCase("NowPlaying")){
                        // This is a copy of the queue, so later changes to
                        // GlobalApp.playlistIndices do not alter this screen's list.
                        trackIds = new ArrayList<Integer>(GlobalApp.playlistIndices);
                        title = "Now Playing";
                    } else if(GlobalApp.detailType.equalsIgnoreCase("AddSongs")){
                        // Every library track is offered for selection.
                        trackIds = allTrackIds();
                        title = "Add Tracks To " + playlistName;
                    }
                }
                // Queue and picker screens have no header views, so all header and cover work is
                // skipped for them.
                if (!GlobalApp.detailType.equalsIgnoreCase("NowPlaying") && !GlobalApp.detailType.equalsIgnoreCase("AddSongs")) {
                    if (!GlobalApp.detailType.equalsIgnoreCase("Artist")) {
                        titleView.setText(title);

                        if (trackIds != null) {
                            int trackCount = trackIds.size();
                            // Only counts above 1 are plural: 0 shows "0 Track", 1 shows "1 Track"
                            // and 12 shows "12 Tracks".
                            String trackLabel = trackCount > 1 ? " Tracks" : " Track";
                            subtitleView.setText(trackCount + trackLabel);
                        } else {
                            // Without a track list the screen is popped, but setupViews still runs
                            // afterwards.
                            activity.onBackPressed();
                        }
                    } else {
                        titleView.setText(artist.getName());

                        // The album count is parsed from getAlbumCount(). Text that is not a number
                        // throws NumberFormatException.
                        int albumCount = Integer.parseInt(artist.getAlbumCount());
                        // For example, "3" gives "3 Albums" and "1" gives "1 Album".
                        String albumLabel = albumCount > 1 ? " Albums" : " Album";
                        subtitleView.setText(albumCount + albumLabel);
                    }

                    // Track types use the first album art found in trackIds. Artist uses the
                    // artist's artwork. When no art is found for a track type, coverUri stays
                    // null.
                    if (trackIds != null && !GlobalApp.detailType.equalsIgnoreCase("Artist")) {
                        coverUri = firstTrackUri();
                    } else if (artist != null) {
                        coverUri = artistCoverUri();
                    }


                    if (coverUri != null) {
                        smallCover.setImageURI(coverUri);
                    } else {
                        smallCover.setImageResource(R.drawable.music_note_gray);
                    }
                    if (!GlobalApp.detailType.equalsIgnoreCase("NowPlaying") && !GlobalApp.detailType.equalsIgnoreCase("AddSongs")) {
                        coverArt = (SimpleDraweeView) rootView.findViewById(R.id.coverartplaylist);
                        // The large cover takes 40% of the long side, e.g. 768 px on a 1920 px
                        // screen.
                        if (coverArt != null) {
                            coverArt.getLayoutParams().height = (int) (GlobalApp.longSide * 0.4);
                        }
                        // loadCover also starts colour extraction. The button fade-in and the
                        // toolbar colours therefore depend on this call.
                        loadCover(coverUri, coverArt);
                    }
                }

                // setupViews runs for every type after title and trackIds are settled, because the
                // toolbar title and the adapters read them.
                setupViews(rootView, inflater, getContext());
            }
        });
    }


    private void setupViews(final View v, final LayoutInflater inflater, final Context context) {
        // The typefaces are loaded again on each call to setupViews.
        titleTypeface = GlobalApp.loadTypeface("Soundifylight.otf", context);
        bodyTypeface = GlobalApp.loadTypeface("Lato-Regular_0.ttf", context);

        appBar = (AppBarLayout) v.findViewById(R.id.appBarTrackList);
        // NowPlaying and AddSongs use the activity's shared detailFab, which onPause re-enables
        // and hides. The other types use the button inside their own layout.
        if (GlobalApp.detailType.equalsIgnoreCase("NowPlaying") || GlobalApp.detailType.equalsIgnoreCase("AddSongs")) {
            fab = GlobalApp.homeActivity.detailFab;
        } else {
            fab = (FloatingActionButton) v.findViewById(R.id.fab_playlist_detail);
        }
        if (GlobalApp.detailType.equalsIgnoreCase("Artist")) {
            fab.setVisibility(View.GONE);
        } else {
            if (GlobalApp.detailType.equalsIgnoreCase("AddSongs")) {
                // The done button starts disabled. With the tint list set below, it shows dark
                // gray until it is enabled again.
                fab.setEnabled(false);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selected values are used as indexes into GlobalApp.audioList.
                        ArrayList<Integer> addSongTrackIds = ((AddSongsAdapter)trackList.getAdapter()).getSelectedPositions();
                        ContentResolver cr = activity.getContentResolver();
                        long playlistId = GlobalApp.createPlaylist(cr, playlistName);
                        boolean isNewPlaylist = false;
                        // A return of -1 from createPlaylist is taken as failure for this name.
                        // uniquePlaylistName then retries with suffixed names, and isNewPlaylist
                        // only changes the dialog wording.
                        if(playlistId == -1){
                            playlistId = uniquePlaylistName(cr);
                            isNewPlaylist = true;
                        }

                        // Each selected audioList index is converted to that track's media id
                        // before it is added. The same indexes then become the in-memory playlist,
                        // and the dialog is shown.
                        if(playlistId != -1) {
                            for (int i = 0; i < addSongTrackIds.size(); i++) {
                                int trackId = addSongTrackIds.get(i);
                                GlobalApp.addAudioToPlaylist(cr, (int) GlobalApp.audioList.get(trackId).getId(), playlistId);
                            }
                            createPlaylist(playlistId, addSongTrackIds);
                            showPlaylistCreatedDialog(isNewPlaylist);
                        }
                    }
                });
            } else {
                fab.setEnabled(true);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // unshuffledQueue gets a copy in screen order, and a nanoTime-seeded
                        // shuffle of a second copy becomes the queue, so trackIds keeps its own
                        // order. unshuffledQueue is replaced even when isPreparing stops the rest
                        // of the tap.
                        long seed = System.nanoTime();
                        GlobalApp.unshuffledQueue = new ArrayList<Integer>(trackIds);
                        ArrayList<Integer> newShuffledList = new ArrayList<Integer>(trackIds);

                        Collections.shuffle(newShuffledList, new Random(seed));
                        // While isPreparing is true the tap does nothing more. Otherwise
                        // isPreparing is set, the queue restarts at position 0, and that track
                        // becomes currentTrack on both GlobalApp and HomeActivity.
                        if (!GlobalApp.isPreparing) {

                            GlobalApp.isShuffling = true;
                            GlobalApp.playlistIndices = newShuffledList;

                            GlobalApp.isPreparing = true;
                            GlobalApp.lastPlayedIndex = 0;
                            if (GlobalApp.playlistIndices != null) {
                                int index = GlobalApp.playlistIndices.get(GlobalApp.lastPlayedIndex);
                                AudioModel firstTrack = GlobalApp.audioList.get(index);
                                if(GlobalApp.homeActivity != null) {
                                    GlobalApp.homeActivity.currentTrack = firstTrack;
                                    Log.i("TrackDetailFrag", "path " + GlobalApp.homeActivity.currentTrack.getDataPath());
                                }
                                GlobalApp.currentTrack = firstTrack;

                                Intent intent = new Intent(activity, PlayerActivity.class);
                                activity.startActivity(intent);
                                // This makes onResume rebuild this screen's adapter when the user
                                // comes back from the player.
                                GlobalApp.refreshTrackList = true;
                            }
                        }
                    }
                });
            }
        }

        // AddSongs shows a done icon and the track types show shuffle. Artist keeps whatever icon
        // the layout set.
        if (GlobalApp.detailType.equalsIgnoreCase("AddSongs")) {
            fab.setImageResource(R.drawable.ic_done_24dp);
        } else if (!GlobalApp.detailType.equalsIgnoreCase("Artist")) {
            fab.setImageResource(R.drawable.ic_shuffle_black_24dp);
        }

        // The other types start with the button invisible. applyPalette fades it to full alpha
        // once the cover colours are known.
        if(!GlobalApp.detailType.equalsIgnoreCase("NowPlaying") && !GlobalApp.detailType.equalsIgnoreCase("AddSongs")) {
            fab.setAlpha(0f);
        }

        if (!GlobalApp.detailType.equalsIgnoreCase("Artist")) {
            if(GlobalApp.detailType.equalsIgnoreCase("AddSongs")){
                // ColorStateList uses the first matching state, so an enabled button is primary
                // and a disabled one is dark gray.
                int[][] states = new int[][] {
                        new int[] {android.R.attr.state_enabled}, // enabled
                        new int[] {-android.R.attr.state_enabled}, // disabled
                };

                int[] colors = new int[] {
                        getResources().getColor(R.color.colorPrimary),
                        getResources().getColor(R.color.dark_gray)
                };
                final ColorStateList tintList = new ColorStateList(states, colors);
                fab.setBackgroundTintList(tintList);
            }

            // This clears the pressed state on release or cancel. It returns false, so normal
            // click handling still runs.
            fab.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        view.setPressed(false);
                    }
                    return false;
                }
            });
        }

        toolbar = (Toolbar) v.findViewById(R.id.toolbarTrackList);
        if (toolbar != null) {
            // The toolbar height is 10% of the long side, e.g. 192 px on a 1920 px screen.
            toolbar.getLayoutParams().height = (int) (0.1 * GlobalApp.longSide);
        }
        backButton = (ImageView) v.findViewById(R.id.back_toolbar_trackList);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });


        activity.setSupportActionBar(toolbar);


        if(!GlobalApp.detailType.equalsIgnoreCase("NowPlaying") && !GlobalApp.detailType.equalsIgnoreCase("AddSongs")) {
            collapsingToolbar = (CollapsingToolbarLayout) v.findViewById(R.id.collapseToolBarTrackList);
            // The collapsing layout's own title is blanked and made transparent in both states.
            // toolbarTitleView, which starts at alpha 0, is the title the user sees once the bar
            // collapses.
            collapsingToolbar.setTitle("");

            toolbarTitleView = (TextView)toolbar.findViewById(R.id.toolbarTitleTD);
            toolbarTitleView.setText(title);
            toolbarTitleView.setSelected(true);
            toolbarTitleView.setAlpha(0);
            toolbarTitleView.setTypeface(activity.regularTypeface, Typeface.BOLD);

            collapsingToolbar.setStatusBarScrimColor(getResources().getColor(R.color.transparent_black));
            collapsingToolbar.setCollapsedTitleTextColor(getResources().getColor(android.R.color.transparent));
            collapsingToolbar.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));



            appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                // scrollRange is read once, on the first callback, and kept for the life of this
                // listener. titleShown records whether the toolbar title is currently visible.
                int scrollRange = -1;
                boolean titleShown = false;
                @Override
                public void onOffsetChanged(AppBarLayout appBar, int verticalOffset) {
                    // Vertical offset == 0 indicates appBar is fully expanded.
                    try {
                        if (scrollRange == -1) {
                            scrollRange = appBar.getTotalScrollRange();
                        }

                        // offsetChange is the distance left before full collapse. verticalOffset
                        // runs from 0 when fully expanded to -scrollRange when collapsed.
                        int offsetChange = (scrollRange + verticalOffset);
                        int startIndicatingDistance = 150;
                        // Within the last 150 px, alpha rises linearly from 0 to 255. At
                        // offsetChange 75 it is |0.5 - 1| * 255 = 127.5, rounded to 128, hex "80";
                        // at 0 it is 255, "FF". A single hex digit is zero-padded, so 9 becomes
                        // "09".
                        if (offsetChange <= startIndicatingDistance) {
                            float alpha = Math.abs((offsetChange / (float) startIndicatingDistance) - 1) * 255;
                            String alphaHex = Integer.toHexString(Math.round(alpha)).toUpperCase();
                            if (alphaHex.length() == 1) {
                                alphaHex = "0" + alphaHex;
                            }

                            // Only the low 24 bits of the colour are kept and printed as six hex
                            // digits, then prefixed with the computed alpha. For example,
                            // darkColor 0xFF123456 with alpha "80" becomes "#80123456".
                            String statusBarColor = String.format("#%06X", 0xFFFFFF & darkColor);
                            if (statusBarColor.length() == 7) {
                                statusBarColor = statusBarColor.substring(1);
                            } else {
                                statusBarColor = statusBarColor.substring(3);
                            }
                            statusBarColor = "#" + alphaHex + statusBarColor;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                activity.getWindow().setStatusBarColor(Color.parseColor(statusBarColor));
                            }

                            // The toolbar uses the same alpha on vibrantColor, so the toolbar and
                            // status bar fade in together.
                            String toolbarColor = String.format("#%06X", 0xFFFFFF & vibrantColor);
                            if (toolbarColor.length() == 7) {
                                toolbarColor = toolbarColor.substring(1);
                            } else {
                                toolbarColor = toolbarColor.substring(3);
                            }
                            toolbarColor = "#" + alphaHex + toolbarColor;
                            toolbar.setBackgroundColor(Color.parseColor(toolbarColor));
                        } else {
                            toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                activity.getWindow().setStatusBarColor(getResources().getColor(R.color.transparent_black));
                            }
                        }

                        // The toolbar title appears once fewer than 20 px of scroll remain, and
                        // hides again when the bar opens past that point.
                        if (scrollRange + verticalOffset < 20) {
                            toolbarTitleView.setAlpha(1);
                            titleShown = true;
                        } else if (titleShown) {
                            toolbarTitleView.setAlpha(0);
                            titleShown = false;
                        }
                    } catch (IllegalStateException e){
                        e.printStackTrace();
                    }
                }
            });

        } else {
            // Queue and picker layouts have no collapsing toolbar, so the title is set directly
            // and stays fully opaque.
            TextView toolbarTitleView = (TextView)toolbar.findViewById(R.id.toolbarTitleTD);
            toolbarTitleView.setText(title);
            toolbarTitleView.setSelected(true);
            toolbarTitleView.setTypeface(activity.regularTypeface, Typeface.BOLD);
        }

        trackList = (FastScrollRecyclerView) v.findViewById(R.id.playlist_listview);

        if (trackList != null) {
            trackList.setHasFixedSize(true);
        }

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mLayoutManager.setReverseLayout(false);

        trackList.setLayoutManager(mLayoutManager);

        // For NowPlaying, the bottom padding is twice the track changer height, e.g. 300 px for a
        // 150 px bar. ItemTouchHelper with ReorderTouchCallback adds drag handling to the rows.
        if (GlobalApp.detailType.equalsIgnoreCase("NowPlaying")) {
            NowPlayingAdapter adapter = new NowPlayingAdapter(getContext(), trackIds, inflater, activity);

            if(activity.trackChangerLayout != null){
                CoordinatorLayout.LayoutParams trackChangerParams = (CoordinatorLayout.LayoutParams)activity.trackChangerLayout.getLayoutParams();
                trackList.setPadding(0, 0, 0, trackChangerParams.height * 2);
            }
            trackList.setAdapter(adapter);

            ItemTouchHelper.Callback callback = new ReorderTouchCallback(adapter);

            ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(trackList);
        } else if (GlobalApp.detailType.equalsIgnoreCase("AddSongs")) {
            AddSongsAdapter adapter = new AddSongsAdapter(getContext(), trackIds, inflater, activity);

            trackList.setAdapter(adapter);
        } else {
            // Track types get a TrackListAdapter over trackIds, and its ads are refreshed when an
            // ad loader has already loaded. Artist gets the album-list constructor, which also
            // receives this fragment. With neither a list nor an artist, the screen is popped.
            if (trackIds != null && !GlobalApp.detailType.equalsIgnoreCase("Artist")) {
                TrackListAdapter adapter = new TrackListAdapter(context, trackIds, inflater, activity);
                if(GlobalApp.adLoader != null && GlobalApp.adLoader.isLoaded()){
                    adapter.refreshAds();
                }
                trackList.setAdapter(adapter);
            } else if (artist != null) {
                TrackListAdapter adapter = new TrackListAdapter(context, inflater, activity, artist.getAlbums(), this);

                trackList.setAdapter(adapter);
            } else {
                activity.onBackPressed();
            }
        }

        // A swipe acts on each swiped position. On a track list, a row of view type 1 opens the
        // tag editor and any other row is hidden as an ad. On Artist, the swiped album starts
        // playing. On NowPlaying, the tag editor opens by the adapter's own list. AddSongs gets no
        // swipe action.
        if (!GlobalApp.detailType.equalsIgnoreCase("AddSongs")) {
            touchListener = new RecyclerItemTouchListener(getContext(), trackList, R.id.foreground_listview, R.id.background_listview, new RecyclerItemTouchListener.SwipeListener() {
                @Override
                public void onSwipe(RecyclerView recyclerView, int[] positions) {
                    for (int aPosition : positions) {
                        Log.i("TrackDetailFrag", "position " + aPosition);
                        if (!GlobalApp.detailType.equalsIgnoreCase("NowPlaying")) {
                            TrackListAdapter adapter = ((TrackListAdapter) recyclerView.getAdapter());
                            if (!GlobalApp.detailType.equalsIgnoreCase("Artist")) {
                                if (adapter.getItemViewType(aPosition) == 1) {
                                    // toDataIndex converts the adapter position into the position
                                    // inside trackIds that openTagEditor expects.
                                    final int trackPosition = adapter.toDataIndex(aPosition);
                                    openTagEditor(trackPosition);
                                } else {
                                    adapter.hideAd(aPosition);
                                }
                            } else {
                                Log.i("TrackDetailFrag", "play all triggered");

                                // Album play follows the shuffle path without shuffling: the
                                // album's tracks, in getAlbumTrackIds order, become the queue from
                                // position 0. Unlike shuffle, it leaves refreshTrackList and
                                // unshuffledQueue as they are.
                                long albumId = adapter.getAlbumId(aPosition);
                                final ArrayList<Integer> albumTrackIds = getAlbumTrackIds(albumId);
                                if (!GlobalApp.isPreparing) {
                                    GlobalApp.playlistIndices = albumTrackIds;

                                    GlobalApp.isPreparing = true;
                                    GlobalApp.lastPlayedIndex = 0;
                                    int index = GlobalApp.playlistIndices.get(GlobalApp.lastPlayedIndex);
                                    AudioModel firstTrack = GlobalApp.audioList.get(index);
                                    if(GlobalApp.homeActivity != null) {
                                        GlobalApp.homeActivity.currentTrack = firstTrack;
                                        Log.i("TrackDetailFrag", "path " + GlobalApp.homeActivity.currentTrack.getDataPath());
                                    }
                                    GlobalApp.currentTrack = firstTrack;

                                    Intent intent = new Intent(activity, PlayerActivity.class);
                                    activity.startActivity(intent);
                                }
                            }
                        } else {
                            final NowPlayingAdapter adapter = ((NowPlayingAdapter) recyclerView.getAdapter());
                            openTagEditorFromList(aPosition, adapter.getPlaylist());
                        }
                    }
                }

                @Override
                public boolean canSwipe(RecyclerView recyclerView, int position) {
                    // Every row can be swiped.
                    return true;
                }
            });

            trackList.addOnItemTouchListener(touchListener);
        }

    }

    /**
     * Appends " (1)" to playlistName and retries until createPlaylist returns something other than
     * -1. "Mix" becomes "Mix (1)", then "Mix (1) (1)". The field keeps the last name tried, which
     * the model and the dialog then use.
     */
    private long uniquePlaylistName(ContentResolver cr){
        playlistName += " (1)";
        long playlistId = GlobalApp.createPlaylist(cr, playlistName);
        if(playlistId == -1){
            playlistId = uniquePlaylistName(cr);
        }
        return playlistId;
    }

    private void createPlaylist(long playlistId, ArrayList<Integer> playlistTrackIds) {
        // The new model goes to index 0 of the shared playlist list, so it appears first. Its
        // track count is the number of selected tracks, e.g. 5 picks give 5. The shared adapter is
        // told to redraw when it exists.
        PlaylistModel playlist = new PlaylistModel();
        playlist.setName(playlistName);
        playlist.setPlaylistId(playlistId);
        playlist.setTrackCount(playlistTrackIds.size());
        playlist.setTrackIndices(playlistTrackIds);

        GlobalApp.playlistList.add(0, playlist);

        if(GlobalApp.playlistAdapter != null){
            GlobalApp.playlistAdapter.notifyDataSetChanged();
        }
    }

    private void showPlaylistCreatedDialog(boolean isNewPlaylist) {
        Spanned message;
        // isNewPlaylist true means uniquePlaylistName changed the name, so the wording presents
        // the suffixed name as the one the playlist was added under.
        if(isNewPlaylist) {
            message = Html.fromHtml("<font color='grey'>Playlist added as</font> " + playlistName + " <font color='grey'>to library.<font>");
        } else {
            message = Html.fromHtml(playlistName + " <font color='grey'>added to library.<font>");
        }

        AlertDialog.Builder alert =
                new AlertDialog.Builder(activity, R.style.AlertDialogTheme);

        // The dialog cannot be cancelled by back or by an outside tap. Its OK button closes this
        // screen as well as the dialog.
        alert.setTitle("Playlist Created".toUpperCase(Locale.ENGLISH))
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.onBackPressed();
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);

        // A custom title view inflated from the sleep timer layout replaces the plain title set
        // above.
        View title = LayoutInflater.from(getContext()).inflate(R.layout.sleep_timer_title_single, null);
        TextView titleTV = (TextView) title.findViewById(R.id.sleep_title);
        titleTV.setTypeface(titleTypeface, Typeface.BOLD);
        titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleTV.setTextColor(getResources().getColor(R.color.dark_gray2));
        titleTV.setText("Playlist Created".toUpperCase());

        alert.setCustomTitle(title);
        AlertDialog dialog = alert.create();

        // The message TextView and the positive button are looked up after show(), because the
        // dialog builds its views when shown. The message also gets 40 px margins on both sides.
        dialog.show();

        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        messageView.setTypeface(titleTypeface, Typeface.BOLD);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        messageView.setLineSpacing(10f, 1f);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageView.getLayoutParams();
        params.setMargins(40, 0, 40, 0);
        messageView.setLayoutParams(params);

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setTypeface(titleTypeface, Typeface.BOLD);

        // Set typeface of our button
        button.setTypeface(titleTypeface, Typeface.BOLD);
    }

    private Uri artistCoverUri() {
        return artist.getArtwork();
    }


    /**
     * Indexes 0 to n-1 of GlobalApp.audioList, i.e. every loaded track. An empty library yields an
     * empty list.
     */
    public ArrayList<Integer> allTrackIds(){
        ArrayList<Integer> allTracks = new ArrayList<>();
        for(int i = 0; i < GlobalApp.audioList.size(); i++){
            allTracks.add(i);
        }
        return allTracks;
    }

    /**
     * Reads the album's rows from the MediaStore and maps each path to an audioList index with
     * findTrackIndex. Each mapping is one linear search, so n rows over m tracks cost up to n × m
     * comparisons. An exception skips populateContent, so the screen is left unfilled.
     */
    private void loadAlbumTracks(final LayoutInflater inflater) {
        long albumId = album.getAlbumId();
        ArrayList<Integer> tracks = new ArrayList<Integer>();
        // Only music rows with a non-empty title in this album are read, sorted by track number
        // and then title key. Paths not found in GlobalApp.audioList are dropped.
        String selection = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != '' AND " + MediaStore.Audio.Media.ALBUM_ID +
                "=" + albumId;

        String[] projection = {MediaStore.Audio.Media.DATA};
        try {
            Cursor cursor = activity.getContentResolver().query(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    null,
                    MediaStore.Audio.Media.TRACK + ", " + MediaStore.Audio.Media.TITLE_KEY);

            // A null cursor gives an empty list, which still reaches populateContent, and the
            // header then shows "0 Track".
            while (cursor != null && cursor.moveToNext()) {
                String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                int id = findTrackIndex(data);
                if (id >= 0) {
                    tracks.add(id);
                }
            }

            if (cursor != null) {
                cursor.close();
            }
            // The result is stored on the shared AlbumModel before populateContent reads it back
            // through getTrackIndices.
            album.setTrackIndices(tracks);
            populateContent(inflater);


        } catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Queries the artist's albums table and builds one ArtistAlbumModel per row, holding art,
     * title, album id and the song count for this artist.
     */
    private void loadArtistAlbums(final LayoutInflater inflater) {
        Uri albumUri = MediaStore.Audio.Artists.Albums.getContentUri("external", artist.getArtistId());

        String[] projection = new String[]{
                BaseColumns._ID, MediaStore.Audio.Artists.Albums.ALBUM,
                MediaStore.Audio.Artists.Albums.NUMBER_OF_SONGS_FOR_ARTIST };

        Cursor cursor = activity.getContentResolver().query(
                albumUri,
                projection,
                null,
                null,
                null);
long albumIdHolder = 0;
        Uri smallAlbumUri = Uri.parse("content://media/external/audio/albumart");
        long albumId;
        String album;
        int trackCount;
        ArrayList<ArtistAlbumModel> artistAlbums = new ArrayList<ArtistAlbumModel>();
        while (cursor != null && cursor.moveToNext()) {
            ArtistAlbumModel aAlbum = new ArtistAlbumModel();
            albumId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
            albumIdHolder = albumId;

            album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.Albums.ALBUM));
            // Null, empty or "<unknown>" names, compared ignoring case, all become "Unknown
            // Album".
            if (album == null || album.equalsIgnoreCase("") || album.equalsIgnoreCase("<unknown>")) {
                album = "Unknown Album";
            }
            trackCount = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.Albums.NUMBER_OF_SONGS_FOR_ARTIST));

            // The art URI is the albumart base with the album id appended, e.g. ".../albumart/42"
            // for id 42. It is left unset when GlobalApp.missingArtwork lists it.
            Uri artworkUri = ContentUris.withAppendedId(smallAlbumUri, albumId);

            if(artworkUri != null){
                if (!GlobalApp.missingArtwork.contains(artworkUri)) {
                    aAlbum.setArtwork(artworkUri);
                }
            }
            aAlbum.setTitle(album);
            aAlbum.setAlbumId(albumId);
            aAlbum.setTrackCount(trackCount);

            artistAlbums.add(aAlbum);
        }
        if (cursor != null) {
            cursor.close();
        }

        ContentUris.withAppendedId(smallAlbumUri, albumIdHolder);
        // Sorting uses String.compareTo, which is case-sensitive, so "Zebra" comes before "apple"
        // because upper-case letters sort first.
        Collections.sort(artistAlbums, new Comparator<ArtistAlbumModel>() {
            @Override
            public int compare(ArtistAlbumModel o1, ArtistAlbumModel o2) {
                return compareTitles(o1, o2);
            }

            public int compareTitles(ArtistAlbumModel model1, ArtistAlbumModel model2) {
                return model1.getTitle().compareTo(model2.getTitle());
            }
        });

        // setAlbums replaces the album list that populateContent and the album adapter read.
        // albumPosition is applied to this sorted list.
        artist.setAlbums(artistAlbums);
        populateContent(inflater);
    }

    /**
     * Genre members come back in the provider's default order, since no sort order is passed.
     * Paths not found in audioList are dropped, and an exception skips populateContent.
     */
    public void loadGenreTracks (final LayoutInflater inflater){
        Uri genreUri = MediaStore.Audio.Genres.Members.getContentUri("external", genre.getGenreId());
        String[] projection = {
                MediaStore.Audio.Media.DATA
        };

        try {
            Cursor cursor = activity.getContentResolver().query(
                    genreUri,
                    projection,
                    null,
                    null,
                    null);
            ArrayList<Integer> genreTrackIds = new ArrayList<Integer>();
            while (cursor != null && cursor.moveToNext()) {
                String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                int id = findTrackIndex(data);
                if (id >= 0) {
                    genreTrackIds.add(id);
                }
            }

            // The song count is the raw cursor count and includes rows whose path is not in
            // GlobalApp.audioList. It can therefore exceed the size of the ID list.
            int numSongs = 0;
            if (cursor != null) {
                numSongs = cursor.getCount();
                cursor.close();
            }

            genre.setTrackIndices(genreTrackIds);
            genre.setSongCount(numSongs);
            populateContent(inflater);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Playlist members come back in play order. The stored track count is the raw row count, while
     * the index list holds only matched paths, so 10 rows with 2 unknown paths give a count of 10
     * and 8 indexes.
     */
    public void loadPlaylistTracks (final LayoutInflater inflater){

        Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getPlaylistId());

        String[] projection = new String[]{
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, // data is path

                MediaStore.Audio.Media.ALBUM_ID
        };

        Cursor cursor = activity.getContentResolver().query(
                playlistUri,
                projection,
                null,
                null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);

        ArrayList<Integer> tracks = new ArrayList<Integer>();

        while (cursor != null && cursor.moveToNext()) {
            String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            int id = findTrackIndex(data);
            if (id >= 0) {
                tracks.add(id);
            }
        }

        int numSongs = 0;
        if (cursor != null) {
            numSongs = cursor.getCount();
            cursor.close();
        }
        playlist.setTrackCount(numSongs);
        playlist.setTrackIndices(tracks);

        populateContent(inflater);
    }


    /**
     * Walks trackIds in order, skips negative indexes and returns the first non-null album art
     * URI. It returns null when trackIds is null, is empty or has no art.
     */
    public Uri firstTrackUri() {
        Uri cover = null;

        if (trackIds != null) {

            for (int i = 0; i < trackIds.size(); i++) {
                int id = trackIds.get(i);
                if (id >= 0) {
                    cover = GlobalApp.audioList.get(id).getAlbumArtUri();
                    if (cover != null) {
                        break;
                    }
                }
            }
        }
        return cover;
    }

    /**
     * Unlike loadAlbumTracks, rows are sorted by title and then title key rather than by track
     * number, and paths are resolved with GlobalApp.indexOfAudioPath. Negative results are
     * dropped. ArtistOne, ArtistTwo and the album swipe all get this order.
     */
    public ArrayList<Integer> getAlbumTrackIds(long albumId) {

        ArrayList<Integer> tracks = new ArrayList<Integer>();
        String[] projection = {MediaStore.Audio.Media.DATA};
        Cursor cursor = getContext().getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                "is_music=1 AND title != '' AND album_id=" + albumId,
                null,
                MediaStore.Audio.Media.TITLE + ", title_key");

        while (cursor != null && cursor.moveToNext()) {
            String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            int id = GlobalApp.indexOfAudioPath(data);
            if (id >= 0) {
                tracks.add(id);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return tracks;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("TrackDetailFrag", "current track detail " + GlobalApp.detailType);
        // refreshTrackList is used once: it is cleared first, then the current adapter rebuilds.
        // NowPlaying does so through resetPlaylist, and TrackListAdapter, including Artist's album
        // adapter, through reloadIndexes.
        if(GlobalApp.refreshTrackList) {
            GlobalApp.refreshTrackList = false;

            if(trackList.getAdapter() instanceof NowPlayingAdapter) {
                NowPlayingAdapter adapter = ((NowPlayingAdapter) trackList.getAdapter());
                adapter.resetPlaylist();
            } else if(trackList.getAdapter() instanceof TrackListAdapter) {
                TrackListAdapter adapter = ((TrackListAdapter) trackList.getAdapter());
                adapter.reloadIndexes();
            }
        }

        // onPause hides detailFab, so it is shown again on every resume for these types.
        if(GlobalApp.detailType.equalsIgnoreCase("NowPlaying") || GlobalApp.detailType.equalsIgnoreCase("AddSongs")) {
            if(activity.detailFab != null) {
                activity.detailFab.setVisibility(View.VISIBLE);
            }
        }

        // Artist hides the button again on each resume.
        if (GlobalApp.detailType.equalsIgnoreCase("Artist")) {

            fab.setVisibility(View.GONE);
        }

        // The app bar is expanded without animation. On Lollipop and later, the track changer is
        // lifted by the status bar height, which cancels the extra statusBarHeight added to its
        // top margin in onCreateView.
        if (GlobalApp.detailType.equalsIgnoreCase("NowPlaying") || GlobalApp.detailType.equalsIgnoreCase("AddSongs")) {
            appBar.setExpanded(true, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.trackChangerLayout.setTranslationY(-GlobalApp.statusBarHeight);
            } else {
                activity.trackChangerLayout.setTranslationY(0);
            }
        }
    }

    /**
     * position is an index into trackIds, not into audioList. Nothing happens while
     * activity.dialogShowing is true or when the looked-up entry is negative.
     */
    public void openTagEditor(final int position) {
        if (!activity.dialogShowing) {
            final int audioIndex = trackIds.get(position);
            if (audioIndex >= 0) {
                // File renaming, the MediaStore delete and the broadcasts run off the UI thread.
                // Only showFormatUnsupported is posted back to it.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Any GlobalApp recognizer and metadata fetcher that exist are cancelled
                        // before the file is touched.
                        if (GlobalApp.recognizer != null) {
                            GlobalApp.recognizer.cancel();
                        }

                        if (GlobalApp.metadataFetcher != null) {
                            GlobalApp.metadataFetcher.cancel();
                        }

                        AudioModel track = GlobalApp.audioList.get(audioIndex);
                        File original = new File(track.getDataPath());

                        // The split happens only at the last dot, e.g. "dir/a.b.mpga" becomes
                        // ["dir/a.b", "mpga"]. A path without a dot gives an empty ext, which no
                        // supported format matches.
                        String[] pathParts = track.getDataPath().split("\\.(?=[^\\.]+$)");
                        String ext = pathParts.length > 1 ? pathParts[1] : "";

                        // An .mpga file is renamed to .mp3, and once renamed its MediaStore row is
                        // deleted by id. Both the new and old paths are then sent to the media
                        // scanner so the store indexes the renamed file and drops the old one. A
                        // failed rename keeps the file and its row.
                        if (ext.equalsIgnoreCase("mpga")) {
                            ext = "mp3";
                            String mPath = pathParts[0];
                            File updated = new File(mPath + ".mp3");
                            boolean result = original.renameTo(updated);
                            if (result && original.exists()) {
                                Log.i("TrackDetailFrag", "delete file " + original.delete());
                            }


                            Uri externalContentUri = Uri.parse("content://media/external/audio/media");

                            // Remove the media store entry of the renamed file
                            long renamedTrackId = track.getId();
                            Uri trackUri = ContentUris.withAppendedId(externalContentUri, renamedTrackId);

                            if (result) {
                                int status = activity.getContentResolver().delete(trackUri, null, null);
                                Log.i("TrackDetailFrag", "delete after renaming " + status);
                            }
                            Log.i("TrackDetailFrag", "rename " + result);
                            if (result) {
                                track.setDataPath(updated.getAbsolutePath());
                                GlobalApp.audioList.set(audioIndex, track);
                                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(updated)));
                                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(original)));
                            }
                        }

                        // contains compares case-sensitively, so letter case must match the stored
                        // extension, while the mpga test above ignores case.
                        if (activity.supportedExtensions.contains(ext)) {
                            Log.i("TrackDetailFrag", "ext supported");
                            Intent intent = new Intent(activity, AudioTagActivity.class);
                            intent.putIntegerArrayListExtra("ProvPlaylist", trackIds);
                            // "position" carries the index into GlobalApp.audioList, not the row
                            // position inside trackIds.
                            intent.putExtra("position", audioIndex);
                            startActivity(intent);
                        } else {
                            Log.i("TrackDetailFrag", "not supported " + ext);
                            // The unsupported-format message is a UI action, so it is posted to
                            // the UI thread from this worker.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.showFormatUnsupported();
                                }
                            });
                        }
                    }
                });
                thread.start();

            }
        }
    }

    /**
     * Follows the same flow as openTagEditor, but reads the index from the list passed in. The Now
     * Playing swipe calls it with adapter.getPlaylist().
     */
    public void openTagEditorFromList(final int position, final ArrayList<Integer> newPlaylist) {
        if (!activity.dialogShowing) {
            // position indexes the Now Playing adapter's own list, which can differ in order from
            // trackIds. The value taken from it is an index into GlobalApp.audioList.
            final int audioIndex = newPlaylist.get(position);
            if (audioIndex >= 0) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // As in openTagEditor, pending recognition and metadata work is cancelled
                        // first.
                        if (GlobalApp.recognizer != null) {
                            GlobalApp.recognizer.cancel();
                        }

                        if (GlobalApp.metadataFetcher != null) {
                            GlobalApp.metadataFetcher.cancel();
                        }

                        AudioModel track = GlobalApp.audioList.get(audioIndex);
                        File original = new File(track.getDataPath());

                        String[] pathParts = track.getDataPath().split("\\.(?=[^\\.]+$)");
                        String ext = pathParts.length > 1 ? pathParts[1] : "";

                        // The .mpga rename, the row delete and the scanner broadcasts below match
                        // openTagEditor step for step.
                        if (ext.equalsIgnoreCase("mpga")) {
                            ext = "mp3";
                            String mPath = pathParts[0];
                            File updated = new File(mPath + ".mp3");
                            boolean result = original.renameTo(updated);
                            if (result && original.exists()) {
                                Log.i("TrackDetailFrag", "delete file " + original.delete());
                            }


                            Uri externalContentUri = Uri.parse("content://media/external/audio/media");

                            // Remove the media store entry of the renamed file
                            long renamedTrackId = track.getId();
                            Uri trackUri = ContentUris.withAppendedId(externalContentUri, renamedTrackId);

                            if (result) {
                                int status = activity.getContentResolver().delete(trackUri, null, null);
                                Log.i("TrackDetailFrag", "delete after renaming " + status);
                            }
                            Log.i("TrackDetailFrag", "rename " + result);
                            if (result) {
                                track.setDataPath(updated.getAbsolutePath());
                                GlobalApp.audioList.set(audioIndex, track);
                                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(updated)));
                                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(original)));
                            }
                        }

                        if (activity.supportedExtensions.contains(ext)) {
                            Log.i("TrackDetailFrag", "ext supported");
                            Intent intent = new Intent(activity, AudioTagActivity.class);
                            // The extra still carries this fragment's trackIds, while "position"
                            // is the GlobalApp.audioList index taken from newPlaylist.
                            intent.putIntegerArrayListExtra("ProvPlaylist", trackIds);
                            intent.putExtra("position", audioIndex);
                            startActivity(intent);
                        } else {
                            Log.i("TrackDetailFrag", "not supported " + ext);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.showFormatUnsupported();
                                }
                            });
                        }
                    }
                });
                thread.start();

            }
        }
    }

    /**
     * Re-enables the shared detailFab, since AddSongs disables it, and hides it until these types
     * resume again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (GlobalApp.detailType.equalsIgnoreCase("NowPlaying") || GlobalApp.detailType.equalsIgnoreCase("AddSongs")) {
            if(activity.detailFab != null) {
                activity.detailFab.setEnabled(true);
                activity.detailFab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Palette generation runs asynchronously, so the listener does nothing unless the fragment is
     * still visible when it fires. Colours set here affect the scroller, small cover, recents
     * entry and button, and later toolbar fades.
     */
    public void applyPalette(final Bitmap bitmap) {
        Palette.PaletteAsyncListener listener = new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                if (palette != null && isVisible()) {
                    vibrantColor = palette.getVibrantColor(getResources().getColor(R.color.colorPrimary));
                    // When vibrant extraction returns exactly the primary colour, which is also
                    // its default, dark vibrant is tried with the same default.
                    if (vibrantColor == getResources().getColor(R.color.colorPrimary)) {
                        vibrantColor = palette.getDarkVibrantColor(getResources().getColor(R.color.colorPrimary));
                    }

                    // darkColor keeps the hue and saturation and multiplies the value by 0.7, so a
                    // value of 0.8 becomes 0.56.
                    float[] hsv = new float[3];
                    Color.colorToHSV(vibrantColor, hsv);
                    hsv[2] *= 0.7f; // value component
                    darkColor = Color.HSVToColor(hsv);

                    // The fast scroller thumb and the small cover background take vibrantColor,
                    // and the scroller popup takes the dominant colour.
                    trackList.setThumbColor(vibrantColor);
                    trackList.setPopupBgColor(palette.getDominantColor(getResources().getColor(R.color.colorPrimary)));
                    smallCover.setBackgroundColor(vibrantColor);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        // On Lollipop and later, the recents task entry gets a label built from
                        // the header title and is coloured with vibrantColor.
                        ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription("Soundifya - " + titleView.getText().toString(),
                                BitmapFactory.decodeResource(getResources(), R.drawable.soundifya_playa_icon),
                                vibrantColor);
                        activity.setTaskDescription(taskDesc);
                    }



                    // On track-list screens the button is tinted vibrantColor in both states and
                    // enabled. It then fades from the alpha 0 set in setupViews to 1 over 800 ms.
                    if(!GlobalApp.detailType.equalsIgnoreCase("NowPlaying") && !GlobalApp.detailType.equalsIgnoreCase("AddSongs")) {
                        int[][] states = new int[][]{
                                new int[]{android.R.attr.state_enabled}, // enabled
                                new int[]{-android.R.attr.state_enabled}, // disabled
                        };

                        int[] colors = new int[]{
                                vibrantColor,
                                vibrantColor
                        };
                        final ColorStateList tintList = new ColorStateList(states, colors);
                        fab.setBackgroundTintList(tintList);
                        fab.setEnabled(true);
                        fab.animate().alpha(1f).setDuration(800);
                    }
                }
            }
        };
        Palette.from(bitmap).generate(listener);
    }

    /**
     * A null uri is replaced by a res: URI naming the placeholder drawable, so one request path
     * serves both cases. The first fetch decodes the full image for colour extraction, and the
     * view itself then gets a second, resized request.
     */
    public void loadCover(Uri uri, final SimpleDraweeView simpleDraweeView) {

        GenericDraweeHierarchy hierarchy = simpleDraweeView.getHierarchy();
        hierarchy.setPlaceholderImage(R.drawable.no_cover_art_square);
        hierarchy.setFadeDuration(200);

        if (uri == null) {
            uri = new Uri.Builder()
                    .scheme("res")
                    .path(String.valueOf(R.drawable.no_cover_art_square))
                    .build();
        }

        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .build();
        final Uri imageUri = uri;
        // CallerThreadExecutor runs the subscriber on whichever thread delivers the result, so
        // view updates are posted to the UI thread.
        Fresco.getImagePipeline().fetchDecodedImage(imageRequest, simpleDraweeView.getContext()).subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable final Bitmap bitmap) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The decode size is 40% of the short side by 20% of the long side, e.g.
                        // 432 × 384 on a 1080 × 1920 screen. setOldController lets the new
                        // controller reuse the view's current one.
                        int height = (int) (0.2 * GlobalApp.longSide);
                        int width = (int) (0.4 * GlobalApp.shortSide);
                        ImageRequest resizedRequest = ImageRequestBuilder.newBuilderWithSource(imageUri)
                                .setResizeOptions(new ResizeOptions(width, height))
                                .build();
                        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setImageRequest(resizedRequest)
                                .setOldController(simpleDraweeView.getController())
                                .build();
                        simpleDraweeView.setController(controller);
                    }
                });
                // The bitmap from the first request drives colour extraction. It may be null, as
                // the annotation allows. The pipeline may release it once this returns, so the
                // palette, which is generated later, gets a copy.
                applyPalette(bitmap.copy(bitmap.getConfig(), false));
            }

            // On failure nothing runs: the placeholder stays, the colours keep the theme defaults,
            // and the track-list button stays at alpha 0.
            @Override
            public void onFailureImpl(com.facebook.datasource.DataSource dataSource) {

            }
        }, com.facebook.common.executors.CallerThreadExecutor.getInstance());
    }
}
