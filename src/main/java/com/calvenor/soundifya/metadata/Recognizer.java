/*
 * Identifies songs with GNSDK and copies the metadata it finds into the shared
 * GlobalApp.gracenoteModel. It works either by fingerprinting an audio file on disk or, when
 * constructed in streaming mode, by listening to the microphone. The constructor sets up the SDK
 * manager, user and local lookup and stores itself in the static instance, which the static nested
 * threads and retry() use to reach it. startRecognition starts a FileLookupThread that queues one
 * file; FileEvents callbacks fingerprint it and hand album results to an AlbumResultThread, which
 * fills the model. Found and not-found outcomes set GlobalApp's fetched/failed flags and notify
 * waiters on the model, while failed sends set retryPending for retry().
 */
package com.calvenor.soundifya.metadata;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gracenote.gnsdk.GnAlbum;
import com.gracenote.gnsdk.GnAlbumIterator;
import com.gracenote.gnsdk.GnAudioFile;
import com.gracenote.gnsdk.GnDataLevel;
import com.gracenote.gnsdk.GnError;
import com.gracenote.gnsdk.GnException;
import com.gracenote.gnsdk.GnExternalId;
import com.gracenote.gnsdk.GnImageSize;
import com.gracenote.gnsdk.GnLicenseInputMode;
import com.gracenote.gnsdk.GnList;
import com.gracenote.gnsdk.GnLocale;
import com.gracenote.gnsdk.GnLookupData;
import com.gracenote.gnsdk.GnLookupLocalStream;
import com.gracenote.gnsdk.GnManager;
import com.gracenote.gnsdk.GnMic;
import com.gracenote.gnsdk.GnMusicIdFile;
import com.gracenote.gnsdk.GnMusicIdFileCallbackStatus;
import com.gracenote.gnsdk.GnMusicIdFileInfo;
import com.gracenote.gnsdk.GnMusicIdFileResponseType;
import com.gracenote.gnsdk.GnMusicIdStream;
import com.gracenote.gnsdk.GnMusicIdStreamIdentifyingStatus;
import com.gracenote.gnsdk.GnMusicIdStreamPreset;
import com.gracenote.gnsdk.GnMusicIdStreamProcessingStatus;
import com.gracenote.gnsdk.GnResponseAlbums;
import com.gracenote.gnsdk.GnResponseDataMatches;
import com.gracenote.gnsdk.GnStatus;
import com.gracenote.gnsdk.GnStorageSqlite;
import com.gracenote.gnsdk.GnUser;
import com.gracenote.gnsdk.GnUserStore;
import com.gracenote.gnsdk.IGnAudioSource;
import com.gracenote.gnsdk.IGnCancellable;
import com.gracenote.gnsdk.IGnMusicIdFileEvents;
import com.gracenote.gnsdk.IGnMusicIdStreamEvents;
import com.gracenote.gnsdk.IGnSystemEvents;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.model.AudioModel;
import com.calvenor.soundifya.model.GntModel;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;

/**
 * Only one recognizer is reachable from the static side at a time: each construction replaces
 * instance, so retry() and the worker threads act on the most recently built object.
 */
public class Recognizer {

    /**
     * Microphone identification stream, created only when the constructor is called with streaming
     * set; null otherwise, which cancel() checks.
     */
    private GnMusicIdStream stream;
    /**
     * Wrapper around the microphone that the stream reads PCM from once StreamStarter calls
     * audioProcessStart.
     */
    private IGnAudioSource audioSource;
    /**
     * Set first in the constructor; the static AlbumResultThread and FileLookupThread read user,
     * musicIdFile and trackIndex through it.
     */
    static Recognizer instance = null;
    private GnManager manager;
    private GnUser user;
    /**
     * Replaced on every FileLookupThread run and kept here so cancel() can cancel the lookup in
     * flight.
     */
    GnMusicIdFile musicIdFile;
    /**
     * Shared across instances; set when a file lookup cannot be sent or completes with a
     * non-cancel error, cleared only by cancel().
     */
    static boolean retryPending = false;
    /**
     * Remembered with audioModel so retry() can repeat the last request and AlbumResultThread can
     * pass the index to the player.
     */
    int trackIndex;
    AudioModel audioModel;
    Context context;
    Activity activity;
    /**
     * Once cancel() sets this, the file callbacks and LookupTimeout of this instance skip all
     * work, so late results cannot overwrite the model.
     */
    Boolean cancelled = false;
    /**
     * Kept so cancel() can ask a running worker to stop; each new request or result replaces the
     * reference.
     */
    FileLookupThread lookupThread;
    AlbumResultThread albumThread;

