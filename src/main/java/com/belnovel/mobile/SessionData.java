/*
 * Keeps the session's user as JSON in one file under the app's files directory, written and read
 * with the shared GsonUtil instance, and keeps each record image as its own JPEG in a
 * subdirectory. Failures are logged and turned into a null result rather than thrown. clear
 * removes only the images; the user file is removed by the static deleteSessionDataFile.
 */
package com.belnovel.mobile;

import android.content.Context;
import android.graphics.Bitmap;

import com.belnovel.common.GsonUtil;
import com.belnovel.common.Log;
import com.belnovel.mobile.record.Record;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Keeps the session's user and the images of queued records in the app's files directory.
 */
final class SessionData implements SessionStorage {
    private static final Log log = new Log(false);
    private static final String SESSION_FILE = "belnovel_session.json";
    private static final String IMAGE_DIR = "belnovel_images";

    private final File filesDir;

    /**
     * Reads the application context, so a SessionData must only be made after
     * BelnovelMobile.initialize has run.
     */
    SessionData() {
        filesDir = BelnovelMobile.getApplicationContext().getFilesDir();
    }

    void storeUser(User user) {
        // Each store rewrites the whole file, and a failed write is only logged.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(filesDir, SESSION_FILE)), StandardCharsets.UTF_8)) {
            GsonUtil.getInstance().toJson(user, writer);
        } catch (IOException e) {
            log.e("Could not store the session's user", e);
        }
    }

    @Override
    public User getStoredUser() {
        File file = new File(filesDir, SESSION_FILE);
        if (!file.isFile()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return GsonUtil.getInstance().fromJson(reader, User.class);
        } catch (IOException | JsonParseException e) {
            log.e("Could not read the stored user", e);
            return null;
        }
    }

    @Override
    public File saveImageForRecord(Record record, Bitmap bitmap) {
        File dir = new File(filesDir, IMAGE_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            log.e("Could not create " + dir);
            return null;
        }
        // Random UUID names keep the images of different records from overwriting each other.
        File image = new File(dir, UUID.randomUUID() + ".jpg");
        try (OutputStream out = new FileOutputStream(image)) {
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return image;
            }
            log.e("Could not encode the image of a " + record.getRecordType() + " record");
        } catch (IOException e) {
            log.e("Could not save the image of a " + record.getRecordType() + " record", e);
        }
        // Reached only when encoding or writing failed, so the partial file is removed before null
        // is returned.
        image.delete();
        return null;
    }

    @Override
    public void clear() {
        // listFiles returns null when the directory does not exist, which is treated as nothing to
        // clear.
        File[] images = new File(filesDir, IMAGE_DIR).listFiles();
        if (images != null) {
            for (File image : images) {
                image.delete();
            }
        }
    }

    /**
     * Static, so it works without a SessionData instance; before initialisation there is no files
     * directory, and it does nothing.
     */
    static void deleteSessionDataFile() {
        Context context = BelnovelMobile.getApplicationContext();
        if (context != null) {
            new File(context.getFilesDir(), SESSION_FILE).delete();
        }
    }
}
