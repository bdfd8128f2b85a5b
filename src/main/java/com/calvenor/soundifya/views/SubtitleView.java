/*
 * Shows time-synced lyrics for the playing track in a TextView that drives itself as a Runnable.
 * Entries in GlobalApp.trackInfoList carry a start time string, parsed as a long and compared with
 * the player's position, plus text. Attaching to a window posts the view after 200 ms. run starts
 * a thread for updateSubtitle, which finds the next entry and shows the line already started here
 * and the upcoming one through the host activity. It then re-posts itself for when that entry
 * begins. seekSubtitle updates once for a given position without scheduling; resumeSubtitle,
 * stopSubtitle and detaching restart or cancel the loop.
 */
package com.calvenor.soundifya.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.player.PlayerManager;

public class SubtitleView extends TextView implements Runnable {


    /**
     * Set through setPlayer; while it is null, updateSubtitle shows nothing and schedules no
     * further tick.
     */
    private PlayerManager player;
    Thread subtitleThread;
    Context context;
    /**
     * Each constructor casts the context, so the view only works inside a PlayerActivity; any
     * other host throws ClassCastException.
     */
    PlayerActivity activity;
    /**
     * Counts ticks before the first line; its value mod 3 picks one, two or three dots.
     */
    int dotPhase = 1;



    public SubtitleView(Context context) {
        super(context);
        this.context = context;
        activity = (PlayerActivity) context;

    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        activity = (PlayerActivity) context;
    }

