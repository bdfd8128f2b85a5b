/*
 * Host stand-in: what the phone does around the app and Robolectric does not. It makes a folder of
 * audio files the phone's media store (MediaStoreProvider, authority "media"), gives Robolectric's
 * MediaPlayer each file's real duration, and starts the services that the app asked for. Used by
 * the start command and the tests, never by main code.
 */
package com.calvenor.soundifya.host;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import org.jaudiotagger.audio.AudioFileIO;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    /** The sample library that ships in stubs/library, or the folder named by -Dlibrary. */
    public static File sampleLibrary() {
        String given = System.getProperty("library");
        return new File(given != null && !given.isEmpty() ? given : "stubs/library").getAbsoluteFile();
    }

    /**
     * Copies the folder to a scratch folder (the app edits tags and renames files) and makes the
     * copy the phone's media store. Returns the copy.
     */
    public static File installLibrary(File source) throws IOException {
        Path copy = Files.createTempDirectory("library");
        try (Stream<Path> paths = Files.walk(source.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = copy.resolve(source.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        File library = copy.toFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        ContentProvider provider = new MediaStoreProvider(library);
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal("media", provider);
        try (Stream<Path> paths = Files.walk(copy)) {
            paths.filter(Files::isRegularFile).forEach(path -> addMediaInfo(path.toFile()));
        }
        return library;
    }

    /** The duration that the file's audio header gives, under the names the app plays it by. */
    private static void addMediaInfo(File file) {
        try {
            int duration = AudioFileIO.read(file).getAudioHeader().getTrackLength() * 1000;
            ShadowMediaPlayer.MediaInfo mediaInfo = new ShadowMediaPlayer.MediaInfo(duration, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), mediaInfo);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse("file://" + file.getAbsolutePath())), mediaInfo);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.fromFile(file)), mediaInfo);
        } catch (Exception e) {
            // not audio: the media store leaves it out too
        }
    }

    /**
     * Lets the main looper run for about the given time, with the app's own threads going on
     * meanwhile, as a phone's screen would.
     */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Creates and starts each service that the app asked for since the last call, as the phone does. */
    @SuppressWarnings("unchecked")
    public static void startRequestedServices(Application application) {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            try {
                Class<? extends Service> service =
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