    /* Recognizer(Context context, Activity activity, boolean streaming)
       context   A valid Context for the current platform
       activity  Activity used to post work on the UI thread
       streaming Whether to start streaming after initialization
    */
    public Recognizer(Context context, Activity activity, boolean streaming) throws GnException {
        // Initialize all GNSDK needed to start audio fingerprinting and metadata lookup
        Recognizer.instance = this;
        this.context = context;
        this.activity = activity;

        // Set when the native library fails to load. It then stays true, so later
        // constructors skip SDK setup and startRecognition takes its fallback path.
        if (GlobalApp.recognizerUnavailable == false) {
            // SDK setup runs only while the native library has not already failed; the
            // UnsatisfiedLinkError catch below flips this flag.
            try {
                if ("YOUR_CLIENT_ID" != null && "YOUR_CLIENT_TAG" != null) {
                    String license = null;
                    if ("YOUR_LICENSE" != null && "YOUR_LICENSE".length() != 0) {
                        license = "YOUR_LICENSE";
                        if ("YOUR_LICENSE" == null) {
                            Log.i("SongMetaFYA", "License file not found: " + license);
                            return;
                        }
                    } else {
                        Log.i("SongMetaFYA", "License filename not set");
                    }

                    // The license text is passed directly in string input mode; if the length
                    // check above fails, license stays null and the manager is still created.
                    manager = new GnManager(context, license, GnLicenseInputMode.kLicenseInputModeString);
                    // Create and set an event handler for system events
                    manager.systemEventHandler(new SystemEvents());

                    // Create the user
                    user = new GnUser(new GnUserStore(context),
                            "YOUR_CLIENT_ID",
                            "YOUR_CLIENT_TAG",
                            "4.3.B.2.4");

                    Log.i("SongMetaFYA", "gracenote user created");

                    // SQLite storage is enabled before local stream lookup, which relies on a
                    // local store to query.
                    GnStorageSqlite.enable();

                    // Enable the local database lookup
                    GnLookupLocalStream.enable();


                    // Without streaming, no GntModel is created here, so GlobalApp.gracenoteModel
                    // must already be set elsewhere before file results or the fallback path
                    // synchronize on it.
                    if (streaming) {
                        // Instantiate an audio source that streams audio from the microphone to GNSDK for fingerprinting
                        GlobalApp.gracenoteModel = new GntModel();
                        // The GnMic is wrapped so its sample size and channel count are captured
                        // once sourceInit succeeds.
                        audioSource = new MicAudioSource(new GnMic());

                        // Create a GnMusicIdStream object, providing the user, the microphone preset and the stream events object
                        stream = new GnMusicIdStream(user, GnMusicIdStreamPreset.kPresetMicrophone, new StreamEvents());

                        // Specify the type of data to return
                        stream.options().lookupData(GnLookupData.kLookupDataContent, true);
                        stream.options().lookupData(GnLookupData.kLookupDataSonicData, true);
                        // resultSingle asks the stream to report one best match, which
                        // AlbumResultThread then reads as the first album.
                        stream.options().resultSingle(true);

                        // Processing starts on a separate thread so the constructor returns
                        // without waiting on audioProcessStart.
                        new Thread(new StreamStarter()).start();
                    }

                } else {
                    Log.i("SongMetaFYA", "Please set Client ID and Client Tag");
                }
            } catch (UnsatisfiedLinkError e) {
                GlobalApp.recognizerUnavailable = true;
            }
        }
    }

    /**
     * Repeats the last request with the stored model and track index; it does nothing unless a
     * failed send or completion set retryPending, and those paths run only after a constructor has
     * assigned instance.
     */
    public static void retry() {
        if (retryPending) {
            instance.startRecognition(instance.audioModel, instance.trackIndex);
        }
    }