    public SubtitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        activity = (PlayerActivity) context;
    }

    /**
     * Runs on the UI thread, from post or postDelayed, and needs GlobalApp.checkUserToken to be
     * set. With lyrics present, each tick starts a fresh thread so the list scan happens off the
     * UI thread.
     */
    @Override
    public void run() {

        // The loop needs checkUserToken. When noSyncedLyrics is set, only the progress indicator
        // is hidden and no thread starts.
        if (GlobalApp.checkUserToken) {
            if (!GlobalApp.noSyncedLyrics) {
                if (!GlobalApp.trackInfoList.isEmpty()) {
                    subtitleThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            updateSubtitle();
                        }
                    });

                    if (subtitleThread != null) {
                        if (subtitleThread.isAlive())
                            subtitleThread.interrupt();
                    }

                    subtitleThread.start();

                }
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.hideProgress();
                    }
                });
            }
        }

    }

    public void updateSubtitle() {
        System.out.println("play subs");
        // Ticks only while a player is set and playing and entries exist; the other branches below
        // cancel or just log.
        if ((player != null) && (player.isPlaying()) && (!GlobalApp.trackInfoList.isEmpty()) && GlobalApp.trackInfoList.size() > 0) {

            long currentPosition = player.getCurrentPosition();
            int index = findSubtitleIndex(currentPosition);

            if (index >= 0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.hideProgress();
                        activity.showSubtitles();
                    }
                });

                // getTime must hold a decimal number; anything else throws NumberFormatException
                // here and in findSubtitleIndex.
                long indexTime = Long.parseLong(GlobalApp.trackInfoList.get(index).getTime());
                // The delay until the next entry begins; e.g. position 12000 with the next entry
                // at 15500 waits 3500.
                long timeToWait = indexTime - currentPosition;

                final String text;
                final String subtitleText;
                System.out.println("Index is " + index);
                System.out.println("Current position : " + currentPosition + " Array position " + indexTime);
                System.out.println("TIme to wait " + timeToWait);
                // Once past the first entry, this view shows the line now running (index-1) and
                // the activity gets the upcoming one (index).
                if (index > 0) {
                    text = GlobalApp.trackInfoList.get(index - 1).getText();
                    subtitleText = GlobalApp.trackInfoList.get(index).getText();
                } else {
                    // before the first line: cycle the dots while waiting
                    if ((dotPhase % 3 == 0) && (timeToWait > 300))
                        text = "...";
                    else if ((dotPhase % 3 == 1) && (timeToWait > 300))
                        text = ".";
                    else if ((dotPhase % 3 == 2) && (timeToWait > 300))
                        text = "..";
                    else
                        text = "...";

                    // The wait is capped at 300 so the dots change roughly every 300 until the
                    // first line. E.g. position 1000 with the first entry at 5000 waits 300, not
                    // 4000. Within 300 of that line, "..." is shown and the real wait is kept.
                    if (timeToWait > 300)
                        timeToWait = 300;

                    dotPhase++;
                    subtitleText = GlobalApp.trackInfoList.get(0).getText();
                }
                System.out.println("Text " + text);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setText(text);
                    }
                });
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setSubtitleText(subtitleText);
                    }
                });
                // Removing first leaves at most one pending tick of this view queued.
                removeCallbacks(this);
                postDelayed(this, timeToWait);
            } else if (index == -9999) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.hideProgress();
                        activity.showSubtitles();
                    }
                });
                final String textFinal = GlobalApp.trackInfoList.get(Math.max(GlobalApp.trackInfoList.size() - 2, 0)).getText();
                final String subtitleTextFinal = GlobalApp.trackInfoList.get(GlobalApp.trackInfoList.size() - 1).getText();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setText(textFinal);
                    }
                });
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setSubtitleText(subtitleTextFinal);
                    }
                });
                System.out.println("Text " + subtitleTextFinal);
                System.out.println("Index is last");
            }
        } else if ((player != null) && (player.isPlaying() == false)) {
            System.out.println("paused song no sub display");
            removeCallbacks(this);
        } else if (GlobalApp.trackInfoList.isEmpty()) {
            System.out.println("empty subs brah!");
        }
    }

    /**
     * Cancels any pending tick and runs one as soon as the UI thread is free.
     */
    public void resumeSubtitle() {

        removeCallbacks(this);
        post(this);

    }

    /**
     * Runs on the calling thread and schedules no next tick. Before the first line it shows a
     * fixed "..." with no dot cycling.
     */
    public void seekSubtitle(int position) {

        if ((player != null) && (!GlobalApp.trackInfoList.isEmpty())) {
            removeCallbacks(this);
            int index = findSubtitleIndex(position);
            if (index >= 0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.hideProgress();
                        activity.showSubtitles();
                    }
                });
                long indexTime = Long.parseLong(GlobalApp.trackInfoList.get(index).getTime());

                final String text;
                final String subtitleText;
                System.out.println("Index is " + index);
                System.out.println("Current position : " + position + " Array position " + indexTime);
                System.out.println("Time to wait " + (indexTime - position));
                if (index > 0) {
                    text = GlobalApp.trackInfoList.get(index - 1).getText();
                    subtitleText = GlobalApp.trackInfoList.get(index).getText();
                } else {
                    text = "...";
                    subtitleText = GlobalApp.trackInfoList.get(0).getText();
                }
                System.out.println("Text " + text);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setText(text);
                    }
                });
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setSubtitleText(subtitleText);
                    }
                });
            } else if (index == -9999) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.hideProgress();
                        activity.showSubtitles();
                    }
                });
                final String textFinal = GlobalApp.trackInfoList.get(Math.max(GlobalApp.trackInfoList.size() - 2, 0)).getText();
                final String subtitleTextFinal = GlobalApp.trackInfoList.get(GlobalApp.trackInfoList.size() - 1).getText();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setText(textFinal);
                    }
                });
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setSubtitleText(subtitleTextFinal);
                    }
                });
                System.out.println("Text " + subtitleTextFinal);
                System.out.println("Index is last");
            }

        }
    }

    public synchronized void stopSubtitle() {
        // Only cancels the pending tick; a worker thread already inside updateSubtitle can still
        // post a new one.
        removeCallbacks(this);
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
        removeCallbacks(this);
        // The first tick runs 200 after the view is attached.
        postDelayed(this, 200);
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        // Pending ticks are dropped once the view leaves its window.
        removeCallbacks(this);
    }

    public void setPlayer(PlayerManager player) {
        this.player = player;
    }

    // index of the earliest entry starting after the given position, -9999 if none
    public int findSubtitleIndex(long currentPosition) {

        // Scans every entry and keeps the smallest start time, so the list need not be sorted. The
        // comparison is strict, so an entry starting exactly at the position counts as already
        // begun. E.g. times 0, 4000 and 8000 at position 5000 give 2; at position 9000 no entry
        // qualifies and -9999 is returned.
        int index = -1;
        for (int i = 0; i < GlobalApp.trackInfoList.size(); i++) {
            if (Long.parseLong(GlobalApp.trackInfoList.get(i).getTime()) > currentPosition) {
                if (index == -1)
                    index = i;
                else {
                    if (Long.parseLong(GlobalApp.trackInfoList.get(i).getTime()) < Long.parseLong(GlobalApp.trackInfoList.get(index).getTime()))
                        index = i;
                }
            }
        }
        if (index == -1)
            index = -9999;

        return index;
    }


}
