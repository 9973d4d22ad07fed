/*
 * Tests SetRingtoneService by calling onHandleIntent directly with an AudioItem, folder and
 * ringtone type as extras, then reading the action of the last broadcast it sent. A
 * ContentProvider registered under the media authority records the last inserted ContentValues and
 * hands out ids 1, 2, 3, so the tests can check the copied file's path, its IS_* flags and the URI
 * RingtoneManager stores as the default. A local HttpServer serves the chime asset's bytes at
 * /tone.wav and 404 for anything else, so an asset and a downloaded file can both be compared byte
 * for byte with the same data.
 */
package com.mivorio.dev669496.app701547;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/** Drives SetRingtoneService by its intent, with an asset item and a file served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the extras and broadcast actions; setAsSound strips it, so P + "RINGTONE_SET" is
     * returned as "RINGTONE_SET".
     */
    private static final String P = "com.mivorio.dev669496.app701547.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private byte[] audio;
    private String base;
    private MediaStandIn media;

    /** Stands in for the system's media provider: keeps what was inserted last. */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Stays null until the first insert; the error test relies on this.
         */
        ContentValues inserted;
        /**
         * Incremented before use, so the first insert returns a URI ending in /1; the tests
         * rebuild the expected default URI from this count.
         */
        int count;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return ContentUris.withAppendedId(uri, ++count);
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the MIME type of the last insert, whatever uri is asked about.
            return inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // "media" is the MediaStore authority, so the service's inserts land in this provider.
        media = Robolectric.setupContentProvider(MediaStandIn.class, "media");
        // RingtoneManager asks for the type of the uri with the user id added
        ShadowContentResolver.registerProviderInternal("0@media", media);
        try (InputStream in = app.getAssets().open("sounds/chime.wav")) {
            // The same bytes are served over HTTP and compared with every copy the service writes.
            audio = in.readAllBytes();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/tone.wav")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
                // A fixed length matching the byte array; 404 below uses -1, meaning no body.
                exchange.sendResponseHeaders(200, audio.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(audio);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // Ends in a slash so item addresses are simply base plus a file name.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the service on the item and returns the name of the broadcast it sent. */
    private String setAsSound(AudioItem item, String folder, int type) {
        final Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item).putExtra(P + "AUDIO_FOLDER", folder).putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so the copy and insert are done when it returns;
        // idling then delivers anything posted to the main looper.
        Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts from earlier calls stay in the list, so only the last one belongs to this
        // call.
        return sent.get(sent.size() - 1).getAction().replace(P, "");
    }

    @Test
    public void assetAndServedFileBecomeTheDefaultSoundOfEachType() throws Exception {
        // Three parallel arrays indexed by i: type, expected directory and the one IS_* flag that
        // should be true.
        final int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        final String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        final String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        for (int i = 0; i < types.length; i++) {
            final AudioItem asset = new AudioItem("chime.wav", "Chime", "", AudioItem.TrackType.ASSET);
            final AudioItem served = new AudioItem(base + "tone.wav", "Tone", "", AudioItem.TrackType.FILE);
            for (AudioItem item : new AudioItem[] { asset, served }) {
                // The asset is read from the "sounds" folder; the served file needs no folder.
                assertEquals("RINGTONE_SET", setAsSound(item, item.isAsset() ? "sounds" : null, types[i]));
                final File copy = new File(media.inserted.getAsString(MediaStore.MediaColumns.DATA));
                // The copy must sit in the app's external files directory for that type, e.g.
                // DIRECTORY_ALARMS for TYPE_ALARM.
                assertEquals(app.getExternalFilesDir(dirs[i]), copy.getParentFile());
                assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
                // Exactly one of the three flags is true, the one matching this type.
                for (String flag : flags) assertEquals(flag.equals(flags[i]), media.inserted.getAsBoolean(flag));
                // The stored default is the media URI carrying the id from this call's insert.
                assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media.count),
                        RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            }
        }
    }

    @Test
    public void anItemThatCannotBeReadEndsInError() {
        // Neither can be read: there is no such asset, and the server answers 404 for this path.
        final AudioItem missingAsset = new AudioItem("none.wav", "None", "", AudioItem.TrackType.ASSET);
        final AudioItem missingFile = new AudioItem(base + "none.wav", "None", "", AudioItem.TrackType.FILE);
        for (AudioItem item : new AudioItem[] { missingAsset, missingFile }) {
            assertEquals("ERROR", setAsSound(item, "sounds", RingtoneManager.TYPE_ALARM));
            // No copy is left behind after a failure.
            assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_ALARMS), "none.wav").exists());
        }
        // Nothing was inserted and no default was set across both failures.
        assertNull(media.inserted);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
