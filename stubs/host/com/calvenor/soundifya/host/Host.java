/*
 * Host stand-in: what the phone does around the app and Robolectric does not. It makes a folder of
 * audio files the phone's media store (MediaStoreProvider, authority "media"), gives Robolectric's
 * MediaPlayer each file's real duration, and starts the services that the app asked for. Used by
 * the start command and the tests, never by main code. Each test starts the app as a new process:
 * the app's static fields are set back to their values at class load.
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
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    /** The static fields of the app's classes as a new process has them, once per class loader. */
    private static Map<Field, Object> freshStatics;

    /**
     * Sets the static fields of the classes in the packages of the given classes (and below) back to their values at class load, as a new
     * process of the app would have them: Robolectric keeps them from one test to the next.
     */
    public static void resetAppStatics(Class<?>... packageClasses) {
        try {
            if (freshStatics == null) {
                freshStatics = new HashMap<>();
                for (Class<?> appClass : packageClasses) {
                String pkg = appClass.getPackage().getName().replace('.', '/');
                Path classFile = Paths.get(appClass.getClassLoader()
                        .getResource(appClass.getName().replace('.', '/') + ".class").toURI());
                Path classes = classFile.getRoot().resolve(
                        classFile.subpath(0, classFile.getNameCount() - 1 - pkg.split("/").length));
                try (Stream<Path> paths = Files.walk(classes.resolve(pkg))) {
                    for (Path path : (Iterable<Path>) paths::iterator) {
                        String name = classes.relativize(path).toString();
                        if (!name.endsWith(".class") || name.matches(".*/R(\\$.*)?\\.class")) {
                            continue;
                        }
                        Class<?> type = Class.forName(name.replace('/', '.').replaceFirst("\\.class$", ""),
                                true, appClass.getClassLoader());
                        for (Field field : type.getDeclaredFields()) {
                            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                                field.setAccessible(true);
                                // Unlike a fresh process, static initialisers are not run again:
                                // final statics keep their objects, and only collections and maps
                                // are copied, so any other mutable object held in a static field
                                // is shared from one start to the next.
                                freshStatics.put(field, copy(field.get(null)));
                            }
                        }
                    }
                }
                }
            } else {
                for (Map.Entry<Field, Object> entry : freshStatics.entrySet()) {
                    entry.getKey().set(null, copy(entry.getValue()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends the threads that an earlier start of the app left running (a new process has none of
     * them): those whose stack runs through the app's own code.
     */
    @SuppressWarnings("deprecation")
    public static void stopAppThreads(String appPackage) {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(appPackage + ".")
                        && !frame.getClassName().startsWith(Host.class.getPackage().getName())) {
                    thread.getKey().stop();
                    break;
                }
            }
        }
    }

    /** A new collection or map holding the same items, so that no test sees another's changes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object copy(Object value) throws Exception {
        if (value instanceof java.util.Collection || value instanceof Map) {
            Object copy = value.getClass().getDeclaredConstructor().newInstance();
            if (value instanceof Map) {
                ((Map) copy).putAll((Map) value);
            } else {
                ((java.util.Collection) copy).addAll((java.util.Collection) value);
            }
            return copy;
        }
        return value;
    }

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
        return installLibrary(source, Files.createTempDirectory("library"));
    }

    /** The same, into the given folder (the phone's Music folder, say). */
    public static File installLibrary(File source, Path copy) throws IOException {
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
            // The duration is a whole number of seconds times 1000, because the header's track
            // length is in seconds, so the fraction of a second is lost, where a phone's player
            // reports the length to the millisecond. The preparation delay is 0, so prepare
            // finishes at once here.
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
            // Each pass moves the looper's clock 20 ms but sleeps only 10 ms of real time, so work
            // scheduled on the main looper runs about twice as fast as on a phone, while the app's
            // own threads run at real speed.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Starts the app as the launcher does: the manifest's launcher activity with its intent, then
     * lets the first screen settle.
     */
    public static android.app.Activity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        try {
            Class<? extends android.app.Activity> first =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class);
            android.app.Activity activity = Robolectric.buildActivity(first, launch).setup().get();
            settle(Long.getLong("settle", 8000));
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates and starts each service that the app asked for since the last call, as the phone does. */
    @SuppressWarnings("unchecked")
    public static void startRequestedServices(Application application) {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            try {
                Class<? extends Service> service =
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Each service gets start flags 0 and start id 1 on every start, whereas the phone
                // counts a service's starts 1, 2, 3 and so on. Only intents sent to startService
                // are found here, so a service that is only bound is never created.
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
