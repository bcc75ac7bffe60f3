/*
 * An IntentService handles each start on its worker thread, one at a time. onHandleIntent reads
 * the extras, and for a non-live track it calls save, which picks the folder and the media store
 * flag for the ringtone type. save then opens the source stream, inserts a media store row, copies
 * the bytes and returns the row's uri. That uri becomes the system default for the type. The
 * outcome is reported through LocalBroadcastManager as RINGTONE_SET or ERROR.
 */
package com.mivorio.dev794332.app991582;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. Started with the
 * AUDIO_ITEM, its playlist's AUDIO_FOLDER and a RingtoneManager RINGTONE_TYPE, it copies the track
 * (an asset, or a file by its URL) to the shared media folder of that type, adds it to the media
 * store and makes it the default, then broadcasts RINGTONE_SET, or ERROR when it could not.
 */
public class SetRingtoneService extends IntentService {

    /**
     * These extra keys are private, so any code that builds a start intent must use the same
     * strings.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev794332.app991582.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev794332.app991582.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev794332.app991582.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Receivers must match these actions and the DEFAULT category, which onHandleIntent adds
     * before it sends.
     */
    static final String RINGTONE_SET = "com.mivorio.dev794332.app991582.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.mivorio.dev794332.app991582.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE. Any type other than notification or alarm is
        // stored in the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The result starts out as ERROR and is replaced only after the default has been set. So a
        // missing item, a live stream or any exception all report ERROR.
        Intent result = new Intent(ERROR);
        // A live stream has no file to copy.
        if (item != null && !item.type.isLiveStream()) {
            try {
                // save runs first, so the default is changed only when the copy has finished
                // without throwing.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, folder, type));
                result = new Intent(RINGTONE_SET);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the shared folder of its type through the media store, marked as a
     * sound of that type. Returns its media store uri.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // The defaults are the ringtone folder and IS_RINGTONE, and the two branches below
        // override them for the notification and alarm types.
        String directory = Environment.DIRECTORY_RINGTONES;
        String kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            kind = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();

        InputStream in;
        // An asset uri is relative to the assets. Otherwise the uri must be a URL, and a malformed
        // one throws MalformedURLException, which is an IOException.
        if (item.isAsset()) {
            // Assets sit under the playlist folder, e.g. folder "audio" and uri "a.mp3".
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the uri's file extension. An unknown extension puts null.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
        // The kind column marks the row as a ringtone, a notification or an alarm, so the system
        // lists it in the matching picker.
        values.put(kind, true);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        OutputStream out;
        // From Android Q on, the media store creates the file from DISPLAY_NAME and RELATIVE_PATH,
        // and the bytes are written through the inserted uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Shared storage is written through the media store only.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = resolver.openOutputStream(uri);
        } else {
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // On older versions the public folder may not exist yet. The file is written directly
            // and the media store row points at it through DATA.
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            out = new FileOutputStream(file);
        }
        // The finally block closes both streams whether the copy succeeds or throws. A copy that
        // fails leaves the inserted media store row in place.
        try {
            DownloadWorker.copy(in, out);
        } finally {
            in.close();
            out.close();
        }
        return uri;
    }
}
