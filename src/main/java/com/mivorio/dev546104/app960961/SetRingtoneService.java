/*
 * Copies a track into a public media folder, registers it in MediaStore with the ringtone,
 * notification or alarm flag, and makes it the system default of that kind. onHandleIntent picks
 * the folder and flag from the type extra and chooses the scoped-storage path or the file path by
 * API level. Both paths hand an output stream to copyTrack, which reads from assets, the download
 * cache or the network. Every handled failure ends in an ERROR local broadcast after any partly
 * written entry or file is removed; success ends in RINGTONE_SET.
 */
package com.mivorio.dev546104.app960961;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm. The system can only use a file
 * that MediaStore knows, so the track is copied to the public folder of its kind and added there
 * with the flag of its kind. Copying may mean a download, so the work runs on the IntentService's
 * worker thread. The screens refuse live streams and missing storage before they start it.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action below starts with this prefix, so senders and receivers must use
     * these exact strings.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app960961.SetRingtoneService.";

    /**
     * An AudioItem parcel; its uri is an asset path, a cache key or a web address, and its title
     * becomes the MediaStore title.
     */
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /**
     * The folder under assets/ that holds the track; it is read only when the item is an asset.
     */
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    // RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means a ringtone, and the switch below also sends any unknown value
        // to the ringtone folder and flag.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }

        String fileName = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
        // Only the chosen kind's flag is set; the other two are left to MediaStore's defaults.
        values.put(flag, true);
        ContentResolver resolver = getContentResolver();
        try {
            Uri ringtoneUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file in the public folder and the track is
                // written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The entry must exist before the copy, because its content Uri is where the bytes
                // are written.
                ringtoneUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (ringtoneUri == null) {
                    throw new IOException("MediaStore did not take " + fileName);
                }
                try (OutputStream out = resolver.openOutputStream(ringtoneUri)) {
                    copyTrack(item, folder, out);
                } catch (IOException e) {
                    // Removes the half-written entry so a failed copy leaves no broken track in
                    // MediaStore; the rethrown error still reaches the outer catch.
                    resolver.delete(ringtoneUri, null, null);
                    throw e;
                }
            } else {
                // getName keeps only the final name part, so the file always lands directly in the
                // public folder.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory),
                        new File(fileName).getName());
                // The public folder may not exist yet; mkdirs does nothing when it already does.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copyTrack(item, folder, out);
                } catch (IOException e) {
                    // A partial file is deleted before the error is reported.
                    file.delete();
                    throw e;
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Setting the same track again would otherwise add a second entry for the file.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                ringtoneUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (ringtoneUri == null) {
                    throw new IOException("MediaStore did not take " + file);
                }
            }
            // Throws SecurityException when the user has taken WRITE_SETTINGS back.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
        } catch (IOException | SecurityException e) {
            // The caller learns of the failure only through the ERROR broadcast; the stack trace
            // goes to the log.
            e.printStackTrace();
            send(BROADCAST_ERROR);
            return;
        }
        send(BROADCAST_RINGTONE_SET);
    }

    /**
     * An asset lies at assets/folder/uri, a downloaded file in the cache; anything else is fetched
     * from its address.
     */
    private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
        HttpURLConnection connection = null;
        try {
            InputStream in;
            // The cache map is looked up by its file name on every call; a null map counts as a
            // miss, so the track is fetched.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            if (item.isAsset()) {
                in = getAssets().open(folder + "/" + item.uri);
            } else if (cache != null && cache.isCached(item.uri)) {
                in = new FileInputStream(cache.getPath(item.uri));
            } else {
                // Any response code but 200 becomes an IOException, which the caller turns into
                // cleanup and an ERROR broadcast.
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + responseCode + " for " + item.uri);
                }
                in = connection.getInputStream();
            }
            // Only the source is closed here; out stays open because the caller's
            // try-with-resources owns and closes it.
            try (InputStream input = in) {
                // Copies in 8 KB chunks until read returns -1, so a track of any length is never
                // held in memory whole.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        } finally {
            // Runs after the input is closed, also when the copy fails, so the connection is
            // released on every path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers registered in this process hear the
     * result; the intent carries only its action, no extras.
     */
    private void send(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
