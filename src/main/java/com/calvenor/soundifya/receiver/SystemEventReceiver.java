/*
 * Responds to screen-off, connectivity and headset-plug broadcasts using the shared state in
 * GlobalApp. On screen-off it either relaunches the player as a lock-screen activity or refreshes
 * the notification. A restored connection retries pending metadata, recognition and ad loads, and
 * unplugging headphones pauses playback when pauseOnUnplug is set. The three action checks are
 * independent ifs, so each broadcast is tested against all of them.
 */
package com.calvenor.soundifya.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.metadata.MetadataFetcher;
import com.calvenor.soundifya.metadata.MusixmatchClient;
import com.calvenor.soundifya.metadata.NetworkUtils;
import com.calvenor.soundifya.metadata.Recognizer;

public class SystemEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

            if (GlobalApp.lockScreenControls) {
                if (GlobalApp.mediaPlayerManager != null) {
                    if (GlobalApp.mediaPlayerManager.isPlaying()) {

                        // Any open player screen has its subtitles paused and is finished before a
                        // fresh one is started for the lock screen.
                        if(GlobalApp.playerActivity!=null){
                            GlobalApp.playerActivity.pauseSubtitles();
                            GlobalApp.playerActivity.finish();
                        }


                        Intent i = new Intent(context, PlayerActivity.class);
                        // NEW_TASK is needed because the context here is not an activity; the type
                        // is set to "lockscreen" on the launch intent.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setType("lockscreen");
                        context.startActivity(i);
                    }
                }
            } else {
                // Without lock-screen controls, the notification is refreshed through the first
                // screen found, checked in the order home, player, secondary.
                if (GlobalApp.homeActivity != null) {
                    GlobalApp.homeActivity.showNotification(false, false);
                } else if (GlobalApp.playerActivity != null){
                    GlobalApp.playerActivity.showNotification(false, false);
                }else if(GlobalApp.secondaryScreen!=null){
                    GlobalApp.secondaryScreen.showNotification(false, false);
                }
            }
        }


        if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if(NetworkUtils.isConnected(context)) {
                // The pending Musixmatch request is retried only while userToken is empty.
                if(GlobalApp.userToken.equalsIgnoreCase("")) {

                    MusixmatchClient.retryPendingRequest();
                }
                MetadataFetcher.startPendingRequest();
                Recognizer.retry();

                // The flag is cleared before loadAd, so one reconnection triggers one load; with
                // no home activity the pending load is dropped.
                if(GlobalApp.adLoadPending) {
                    GlobalApp.adLoadPending=false;
                    if(GlobalApp.pendingAd!=null) {

                    }

                    if(GlobalApp.homeActivity!=null){
                        GlobalApp.homeActivity.loadAd();
                    }
                }
            }

            // Printed on every connectivity broadcast, connected or not.
            System.out.println("connectivity change");
        }

        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // state is 0 for unplugged and 1 for plugged; a missing extra gives -1 and falls to
            // the default case.
            int state = intent.getIntExtra("state", -1);
            switch (state) {
                case 0:
                    if(GlobalApp.pauseOnUnplug){

                        // With the player open and playing, clicking its play/pause view lets the
                        // player handle the pause itself; without that view the manager is paused
                        // directly.
                        if(GlobalApp.isPlayerOpen && GlobalApp.mediaPlayerManager.isPlaying()){
                            if(GlobalApp.playerActivity.playPauseView!=null) {

                                GlobalApp.playerActivity.playPauseView.performClick();

                            }else{
                                GlobalApp.mediaPlayerManager.pause();
                            }
                        }
                        else if(GlobalApp.homeActivity!=null){
                            // Otherwise the home activity pauses, but only when its play/pause
                            // view exists.
                            if(GlobalApp.homeActivity.playPauseView!=null) {
                                GlobalApp.homeActivity.pauseIfPlaying();
                            }

                        }
                        }
                    System.out.println("Headset is unplugged");

                    break;
                case 1:
                    System.out.println("Headset is plugged");
                    break;
                default:
                    System.out.println("I have no idea what the headset state is");
            }
        }

    }
}