    /**
     * On the normal path the lookup runs on a new FileLookupThread, so this returns at once and
     * results arrive through FileEvents.
     */
    public void startRecognition(AudioModel audioModel, int trackIndex) {
        if (GlobalApp.recognizerUnavailable == false) {
            this.trackIndex = trackIndex;
            this.audioModel = audioModel;
            lookupThread = new FileLookupThread(audioModel);
            lookupThread.start();
        } else {
            // Fallback when the SDK could not load: after a 1500 ms delay on the main looper it
            // reports a failed fetch, so waiters on the model still wake instead of blocking
            // forever.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            GlobalApp.gntFetched = true;
                            GlobalApp.gntFailed = true;
                            // notify() must be called while holding the model's monitor, or Java
                            // throws IllegalMonitorStateException; GlobalApp.gracenoteModel must
                            // be non-null here.
                            synchronized (GlobalApp.gracenoteModel) {
                                GlobalApp.gracenoteModel.notify();
                            }
                        }
                    }, 1500);
                }
            });
        }
    }

    /**
     * Clears retryPending first so no repeat is sent after a cancel, then cancels any SDK work
     * before marking this instance cancelled.
     */
    public void cancel() {
        retryPending = false;
        try {
            // If a file lookup is in progress, cancel it
            if (musicIdFile != null)
                musicIdFile.cancel();

            // identifyCancel stops a pending identification and audioProcessStop halts microphone
            // processing; both run only in streaming mode.
            if (stream != null) {
                // If the stream is in progress, cancel it
                stream.identifyCancel();
                stream.audioProcessStop();
            }

        } catch (GnException e) {
            e.printStackTrace();
        }
        // Set after the SDK cancel calls and even if they threw, because the GnException is caught
        // above.
        cancelled = true;

        // Only threads still alive are asked to stop; requestStop clears their loop flag but does
        // not interrupt an SDK call already under way.
        if (lookupThread != null && lookupThread.isAlive()) lookupThread.requestStop();
        if (albumThread != null && albumThread.isAlive()) albumThread.requestStop();
    }

    /*
       Events delegate class

       Implements IGnMusicIdStreamEvents for receiving streaming music identification callbacks.
    */
    private class StreamEvents implements IGnMusicIdStreamEvents {
        HashMap<String, String> statusMessages = new HashMap<String, String>();

        /**
         * Keys are the enum names from toString(), and both query-start statuses map to the same
         * text.
         */
        public StreamEvents() {
            // Create map of status message to user displayable string
            statusMessages.put(GnMusicIdStreamIdentifyingStatus.kStatusIdentifyingStarted.toString(), "Identification started");
            statusMessages.put(GnMusicIdStreamIdentifyingStatus.kStatusIdentifyingFpGenerated.toString(), "Fingerprinting complete");
            statusMessages.put(GnMusicIdStreamIdentifyingStatus.kStatusIdentifyingLocalQueryStarted.toString(), "Lookup started");
            statusMessages.put(GnMusicIdStreamIdentifyingStatus.kStatusIdentifyingOnlineQueryStarted.toString(), "Lookup started");
        }

        /*
        Status event during fingerprinting/identification.
         */
        @Override
        public void statusEvent(GnStatus status, long percentComplete, long bytesTotalReceived, long bytesTotalSent, IGnCancellable canceller) {
            Log.i("SongMetaFYA", status.name() + " percent " + percentComplete);
        }

        /*
        Callback called when the audio processing state changes
        */
        @Override
        public void musicIdStreamProcessingStatusEvent(GnMusicIdStreamProcessingStatus status, IGnCancellable canceller) {
            // Every processing-status change starts another asynchronous album identification; its
            // result comes back through musicIdStreamAlbumResult.
            Log.i("SongMetaFYA", "processing " + status.name());

            try {
                // Start an asynchronous album identification of the stream
                stream.identifyAlbumAsync();
            } catch (GnException e) {
                e.printStackTrace();
            }
        }

        /*
        Callback called during various states of identification such as kStatusIdentifyingStarted and kStatusIdentifyingFpGenerated
        */
        @Override
        public void musicIdStreamIdentifyingStatusEvent(GnMusicIdStreamIdentifyingStatus status, IGnCancellable canceller) {
            Log.i("SongMetaFYA", "identifying " + status.name());
        }

        /*
        Result is available
        */
        @Override
        public void musicIdStreamAlbumResult(GnResponseAlbums albumResult, IGnCancellable canceller) {
            // Parsing moves to its own thread so the SDK callback returns quickly; unlike the file
            // path, this does not check cancelled.
            albumThread = new AlbumResultThread(albumResult);
            albumThread.start();
        }

        /*
        The stream identification completed with an error
        */
        @Override
        public void musicIdStreamIdentifyCompletedWithError(GnError error) {
            Log.i("SongMetaFYA", "error stream " + error.errorDescription());
        }
    }

    /*
       Handles system events of the manager object
    */
    public class SystemEvents implements IGnSystemEvents {

        /**
         * Locale and list updates are fetched with the user created in the constructor, so these
         * handlers depend on user being set before the SDK raises them.
         */
        @Override
        public void localeUpdateNeeded(GnLocale locale) {
            try {
                locale.update(user);
            } catch (GnException e) {
                Log.e("System Events", e.errorCode() + ", " + e.errorDescription() + ", " + e.errorModule());
            }
        }

        @Override
        public void listUpdateNeeded(GnList list) {
            try {
                list.update(user);
            } catch (GnException e) {
                Log.e("list update", e.errorCode() + ", " + e.errorDescription() + ", " + e.errorModule());
            }
        }

        /**
         * Memory warnings are received and ignored.
         */
        @Override
        public void systemMemoryWarning(long currentSize, long consumed) {
        }
    }

    /**
     * Runs audioProcessStart off the constructor's thread; errors are only logged, so a failed
     * start leaves the stream idle.
     */
    class StreamStarter implements Runnable {
        @Override
        public void run() {
            try {
                stream.audioProcessStart(audioSource);
            } catch (GnException e1) {
                Log.i("SongMetaFYA", e1.errorCode() + ", " + e1.errorDescription() + ", " + e1.errorModule());
            }
        }
    }

    /*
       Implements IGnAudioSource to provide audio PCM data from the microphone
     */
    class MicAudioSource implements IGnAudioSource {

        /**
         * Zero until sourceInit succeeds, so callers must initialize the source before reading the
         * format.
         */
        private int sampleSize;
        private int channels;
        private IGnAudioSource source;

        public MicAudioSource(IGnAudioSource source) {
            this.source = source;
        }

        @Override
        public long sourceInit() {
            // A missing inner source reports a nonzero result, which the SDK treats as a failed
            // init.
            if (source == null)
                return 1;   // error

            long ret = source.sourceInit();
            // A result of 0 means success; only then are the format values copied, so a failed
            // init leaves them at 0.
            if (ret == 0) {
                sampleSize = (int) source.sampleSizeInBits();
                channels = (int) source.numberOfChannels();
            }
            return ret;
        }

        @Override
        public long numberOfChannels() {
            return channels;
        }

        @Override
        public long sampleSizeInBits() {
            return sampleSize;
        }

        @Override
        public long samplesPerSecond() {
            // With no inner source this reports 0 samples per second and getData reports 0 bytes
            // read.
            return (source == null) ? 0 : source.samplesPerSecond();
        }

        @Override
        public long getData(ByteBuffer data, long maxSize) {
            return (source != null) ? source.getData(data, maxSize) : 0;
        }

        @Override
        public void sourceClose() {
            if (source != null) source.sourceClose();
        }
    }

    /**
     * Started after a successful file completion and gives the album thread one second to fill the
     * track title. If the title is still null and no failure was recorded, it marks the fetch as
     * failed and wakes waiters; for example, a completion with no album result ends as a failure
     * about 1 s later.
     */
    public class LookupTimeout extends Thread {
        public void run() {
            // Cancellation is checked only before the sleep, so a cancel during the second does
            // not stop the failure report.
            if (!cancelled) {
                try {
                    Thread.sleep(1000);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if ((GlobalApp.gracenoteModel.getTrackTitle() == null) && (GlobalApp.gntFailed == false)) {
                    Log.i("SongMetaFYA", "GnData Not Found with Sucess");
                    GlobalApp.gntFetched = true;
                    GlobalApp.gntFailed = true;
                    synchronized (GlobalApp.gracenoteModel) {
                        GlobalApp.gracenoteModel.notify();
                    }
                }
            }
        }
    }

    /**
     * Bound to the static instance when FileLookupThread creates it with instance.new, so its
     * callbacks read that object's cancelled flag and set its albumThread.
     */
    public class FileEvents implements IGnMusicIdFileEvents {
        String tag = "MusicIdFileEvents";
        HashMap<String, String> statusMessages = new HashMap<String, String>();

        public FileEvents() {
            // Create map of status message to user displayable string
            statusMessages.put("kMusicIdFileCallbackStatusProcessingBegin", "Begin processing file");
            statusMessages.put("kMusicIdFileCallbackStatusFileInfoQuery", "Querying file info");
            statusMessages.put("kMusicIdFileCallbackStatusProcessingComplete", "Identification complete");
        }

        /*
        Status of the file recognition request.
        */
        public void statusEvent(GnStatus status, long percentComplete, long bytesTotalSent, long bytesTotalReceived, IGnCancellable canceller) {
            Log.i("SongMetaFYA", String.format(Locale.ENGLISH, "%d%%", percentComplete));
        }

        /*
        Status update of a file info
        */
        public void musicIdFileStatusEvent(GnMusicIdFileInfo fileInfo, GnMusicIdFileCallbackStatus status, long currentInfo, long totalInfo, IGnCancellable canceller) {
        }

        /*
        Fingerprints the file from its audio when the file format is supported.
        */
        @Override
        public void gatherFingerprint(GnMusicIdFileInfo fileInfo, long currentFile, long totalFiles, IGnCancellable canceller) {
            if (!cancelled) {
                try {
                    // Unsupported formats are skipped without fingerprinting, and the SDK then
                    // matches on the text metadata set by FileLookupThread.
                    if (GnAudioFile.isFileFormatSupported(fileInfo.fileName())) {
                        fileInfo.fingerprintFromSource(
                                new GnAudioFile(
                                        new File(fileInfo.fileName())
                                )
                        );
                    }
                } catch (GnException e) {
                    // Error code 416 is not logged, but it is still treated as a failed fetch
                    // below like any other fingerprint error.
                    if (!GnError.isErrorEqual(e.errorCode(), 416L)) {
                        Log.e(tag, "error in fingerprinting file: " + e.errorAPI() + ", " + e.errorModule() + ", " + e.errorDescription());
                    }
                    // The waiter is woken and the flags are set even when only fingerprinting
                    // failed, ending this request as not found.
                    synchronized (GlobalApp.gracenoteModel) {
                        GlobalApp.gracenoteModel.notify();
                    }
                    GlobalApp.gntFetched = true;
                    GlobalApp.gntFailed = true;
                }
            }
        }

        /*
        Metadata gathering is not used.
        */
        @Override
        public void gatherMetadata(GnMusicIdFileInfo fileInfo, long currentFile, long totalFiles, IGnCancellable canceller) {
        }

        @Override
        public void musicIdFileAlbumResult(GnResponseAlbums albumResult, long currentFile, long totalFiles, IGnCancellable canceller) {
            // Results after a cancel are dropped, so the model is not updated for a request the
            // caller gave up on.
            if (!cancelled) {
                albumThread = new AlbumResultThread(albumResult);
                albumThread.start();
            }
        }

        @Override
        public void musicIdFileMatchResult(GnResponseDataMatches dataMatchResult, long currentFile, long totalFiles, IGnCancellable canceller) {
        }

        /*
        No match was found for the file
        */
        @Override
        public void musicIdFileResultNotFound(GnMusicIdFileInfo fileInfo, long currentFile, long totalFiles, IGnCancellable canceller) {
            // A no-match outcome sets fetched and failed together and wakes waiters; logging
            // errors are caught so they cannot skip this.
            if (!cancelled) {
                try {
                    Log.i("SongMetaFYA", "GnMusicIdFile no match found for " + fileInfo.identifier());
                } catch (GnException e) {
                    e.printStackTrace();
                }
                GlobalApp.gntFetched = true;
                GlobalApp.gntFailed = true;
                synchronized (GlobalApp.gracenoteModel) {
                    GlobalApp.gracenoteModel.notify();
                }
            }
        }

        @Override
        public void musicIdFileComplete(GnError error) {
            if (!cancelled) {
                // Error code 0 means the lookup finished; the result itself arrives separately, so
                // LookupTimeout is started to catch the case where no album result ever fills the
                // model.
                if (error.errorCode() == 0) {
                    // currentScreen must be non-null here, or equals() throws.
                    if (GlobalApp.playerActivity != null && GlobalApp.currentScreen.equals("player"))
                        GlobalApp.playerActivity.refreshTrackInfo();
                    Log.i("SongMetaFYA", "Success " + error.errorDescription());
                    new LookupTimeout().start();
                } else {
                    if (error.isCancelled()) {
                        Log.i("SongMetaFYA", "Cancelled");
                    } else {
                        Log.i("SongMetaFYA", error.errorDescription());
                    }
                    // An error other than a cancellation leaves the lookup for retry() to send
                    // again, as a failed send does, instead of restarting it at once.
                    if (!error.isCancelled()) Recognizer.retryPending = true;
                }
            }
        }
    }

    /*
    Thread for processing an album result
     */
    private static class AlbumResultThread extends Thread {
        /**
         * Written by run() and requestStop() from different threads without synchronization.
         */
        private boolean running = false;
        GnResponseAlbums albums;

        AlbumResultThread(GnResponseAlbums albums) {
            super();
            this.albums = albums;
        }

        /**
         * The loop body runs once per start, because running is cleared at the end of the first
         * pass.
         */
        public void run() {
            running = true;
            while (running) {
                try {
                    GnAlbumIterator albumIterator = albums.albums().getIterator();
                    // Only the first album in the response is used; an empty response leaves the
                    // model and flags untouched and notifies no one.
                    if (albumIterator.hasNext()) {
                        GnAlbum matchAlbum = albumIterator.next();
                        String gntTrackTitle = matchAlbum.trackMatched().title().display();
                        String gntAlbumTitle = matchAlbum.title().display();
                        String gntTrackArtist = matchAlbum.trackMatched().artist().name().display();
                        // Falls back to the album artist when the matched track has an empty
                        // artist name.
                        if (gntTrackArtist.isEmpty())
                            gntTrackArtist = matchAlbum.artist().name().display();
                        String gntAlbumArtist = matchAlbum.artist().name().display();
                        String gntArtistImage = matchAlbum.artist().contributor().image().asset(GnImageSize.kImageSizeMedium).url();
                        // A non-empty image URL gets a scheme prefix, while an empty one stays
                        // empty so later checks can see it is absent.
                        if (!gntArtistImage.equals(""))
                            gntArtistImage = "http://" + matchAlbum.artist().contributor().image().asset(GnImageSize.kImageSizeMedium).url();
                        String trackNumber = String.valueOf(matchAlbum.trackMatchNumber());
                        String matchScore = String.valueOf(matchAlbum.matchScore());
                        String discInSet = String.valueOf(matchAlbum.discInSet());
                        String label = matchAlbum.label();
                        String albumYear = matchAlbum.year();
                        // Takes the name of the first credit of the matched track as the composer.
                        String gntComposer = matchAlbum.trackMatched().credits().getIterator().__ref__().name().display();
                        // Joins the two genre levels with a slash, for example level 1 Rock and
                        // level 2 Alternative give Rock/Alternative; an empty level 2 leaves just
                        // Rock.
                        String gntGenre = (matchAlbum.genre(GnDataLevel.kDataLevel_2).equals("") ? matchAlbum.genre(GnDataLevel.kDataLevel_1) : matchAlbum.genre(GnDataLevel.kDataLevel_1) + "/" + matchAlbum.genre(GnDataLevel.kDataLevel_2));
                        // Only the first external id is checked, so a matching id listed later is
                        // not picked up and the album id stays empty.
                        GnExternalId firstExternalId = matchAlbum.externalIds().getIterator().__ref__();
                        String deezerAlbumId = "";
                        if (firstExternalId.source().equals("deezer-album-id")) {
                            deezerAlbumId = firstExternalId.value();
                        }
                        String gntAlbumImg = "";
                        // Cover art follows the same rule as the artist image: prefixed when
                        // present, empty string when absent.
                        if (!matchAlbum.coverArt().asset(GnImageSize.kImageSizeMedium).url().equals(""))
                            gntAlbumImg = "http://" + matchAlbum.coverArt().asset(GnImageSize.kImageSizeMedium).url();

                        GlobalApp.gracenoteModel.setTrackTitle(gntTrackTitle);
                        GlobalApp.gracenoteModel.setTrackArtist(gntTrackArtist);
                        GlobalApp.gracenoteModel.setAlbumTitle(gntAlbumTitle);
                        GlobalApp.gracenoteModel.setAlbumArtist(gntAlbumArtist);
                        GlobalApp.gracenoteModel.setArtistImageUrl(gntArtistImage);
                        GlobalApp.gracenoteModel.setTrackNumber(trackNumber);
                        GlobalApp.gracenoteModel.setMatchScore(matchScore);
                        GlobalApp.gracenoteModel.setDiscNumber(discInSet);
                        GlobalApp.gracenoteModel.setRecordLabel(label);
                        GlobalApp.gracenoteModel.setYear(albumYear);
                        GlobalApp.gracenoteModel.setComposer(gntComposer);
                        GlobalApp.gracenoteModel.setGenre(gntGenre);
                        GlobalApp.gracenoteModel.setDeezerAlbumId(deezerAlbumId);
                        GlobalApp.gracenoteModel.setCoverArtUrl(gntAlbumImg);
                        // The player is refreshed only when it is the current screen; with cover
                        // art it loads artwork for the stored track index, otherwise it just
                        // refreshes the text.
                        if (GlobalApp.playerActivity != null && GlobalApp.currentScreen.equals("player")) {
                            if (!gntAlbumImg.equalsIgnoreCase(""))
                                GlobalApp.playerActivity.updateArtwork("gnt", instance.trackIndex);
                            else GlobalApp.playerActivity.refreshTrackInfo();
                        }
                        // Unlike the not-found paths, this leaves gntFailed unchanged.
                        GlobalApp.gntFetched = true;
                        // The model is filled and gntFetched set before notify, so a woken waiter
                        // sees the complete result.
                        synchronized (GlobalApp.gracenoteModel) {
                            GlobalApp.gracenoteModel.notify();
                        }
                    }
                }
                catch (GnException e)
                {
                    e.printStackTrace();
                }
                running = false;
            }
            System.err.println("GNT update thread stopped");
        }

        /**
         * Only clears the flag; since run() already stops after one pass, this has effect only
         * before the loop checks it again.
         */
        public void requestStop() {
            this.running = false;
        }
    }

    /**
     * Builds and sends one file query each time it is started, using the user and FileEvents of
     * the static instance.
     */
    private static class FileLookupThread extends Thread {
        private boolean running = false;
        AudioModel audioModel;

        FileLookupThread(AudioModel audioModel) {
            super();
            this.audioModel = audioModel;
        }

        public void run(){
            running = true;
            while (running) {
                // A new GnMusicIdFile is made for every request and stored on instance, so
                // cancel() always targets the query that is current.
                try {
                    // Instantiate a new GnMusicIdFile object, providing the user object, and GnMusicIdFileEvents object
                    instance.musicIdFile = new GnMusicIdFile(instance.user, instance.new FileEvents());
                    // Specify the type of data to return
                    instance.musicIdFile.options().lookupData(GnLookupData.kLookupDataContent, true);
                    // The batch size caps how many queued files the SDK handles at once; only one
                    // file is queued here.
                    instance.musicIdFile.options().batchSize(10);
                    // Add the file to the MusicId-File query list
                    GnMusicIdFileInfo fileInfo = instance.musicIdFile.fileInfos().add(audioModel.getDisplayName());
                    // Set additional metadata for the file to improve matching accuracy
                    fileInfo.fileName(audioModel.getDataPath());
                    // Album title, artist and track title are passed only when non-null and
                    // non-empty, so missing tags do not clear SDK defaults.
                    String albumTitle = audioModel.getAlbum();
                    if ((albumTitle != null) && (!albumTitle.isEmpty())) fileInfo.albumTitle(albumTitle);
                    String artist = audioModel.getArtist();
                    if ((artist != null) && (!artist.isEmpty())) fileInfo.albumArtist(artist);
                    String trackTitle = audioModel.getTitle();
                    if ((trackTitle != null) && (!trackTitle.isEmpty())) fileInfo.trackTitle(trackTitle);
                    // Sends the query and asks for album responses, which arrive through
                    // musicIdFileAlbumResult or musicIdFileResultNotFound.
                    instance.musicIdFile.doLibraryId(GnMusicIdFileResponseType.kResponseAlbums);
                } catch (GnException e) {
                    // A failed send is left for retry() to repeat, rather than reported through
                    // the model flags.
                    Recognizer.retryPending = true;
                    e.printStackTrace();
                }
                // Clearing the flag here ends the loop after a single query, whether it was sent
                // or failed.
                running = false;
            }
            System.err.println("GNT thread stopped");
        }

        /**
         * Same single-pass rule as the album thread: a stop request does not abort a query already
         * being sent.
         */
        public void requestStop() {
            this.running = false;
        }
    }
}
