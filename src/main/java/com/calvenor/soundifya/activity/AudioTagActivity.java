/*
 * Lets the user view and rewrite the metadata tags of one audio track from GlobalApp.audioList,
 * with cover art, online lookup and playback controls. onCreate starts a background lookup
 * (fetchTrackInfo) and builds the form (initViews), whose worker thread reads the file's tag with
 * jaudiotagger. Auto tag waits on the monitors of the shared lyricsModel and gracenoteModel
 * objects, then fills the form from whichever results exist. Cover choices load an image through
 * Fresco, which is cropped and written to a JPEG. Saving writes the tag and updates the MediaStore
 * rows and the in-memory model. On API 21+, a file outside primary storage is instead edited as a
 * private copy, which is copied back through a persisted document-tree grant.
 */
package com.calvenor.soundifya.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gracenote.gnsdk.GnException;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.metadata.MetadataFetcher;
import com.calvenor.soundifya.metadata.Recognizer;
import com.calvenor.soundifya.model.AudioModel;
import com.calvenor.soundifya.model.CachedTrackInfo;
import com.calvenor.soundifya.model.GntModel;
import com.calvenor.soundifya.model.MxmModel;
import com.calvenor.soundifya.playback.PlaybackController;
import com.calvenor.soundifya.utils.StorageFileUtil;
import com.calvenor.soundifya.views.BaseMediaActivity;
import com.calvenor.soundifya.views.PlayPauseView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Locale;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;

/**
 * Screen state lives in plain fields shared by the UI thread and the worker threads started from
 * onCreate, initViews, the save button, CoverFetchThread and the wait threads.
 */
public class AudioTagActivity extends BaseMediaActivity {

    /**
     * Set only by saveCoverImage, after a cover loads from a non-fallback uri. saveTags embeds it
     * when the file exists, and onBackPressed uses it to decide whether home refreshes.
     */
    File coverFile;
    /**
     * Holds either the original file or, for external files on API 21+, the private copy in
     * getFilesDir(). saveTags commits to whichever was read, and the field stays null if reading
     * failed.
     */
    AudioFile audioFile;
    Tag tag;
    AudioModel audioModel;
    /**
     * The image picker uses this code and the document-tree request uses the literal 42;
     * onActivityResult tells the two apart by these values.
     */
    final int imageChooserRequestCode = 1;
    FrameLayout coverLayout;

