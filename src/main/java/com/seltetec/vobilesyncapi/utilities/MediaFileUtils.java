/*
 * Static helpers for an Android sync client. They decode, rotate and crop camera bitmaps, fetch a
 * bitmap over HTTP, and turn a bitmap into packed grayscale bytes that Idna.dnagen writes out as a
 * LUT file. The rest cover preferences, files, zip archives, MD5 hashing and streams. Several
 * helpers get the application Context through VobileSyncService.sharedService(), so that service
 * must hold a context before decodeSampledBitmap, getDeviceId, putPreference or logMemoryInfo run.
 * generateLut builds on md5Hex and readAllBytes, the file writers and unzipFile build on
 * ensureParentDirectory, and recreateDirectory builds on deleteRecursively.
 */
package com.seltetec.vobilesyncapi.utilities;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.hint.Hint;
import com.seltetec.vobilesyncapi.utilities.avprocessor.Idna;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class MediaFileUtils {

    /**
     * Decodes encoded image data whose full size is width x height at a power-of-two sample size,
     * rotates it 90 degrees in portrait, and optionally crops it to ret. ret is changed in place:
     * its coordinates are mapped into the sampled frame before cropping. Returns null when
     * decoding fails or the crop throws.
     */
    public static Bitmap decodeSampledBitmap(byte[] data, int width, int height,
                                             Rect ret) {
        // Size limit of 320 px per side; the sample size doubles until both half-dimensions fit
        // within it.
        int recW = 320;
        int recH = 320;
        Bitmap ret_recog;
        MediaFileUtils.logMemoryInfo();
        int inSampleSize = 1;

        // Example: width 1920, height 1080 gives halves 960 and 540; sample 2 leaves 480 > 320,
        // sample 4 gives 240 and 135, so inSampleSize is 4. Images at or below 320 on both sides
        // keep sample 1.
        if (height > recH || width > recW) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the smallest power-of-2 inSampleSize at which neither
            // half dimension exceeds the requested height and width.
            while ((halfHeight / inSampleSize) > recH
                    || (halfWidth / inSampleSize) > recW) {
                inSampleSize *= 2;
            }
        }
        // Expected size of the decoded bitmap, used by the uncropped createBitmap below; it comes
        // from the caller's width and height, not from bm.
        int bwidth = width / inSampleSize;
        int bheight = height / inSampleSize;
        StringBuilder builder = new StringBuilder();
        builder.append("bitmap w:").append(bwidth).append(" h:").append(bheight).append(" sample:").append(inSampleSize);

        // inSampleSize makes the decoder subsample by that factor in each dimension, cutting pixel
        // memory by its square.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length,
                options);

        // decodeByteArray returns null for undecodable data, which makes the method return null.
        if (bm != null) {

            //For Camera data, need to rotate to fit portrait mode.
            Matrix m = new Matrix();
            // The orientation is read from the service context on every call; in portrait the
            // matrix rotates the output 90 degrees, otherwise it stays identity.
            Configuration config = VobileSyncService.sharedService().getContext().getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

                m.postRotate(90);
            }

            // Example with height 1080, sample 4 and ret (100, 200, 500, 600): left = 200/4 = 50,
            // top = (1080-500)/4 = 145, right = 600/4 = 150, bottom = (1080-100)/4 = 245.
            if (ret != null) {
                // Rotate the crop rectangle and scale it to the sampled bitmap
                ret.set(ret.top / inSampleSize,
                        (height - ret.right) / inSampleSize,
                        ret.bottom / inSampleSize,
                        (height - ret.left) / inSampleSize);
                // createBitmap throws IllegalArgumentException for an empty or out-of-range
                // rectangle, for example when right <= left; the catch turns that into a null
                // result.
                try {
                    StringBuilder builder1 = new StringBuilder();
                    builder1.append("cropRect: ").append(ret.toString());

                    // Negative edges are clamped to 0 while right and bottom stay, so the
                    // rectangle grows rather than shifts.
                    if (ret.left < 0)
                        ret.left = 0;
                    if (ret.top < 0) {
                        ret.top = 0;
                    }
                    // ret.left + ret.width() equals ret.right, so this tests whether right or
                    // bottom pass the bitmap edge; if so the crop falls back to the whole sampled
                    // bitmap.
                    if (ret.left + ret.width() > bm.getWidth()
                            || ret.top + ret.height() > bm.getHeight()) {
                        ret.left = 0;
                        ret.right = bm.getWidth();
                        ret.top = 0;
                        ret.bottom = bm.getHeight();
                    }

                    //Still retrieve bitmap
                    ret_recog = Bitmap.createBitmap(bm, ret.left, ret.top,
                            ret.width(), ret.height(), m, true);
                    MediaFileUtils.logMemoryInfo();
                    return ret_recog;

                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            // Without a crop rectangle, the region (0, 0, bwidth, bheight) is transformed by m.
            // This call is outside the try, so an exception here reaches the caller.
            bm = bm.createBitmap(bm, 0, 0, bwidth, bheight, m, true);

            MediaFileUtils.logMemoryInfo();
            return bm;
        }

        return null;
    }

    /**
     * Runs the HTTP request on the calling thread and decodes the response body. Returns null on
     * any IOException, including a malformed URL or an error status, for which getInputStream
     * throws. Also returns null when decodeStream cannot decode the body. The nested finally
     * blocks close the stream before disconnecting.
     */
    public static Bitmap loadBitmapFromUrl(String urlstr) {
        Bitmap bitmap = null;
        URL url = null;
        try {
            url = new URL(urlstr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                conn.setDoInput(true);
                conn.connect();
                InputStream inputStream = conn.getInputStream();
                try {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } finally {
                    inputStream.close();
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
        }
        return bitmap;

    }

    /**
     * Draws target desaturated, keeps one byte per pixel, and passes that buffer to Idna.dnagen.
     * The result is read back from the file at lut_url, so dnagen must have written it there; that
     * file is then deleted and its bytes returned, or null if it could not be read.
     */
    public static byte[] generateLut(Context context, Bitmap target) {

        long starttime = System.currentTimeMillis();
        int height = target.getHeight();
        int width = target.getWidth();
        // ARGB_8888 stores four bytes per pixel, which the quarter-size gray array below relies
        // on.
        Bitmap bmpMonochrome = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmpMonochrome);
        Paint ma = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Zero saturation makes the red, green and blue bytes of each pixel equal, so any one
        // color byte carries the gray level.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        ma.setColorFilter(f);
        canvas.drawBitmap(target, 0, 0, ma);
        int bitmapSize = bmpMonochrome.getByteCount();
        ByteBuffer buffer = ByteBuffer.allocate(bitmapSize);
        // The pixels are copied into the heap buffer before recycle, so the monochrome bitmap can
        // be freed at once.
        bmpMonochrome.copyPixelsToBuffer(buffer);
        bmpMonochrome.recycle();

        // Keep one byte of each ARGB pixel as the gray value
        byte[] gray = new byte[bitmapSize / 4];
        byte[] arrays = buffer.array();
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // Example: a 320x240 bitmap gives bitmapSize 307200 and 76800 gray bytes; pixel
                // (i=5, j=2) has pos 645 and reads byte 2580.
                int pos = j * width + i;
                // The widening to int sign-extends, but the cast back to byte restores the
                // original bits.
                int color = arrays[pos * 4];
                gray[pos] = (byte) color;
            }
        }

        // The LUT directory lives under the app's internal files directory and is created on first
        // use.
        String lut_path = context.getFilesDir().getAbsolutePath() + "/lut/";
        File dir = new File(lut_path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // generate lut file in phone
        String lut_file = lut_path + "lut.bin";
        // The millisecond timestamp gives each call its own temporary output path; the MD5 hex of
        // that path becomes storage_path.
        String lut_url = lut_path + System.currentTimeMillis();
        String storage_path = md5Hex(lut_url.getBytes());
        Idna.dnagen(gray, target.getWidth(), target.getHeight(), target.getWidth(), 1f, lut_file, lut_url, storage_path);

        byte[] lut = null;
        File lut_tmp = new File(lut_url);
        // If dnagen produced no file, FileInputStream throws FileNotFoundException and lut stays
        // null; the finally deletes the temporary file either way, while lut.bin is left in place.
        try {
            FileInputStream lut_input = new FileInputStream(lut_tmp);
            lut = readAllBytes(lut_input);
            lut_input.close();
        } catch (IOException e) {
            e.getLocalizedMessage();
        } finally {
            lut_tmp.delete();
        }
        long end = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder();
        builder.append("idnagen took ").append(end - starttime).append(" ms.");
        return lut;
    }

    /**
     * On API 23 and later without READ_PHONE_STATE granted, returns the fixed string without
     * touching TelephonyManager; it also returns that string when no telephony service is
     * available.
     */
    public static String getDeviceId() {
        if (Build.VERSION.SDK_INT >= 23 && VobileSyncService.sharedService().getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "0000-000000-000000-0000";
        }
        TelephonyManager telephonyManager = ((TelephonyManager) VobileSyncService.sharedService().getContext().getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            return telephonyManager.getDeviceId();
        }
        return "0000-000000-000000-0000";
    }

    /**
     * Null or empty keys and values are ignored, so this can neither store an empty string nor
     * clear a key. commit() writes synchronously on the calling thread.
     */
    public static void putPreference(String key, String value) {
        if (key == null || key.length() <= 0 || value == null || value.length() <= 0)
            return;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(VobileSyncService.sharedService().getContext()).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns null when the service has no context and "" when the key is absent, so callers
     * should treat both as missing.
     */
    public static String getPreference(String key) {
        Context appContext = VobileSyncService.sharedService().getContext();
        if (appContext == null) {
            return null;
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
            return sharedPreferences.getString(key, "");
        }
    }


    /**
     * Copies in 2 KB chunks until read returns -1; neither stream is closed here.
     */
    private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[2048];
        while (true) {
            int readCount = inputStream.read(buffer);
            if (readCount == -1) {
                return;
            }
            outputStream.write(buffer, 0, readCount);
        }
    }

    /**
     * Creates parent directories, replaces any existing content of target with the whole stream,
     * then closes both streams.
     */
    public static void writeStreamToFile(InputStream inputStream, String target) throws IOException {
        ensureParentDirectory(target);
        File f = new File(target);
        // createNewFile returns false when the file already exists; FileOutputStream truncates it
        // anyway.
        f.createNewFile();
        OutputStream outputStream = new FileOutputStream(f);
        copyStream(inputStream, outputStream);
        inputStream.close();
        outputStream.flush();
        outputStream.close();
    }

    /**
     * Uses everything before the last '/' as the directory, so "/a/b/c.bin" creates "/a/b". A path
     * with no '/' makes lastIndexOf return -1 and substring throw StringIndexOutOfBoundsException.
     */
    public static void ensureParentDirectory(String file) {
        String parentDir = file.substring(0, file.lastIndexOf("/"));
        File dirLike = new File(parentDir);
        if (!dirLike.exists()) {
            dirLike.mkdirs();
        }
    }

    /**
     * Overwrites the file after creating its parent directories.
     */
    public static void writeBytesToFile(String file, byte[] data) throws IOException {
        File f = new File(file);
        ensureParentDirectory(file);
        DataOutputStream oo = new DataOutputStream(new FileOutputStream(f));
        oo.write(data);
        oo.flush();
        oo.close();
    }

    /**
     * Appends the first len bytes of data, creating the file if needed but not its directory; len
     * must not exceed data.length.
     */
    public static void appendBytesToFile(String file, byte[] data, int len) throws IOException {
        FileOutputStream fos = new FileOutputStream(new File(file), true);
        fos.write(data, 0, len);
        fos.flush();
        fos.close();
    }

    /**
     * Deletes depth-first. file.list() is null for a directory that cannot be listed, so such a
     * directory takes the plain-delete branch, which fails while it still has entries. Failed
     * deletes are not reported.
     */
    public static void deleteRecursively(File file) throws IOException {
        // if isDirectory and empty, delete; else delete its contents first; plain files are deleted directly
        if (file != null && file.exists()) {
            if (file.isDirectory() && file.list() != null) {

                if (file.list().length == 0) {
                    file.delete();
                } else {

                    String files[] = file.list();

                    for (String temp : files) {
                        File fileDelete = new File(file, temp);
                        deleteRecursively(fileDelete);
                    }
                    // The directory is removed only if it is empty after its children were
                    // deleted.
                    if (file.list().length == 0) {
                        file.delete();
                    }
                }


            } else {
                file.delete();
            }
        }
    }

    /**
     * Leaves an empty directory at dir, creating missing parents. Deletion errors are printed and
     * mkdirs still runs; a plain file at dir is deleted and replaced by a directory.
     */
    public static void recreateDirectory(String dir) {
        File f = new File(dir);
        if (f.exists())
            try {
                deleteRecursively(f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        f.mkdirs();
    }

    /**
     * Returns 0 for null, non-numeric or out-of-range input. Example: " -42 " parses to -42 and
     * returns 42. Math.abs leaves Integer.MIN_VALUE negative, so "-2147483648" returns itself.
     */
    public static int parseAbsInt(String input) {
        int ret = 0;
        try {
            ret = Integer.parseInt(input.trim());
            ret = Math.abs(ret);
        } catch (Exception e) {
            // do nothing
        }
        return ret;
    }

    /**
     * Uses the system display density and truncates; at density 2.75, 10 dp gives 27.5, returned
     * as 27.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Memory-maps the whole file read-only and hashes it. Formatter converts a negative Byte by
     * adding 256, so each byte yields two lowercase hex digits, 32 in all.
     */
    public static String computeFileMd5(File file) throws IOException, NoSuchAlgorithmException {
        FileInputStream is = new FileInputStream(file);
        MessageDigest digest = null;
        MappedByteBuffer byteBuffer = is.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
        digest = MessageDigest.getInstance("MD5");
        digest.update(byteBuffer);
        is.close();
        byte[] raw_md5 = digest.digest();
        StringBuilder formatted_md5 = new StringBuilder();
        for (byte element : raw_md5)
            formatted_md5.append(String.format("%02x", element));
        return formatted_md5.toString();

    }

    /**
     * Returns 32 lowercase hex digits, or null if MD5 is unavailable; generateLut uses it to
     * derive storage_path.
     */
    public static String md5Hex(byte[] data) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(data);
        } catch (NoSuchAlgorithmException e1) {
            return null;
        }

        byte[] bytes = messageDigest.digest(); // should be 16 bytes long
        StringBuilder formatted_md5 = new StringBuilder();
        for (byte element : bytes)
            formatted_md5.append(String.format("%02x", element & 0xff));
        return formatted_md5.toString();
    }

    /**
     * Reads 4 KB chunks until end of stream; an empty stream gives an empty array, and the input
     * stream is left open.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        final int bufLen = 4096;
        byte[] buf = new byte[bufLen];
        int readLen;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        while ((readLen = inputStream.read(buf)) != -1)
            outputStream.write(buf, 0, readLen);

        byte[] result = outputStream.toByteArray();
        outputStream.close();
        return result;
    }

    /**
     * Starts a new thread for each call, and the callback runs on that thread rather than the
     * caller's. Each byte becomes one char, so a multi-byte UTF-8 character such as 0xC3 0xA9
     * turns into two chars. An IOException yields null, and the stream is not closed.
     */
    public static void readStreamAsync(InputStream inputStream, StringCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder builder = new StringBuilder();
                    int b;
                    while ((b = inputStream.read()) != -1) {
                        builder.append((char) b);
                    }

                    callback.onResult(builder.toString());
                } catch (IOException e) {
                    callback.onResult(null);
                }
            }
        }).start();
    }

    /**
     * getProcessMemoryInfo returns one entry per pid passed in; only this process's pid is given,
     * so index 0 describes this process.
     */
    public static void logMemoryInfo() {
        ActivityManager activityManager = (ActivityManager) VobileSyncService.sharedService().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        int viduint[] = new int[1];
        viduint[0] = pid;
        Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(viduint);
        StringBuilder builder = new StringBuilder();
        builder.append("Process mem info: totalPss->").append(memoryInfoArray[0].getTotalPss()).append(" dalvikPss->").append(memoryInfoArray[0].dalvikPss).append(" nativePss->").append(memoryInfoArray[0].nativePss).append(" otherPss->").append(memoryInfoArray[0].otherPss);
    }

    /**
     * Archives only the direct children of directory, each named by its file name with no folder
     * path. Any exception, such as FileNotFoundException on a subdirectory child, ends the loop
     * silently; the entries written so far are kept when the stream closes. Does nothing if
     * directory does not exist.
     */
    public static void zipDirectory(File directory, String targetFile) {
        if (directory.exists()) {
            FileOutputStream fos = null;
            ZipOutputStream zos = null;
            try {
                fos = new FileOutputStream(targetFile);
                zos = new ZipOutputStream(fos);
                File listOfFiles[] = directory.listFiles();
                if (listOfFiles != null) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("Zip directory: ").append(directory.getName());
                    for (File file : listOfFiles) {
                        StringBuilder builder2 = new StringBuilder();
                        builder2.append("Adding file: ").append(file.getName());
                        byte[] buffer = new byte[1024];
                        FileInputStream fis = new FileInputStream(file);
                        zos.putNextEntry(new ZipEntry(file.getName()));
                        int length;
                        while ((length = fis.read(buffer)) > 0) {
                            zos.write(buffer, 0, length);
                        }
                        zos.closeEntry();
                        fis.close();
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            } finally {
                try {
                    // Closing the ZipOutputStream also closes fos, so fos is closed directly only
                    // when the zip stream was never created.
                    if (zos != null) {
                        zos.close();
                    } else if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.getMessage();
                }
            }
        }
    }

    /**
     * Extracts every entry under targetDirectory and stops with an IOException at the first entry
     * whose path resolves outside it; files already extracted remain.
     */
    public static void unzipFile(File zipFile, String targetDirectory) throws IOException {
        int BUFFER = 1024;
        ZipEntry ze;
        int count;
        byte[] buffer = new byte[BUFFER];
        // The trailing separator makes the prefix test require a separator after the target path,
        // so a sibling such as "/data/outX" does not match "/data/out".
        String targetCanonical = new File(targetDirectory).getCanonicalPath() + File.separator;
        ZipInputStream zis = new ZipInputStream(
                new FileInputStream(zipFile));
        try {
        ze = zis.getNextEntry();
        while (ze != null) {

            String fileName = ze.getName();

            String filePath = targetDirectory + File.separator + fileName;
            // Reject entries that would be written outside the target directory
            if (!new File(filePath).getCanonicalPath().startsWith(targetCanonical)) {
                zis.close();
                throw new IOException("Zip entry is outside of the target directory: " + fileName);
            }
            // For a directory entry "a/b/", the last '/' is the trailing one, so this creates
            // target/a/b before the entry itself is skipped.
            ensureParentDirectory(filePath);

            if (ze.isDirectory()) {
                ze = zis.getNextEntry();
                continue;
            }
            FileOutputStream fout = new FileOutputStream(filePath);
            try {
                // zis.read returns only the current entry's data and -1 at its end.
                while ((count = zis.read(buffer)) > 0) {
                    fout.write(buffer, 0, count);
                }
            } finally {
                fout.close();
            }
            ze = zis.getNextEntry();
        }
        zis.closeEntry();
        } finally {
            zis.close();
        }
    }

    /**
     * Instance fields on an otherwise static class; no method here reads or writes them.
     */
    public Hint content;
    public int dnaId;
    public double skew;

    /**
     * Receives readStreamAsync's result on its worker thread, or null if reading failed.
     */
    public interface StringCallback {
        void onResult(String result);
    }
}
