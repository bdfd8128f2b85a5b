/*
 * Host stand-in: the application as the phone would run it under Robolectric, which picks
 * <package>.Test<ApplicationClass> by itself. The image pipeline's native code can't load on this
 * host, so Fresco runs on Java memory (SoLoader's test mode, buffer memory chunks, the Java
 * transcoder); the sample library becomes the media store, and the services the app starts are
 * created; the web APIs the app calls are answered by WebApiServer; animation frames come only as
 * the clock moves on. Never named by main code.
 */
package com.calvenor.soundifya;

import com.calvenor.soundifya.host.Host;
import com.calvenor.soundifya.host.WebApiServer;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestGlobalApp extends GlobalApp {

    /** Counted down when the start-up thread registers its lifecycle callbacks, its last step. */
    private CountDownLatch started = new CountDownLatch(1);

    /** The phone's media store and files outlive a process of the app. */
    private boolean libraryInstalled;

    /** Also a later start of the app in the same test, as a new process on the same phone. */
    @Override
    public void onCreate() {
        started = new CountDownLatch(1);
        // animation frames come as the clock moves on (Host.settle), as on a screen: the splash's
        // endless spin would otherwise keep the looper busy for ever
        ShadowChoreographer.setPaused(true);
        SoLoader.setInTestMode();
        Host.stopAppThreads(getClass().getPackage().getName());
        // what those threads posted to the main looper belongs to the last process, not this one
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper().getQueue()).reset();
        Host.resetAppStatics(GlobalApp.class, com.h6ah4i.android.media.standard.StandardMediaPlayer.class);
        WebApiServer.install();
        try {
            if (!libraryInstalled) {
                Host.installLibrary(Host.sampleLibrary());
                libraryInstalled = true;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        try {
            // Unlike a phone, which runs the application's onCreate without waiting on other
            // threads, this start blocks for up to 30 seconds until the first call to
            // registerActivityLifecycleCallbacks after the latch is made, and fails if none comes.
            if (!started.await(30, TimeUnit.SECONDS)) {
                throw new IllegalStateException("the start-up thread did not finish");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        Fresco.shutDown();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build());
        Host.startRequestedServices(this);
    }

    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        super.registerActivityLifecycleCallbacks(callback);
        started.countDown();
    }
}
