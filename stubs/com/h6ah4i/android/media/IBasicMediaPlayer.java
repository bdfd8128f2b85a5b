// Stand-in for OpenSLMediaPlayer's player interface (com.h6ah4i.android.media.IBasicMediaPlayer), with
// the members the app calls. No registry serves the library; standard.StandardMediaPlayer implements it.
package com.h6ah4i.android.media;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public interface IBasicMediaPlayer {

    interface OnPreparedListener {
        void onPrepared(IBasicMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IBasicMediaPlayer mp);
    }

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setDataSource(Context context, Uri uri) throws IOException;

    void prepare() throws IOException;

    void start();

    void pause();

    void stop();

    void release();

    void seekTo(int msec);

    boolean isPlaying();

    int getDuration();

    int getCurrentPosition();

    int getAudioSessionId();
}
