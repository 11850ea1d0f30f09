/*
 * Writes a per-launch diagnostic text log whose bytes are XORed with a key derived from the init
 * key before they reach disk. init must run first: it hashes the key, rebuilds the log directory
 * under the app's files dir, creates a timestamp-named file and writes device and SDK lines. log
 * formats lines into an in-memory 1 KB buffer, and flush XORs the buffered bytes and appends them,
 * carrying the key position across flushes. saveSampleFile copies sample files next to the log and
 * keeps only a bounded number of them.
 */
package com.seltetec.vobilesyncapi.utilities.logging;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.utilities.MediaFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class FileLogger {
    /**
     * Result of md5Hex on the init key's bytes; its bytes form the repeating XOR key that flush
     * applies.
     */
    private static String key;
    private static File logFile;
    private static String logDirPath;
    private static byte[] buffer;
    /**
     * Paths of copied sample files, oldest first; saveSampleFile deletes from the front to bound
     * the count.
     */
    private static ArrayList<String> recentFiles;
    private static FileLogger instance;

    static {
        recentFiles = new ArrayList<String>();
        FileLogger.keyOffset = 0;
    }

    private FileLogger() {
        super();
    }

    public static FileLogger init(Context context, String key) {
        // Make our md5 stuff
        FileLogger.key = MediaFileUtils.md5Hex(key.getBytes());

        // The instance must exist before the flush at the end of init, because flush returns early
        // while it is null.
        if (FileLogger.instance == null) {
            FileLogger.instance = new FileLogger();
        }

        // Get our release
        String packageName = context.getPackageName();
        // Stays empty if the package lookup fails, so the directory name then ends in a dot.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) { }

        // Reference the SD card
        FileLogger.logDirPath = context.getFilesDir().getAbsolutePath() + "/msync/" + packageName + "." + versionName;

        // Clear our log directory
        File logDir = new File(logDirPath);
        MediaFileUtils.recreateDirectory(logDir.getAbsolutePath());

        // Our 1KB buffer
        FileLogger.buffer = new byte[1024];
        // The key position restarts for each new log file, so byte n of the file is XORed with key
        // byte n modulo the key length.
        FileLogger.keyOffset = 0;

        // Our file pointer
        String now = MediaFileUtils.md5Hex(("" + System.currentTimeMillis()).getBytes());
        FileLogger.logFile = new File(String.format("%s/%s.l", logDir.getAbsolutePath(), now));

        try {
            FileLogger.logFile.createNewFile();
            FileLogger.log("Info", String.format("Android,%s,%s,%s,%s,%s,%s,%s,%s", Build.BRAND, Build.CPU_ABI, Build.MANUFACTURER, Build.MODEL, Build.VERSION.CODENAME, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, MediaFileUtils.getDeviceId()));
            FileLogger.log("Info", VobileSyncService.version());
            FileLogger.flush();
        } catch (IOException ex) {
            // A null logFile turns log, saveSampleFile and flush into no-ops for the rest of the
            // run.
            FileLogger.logFile = null;
            Log.e("mSync Logger", "Cannot create logs.");
        }

        return instance;
    }

    public static void log(String tag, String value) {
        if (FileLogger.logFile == null) {
            return;
        }

        byte[] myBytes = String.format("[%d][%s]%s\n", System.currentTimeMillis(), tag, value).getBytes();
        // Flushes first when the line would not fit. For example, with 1000 bytes used, a 50-byte
        // line gives 1050 > 1024, so the 1000 bytes are written out and the line starts at offset
        // 0.
        if (FileLogger.bufferUsed + myBytes.length > 1024) {
            FileLogger.flush();
        }
        // A single line longer than the buffer gets a buffer of its own size; the next successful
        // flush shrinks it back to 1024.
        if (myBytes.length > FileLogger.buffer.length) {
            FileLogger.buffer = new byte[myBytes.length];
        }

        System.arraycopy(myBytes, 0, FileLogger.buffer, FileLogger.bufferUsed, myBytes.length);
        FileLogger.bufferUsed += myBytes.length;
    }

    public static void saveSampleFile(String path) {
        if (FileLogger.logFile == null) {
            return;
        }

        try {
            // The check runs before adding, so the list and its files reach at most 21: at 21
            // entries the oldest is deleted, and the new one brings the count back to 21.
            if (FileLogger.recentFiles.size() > 20) {
                new File(FileLogger.recentFiles.remove(0)).delete();
            }

            // Named by md5Hex of the source file name with .pcm removed, so the same source name
            // always maps to the same sample path.
            String sampleFile = FileLogger.logDirPath + "/" + MediaFileUtils.md5Hex(new File(path).getName().replace(".pcm", "").getBytes());
            FileLogger.recentFiles.add(sampleFile);

            MediaFileUtils.writeStreamToFile(new FileInputStream(path), sampleFile);
        } catch (IOException ex) { }
    }

    public static void flush() {
        if (FileLogger.instance == null || FileLogger.logFile == null || !FileLogger.logFile.exists()) {
            return;
        }

        try {
            byte[] keyBytes = FileLogger.key.getBytes();
            byte[] myByte = new byte[FileLogger.bufferUsed];

            for (int i = 0; i < FileLogger.bufferUsed; i++) {
                // keyOffset keeps counting across flushes. With a 32-byte key, if 40 bytes of this
                // file are already written, the first buffered byte uses key byte 8.
                myByte[i] = (byte)(FileLogger.buffer[i] ^ keyBytes[(FileLogger.keyOffset++) % keyBytes.length]);
            }

            // An IOException skips the reset below, so the buffered bytes stay in place for the
            // next flush.
            MediaFileUtils.appendBytesToFile(FileLogger.logFile.getAbsolutePath(), myByte, FileLogger.bufferUsed);

            FileLogger.buffer = null;
            FileLogger.buffer = new byte[1024];
            FileLogger.bufferUsed = 0;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Number of valid bytes at the start of buffer.
     */
    private static int bufferUsed;
	/**
	 * Position in the repeating key, counted over the whole current log file.
	 */
	private static int keyOffset;
}