    SimpleDraweeView coverImage;
    ImageView backImage, fetchCoverImage, saveImage, autoTagImage;
    PlayPauseView playPauseView;
    TextView titleView, subtitleView;
    /**
     * Holds the album after fetchTrackInfo blanks null and "<unknown>". saveTags rewrites the
     * album art row only when the album field still equals it, ignoring case.
     */
    String originalAlbum;
    RelativeLayout rootLayout, autoTagLayout, progressLayout;
    View statusToolbar;
    /**
     * Index into GlobalApp.audioList of the edited track. saveEditsToModel writes the edited model
     * back at this index, and playTrack looks it up in playlist.
     */
    int position;
    /**
     * Holds the list of audioList indices passed in the "ProvPlaylist" extra. playTrack finds
     * position in it to set lastPlayedIndex and copies it into GlobalApp.playlistIndices.
     */
    ArrayList<Integer> playlist;
    ScrollView scrollView;
    Typeface lightTypeface, regularTypeface, boldTypeface;
    TextInputEditText trackNameField, albumNameField, artistNameField, albumArtistField, composerField, yearField, genreField, discField, trackField, recordLabelField;
    Toolbar toolbar;
    /**
     * True between the opening and closing toggles of auto tag. onBackPressed reads it so that
     * dismissing the overlay also closes auto tag.
     */
    boolean autoTagOpen;
    /**
     * Read from the file's tag on the tag-reading thread, not from the model, so that resetFields
     * can restore them after auto tag has overwritten the fields.
     */
    String albumArtist, recordLabel, genre;
    /**
     * Stays false until the first tap on the play/pause view in this activity. That first tap goes
     * through playTrack; later taps only pause or start the shared player.
     */
    boolean playStarted = false;
    /**
     * Written only by isExternalFile, which runs only on API 21+, so below that it stays false.
     * saveEditsToModel and onBackPressed read it to choose the document-tree path and to delete
     * the private copy.
     */
    boolean externalStorage = false;
    /**
     * Set when showCoverNotFound could not show its dialog; onResume clears it and tries once
     * more.
     */
    private boolean dialogFailed = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        GlobalApp.currentScreen = "tag";
        GlobalApp.audioTagActivity = this;
        // These flags lay the content out behind the status bar on KitKat+, which is why initViews
        // sizes statusToolbar to GlobalApp.statusBarHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
        }
        super.onCreate(savedInstanceState);

        // Without GlobalApp.appInitialized the screen closes at once and HomeActivity is started
        // with CLEAR_TOP and NEW_TASK, so none of the global state below is read.
        if (GlobalApp.appInitialized) {
            setContentView(R.layout.audio_tag_activity);
            overridePendingTransition(R.animator.activity_open_translate, R.animator.activity_close_scale);

            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // With no "position" extra, position is 0 and the first entry of GlobalApp.audioList
            // is edited.
            position = getIntent().getIntExtra("position", 0);

            playlist = getIntent().getIntegerArrayListExtra("ProvPlaylist");

            // The model is first taken from the current global list. A restored bundle then
            // replaces the model, the position and the whole list, so restored values win.
            audioModel = GlobalApp.audioList.get(position);

            if (savedInstanceState != null) {
                audioModel = savedInstanceState.getParcelable("Audiomodel");
                GlobalApp.userToken = savedInstanceState.getString("Usertoken");
                position = savedInstanceState.getInt("Position");
                GlobalApp.audioList = savedInstanceState.getParcelableArrayList("Audiodata");
                Log.i("AudioTagActivity", "restored saved instance");
            }
            // The lookup runs on its own thread, started before initViews, so building the lookup
            // objects and request does not hold up the form.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchTrackInfo();
                }
            }).start();
            initViews();
        } else {
            finish();
            Intent intent = new Intent(AudioTagActivity.this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void fetchTrackInfo() {

        // If the Recognizer constructor throws a GnException, the assignment is skipped and
        // GlobalApp.recognizer keeps its previous value; only the stack trace is printed.
        try {
            GlobalApp.recognizer = new Recognizer(getApplicationContext(), AudioTagActivity.this, false);
        } catch (GnException e) {
            e.printStackTrace();
        }
        GlobalApp.metadataFetcher = new MetadataFetcher(getApplicationContext(), AudioTagActivity.this);
        // Blanking here also fixes originalAlbum to the blank value. An album read as "<unknown>"
        // therefore counts as unchanged in saveTags when the album field is left empty.
        if (audioModel.getAlbum() == null || audioModel.getAlbum().equalsIgnoreCase("<unknown>")) {
            audioModel.setAlbum("");
        }

        originalAlbum = audioModel.getAlbum();

        if (audioModel.getArtist() == null || audioModel.getArtist().equals("<unknown>")) {
            audioModel.setArtist("");
        }

        // Cached results for another track are dropped, while the list for the track already
        // current in GlobalApp is kept.
        if (!GlobalApp.currentTrackPath.equals(audioModel.getDataPath())) {
            GlobalApp.trackInfoList.clear();
        }

        // The preferences key is the track's data path and the value is a Gson JSON array of
        // CachedTrackInfo. A stored empty string leaves the list as it was, and a non-empty one
        // replaces it.
        if (GlobalApp.preferences.contains(audioModel.getDataPath())) {
            Gson gson = new Gson();

            String json = GlobalApp.preferences.getString(audioModel.getDataPath(), "");
            if (!json.equals("")) {
                GlobalApp.trackInfoList = gson.fromJson(json, new TypeToken<ArrayList<CachedTrackInfo>>() {
                }.getType());
            }
        }

        // Fresh model objects and cleared flags mark both lookups as pending. The wait threads and
        // CoverFetchThread read these fields when they run, so any of them started after this
        // point waits on the new objects.
        GlobalApp.lyricsModel = new MxmModel();
        GlobalApp.gracenoteModel = new GntModel();
        GlobalApp.mxmFetched = false;
        GlobalApp.gntFetched = false;
        GlobalApp.gntFailed = false;
        GlobalApp.mxmFailed = false;
        GlobalApp.trackInfoResolved = false;
        GlobalApp.tagsEdited = false;
        GlobalApp.tagReadFailed = false;

        Log.i("AudioTagActivity", "album art uri " + audioModel.getAlbumArtUri());

        try {
            String url = "";
            boolean isSearchRequest;

            // Three query shapes. Title and artist go to matcher.track.get; no title uses
            // track.search with the getDisplayName value and the artist; title only uses track.search
            // with one result. An empty artist still takes the first branch, because only null and
            // "<unknown>" are excluded.
            if (!(audioModel.getArtist() == null) && !(audioModel.getTitle() == null) && !(audioModel.getArtist().equals("<unknown>")) && !(audioModel.getTitle().equals("<unknown>"))) {
                Log.i("AudioTagActivity", "both title and artist");
                isSearchRequest = false;
                url = "https://api.musixmatch.com/ws/1.1/matcher.track.get?apikey=YOUR_MUSIXMATCH_API_KEY&q_track=" + URLEncoder.encode(audioModel.getTitle(), "UTF-8") + "&q_artist=" + URLEncoder.encode(audioModel.getArtist(), "UTF-8") + "&format=json";
            } else if (audioModel.getTitle() == null) {
                Log.i("AudioTagActivity", "title null");
                isSearchRequest = true;
                url = "https://api.musixmatch.com/ws/1.1/track.search?apikey=YOUR_MUSIXMATCH_API_KEY&q_track=" + URLEncoder.encode(audioModel.getDisplayName(), "UTF-8") + "&q_artist=" + URLEncoder.encode(audioModel.getArtist(), "UTF-8") + "&format=json&page_size=1";
            } else {
                isSearchRequest = true;
                Log.i("AudioTagActivity", "title present rest null");
                url = "https://api.musixmatch.com/ws/1.1/track.search?apikey=YOUR_MUSIXMATCH_API_KEY&q_track=" + URLEncoder.encode(audioModel.getTitle(), "UTF-8") + "&format=json&page_size=1";
            }

            url = url.replaceAll(" ", "%20");

            // isSearchRequest is false only for the matcher.track.get shape. The model is handed
            // over together with the url and the "trackinfo" label.
            GlobalApp.metadataFetcher.requestTrackInfo(url, "trackinfo", isSearchRequest, audioModel);

        } catch (Exception e) {
            Log.i("AudioTagActivity", e.getMessage());
        }


    }

    private void initViews() {

        // The three typefaces are loaded once here and reused for the toolbar, the form fields and
        // both permission dialogs.
        lightTypeface = GlobalApp.loadTypeface("Lato-Light_0.ttf", getApplicationContext());
        regularTypeface = GlobalApp.loadTypeface("Lato-Regular_0.ttf", getApplicationContext());
        boldTypeface = GlobalApp.loadTypeface("Lato-Bold.ttf", getApplicationContext());

        statusToolbar = findViewById(R.id.statustoolbar);
        progressLayout = (RelativeLayout) findViewById(R.id.progressbarlayout_tag);
        rootLayout = (RelativeLayout) findViewById(R.id.root_audio_tag);

        // The empty listener consumes taps, so while the overlay is shown the form and buttons
        // beneath it receive no clicks.
        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	/*
            	prevent click
            	*/
            }
        });
        // Below KitKat the content is not drawn under the status bar, so the spacer is hidden;
        // from KitKat it takes the status bar's height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            statusToolbar.setVisibility(View.GONE);
        } else {
            statusToolbar.getLayoutParams().height = GlobalApp.statusBarHeight;
        }
        autoTagLayout = (RelativeLayout) findViewById(R.id.autotaglayout);
        // The bottom bar sits above the navigation bar on KitKat+ and is 13% of the long screen
        // side tall, e.g. 249 px for a 1920 px side (1920 × 0.13 = 249.6, truncated).
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) autoTagLayout.getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.bottomMargin = GlobalApp.navigationBarSize.y;
        }
        layoutParams.height = (int) (GlobalApp.longSide * 0.13);
        autoTagLayout.setLayoutParams(layoutParams);

        autoTagImage = (ImageView) findViewById(R.id.autotagim);
        fetchCoverImage = (ImageView) findViewById(R.id.fetchcoverim);
        saveImage = (ImageView) findViewById(R.id.saveim);

        RelativeLayout.LayoutParams layoutParamsFetch = (RelativeLayout.LayoutParams) fetchCoverImage.getLayoutParams();
        // The cover and save buttons are each pushed right by 20% of the short side, e.g. 216 px
        // on a 1080 px side.
        layoutParamsFetch.leftMargin = (int) (GlobalApp.shortSide * 0.2);
        fetchCoverImage.setLayoutParams(layoutParamsFetch);
        RelativeLayout.LayoutParams layoutParamsSave = (RelativeLayout.LayoutParams) saveImage.getLayoutParams();
        layoutParamsSave.leftMargin = (int) (GlobalApp.shortSide * 0.2);
        saveImage.setLayoutParams(layoutParamsSave);
        autoTagImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAutoTag();
            }
        });
        // Saving runs off the UI thread because it does file I/O and ContentResolver calls.
        // saveTags itself posts every overlay change back to the UI thread.
        saveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        saveTags();
                    }
                }).start();
            }
        });
        fetchCoverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCoverOptions();
            }
        });

        // The tag is read on its own thread. The three extra fields reach the form only when the
        // read finishes, so they may briefly show empty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The data path names the file on disk. The same path is later used for the
                    // scan broadcast and for the document lookup in writeFileToDocument.
                    File audioModelFile = new File(audioModel.getDataPath());


                    // On API 21+, a file whose path lies outside the primary external storage
                    // directory is copied into getFilesDir() under the getDisplayName() value. That
                    // copy is read, edited and committed, and writeFileToDocument later streams it
                    // back through the granted document tree.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (isExternalFile(audioModelFile)) {
                            // copyFile overwrites any earlier copy with the same display name in
                            // getFilesDir().
                            File tagFile = new File(getFilesDir() + File.separator + audioModel.getDisplayName());
                            copyFile(audioModelFile, tagFile);
                            audioFile = AudioFileIO.read(tagFile);
                            System.err.println("EXTERNAL STOARGE FILE");
                        } else {
                            audioFile = AudioFileIO.read(audioModelFile);
                            System.err.println("INTERNAL STOARGE FILE");
                        }
                    } else {
                        audioFile = AudioFileIO.read(audioModelFile);
                    }

                    Log.i("AudioTagActivity", "reading audio metadata");
                    // getTagOrCreateAndSetDefault supplies a default tag when the file has none,
                    // so saveTags always has a tag object to edit after a successful read.
                    tag = audioFile.getTagOrCreateAndSetDefault();

                    recordLabel = tag.getFirst(FieldKey.RECORD_LABEL);
                    genre = tag.getFirst(FieldKey.GENRE);
                    albumArtist = tag.getFirst(FieldKey.ALBUM_ARTIST);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadExtraFields();
                        }
                    });

                } catch (Exception ex) {
                    // A read failure sets GlobalApp.tagReadFailed and calls onBackPressed. That
                    // leaves the screen unless the progress overlay is visible, in which case it
                    // only hides the overlay.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("AudioTagActivity", "Failed Audio Metadata " + ex.getMessage());
                            GlobalApp.tagReadFailed = true;
                            onBackPressed();
                        }
                    });
                }
            }
        }).start();


        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The toolbar is 10% of the long screen side tall.
        toolbar.getLayoutParams().height = (int) (0.1 * GlobalApp.longSide);

        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        subtitleView = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);

        titleView.setText(audioModel.getTitle());

        // A null or empty artist shows "Unknown Artist". Upper-casing uses the English locale, so
        // the result does not depend on the device locale.
        if (audioModel.getArtist() != null && !audioModel.getArtist().equals("")) {
            subtitleView.setText(audioModel.getArtist().toUpperCase(Locale.ENGLISH));
        } else {
            subtitleView.setText("Unknown Artist");
        }

        titleView.setSelected(true);
        subtitleView.setSelected(true);

        titleView.setTypeface(regularTypeface);
        subtitleView.setTypeface(lightTypeface);

        backImage = (ImageView) toolbar.findViewById(R.id.back_toolbar);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        playPauseView = (PlayPauseView) toolbar.findViewById(R.id.play_pause_view);

        // The icon starts paused with no animation and switches to playing only when this track is
        // already the current one.
        playPauseView.showPaused(0);

        playPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The first tap starts this track through playTrack and flips the icon with a 200
                // ms animation. Later taps pause or resume GlobalApp.mediaPlayerManager and record
                // the wish in playRequested. If this track is already current, the first tap still
                // calls playTrack, which starts the player only if it is paused.
                if (playStarted) {
                    if (GlobalApp.mediaPlayerManager.isPlaying()) {
                        GlobalApp.playRequested = false;
                        GlobalApp.mediaPlayerManager.pause();
                    } else {
                        GlobalApp.playRequested = true;
                        GlobalApp.mediaPlayerManager.start();
                    }
                } else {
                    playStarted = true;
                    playPauseView.showPlaying(200);
                    GlobalApp.playRequested = true;
                    playTrack();
                }
            }
        });

        if (GlobalApp.currentTrackPath.equals(audioModel.getDataPath())) {
            playPauseView.showPlaying(0);
        }


        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            // "#00FFFFFF" has zero alpha, so the action bar is fully transparent over the cover.
            ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00FFFFFF")));
        }

        coverLayout = (FrameLayout) findViewById(R.id.cover_tag);
        coverImage = (SimpleDraweeView) coverLayout.findViewById(R.id.viewpager_cover);

        // CENTER_CROP fills the cover frame and cuts off any overflow. The 200 ms fade matches the
        // one loadCover sets.
        if (coverImage != null) {
            com.facebook.drawee.generic.GenericDraweeHierarchy drawHierarchy = coverImage.getHierarchy();
            drawHierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            drawHierarchy.setFadeDuration(200);
        }

        scrollView = (ScrollView) findViewById(R.id.audiotaglayout);

        if (scrollView != null) {
            RelativeLayout.LayoutParams scrollLayoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
            // The form starts below the toolbar at 15% of the long side. Its bottom margin
            // reserves the bottom bar's height: 13%, plus the navigation bar on KitKat+.
            scrollLayoutParams.topMargin = (int) (GlobalApp.longSide * 0.15);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                scrollLayoutParams.bottomMargin = (int) (GlobalApp.longSide * 0.13) + GlobalApp.navigationBarSize.y;
            } else {
                scrollLayoutParams.bottomMargin = (int) (GlobalApp.longSide * 0.13);
            }
            scrollView.setLayoutParams(scrollLayoutParams);
        }

        loadCover(audioModel.getAlbumArtUri(), coverImage);

        //load editable fields

        trackNameField = (TextInputEditText) findViewById(R.id.tracknametxt);
        albumNameField = (TextInputEditText) findViewById(R.id.albumnametxt);
        artistNameField = (TextInputEditText) findViewById(R.id.artistnametxt);
        albumArtistField = (TextInputEditText) findViewById(R.id.albumartistnametxt);
        composerField = (TextInputEditText) findViewById(R.id.composertxt);
        yearField = (TextInputEditText) findViewById(R.id.yeartxt);
        genreField = (TextInputEditText) findViewById(R.id.genretxt);
        discField = (TextInputEditText) findViewById(R.id.disktxt);
        trackField = (TextInputEditText) findViewById(R.id.tracktxt);
        recordLabelField = (TextInputEditText) findViewById(R.id.recordtxt);

        // Forward focus runs through the fields in form order; the record label field keeps the
        // default focus order.
        trackNameField.setNextFocusForwardId(R.id.albumnametxt);
        albumNameField.setNextFocusForwardId(R.id.artistnametxt);
        artistNameField.setNextFocusForwardId(R.id.albumartistnametxt);
        albumArtistField.setNextFocusForwardId(R.id.composertxt);
        composerField.setNextFocusForwardId(R.id.yeartxt);
        yearField.setNextFocusForwardId(R.id.genretxt);
        genreField.setNextFocusForwardId(R.id.disktxt);
        discField.setNextFocusForwardId(R.id.tracktxt);
        trackField.setNextFocusForwardId(R.id.recordtxt);

        // Widths are fractions of the short side. Full rows use 0.85, composer and year pair up to
        // 0.525 + 0.325 = 0.85, and disc and track take 0.425 each. On a 1080 px side that gives
        // 918, 567 + 351 and 459 px.
        trackNameField.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.85);
        albumNameField.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.85);
        artistNameField.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.85);
        albumArtistField.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.85);
        composerField.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.525);
        yearField.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.325);
        genreField.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.85);
        discField.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.425);
        trackField.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.425);
        recordLabelField.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.85);

        trackNameField.setTypeface(regularTypeface);
        albumNameField.setTypeface(regularTypeface);
        artistNameField.setTypeface(regularTypeface);
        albumArtistField.setTypeface(regularTypeface);
        composerField.setTypeface(regularTypeface);
        yearField.setTypeface(regularTypeface);
        genreField.setTypeface(regularTypeface);
        discField.setTypeface(regularTypeface);
        trackField.setTypeface(regularTypeface);
        recordLabelField.setTypeface(regularTypeface);


        // The model values are filled here on the UI thread. Album artist, genre and record label
        // arrive later through loadExtraFields, once the tag-reading thread finishes.
        loadFieldsFromModel();

        // The toolbar title follows the typed title live. Clearing the field shows the model's
        // title, which only changes after a save.
        trackNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0)
                    titleView.setText(s);
                else
                    titleView.setText(audioModel.getTitle());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The subtitle follows the artist field in the same way, showing "Unknown Artist" for an
        // empty field. Typed text is shown as entered, not upper-cased.
        artistNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() > 0)
                    subtitleView.setText(s);
                else
                    subtitleView.setText("Unknown Artist");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private boolean isExternalFile(File file) {
        // This is a plain substring test on the path. "/storage/emulated/0/Music/a.mp3" contains a
        // primary path such as "/storage/emulated/0" and counts as internal, while
        // "/storage/1A2B-3C4D/Music/a.mp3" counts as external.
        externalStorage = !file.getPath().contains(Environment.getExternalStorageDirectory().getAbsolutePath());
        System.err.println("External FILE " + externalStorage);
        return externalStorage;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picked image is shown through loadCover, which also saves it as coverFile. An image
        // whose uri path contains "audio" is ignored.
        if (requestCode == imageChooserRequestCode && resultCode == Activity.RESULT_OK) {
            Uri imageUri = data.getData();
            Log.i("AudioTagActivity", "uri " + imageUri.getPath());
            if (!imageUri.getPath().contains("audio")) {
                loadCover(imageUri, coverImage);
            }
        } else if (requestCode == 42) {
            if (resultCode == Activity.RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The tree uri is saved under "TreeUri" and taken as a persistable read/write
                    // grant, so later saves pass the check in saveEditsToModel. The dialog's DONE
                    // button then runs writeFileToDocument on a worker thread.
                    GlobalApp.treeUri = data.getData();
                    SharedPreferences.Editor editor = GlobalApp.preferences.edit();
                    editor.putString("TreeUri", GlobalApp.treeUri.toString());
                    editor.apply();
                    getContentResolver().takePersistableUriPermission(GlobalApp.treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    showPermissionGranted();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled folder picker only removes the overlay, and nothing is written back.
                // The private copy stays until onBackPressed deletes it on leave.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressLayout.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Copies the edited private copy over the original file through the document tree. The overlay
     * is hidden and the screen left whether or not a document was found; when the copy throws, the
     * overlay is hidden and the screen stays open.
     */
    public void writeFileToDocument() {
        // The target is the original file path, which StorageFileUtil maps to a DocumentFile under
        // GlobalApp.treeUri; a null result skips the copy.
        File originalFile = new File(audioModel.getDataPath());
        System.out.println("audiofile exists " + originalFile.exists());
        DocumentFile documentFile = StorageFileUtil.getDocumentFile(GlobalApp.treeUri, originalFile, false, false, getApplicationContext());
        if (documentFile != null) {
            FileOutputStream fileOutputStream;
            try {
                fileOutputStream = (FileOutputStream) getContentResolver().openOutputStream(documentFile.getUri());
                // audioFile.getFile() is the committed private copy. copyFileToStream closes the
                // output stream and deletes that copy once the transfer returns.
                copyFileToStream(audioFile.getFile(), fileOutputStream);
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressLayout.setVisibility(View.INVISIBLE);
                    }
                });
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressLayout.setVisibility(View.INVISIBLE);
                    onBackPressed();
                }
            });
        } else {
            System.out.println("file uri null");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressLayout.setVisibility(View.INVISIBLE);
                    onBackPressed();
                }
            });
        }
    }

    private void handleCoverChoice(String type) {

        // "loc" opens a system image picker. Every other type starts a CoverFetchThread, which
        // does nothing for a type it does not know.
        if (type.equalsIgnoreCase("loc")) {
            Log.i("AudioTagActivity", "loc chosen");


            // From KitKat, ACTION_GET_CONTENT with CATEGORY_OPENABLE asks document providers for
            // an openable image. Older versions pick from the MediaStore images table through a
            // chooser. Both answer in onActivityResult with imageChooserRequestCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, imageChooserRequestCode);
            } else {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), imageChooserRequestCode);
            }

        } else
            new CoverFetchThread(type).start();
    }

    private void saveTags() {

        // The overlay blocks taps during the save. It also makes the back key hide the overlay
        // instead of leaving the screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.VISIBLE);
            }
        });


        try {

            // The file's own tag is edited, so the fields the form does not show (lyrics,
            // comments) stay. The form's fields are cleared first, and only the non-empty ones are
            // added below. Without an audioFile the fields are still built, but nothing is
            // committed.
            tag = audioFile != null ? audioFile.getTagOrCreateAndSetDefault() : new ID3v24Tag();
            if (audioFile != null) {
                audioFile.setTag(tag);
            }
            // For example, clearing the composer field removes COMPOSER from the file, because the
            // key is deleted here and not added back.
            for (FieldKey key : new FieldKey[]{FieldKey.TITLE, FieldKey.ALBUM, FieldKey.ARTIST, FieldKey.ALBUM_ARTIST, FieldKey.COMPOSER, FieldKey.YEAR, FieldKey.GENRE, FieldKey.DISC_NO, FieldKey.TRACK, FieldKey.RECORD_LABEL}) {
                tag.deleteField(key);
            }

            if (coverFile != null && coverFile.exists()) {
                // The artwork is built from the saved JPEG. An exception while replacing it is
                // printed, and the save goes on with the text fields.
                Artwork artwork = ArtworkFactory.createArtworkFromFile(coverFile);
                if (tag != null)
                    try {
                        tag.deleteArtworkField();
                        tag.addField(artwork);
                    } catch (Exception e) {
                        System.err.println("add art unsupported operation");
                        e.printStackTrace();
                    }

                audioModel.setAlbumArtUri(Uri.fromFile(coverFile));

                // The album art row addressed by getAlbumId is only touched when the album is
                // known and the album field still matches originalAlbum, ignoring case.
                if (!audioModel.getAlbum().equals("Unknown Album")) {

                    // The comparison ignores case, so originalAlbum "Blue" with field "blue"
                    // updates the row. A field of "Blues" skips the row update, though the cover
                    // is still embedded in the tag.
                    if (originalAlbum.equalsIgnoreCase(albumNameField.getText().toString())) {

                        Uri sArtworkUri = Uri
                                .parse("content://media/external/audio/albumart");

                        Uri uri = ContentUris.withAppendedId(sArtworkUri, audioModel.getAlbumId());

                        ContentValues values = new ContentValues();
                        values.put("album_id", audioModel.getAlbumId());
                        values.put("_data", coverFile.getAbsolutePath());
                        try {
                            // If no row exists for this album id, update changes 0 rows, and the
                            // row is deleted and inserted fresh with the same album id and path.
                            // An SQLiteException from these calls is printed and the save
                            // continues.
                            int updatedRows = getContentResolver().update(uri, values, null, null);
                            Log.i("AudioTagActivity", "update art " + updatedRows);
                            if (updatedRows == 0) {
                                getContentResolver().delete(uri, null, null);
                                Uri insertedUri = getContentResolver().insert(sArtworkUri, values);
                                if (insertedUri != null)
                                    System.out.println("update art 2nd success");
                                else
                                    System.out.println("update art 2nd fail");
                            }
                        } catch (SQLiteException ex) {
                            ex.printStackTrace();
                        }

                    }
                } else {
                    Log.i("AudioTagActivity", "unknown album " + audioModel.getAlbumId());
                }

            } else {
                Log.i("AudioTagActivity", "Cover Art Same");
            }
            try {
                // Each field has its own try, so a NullPointerException from one field skips only
                // that field. Empty fields are not added and so stay deleted.
                if (!trackNameField.getText().toString().equals("")) {
                    tag.addField(FieldKey.TITLE, trackNameField.getText().toString());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                if (!albumNameField.getText().toString().equals("")) {
                    tag.addField(FieldKey.ALBUM, albumNameField.getText().toString());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                if (!artistNameField.getText().toString().equals("")) {
                    tag.addField(FieldKey.ARTIST, artistNameField.getText().toString());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                if (!albumArtistField.getText().toString().equals("")) {
                    tag.addField(FieldKey.ALBUM_ARTIST, albumArtistField.getText().toString());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                if (!composerField.getText().toString().equals("")) {
                    tag.addField(FieldKey.COMPOSER, composerField.getText().toString());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                // Only a four-character year is written, e.g. "1999"; "99" or "19990" is left out,
                // both here and in the MediaStore update below.
                if (!yearField.getText().toString().equals("") && yearField.getText().toString().length() == 4) {
                    tag.addField(FieldKey.YEAR, yearField.getText().toString());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                if (!genreField.getText().toString().equals("")) {
                    tag.addField(FieldKey.GENRE, genreField.getText().toString());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                // ID3v1 has no disc-number field, so the disc is only added to other tag types.
                if (!(tag instanceof ID3v1Tag)) {
                    if (discField != null && discField.getText() != null && !discField.getText().toString().equals("")) {
                        tag.addField(FieldKey.DISC_NO, discField.getText().toString());
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                if (!trackField.getText().toString().equals("")) {
                    tag.addField(FieldKey.TRACK, trackField.getText().toString());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                if (!recordLabelField.getText().toString().equals("")) {
                    tag.addField(FieldKey.RECORD_LABEL, recordLabelField.getText().toString());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                if (audioFile != null) {
                    // commit writes the edited tag into audioFile's file, which for external files
                    // on API 21+ is the private copy, not the original.
                    audioFile.commit();
                }
                File file = new File(audioModel.getDataPath());

                Uri mediaUri = Uri.parse("content://media/external/audio/media");
                // Only title, album, artist and year go into the audio row, each only when
                // non-empty; the other form fields are written only to the tag.
                ContentValues values = new ContentValues();

                if (!trackNameField.getText().toString().equals("")) {
                    values.put(MediaStore.Audio.Media.TITLE, trackNameField.getText().toString());       //title
                }

                if (!albumNameField.getText().toString().equals("")) {
                    values.put(MediaStore.Audio.Media.ALBUM, albumNameField.getText().toString());      //album
                }
                if (!artistNameField.getText().toString().equals("")) {
                    values.put(MediaStore.Audio.Media.ARTIST, artistNameField.getText().toString());    //artist
                }
                if (!yearField.getText().toString().equals("") && yearField.getText().toString().length() == 4) {
                    // The year column takes an int, so "1999" is stored as 1999.
                    values.put(MediaStore.Audio.Media.YEAR, Integer.parseInt(yearField.getText().toString()));               //year
                }
                // The audio row is addressed by getId. update returns the number of rows
                // changed, and that count is only logged.
                Uri uri = ContentUris.withAppendedId(mediaUri, audioModel.getId());
                int updatedRows = getContentResolver().update(uri, values, null, null);
                Log.i("AudioTagActivity", "update " + updatedRows);
                // The scan broadcast names the original path, not the private copy.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                // Reached only when nothing above threw. On any caught exception, the progress
                // layout is hidden and the screen stays open with the form.
                saveEditsToModel();
            } catch (CannotWriteException e) {
                System.out.println();
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressLayout.setVisibility(View.INVISIBLE);
                    }
                });
            }
        } catch (FieldDataInvalidException | IOException e) {
            System.out.println();
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressLayout.setVisibility(View.INVISIBLE);
                }
            });
        }

    }

    /**
     * autoTagOpen holds the toggle state. Opening shows the overlay and waits for fetched results;
     * closing restores the file's values.
     */
    private void toggleAutoTag() {
        // Opening flips the icon to a close icon over 0→180° and shows the overlay. Closing flips
        // it back over 180→360°, so the view ends at a full turn.
        if (!autoTagOpen) {
            animateFlip(autoTagImage, R.drawable.ic_close_24dp, 0, 180);
            progressLayout.setVisibility(View.VISIBLE);
            autoTagOpen = true;
            autoTagWhenReady();
        } else {
            animateFlip(autoTagImage, R.drawable.ic_autotag_24dp, 180, 360);
            autoTagOpen = false;
            // Closing discards the auto-tagged values by reloading the model and the tag's extra
            // fields; auto tag on its own writes nothing.
            resetFields();
        }
    }


    @Override
    public void onBackPressed() {
        // Back while the overlay is visible cancels instead of leaving: the overlay is hidden and
        // an open auto tag is closed. saveTags shows the same overlay, so back during a save takes
        // this path too, and only hides it.
        if (progressLayout.getVisibility() == View.VISIBLE) {
            progressLayout.setVisibility(View.GONE);
            if (autoTagOpen)
                toggleAutoTag();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.animator.activity_open_scale, R.animator.activity_close_translate);

            // Only external files on API 21+ have a private copy, and it is deleted on leave
            // whether or not it was written back. If writeFileToDocument already removed it,
            // delete just returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (externalStorage) {
                    if (audioFile != null && audioFile.getFile() != null) {
                        audioFile.getFile().delete();
                    }
                }
            }

            // A save (tagsEdited) or a new cover file: home's lists and drawer header show it.
            if (GlobalApp.homeActivity != null && (GlobalApp.tagsEdited || coverFile != null && coverFile.exists()))
                GlobalApp.homeActivity.refreshUi();

            // When the player screen exists, its cover pager is redrawn and moved to
            // GlobalApp.lastPlayedIndex. Its play/pause icon is then set from the shared player's
            // current state.
            if (GlobalApp.playerActivity != null && GlobalApp.playerActivity.coverAdapter != null) {
                GlobalApp.playerActivity.coverAdapter.notifyDataSetChanged();
                GlobalApp.playerActivity.coverPager.destroyDrawingCache();
                GlobalApp.playerActivity.currentPage = GlobalApp.lastPlayedIndex;
                GlobalApp.playerActivity.coverPager.setCurrentItem(GlobalApp.lastPlayedIndex);

                if (GlobalApp.mediaPlayerManager.isPlaying()) {
                    GlobalApp.playerActivity.playPauseView.showPlaying(0);
                } else {
                    GlobalApp.playerActivity.playPauseView.showPaused(0);
                }
            }

            // The fetcher and recognizer created in fetchTrackInfo are cancelled on leave;
            // GlobalApp still holds the references.
            if (GlobalApp.metadataFetcher != null) {
                GlobalApp.metadataFetcher.cancel();
            }
            if (GlobalApp.recognizer != null) {
                GlobalApp.recognizer.cancel();
            }
        }
    }

    /**
     * A null uri falls back to the bundled no_cover_art_square drawable. The first request is
     * resized to a longSide square for the colour and save steps, and a second, unresized
     * request is then shown in the view.
     */
    public void loadCover(Uri coverUri, SimpleDraweeView simpleDraweeView) {
        simpleDraweeView.getHierarchy().setFadeDuration(200);
        boolean fallback = false;
        if (coverUri == null) {
            fallback = true;
            // A res: uri with the drawable id as its path points Fresco at the bundled resource.
            coverUri = new Uri.Builder()
                    .scheme("res")
                    .path(String.valueOf(R.drawable.no_cover_art_square))
                    .build();
        }
        // The resize options ask the decoder to downsample toward longSide × longSide, which
        // bounds the bitmap that the colour and save steps handle.
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(coverUri)
                .setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(GlobalApp.longSide, GlobalApp.longSide))
                .build();
        final Uri finalCoverUri = coverUri;
        final boolean finalFallback = fallback;
        // CallerThreadExecutor runs the callbacks on the pipeline thread that produced the result.
        // View changes are therefore posted to the UI thread, while colouring and saving run in
        // the callback itself.
        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline()
                .fetchDecodedImage(request, simpleDraweeView.getContext())
                .subscribe(new com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber() {
                    // A failed fetch does nothing: the view keeps its image and coverFile is
                    // unchanged.
                    @Override
                    public void onFailureImpl(com.facebook.datasource.DataSource dataSource) {
                    }

                    @Override
                    public void onNewResultImpl(@Nullable final Bitmap bitmap) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The shown image uses a new request without resize options.
                                // setOldController lets Fresco reuse the view's existing
                                // controller.
                                ImageRequest request = ImageRequestBuilder
                                        .newBuilderWithSource(finalCoverUri)
                                        .build();
                                com.facebook.drawee.controller.AbstractDraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(request)
                                        .setOldController(simpleDraweeView.getController())
                                        .build();
                                simpleDraweeView.setController(controller);
                            }
                        });

                        applyCoverColor(bitmap);
                        if (!finalFallback) {
                            // A track without a cover uri shows the fallback but creates no
                            // coverFile, so it neither embeds artwork nor triggers a home refresh.
                            saveCoverImage(bitmap);
                        }

                    }
                }, com.facebook.common.executors.CallerThreadExecutor.getInstance());
    }

    /**
     * Leaves the bitmap unchanged. On API 21+ it builds a palette asynchronously and uses the dark
     * vibrant colour, or black_900 when there is none or the palette failed (null), for the task
     * description and the root background. Below 21 it does nothing.
     */
    public void applyCoverColor(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        } else {
            Palette.PaletteAsyncListener listener = new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(Palette palette) {
                    int darkVibrantColor = palette != null ? palette.getDarkVibrantColor(getResources().getColor(R.color.black_900)) : getResources().getColor(R.color.black_900);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        // The recents entry gets a fixed prefix plus the track title, the app icon
                        // and the cover colour.
                        ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription("Soundifya - " + audioModel.getTitle(), BitmapFactory.decodeResource(AudioTagActivity.this.getResources(), R.drawable.soundifya_playa_icon), darkVibrantColor);
                        setTaskDescription(taskDescription);
                    }
                    rootLayout.setBackgroundColor(darkVibrantColor);
                }
            };
            Palette.from(bitmap).generate(listener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // No menu item is handled here; every selection goes to the superclass.
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    public void playTrack() {
        // A different track becomes the global current track and is started through
        // PlaybackController. The same track is only resumed, and only if it is paused.
        if (!GlobalApp.currentTrackPath.equals(audioModel.getDataPath())) {
            GlobalApp.currentTrackPath = audioModel.getDataPath();
            // lastPlayedIndex is where this track's list index sits inside the playlist. For
            // example, playlist [7, 3, 12] with position 3 gives 1, and a position not in the
            // playlist gives -1.
            GlobalApp.lastPlayedIndex = playlist.indexOf(position);
            // The playlist is copied, so later changes to this activity's list do not reach
            // GlobalApp.playlistIndices.
            GlobalApp.playlistIndices = new ArrayList<>(playlist);
            GlobalApp.currentTrack = audioModel;
            PlaybackController.playTrack(getApplicationContext(), null);
        } else {
            if (!GlobalApp.mediaPlayerManager.isPlaying()) {
                GlobalApp.mediaPlayerManager.start();
            }
        }
    }

    public void resetFields() {
        // Mirrors loadFieldsFromModel but also restores the three tag-only fields. A null title,
        // disc or track number leaves that field's current text, which auto tag may have changed.
        if (audioModel.getTitle() != null) {
            trackNameField.setText(audioModel.getTitle());
        }
        if (audioModel.getAlbum() != null && !audioModel.getAlbum().equalsIgnoreCase("<unknown>")) {
            albumNameField.setText(audioModel.getAlbum());
        } else {
            albumNameField.setText("");
        }
        if (audioModel.getArtist() != null && !audioModel.getArtist().equalsIgnoreCase("<unknown>")) {
            artistNameField.setText(audioModel.getArtist());
        } else {
            artistNameField.setText("");
        }
        if (audioModel.getComposer() != null) {
            composerField.setText(audioModel.getComposer());
        } else {
            composerField.setText("");
        }
        if (audioModel.getYear() != null && !audioModel.getYear().equals("0")) {
            yearField.setText(audioModel.getYear());
        } else {
            yearField.setText("");
        }
        if (audioModel.getDiscNumber() != null) {
            discField.setText(audioModel.getDiscNumber());
        }
        if (audioModel.getTrackNumber() != null) {
            trackField.setText(audioModel.getTrackNumber());
        }
        if (albumArtist != null) {
            albumArtistField.setText(albumArtist);
        } else {
            albumArtistField.setText("");
        }
        if (recordLabel != null) {
            recordLabelField.setText(recordLabel);
        } else {
            recordLabelField.setText("");
        }
        if (genre != null) {
            genreField.setText(genre);
        } else {
            genreField.setText("");
        }
        // A track or disc number of "0" or empty shows as "1", e.g. disc "" becomes "1", so
        // saveTags writes 1 unless the user changes it.
        if (trackField.getText().toString().equals("0") || trackField.getText().toString().equals("")) {
            trackField.setText("1");
        }
        if (discField.getText().toString().equals("0") || discField.getText().toString().equals("")) {
            discField.setText("1");
        }

    }

    /**
     * Applies at once when both are fetched. If only mxm is done, it waits for gnt. If mxm is not
     * done, it waits for mxm and then gnt through the chained threads.
     */
    private void autoTagWhenReady() {
        if (GlobalApp.mxmFetched && GlobalApp.gntFetched) {
            Log.i("AudioTagActivity", "Both mxm and gnt fetched do ops");
            applyFetchedMetadata();
        } else if (GlobalApp.mxmFetched && !GlobalApp.gntFetched) {
            Log.i("AudioTagActivity", "Mxm fetched , Gnt not fetched");
            //wait on gnt, then apply the fetched metadata
            new GntWaitThread().start();
        } else if (!GlobalApp.mxmFetched) {
            // This branch also covers gnt already being fetched: MxmWaitThread hands over to
            // GntWaitThread, which then skips its wait.
            Log.i("AudioTagActivity", "Mxm not fetched");
            // wait on mxm, then start the gnt wait thread

            new MxmWaitThread().start();
        }

    }

    public void applyFetchedMetadata() {


        // There are four outcomes: only mxm succeeded, only gnt, both, or neither. With neither,
        // no field changes and only the overlay is hidden. This runs on the UI thread, called from
        // toggleAutoTag or posted by GntWaitThread.
        if (!GlobalApp.mxmFailed && GlobalApp.gntFailed) {

            // mxm results fill only title, album, artist, year and genre; the other fields keep
            // their values.
            if (!GlobalApp.lyricsModel.getTitle().equals("")) {
                trackNameField.setText(GlobalApp.lyricsModel.getTitle());
            }

            if (!GlobalApp.lyricsModel.getAlbum().equals("")) {
                albumNameField.setText(GlobalApp.lyricsModel.getAlbum());
            }

            if (!GlobalApp.lyricsModel.getArtist().equals("")) {
                artistNameField.setText(GlobalApp.lyricsModel.getArtist());
            }

            if (!GlobalApp.lyricsModel.getYear().equals("")) {
                yearField.setText(GlobalApp.lyricsModel.getYear());
            }

            if (!GlobalApp.lyricsModel.getGenre().equals("")) {
                genreField.setText(GlobalApp.lyricsModel.getGenre());
            }

        } else if (GlobalApp.mxmFailed && !GlobalApp.gntFailed) {

            // gnt results can fill all ten form fields, each only when its value is non-empty.
            if (GlobalApp.gracenoteModel.getTrackTitle() != null && !GlobalApp.gracenoteModel.getTrackTitle().equals("")) {
                trackNameField.setText(GlobalApp.gracenoteModel.getTrackTitle());
            }

            if (!GlobalApp.gracenoteModel.getAlbumTitle().equals("")) {
                albumNameField.setText(GlobalApp.gracenoteModel.getAlbumTitle());
            }

            if (!GlobalApp.gracenoteModel.getTrackArtist().equals("")) {
                artistNameField.setText(GlobalApp.gracenoteModel.getTrackArtist());
            }

            if (!GlobalApp.gracenoteModel.getYear().equals("")) {
                yearField.setText(GlobalApp.gracenoteModel.getYear());
            }

            if (!GlobalApp.gracenoteModel.getGenre().equals("")) {
                genreField.setText(GlobalApp.gracenoteModel.getGenre());
            }
            if (!GlobalApp.gracenoteModel.getAlbumArtist().equals("")) {
                albumArtistField.setText(GlobalApp.gracenoteModel.getAlbumArtist());
            }
            if (!GlobalApp.gracenoteModel.getComposer().equals("")) {
                composerField.setText(GlobalApp.gracenoteModel.getComposer());
            }
            if (!GlobalApp.gracenoteModel.getDiscNumber().equals("")) {
                discField.setText(GlobalApp.gracenoteModel.getDiscNumber());
            }
            if (!GlobalApp.gracenoteModel.getTrackNumber().equals("")) {
                trackField.setText(GlobalApp.gracenoteModel.getTrackNumber());
            }
            if (!GlobalApp.gracenoteModel.getRecordLabel().equals("")) {
                recordLabelField.setText(GlobalApp.gracenoteModel.getRecordLabel());
            }


        } else if (!GlobalApp.gntFailed && !GlobalApp.mxmFailed) {
            // Smaller distances mean closer strings. levenshteinDistance gives 0 when either side
            // is null, so a null title makes that comparison look like an exact match.
            int mxmResult = levenshteinDistance(GlobalApp.lyricsModel.getTitle(), audioModel.getTitle());
            int gnResult = levenshteinDistance(GlobalApp.gracenoteModel.getTrackTitle(), audioModel.getTitle());
            int mxmGntResult = levenshteinDistance(GlobalApp.lyricsModel.getTitle(), GlobalApp.gracenoteModel.getTrackTitle());
            int albumResult = levenshteinDistance(GlobalApp.lyricsModel.getAlbum(), GlobalApp.gracenoteModel.getAlbumTitle());
            Log.i("AudioTagActivity", "mxmresult " + mxmResult);
            Log.i("AudioTagActivity", "gnresult " + gnResult);
            Log.i("AudioTagActivity", "mxmgntresult " + mxmGntResult);
            Log.i("AudioTagActivity", "albumresult " + albumResult);

            // The source whose title is nearer the file's own title supplies the five basic
            // fields. For example, file "Blue Sky" with mxm "Blue Sky" (0) and gnt "Blue Sky -
            // Live" (7) picks mxm.
            if (mxmResult < gnResult) {
                Log.i("AudioTagActivity", "mxm preffered");
                if (!GlobalApp.lyricsModel.getTitle().equals("")) {
                    trackNameField.setText(GlobalApp.lyricsModel.getTitle());
                }

                if (!GlobalApp.lyricsModel.getAlbum().equals("")) {
                    albumNameField.setText(GlobalApp.lyricsModel.getAlbum());
                }

                if (!GlobalApp.lyricsModel.getArtist().equals("")) {
                    artistNameField.setText(GlobalApp.lyricsModel.getArtist());
                }

                if (!GlobalApp.lyricsModel.getYear().equals("")) {
                    yearField.setText(GlobalApp.lyricsModel.getYear());
                }

                if (!GlobalApp.lyricsModel.getGenre().equals("")) {
                    genreField.setText(GlobalApp.lyricsModel.getGenre());
                }

            } else if (gnResult < mxmResult) {
                Log.i("AudioTagActivity", "gn preffered");
                if (!GlobalApp.gracenoteModel.getTrackTitle().equals("")) {
                    trackNameField.setText(GlobalApp.gracenoteModel.getTrackTitle());
                }

                if (!GlobalApp.gracenoteModel.getAlbumTitle().equals("")) {
                    albumNameField.setText(GlobalApp.gracenoteModel.getAlbumTitle());
                }

                if (!GlobalApp.gracenoteModel.getTrackArtist().equals("")) {
                    artistNameField.setText(GlobalApp.gracenoteModel.getTrackArtist());
                }

                if (!GlobalApp.gracenoteModel.getYear().equals("")) {
                    yearField.setText(GlobalApp.gracenoteModel.getYear());
                }

                if (!GlobalApp.gracenoteModel.getGenre().equals("")) {
                    genreField.setText(GlobalApp.gracenoteModel.getGenre());
                }
            } else {
                // On a tie, including both titles being null, each field takes mxm's value and
                // falls back to gnt's when mxm's is empty.
                Log.i("AudioTagActivity", "both preffered");
                if (!GlobalApp.lyricsModel.getTitle().equals("")) {
                    trackNameField.setText(GlobalApp.lyricsModel.getTitle());
                } else if (!GlobalApp.gracenoteModel.getTrackTitle().equals("")) {
                    trackNameField.setText(GlobalApp.gracenoteModel.getTrackTitle());
                }

                if (!GlobalApp.lyricsModel.getAlbum().equals("")) {
                    albumNameField.setText(GlobalApp.lyricsModel.getAlbum());
                } else if (!GlobalApp.gracenoteModel.getAlbumTitle().equals("")) {
                    albumNameField.setText(GlobalApp.gracenoteModel.getAlbumTitle());
                }

                if (!GlobalApp.lyricsModel.getArtist().equals("")) {
                    artistNameField.setText(GlobalApp.lyricsModel.getArtist());
                } else if (!GlobalApp.gracenoteModel.getTrackArtist().equals("")) {
                    artistNameField.setText(GlobalApp.gracenoteModel.getTrackArtist());
                }

                if (!GlobalApp.lyricsModel.getYear().equals("")) {
                    yearField.setText(GlobalApp.lyricsModel.getYear());
                } else if (!GlobalApp.gracenoteModel.getYear().equals("")) {
                    yearField.setText(GlobalApp.gracenoteModel.getYear());
                }

                if (!GlobalApp.lyricsModel.getGenre().equals("")) {
                    genreField.setText(GlobalApp.lyricsModel.getGenre());
                } else if (!GlobalApp.gracenoteModel.getGenre().equals("")) {
                    genreField.setText(GlobalApp.gracenoteModel.getGenre());
                }
            }
            // Albums within 5 edits, e.g. "Blue" and "Blues" (1), take gnt's album artist,
            // composer, disc and record label. Titles within 5 edits take those too, plus the
            // track number. Either test alone is enough for the four shared fields.
            if (albumResult <= 5) {
                if (!GlobalApp.gracenoteModel.getAlbumArtist().equals("")) {
                    albumArtistField.setText(GlobalApp.gracenoteModel.getAlbumArtist());
                }
                if (!GlobalApp.gracenoteModel.getComposer().equals("")) {
                    composerField.setText(GlobalApp.gracenoteModel.getComposer());
                }
                if (!GlobalApp.gracenoteModel.getDiscNumber().equals("")) {
                    discField.setText(GlobalApp.gracenoteModel.getDiscNumber());
                }
                if (!GlobalApp.gracenoteModel.getRecordLabel().equals("")) {
                    recordLabelField.setText(GlobalApp.gracenoteModel.getRecordLabel());
                }
            }

            if (mxmGntResult <= 5) {
                if (!GlobalApp.gracenoteModel.getTrackNumber().equals("")) {
                    trackField.setText(GlobalApp.gracenoteModel.getTrackNumber());
                }
                if (!GlobalApp.gracenoteModel.getAlbumArtist().equals("")) {
                    albumArtistField.setText(GlobalApp.gracenoteModel.getAlbumArtist());
                }
                if (!GlobalApp.gracenoteModel.getComposer().equals("")) {
                    composerField.setText(GlobalApp.gracenoteModel.getComposer());
                }
                if (!GlobalApp.gracenoteModel.getDiscNumber().equals("")) {
                    discField.setText(GlobalApp.gracenoteModel.getDiscNumber());
                }
                if (!GlobalApp.gracenoteModel.getRecordLabel().equals("")) {
                    recordLabelField.setText(GlobalApp.gracenoteModel.getRecordLabel());
                }
            }

            // The "0"-or-empty to "1" rule runs only in this branch; the single-source branches
            // leave track and disc as they set them.
            if (trackField.getText().toString().equals("0") || trackField.getText().toString().equals("")) {
                trackField.setText("1");
            }
            if (discField.getText().toString().equals("0") || discField.getText().toString().equals("")) {
                discField.setText("1");
            }

        }
        // INVISIBLE is not VISIBLE, so the next back press leaves the screen normally instead of
        // only hiding the overlay.
        progressLayout.setVisibility(View.INVISIBLE);
    }

    public int levenshteinDistance(CharSequence lhs, CharSequence rhs) {

        // A null on either side returns 0, the same result as for identical strings.
        if (lhs == null || rhs == null) return 0;

        // Two-row dynamic programming: cost holds the previous row over lhs prefixes and newcost
        // the current one, so memory grows only with the length of lhs. For "cat" and "cut", the
        // last entry of each row goes 3, 2, 2, 1, giving distance 1 (one substitution).
        int len0 = lhs.length() + 1;
        int len1 = rhs.length() + 1;

        // the array of distances
        int[] cost = new int[len0];
        int[] newcost = new int[len0];

        // initial cost of skipping prefix in String s0
        for (int i = 0; i < len0; i++) cost[i] = i;

        // dynamically computing the array of distances

        // transformation cost for each letter in s1
        for (int j = 1; j < len1; j++) {
            // initial cost of skipping prefix in String s1
            newcost[0] = j;

            // transformation cost for each letter in s0
            for (int i = 1; i < len0; i++) {
                // matching current letters in both strings
                int match = (lhs.charAt(i - 1) == rhs.charAt(j - 1)) ? 0 : 1;

                // computing cost for each transformation
                int cost_replace = cost[i - 1] + match;
                int cost_insert = cost[i] + 1;
                int cost_delete = newcost[i - 1] + 1;

                // keep minimum cost
                newcost[i] = Math.min(Math.min(cost_insert, cost_delete), cost_replace);
            }

            // swap cost/newcost arrays
            int[] swap = cost;
            cost = newcost;
            // The swap reuses the two arrays instead of allocating a new row for each character of
            // rhs.
            newcost = swap;
        }

        // the distance is the cost for transforming all letters in both strings
        return cost[len0 - 1];
    }

    public void saveEditsToModel() {
        // Copies seven form values into the shared model; genre, album artist and record label go
        // only to the tag. Empty fields are stored here as "", although saveTags left them out of
        // the tag.
        audioModel.setTitle(trackNameField.getText().toString());
        audioModel.setAlbum(albumNameField.getText().toString());
        audioModel.setArtist(artistNameField.getText().toString());
        audioModel.setComposer(composerField.getText().toString());
        audioModel.setYear(yearField.getText().toString());
        audioModel.setDiscNumber(discField.getText().toString());
        audioModel.setTrackNumber(trackField.getText().toString());
        // The model goes back into GlobalApp.audioList at position, and tagsEdited makes
        // onBackPressed refresh home.
        GlobalApp.audioList.set(position, audioModel);
        GlobalApp.tagsEdited = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This runs on the save worker thread, so writeFileToDocument runs there too. The
            // dialog and the non-external paths post their UI work to the UI thread.
            if (externalStorage) {     //check whether external
                final ArrayList<UriPermission> perms = new ArrayList<>(getContentResolver().getPersistedUriPermissions());
                // The grant counts only when a tree uri is saved and the first persisted
                // permission has the same uri string, ignoring case. Any other state asks for the
                // folder again.
                if (GlobalApp.treeUri == null || GlobalApp.treeUri.toString().equalsIgnoreCase("") || perms.size() <= 0 || !perms.get(0).getUri().toString().equalsIgnoreCase(GlobalApp.treeUri.toString())) {
                    // no permission granted to write
                    showPermissionRequired();
                } else {
                    writeFileToDocument();
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressLayout.setVisibility(View.INVISIBLE);
                        onBackPressed();
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressLayout.setVisibility(View.INVISIBLE);
                    onBackPressed();
                }
            });
        }
    }


    private void showPermissionGranted() {
        // The builder is prepared on the calling thread; the dialog is built and shown in the
        // posted runnable, after the custom title is attached.
        final AlertDialog.Builder builder = new AlertDialog.Builder(AudioTagActivity.this, R.style.AlertDialogTheme);
        builder.setTitle("Permission Granted")
                .setMessage(Html.fromHtml("Permission <font color='grey'>granted successfully<font>"))
                .setPositiveButton("DONE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The copy runs on a worker thread, as a save does; the overlay stays up
                        // until writeFileToDocument hides it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                writeFileToDocument();
                            }
                        }).start();
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                // The sleep timer's title layout is reused. setCustomTitle replaces the plain
                // title set on the builder.
                View titleLayout = inflater.inflate(R.layout.sleep_timer_title_single, null);
                TextView titleView = (TextView) titleLayout.findViewById(R.id.sleep_title);
                titleView.setTypeface(lightTypeface, Typeface.BOLD);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                titleView.setTextColor(getResources().getColor(R.color.dark_gray2));
                titleView.setText("Permission Granted");
                builder.setCustomTitle(titleLayout);
                android.support.v7.app.AlertDialog alert = builder.create();
                alert.show();

                // The message view and the button exist only after show(), which is why they are
                // looked up and styled here.
                TextView messageView = (TextView) alert.findViewById(android.R.id.message);
                if (messageView != null) {
                    messageView.setTypeface(regularTypeface);
                    messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    messageView.setLineSpacing(10, 1);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageView.getLayoutParams();
                    // These margins are raw pixels, 40 on the left and right, not dp.
                    params.setMargins(40, 0, 40, 0);
                    messageView.setLayoutParams(params);
                }
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(lightTypeface, Typeface.BOLD);
            }
        });
    }

    private void showPermissionRequired() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(AudioTagActivity.this, R.style.AlertDialogTheme);
        builder.setTitle("Permission Required")
                .setMessage(Html.fromHtml("Soundifya <font color='grey'>requires permission to write SD card to save tags. Please select your EXTERNAL SD Card folder on the next screen.<font>"))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(intent, 42);
                        }
                        dialog.dismiss();
                    }
                })

                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                View titleLayout = inflater.inflate(R.layout.sleep_timer_title_single, null);
                TextView titleView = (TextView) titleLayout.findViewById(R.id.sleep_title);
                titleView.setTypeface(lightTypeface, Typeface.BOLD);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                titleView.setTextColor(getResources().getColor(R.color.dark_gray2));
                titleView.setText("Permission Required");
                builder.setCustomTitle(titleLayout);
                android.support.v7.app.AlertDialog alert = builder.create();
                alert.show();

                TextView messageView = (TextView) alert.findViewById(android.R.id.message);
                if (messageView != null) {
                    messageView.setTypeface(regularTypeface);
                    messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    messageView.setLineSpacing(10, 1);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageView.getLayoutParams();
                    params.setMargins(40, 0, 40, 0);
                    messageView.setLayoutParams(params);
                }
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(lightTypeface, Typeface.BOLD);
            }
        });
    }


    public void showCoverOptions() {
        // The icon flips to its selected state while the dialog is open. The dismiss listener
        // flips it back however the dialog closes.
        animateFlip(fetchCoverImage, R.drawable.ic_album_selected, 0, 180);
        final CharSequence[] items = {"Fetch From Spotify\u2122", "Fetch From Alternate Server", "Fetch From LastFM\u2122", "Choose a Local image"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                String type = "";
                // The item index maps to a type: 0 "mxm", 1 "gnt", 2 "spy", and any other index
                // "loc".
                if (item == 0) {
                    type = "mxm";
                } else if (item == 1) {
                    type = "gnt";
                } else if (item == 2) {
                    type = "spy";
                } else {
                    type = "loc";
                }

                handleCoverChoice(type);
                Log.i("AudioTagActivity", "type " + type);
                dialog.dismiss();
            }
        });
        builder.setTitle("Change Album Cover");
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                animateFlip(fetchCoverImage, R.drawable.ic_album_24dp, 180, 360);
            }
        });

        // handleCoverChoice runs before dismiss, so the picker or fetch thread is already started
        // when the icon flips back.
        builder.show();
    }

    public void showCoverNotFound() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is only attempted on the UI thread. If show throws, dialogFailed lets
                // onResume try again once.
                AlertDialog.Builder builder = new AlertDialog.Builder(AudioTagActivity.this, R.style.AlertDialogTheme);
                builder.setTitle("Album Cover not found");
                builder.setMessage("Album Cover was not found on this server");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing, just dismiss the dialog.
                        dialog.dismiss();
                    }
                });

                try {
                    builder.show();
                } catch (Exception e) {
                    dialogFailed = true;
                }

            }
        });
    }

    private void fetchItunesCover() {
        // Both search methods delegate to GlobalApp.metadataFetcher, which is created in
        // fetchTrackInfo.
        GlobalApp.metadataFetcher.searchItunes();
    }

    private void fetchSpotifyCover() {
        GlobalApp.metadataFetcher.searchSpotify();
    }

    public void onCoverFetched(final String url) {
        // The url may arrive on a worker thread, so loading is posted to the UI thread. loadCover
        // then saves the image as coverFile, and the next save embeds it.
        Log.i("AudioTagActivity", "cover fetched url " + url);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadCover(Uri.parse(url), coverImage);
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These four keys must match the ones onCreate reads when restoring. The whole audio list
        // and GlobalApp.userToken are kept as well.
        outState.putParcelable("Audiomodel", audioModel);
        outState.putString("Usertoken", GlobalApp.userToken);
        outState.putInt("Position", position);
        outState.putParcelableArrayList("Audiodata", GlobalApp.audioList);
        Log.i("AudioTagActivity", "saved instance called");
        super.onSaveInstanceState(outState);

    }

    /**
     * Crops to a centre square and saves it as JPEG at quality 90 under Pictures/.AlbumArts. The
     * name is getAlbum() plus the current milliseconds, so each save makes a new file. coverFile
     * is set even if writing failed.
     */
    public Uri saveCoverImage(Bitmap bitmap) {
        Log.i("AudioTagActivity", "get image uri");
        // The bitmap is cropped to a square before scaling, so scaling to longSide × longSide
        // keeps its aspect.
        Bitmap toStorage = cropToSquare(bitmap);

        // Both target sides are longSide, so the result stays square.
        if (toStorage.getWidth() > GlobalApp.shortSide || toStorage.getHeight() > GlobalApp.longSide) {
            toStorage = scaleBitmap(toStorage, GlobalApp.longSide, GlobalApp.longSide);
        }

        File file = null;
        FileOutputStream fOut;
        try {
            File albumArtDir = new File(Environment.getExternalStorageDirectory() + "/Pictures/.AlbumArts");

            if (!albumArtDir.exists()) {
                albumArtDir.mkdirs();
            }

            // With an empty album the name is just the milliseconds, e.g. "" + 123456 gives
            // "123456.jpg"; an album "Blue" gives "Blue123456.jpg".
            file = new File(albumArtDir, audioModel.getAlbum() + System.currentTimeMillis() + ".jpg");
            file.createNewFile();
            fOut = new FileOutputStream(file);
            toStorage.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.flush();
            fOut.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // file names a path before any write happens. saveTags checks exists() before embedding
        // it, and onBackPressed checks it before refreshing home.
        coverFile = file;
        return Uri.fromFile(coverFile);
    }

    @Override
    public Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        // output starts as the input, so when createBitmap throws, the unscaled bitmap is
        // returned.
        Bitmap output = bitmap;
        int width = bitmap.getWidth();

        int height = bitmap.getHeight();

        try {
            // setConfig is tried only on KitKat+. A failure is printed, and scaling goes on with
            // the bitmap's existing config.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                bitmap.setConfig(Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Separate factors allow any aspect, e.g. 1200 × 800 to 1920 × 1920 gives 1.6 and 2.4.
        // saveCoverImage passes equal sides for a square input, so its output stays square.
        float scaleWidth = ((float) wantedWidth) / width;
        float scaleHeight = ((float) wantedHeight) / height;

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        try {
            output = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        } catch (Exception e) {
        }
        return output;
    }

    public void animateFlip(final ImageView view, final int res, float from, float to) {

        // The spin turns the view around its Y axis from 'from' to 'to' degrees over 500 ms.
        ObjectAnimator spin = ObjectAnimator.ofFloat(view, "rotationY",
                from, to);

        spin.setDuration(500);
        spin.setRepeatCount(0);
        spin.setInterpolator(new AccelerateDecelerateInterpolator());

        // shrink1 and shrink2 take the first 250 ms of the spin, and the image is swapped when
        // shrink1 ends. With this symmetric interpolator the spin is half done at that point, e.g.
        // 90° for 0→180, so the new icon appears while the view is edge-on.
        ObjectAnimator shrink1 = ObjectAnimator.ofFloat(view, "scaleX", 0.8f);
        shrink1.setDuration(250);
        shrink1.setRepeatCount(0);
        shrink1.setInterpolator(new AccelerateDecelerateInterpolator());
        shrink1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setImageResource(res);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        ObjectAnimator shrink2 = ObjectAnimator.ofFloat(view, "scaleY", 0.8f);
        shrink2.setDuration(250);
        shrink2.setRepeatCount(0);
        shrink2.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator expand1 = ObjectAnimator.ofFloat(view, "scaleX", 1f);
        expand1.setDuration(250);
        expand1.setRepeatCount(0);
        expand1.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator expand2 = ObjectAnimator.ofFloat(view, "scaleY", 1f);
        expand2.setDuration(250);
        expand2.setRepeatCount(0);
        expand2.setInterpolator(new AccelerateDecelerateInterpolator());


        AnimatorSet animatorSet = new AnimatorSet();
        // spin, shrink1 and shrink2 start together. expand1 and expand2 both start when shrink1
        // ends and bring the view back to full size over the last 250 ms.
        animatorSet.play(spin).with(shrink2).with(shrink1);
        animatorSet.play(shrink1).before(expand1).before(expand2);
        animatorSet.start();


    }

    /**
     * Each form field is filled from the model getter of the same meaning (getAlbum the album field,
     * getArtist the artist field, getYear, getDiscNumber, getTrackNumber). saveEditsToModel and
     * resetFields use the same pairs, so change all three together.
     */
    public void loadFieldsFromModel() {

        if (audioModel.getTitle() != null) {
            trackNameField.setText(audioModel.getTitle());
        }
        if (audioModel.getAlbum() != null && !audioModel.getAlbum().equalsIgnoreCase("<unknown>")) {
            albumNameField.setText(audioModel.getAlbum());
        } else {
            albumNameField.setText("");
        }
        if (audioModel.getArtist() != null && !audioModel.getArtist().equalsIgnoreCase("<unknown>")) {
            artistNameField.setText(audioModel.getArtist());
        } else {
            artistNameField.setText("");
        }
        if (audioModel.getComposer() != null) {
            composerField.setText(audioModel.getComposer());
        } else {
            composerField.setText("");
        }
        // A missing year or "0" shows as an empty field, which saveTags does not write.
        if (audioModel.getYear() != null && !audioModel.getYear().equals("0")) {
            yearField.setText(audioModel.getYear());
        } else {
            yearField.setText("");
        }
        if (audioModel.getDiscNumber() != null) {
            discField.setText(audioModel.getDiscNumber());
        }
        if (audioModel.getTrackNumber() != null) {
            trackField.setText(audioModel.getTrackNumber());
        }

        // An empty or "0" track or disc number shows as "1", which saveTags writes unless the user
        // edits it.
        if (trackField.getText().toString().equals("0") || trackField.getText().toString().equals("")) {
            trackField.setText("1");
        }
        if (discField.getText().toString().equals("0") || discField.getText().toString().equals("")) {
            discField.setText("1");
        }

    }

    /**
     * Called on the UI thread after the tag-reading thread stores albumArtist, recordLabel and
     * genre; a null value becomes an empty field.
     */
    public void loadExtraFields() {

        if (albumArtist != null) {
            albumArtistField.setText(albumArtist);
        } else {
            albumArtistField.setText("");
        }

        if (recordLabel != null) {
            recordLabelField.setText(recordLabel);
        } else {
            recordLabelField.setText("");
        }
        if (genre != null) {
            genreField.setText(genre);
        } else {
            genreField.setText("");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the retry, so a second failure sets it again and waits for
        // the next resume.
        if (dialogFailed) {
            dialogFailed = false;
            showCoverNotFound();
        }
    }

    /**
     * Whole-file copy through channels; an existing destination is overwritten. Both streams are
     * closed whether or not the transfer returns normally.
     */
    public void copyFile(File sourceFile, File destFile) throws IOException {

        // The input stream is opened before the try: if the output cannot be created, finally
        // still closes the input, and if the input cannot be opened, nothing is left open.
        FileInputStream fis = new FileInputStream(sourceFile);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destFile);
            FileChannel src = fis.getChannel();
            FileChannel dest = fos.getChannel();
            src.transferTo(0, src.size(), dest);
        } finally {
            fis.close();
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Takes ownership of fos: it is closed here and sourceFile is deleted afterwards, so the
     * source is gone after a successful copy. If an IOException is thrown, both streams are
     * still closed, but the source is kept.
     */
    public void copyFileToStream(File sourceFile, FileOutputStream fos) throws IOException {

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(sourceFile);
            FileChannel src = fis.getChannel();
            FileChannel dest = fos.getChannel();
            src.transferTo(0, src.size(), dest);
        } finally {
            if (fis != null) {
                fis.close();
            }
            fos.close();
        }
        sourceFile.delete();

    }

    private Bitmap cropToSquare(Bitmap bitmap) {

        Bitmap bmp = bitmap;
        // Landscape or square input keeps a centred height × height square, e.g. 1200 × 800 starts
        // at x = 600 − 400 = 200 and keeps 800 × 800. Portrait input keeps width × width, e.g. 600
        // × 900 starts at y = 450 − 300 = 150. A square input gets offset 0 and is kept whole.
        if (bmp.getWidth() >= bmp.getHeight()) {

            bmp = Bitmap.createBitmap(
                    bitmap,
                    bmp.getWidth() / 2 - bmp.getHeight() / 2,
                    0,
                    bmp.getHeight(),
                    bmp.getHeight()
            );

        } else {
            bmp = Bitmap.createBitmap(
                    bitmap,
                    0,
                    bmp.getHeight() / 2 - bmp.getWidth() / 2,
                    bmp.getWidth(),
                    bmp.getWidth()
            );
        }
        return bmp;
    }


    /**
     * Handles one cover choice off the UI thread. A source not yet fetched first blocks on its
     * model's monitor, and any case marked as failed ends in showCoverNotFound.
     */
    public class CoverFetchThread extends Thread {

        /**
         * Holds the type from handleCoverChoice: "mxm", "gnt" or "spy". Any other value runs
         * through run() without doing anything.
         */
        String coverSource;
        boolean coverFailed = false;

        public CoverFetchThread(String type) {
            this.coverSource = type;
        }

        @Override
        public void run() {
            // "mxm" and "spy" both depend on the mxm lookup. If it succeeded the search starts at
            // once; if it failed the cover counts as not found; otherwise the thread waits on
            // GlobalApp.lyricsModel until notified or interrupted.
            if (coverSource.equalsIgnoreCase("mxm")) {
                if (GlobalApp.mxmFetched && !GlobalApp.mxmFailed) {
                    //do ops
                    fetchItunesCover();
                } else if (GlobalApp.mxmFailed) {
                    //mxm not found
                    Log.i("AudioTagActivity", "mxm cover art not found");
                    coverFailed = true;
                } else {
                    //wait and do ops
                    synchronized (GlobalApp.lyricsModel) {
                        try {
                            GlobalApp.lyricsModel.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    //do ops
                    fetchItunesCover();
                }
            } else if (coverSource.equalsIgnoreCase("gnt")) {
                // "gnt" makes no new request: the cover url comes from gracenoteModel and goes
                // straight to onCoverFetched, and an empty url counts as not found.
                if (GlobalApp.gntFetched && !GlobalApp.gntFailed) {
                    //do ops
                    if (!GlobalApp.gracenoteModel.getCoverArtUrl().equals("")) {
                        onCoverFetched(GlobalApp.gracenoteModel.getCoverArtUrl());
                    } else {
                        //gn not found
                        Log.i("AudioTagActivity", "gnt cover art not found");
                        coverFailed = true;
                    }
                } else if (GlobalApp.gntFailed) {
                    //gn not found
                    Log.i("AudioTagActivity", "gnt cover art not found");
                    coverFailed = true;
                } else {
                    //wait and do ops
                    synchronized (GlobalApp.gracenoteModel) {
                        try {
                            GlobalApp.gracenoteModel.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    //do ops
                    if (GlobalApp.gracenoteModel.getCoverArtUrl() != null && !GlobalApp.gracenoteModel.getCoverArtUrl().equals("")) {
                        onCoverFetched(GlobalApp.gracenoteModel.getCoverArtUrl());
                    } else {
                        //gn not found
                        Log.i("AudioTagActivity", "gnt cover art not found");
                        coverFailed = true;
                    }
                }


            } else if (coverSource.equalsIgnoreCase("spy")) {
                Log.i("AudioTagActivity", "spy loading");
                if (GlobalApp.mxmFetched && !GlobalApp.mxmFailed) {
                    //do ops
                    fetchSpotifyCover();
                } else if (GlobalApp.mxmFailed) {
                    //mxm not found
                    Log.i("AudioTagActivity", "spy cover not found");
                    coverFailed = true;
                } else {
                    //wait and do ops
                    synchronized (GlobalApp.lyricsModel) {
                        try {

                            GlobalApp.lyricsModel.wait();

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    //do ops
                    Log.i("AudioTagActivity", "fetch cover spy");
                    fetchSpotifyCover();
                }
            }

            // Only the cases above set coverFailed; a search that was started reports nothing
            // here.
            if (coverFailed) {
                showCoverNotFound();
            }

        }
    }

    /**
     * Waits for the mxm lookup and then starts GntWaitThread, so metadata is applied only after
     * both sources have been waited for.
     */
    public class MxmWaitThread extends Thread {
        @Override
        public void run() {
            // Waits on the monitor of the model object current at this moment. fetchTrackInfo
            // replaces these objects, so only a notify on this same instance wakes the thread. A
            // source already fetched has sent its notify, so it is not waited for.
            synchronized (GlobalApp.lyricsModel) {
                try {
                    if (!GlobalApp.mxmFetched)
                        GlobalApp.lyricsModel.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.i("AudioTagActivity", "waiting done by mxm do ops on mxm");
            new GntWaitThread().start();
        }
    }

    public class GntWaitThread extends Thread {
        @Override
        public void run() {
            // Same pattern for gnt: the wait is skipped when the result is already fetched,
            // otherwise the thread waits on the current gracenoteModel. applyFetchedMetadata is
            // then posted to the UI thread because it changes views.
            synchronized (GlobalApp.gracenoteModel) {
                try {
                    if (!GlobalApp.gntFetched)
                        GlobalApp.gracenoteModel.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }//do ops on gnt and end thread
            Log.i("AudioTagActivity", "waiting done by gnt do ops on gnt");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyFetchedMetadata();
                }
            });
        }
    }

}
