/*
 * Drives track playback through static methods and shared GlobalApp state. playTrack, on a
 * background thread, picks the track for lastPlayedIndex, refreshes the player screen, waits out
 * any pending prepare and calls reloadPlayer. reloadPlayer goes to resetPlayer, which tears the
 * player down, gives it the track's file and hands it to prepareAndPlay. prepareAndPlay registers
 * a prepared listener and posts prepare to an activity's UI thread. Once prepared, the listener
 * refreshes both screens, starts playback after 500 ms and runs onTrackCompleted, which may begin
 * a track lookup. preparePending keeps prepares from overlapping, and isTrackReady stays false
 * from playTrack until the listener's delayed thread sets it.
 */
package com.calvenor.soundifya.playback;

import android.content.Context;
import android.net.Uri;

import com.h6ah4i.android.media.IBasicMediaPlayer;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.activity.PlayerActivity;

import java.io.File;
import java.io.IOException;

public class PlaybackController {


    /**
     * Does nothing when lastPlayedIndex (a negative one counting as 0) is at or past the end of
     * playlistIndices; otherwise the work runs on a new background thread.
     */
    public static void playTrack(final Context context, final PlayerActivity activity){
        GlobalApp.isTrackReady = false;
        if (Math.max(GlobalApp.lastPlayedIndex, 0)<GlobalApp.playlistIndices.size()) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // With clearArt set, any metadataFetcher and recognizer work is cancelled
                    // before the track switches.
                    if (GlobalApp.clearArt) {
                        if (GlobalApp.metadataFetcher!=null)
                            GlobalApp.metadataFetcher.cancel();
                        if (GlobalApp.recognizer!=null)
                            GlobalApp.recognizer.cancel();
                    }


                    // trackInfoList is emptied for every new track, before currentTrack changes.
                    GlobalApp.trackInfoList.clear();


                    // Both branches map the playlist position through playlistIndices into
                    // audioList. With playlistIndices [4, 1, 7] and lastPlayedIndex 2, the track
                    // is audioList.get(7); a value of 0 or below is stored back as 0.
                    if (GlobalApp.lastPlayedIndex > 0) {
                        int last_audio_index = GlobalApp.playlistIndices.get(GlobalApp.lastPlayedIndex);
                        GlobalApp.currentTrack = GlobalApp.audioList.get(last_audio_index);
                    } else {
                        GlobalApp.lastPlayedIndex = 0;
                        int last_audio_index = GlobalApp.playlistIndices.get(GlobalApp.lastPlayedIndex);
                        GlobalApp.currentTrack = GlobalApp.audioList.get(last_audio_index);
                    }

                    if (activity != null) {
                        // This code runs on a background thread, so screen updates are posted to
                        // the UI thread. The cover is loaded only when coverPath is empty.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.showSelectedTrack();
                                if (activity.coverPath.equalsIgnoreCase("")) {
                                    activity.loadCover();
                                }


                            }
                        });

                    }


                    // currentTrackPath is updated before the reload so that it matches
                    // currentTrack.
                    GlobalApp.currentTrackPath = GlobalApp.currentTrack.getDataPath();
                    // preparePending works as a busy flag. prepareAndPlay sets it before prepare and
                    // the prepared callback clears it, so this thread polls once a second until it
                    // clears.
                    if (!GlobalApp.preparePending) {
                        reloadPlayer(context, activity);
                    } else {
                        // The loop sleeps in one-second steps; an interrupt is only printed, and
                        // the wait goes on.
                        while (GlobalApp.preparePending) {

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        reloadPlayer(context, activity);
                    }
                }
            }).start();
        }
    }

    public static void prepareAndPlay(final Context context, final PlayerActivity activity) {
        // Each call registers a new listener bound to this call's context and activity.
        GlobalApp.mediaPlayerManager.setOnPreparedListener(new IBasicMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IBasicMediaPlayer mp) {


                        // The flag is cleared first so that a playTrack or prepareAndPlay polling
                        // it can go on.
                        GlobalApp.preparePending = false;
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.refreshPlayState();
                                    activity.refreshTrackInfo();
                                    activity.refreshProgress();
                                   if (activity.trackView != null) {
                                       activity.trackView.update();
                                    }
                                }
                            });
                        }
                        if (GlobalApp.homeActivity != null) {
                            GlobalApp.homeActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (GlobalApp.homeActivity.trackChangerAdapter != null) {
                                        GlobalApp.homeActivity.trackChangerAdapter.refresh();
                                    }
                                }
                            });
                        }


                        // Playback starts on its own thread after 500 ms, so the callback itself
                        // never sleeps.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                        GlobalApp.mediaPlayerManager.start();


                            }
                        }).start();


                        // isTrackReady goes back to true only after a 500 ms delay; playTrack sets
                        // it false at the start.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // onTrackCompleted runs before the 500 ms sleep and can itself
                                // block for a second. isTrackReady and paging may therefore wait
                                // about 1.5 s after prepare.
                                onTrackCompleted(context, activity);
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                GlobalApp.isTrackReady = true;
                                if (activity!=null){
                                    activity.onPlaybackStarted();
                                }
                                if (GlobalApp.homeActivity!=null) {
                                    GlobalApp.homeActivity.enablePaging();
                                }

                            }
                        }).start();
                    }

        });


        try {
            // The flag is claimed before prepare is posted. When it is already set, the else
            // branch waits for the listener to clear it and then claims it.
            if (!GlobalApp.preparePending) {
                GlobalApp.preparePending = true;

                // prepare is posted to playerActivity if it exists, else to homeActivity. With
                // neither, no prepare is requested and preparePending stays true.
                if (GlobalApp.playerActivity != null) {
                    GlobalApp.playerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            GlobalApp.mediaPlayerManager.prepare();

                        }
                    });
                } else if (GlobalApp.homeActivity != null) {
                    GlobalApp.homeActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            GlobalApp.mediaPlayerManager.prepare();

                        }
                    });
                }

            } else {
                while (GlobalApp.preparePending) {

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }


                GlobalApp.preparePending = true;


                if (GlobalApp.playerActivity != null) {
                    GlobalApp.playerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            GlobalApp.mediaPlayerManager.prepare();

                        }
                    });
                } else if (GlobalApp.homeActivity != null) {
                    GlobalApp.homeActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            GlobalApp.mediaPlayerManager.prepare();

                        }
                    });
                }
            }
        } catch (IllegalStateException ex) {
            // After an illegal player state, resetPlayer rebuilds the player from scratch after
            // 3.5 s.
            System.err.println("illegal state pp repairing");
            try {
                Thread.sleep(3500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            resetPlayer(context, activity);
        }

    }

    /**
     * skipLookup suppresses exactly one call and is then reset.
     */
    public static void onTrackCompleted(final Context context, final PlayerActivity activity) {

        // skipLookup is read from GlobalApp.playerActivity, not from the activity argument.
        if (GlobalApp.playerActivity != null && GlobalApp.playerActivity.skipLookup) {
            GlobalApp.playerActivity.skipLookup = false;

        } else {
            GlobalApp.isDownloading = false;
            // isDownloading has just been cleared. For a path stored in preferences, or with
            // clearArt set, the lookup starts at once, but only if an activity was passed.
            if ((GlobalApp.preferences.contains(GlobalApp.currentTrack.getDataPath()))) {
                if (activity != null) {
                    PlayerActivity.startTrackLookup(context, activity);
                }
            } else if (activity != null && GlobalApp.clearArt) {
                PlayerActivity.startTrackLookup(context, activity);
            } else {
                // Otherwise the lookup waits one second and runs only if lastPlayedIndex is
                // unchanged, so moving quickly past tracks starts none. With pos 3 and a jump to 4
                // inside that second, nothing is looked up.
                final int pos = GlobalApp.lastPlayedIndex;

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (GlobalApp.lastPlayedIndex == pos) {
                    System.out.println(GlobalApp.currentTrack.getTitle() + " selected");
                    if (activity != null) {
                        PlayerActivity.startTrackLookup(context, activity);
                    }
                }
            }
        }

    }
    /**
     * Stops, releases and resets the player, then loads currentTrack. An illegal player state retries
     * after 500 ms; a file that can't be opened is not retried, and the player is left free for the
     * next track.
     */
    public static void resetPlayer(final Context context, final PlayerActivity activity) {
        // preparePending stays true while the player is torn down. It is cleared before
        // prepareAndPlay is called, because prepareAndPlay's waiting branch would otherwise loop
        // until something else cleared it.
        GlobalApp.preparePending=true;
        if (GlobalApp.mediaPlayerManager.getPlayer().isPlaying()) {
            GlobalApp.mediaPlayerManager.getPlayer().stop();
        }
        GlobalApp.mediaPlayerManager.getPlayer().release();
        GlobalApp.mediaPlayerManager.reset();
try{
        // The source is a file URI built from the track's data path.
        GlobalApp.mediaPlayerManager.setDataSource(context, Uri.fromFile(new File(GlobalApp.currentTrack.getDataPath())));
        GlobalApp.preparePending = false;
        prepareAndPlay(context, activity);}catch (IOException ex){
    GlobalApp.preparePending = false;
}catch (IllegalStateException ex){
    System.err.println("illegal state ds repairing");
    try {
        Thread.sleep(500);
    } catch (InterruptedException e) {
        e.printStackTrace();
    }
    resetPlayer(context,activity);
}

    }


    public static void reloadPlayer(Context context, PlayerActivity activity) {
        resetPlayer(context,activity);
    }



}
