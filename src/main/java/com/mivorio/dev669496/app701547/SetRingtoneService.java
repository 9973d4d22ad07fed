/*
 * An IntentService, so requests are handled one at a time on a worker thread. onHandleIntent reads
 * the item, the optional asset folder and the sound type, picks the external files folder for that
 * type, and fills a file named after the last path segment of the item's uri, copied from assets
 * or downloaded over HTTP. register then adds the file to MediaStore, its uri becomes the system
 * default for the type, and a broadcast limited to this package reports the outcome.
 */
package com.mivorio.dev669496.app701547;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Copies an item (an asset, or a file downloaded from its uri) into the app's external folder of
 * the sound type, registers it with MediaStore and makes it the default ringtone, notification or
 * alarm sound. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Keys of the request extras; the folder extra may be absent.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev669496.app701547.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev669496.app701547.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev669496.app701547.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions of the result broadcast; exactly one is sent per request.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev669496.app701547.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev669496.app701547.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to the ringtone.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Any type other than ringtone or notification goes to the alarms folder.
        final String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        // The name comes from the uri's last segment, so two items whose uris end the same write
        // to one file, the later replacing the earlier.
        final File file = new File(getExternalFilesDir(directory), Uri.parse(item.uri).getLastPathSegment());
        // Stays the error action unless the new default is read back and matches.
        String action = BROADCAST_ERROR;
        try {
            String mimeType;
            if (item.isAsset()) {
                // With folder "sounds" and uri "a.mp3" the asset opened is "sounds/a.mp3"; without
                // a folder it is "a.mp3".
                copy(getAssets().open(folder != null ? folder + "/" + item.uri : item.uri), file);
                // Assets carry no content type, so it is guessed from the file name's extension.
                mimeType = URLConnection.guessContentTypeFromName(file.getName());
            } else {
                final HttpURLConnection connection = DownloadHelper.openConnection(item.uri, "audio/*", null, 30000, 60000);
                try {
                    // The server's Content-Type header becomes the MediaStore MIME type; it can be
                    // null when the header is missing.
                    mimeType = connection.getContentType();
                    copy(connection.getInputStream(), file);
                } finally {
                    // The connection is closed whether the copy succeeds or throws.
                    connection.disconnect();
                }
            }
            final Uri soundUri = register(file, item.title, mimeType, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            // The default is left unchanged when the system does not accept the uri
            if (soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) action = BROADCAST_RINGTONE_SET;
        } catch (IOException e) {
            // A failed copy leaves no partial file behind, and the error broadcast still goes out.
            e.printStackTrace();
            file.delete();
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Restricts delivery to receivers in this app.
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    /**
     * The try-with-resources takes ownership of in, so both the given stream and the file stream
     * are closed when the copy ends or fails.
     */
    private static void copy(InputStream in, File to) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
            // Copies in 8 KB chunks; read returns -1 only at end of stream, and only the count
            // bytes filled are written.
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) out.write(buffer, 0, count);
        }
    }

    /** The file's MediaStore uri, or its file uri where MediaStore does not take it. */
    private Uri register(File file, String title, String mimeType, int type) {
        // The absolute path is both the stored DATA value and the key for removing an earlier row.
        final String path = file.getAbsolutePath();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Exactly one of the three flags is true for the ringtone, notification and alarm types;
        // the file is never marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = null;
        try {
            // An earlier copy of the same file is replaced
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // insert may return null, and the plain file uri is then the fallback.
        return uri != null ? uri : Uri.fromFile(file);
    }
}
