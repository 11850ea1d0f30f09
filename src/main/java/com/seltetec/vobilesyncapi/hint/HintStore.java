/*
 * Loads hints from each configured source on a background thread, copies hint files into a private
 * DNA directory for matching and, for live sources, drives periodic stable and recycle ticks.
 * loadHints does the loading off the caller's thread and reports back through a main-looper
 * handler. That handler invokes the latest HintCallback and also creates the two Timers.
 * Subclasses supply the hint-list handling, the tick actions, the state change and the lookup. The
 * directory paths are static, so all stores share whatever the most recently constructed store
 * set. release() tears down the timers, files, providers and the live-hint subscription.
 */
package com.seltetec.vobilesyncapi.hint;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncErrorCode;
import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.VobileSyncQueryActivityCallbacks;
import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.utilities.MediaFileUtils;
import com.seltetec.vobilesyncapi.utilities.ObserverHub;
import com.seltetec.vobilesyncapi.utilities.config.HintSourceConfig;
import com.seltetec.vobilesyncapi.utilities.config.SyncFlagsHigh;
import com.seltetec.vobilesyncapi.utilities.logging.FileLogger;
import com.seltetec.vobilesyncapi.utilities.logging.LogResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public abstract class HintStore implements Observer {

    /**
     * Holds the hints from every source loaded by the latest loadHints run. It is replaced with a
     * fresh list when a load starts and is emptied by release().
     */
    ArrayList<Hint> hints;
    ArrayList<HintSourceConfig> hintConfigs;
    Timer stableTimer;
    Timer recycledTimer;
    /**
     * Set on each loadHints call, and the handler always reports to the most recent one, so an
     * earlier caller whose load is still running is answered through the newer callback.
     */
    HintCallback callback;
    /**
     * Null until a load starts. loadHints treats a non-null list as loaded or loading, and
     * release() sets it back to null.
     */
    ArrayList<HintProvider> hintSources;
    protected static String dnaDirectory;
    private static String dnaGenDirectory;
    /**
     * Set once any non-live source has loaded; from then on loadHints answers onLoaded at once.
     */
    boolean loaded;
    /**
     * Applied to encrypted hints in writeXorFile, one key byte per data byte, wrapping around at
     * the key's end.
     */
    private String xorKey;

    /**
     * Both directory paths are static fields, so constructing a second store reassigns them for
     * every store. They come from the shared service's context, which must already be set when a
     * store is built.
     */
    HintStore(String xorKey, ArrayList<HintSourceConfig> configs) {
        this.xorKey = xorKey;
        hintConfigs = configs;
        loaded = false;
        hints = new ArrayList<>();
        Context context = VobileSyncService.sharedService().getContext();
        dnaGenDirectory = context.getFilesDir().getAbsolutePath() + "/dnagen/";
        MediaFileUtils.recreateDirectory(dnaGenDirectory);
        dnaDirectory = context.getFilesDir().getAbsolutePath() + "/dna/";
        MediaFileUtils.recreateDirectory(dnaDirectory);
    }

    public static String getDnaGenDirectory() {
        return dnaGenDirectory;
    }

    public interface HintCallback {
        abstract void onLoaded();
        abstract void onError(VobileSyncError error);
    }

    /**
     * Answers synchronously on the caller's thread when loading already happened or is under way
     * (hintSources non-null); otherwise the answer arrives later on the main thread. A liveMode of
     * Both accepts every config, while Live or NonLive keeps only configs whose live mode matches.
     */
    public final void loadHints(VobileSyncQuery.LiveMode liveMode, final HintCallback cb) {
        callback = cb;
        if (loaded) {
            callback.onLoaded();
            return;
        }
        if (hintSources != null) {
            callback.onLoaded();
            return;
        }

        final HintStore store = this;
        Thread t = new Thread(new Runnable() {
            @Override
            public final void run() {
                Hint.resetIdCounter();
                // The directories are made again here because release() and clearDnaDirectory
                // remove them.
                new File(dnaGenDirectory).mkdirs();
                new File(dnaDirectory).mkdirs();
                VobileSyncError error = null;
                try {
                    hintSources = new ArrayList<>();
                    hints = new ArrayList<>();
                    for (HintSourceConfig config : hintConfigs) {
                        if (liveMode != VobileSyncQuery.LiveMode.Both) {
                            if (config.getLiveMode() != liveMode)
                                continue;
                        }
                        FileLogger.log("QueryHintStore", "Loading: " + config.toString());
                        HintProvider provider = HintProviderFactory.createProvider(config);
                        LogResponse.loadHintConfig(config);
                        // A source the factory cannot build ends the loop. Later configs are
                        // skipped, sources already loaded stay in hintSources, and the error is
                        // reported after the loop.
                        if (provider == null) {
                            error = new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceLoadHintSourceError, "Hint source livemode error.");
                            break;
                        }
                        if (provider instanceof LiveHintProvider) {
                            //live hint source
                            setState(HintState.RECYCLED, config.getLiveDnaDestroyTableTimeout() / config.getLiveDnaAddTableTimeout() + 1);
                            // Timers are started through the handler so they are created on the
                            // main thread. There, the null checks in handleMessage keep only one
                            // timer of each kind even when several live sources load, so the first
                            // live config sets the periods.
                            handler.sendMessage(handler.obtainMessage(2, config));
                            handler.sendMessage(handler.obtainMessage(3, config));
                            // Makes this store the Observer for live hints acquired later, which
                            // arrive through Observer.update.
                            ObserverHub.getInstance().subscribe("LiveHintAcquiredNotification", store);
                            ArrayList<Hint> hints_ = provider.loadHints();
                            hints.addAll(hints_);
                        } else {
                            //non-live hint source
                            ArrayList<Hint> hints_ = provider.loadHints();
                            // Non-live hints go to the subclass before they join the shared list.
                            loadHintList(hints_);
                            loaded = true;
                            hints.addAll(hints_);
                        }
                        // Guards against release() having set hintSources to null on another
                        // thread while this loop ran.
                        if (hintSources != null)
                            hintSources.add(provider);
                    }
                } catch (VobileSyncError e) {
                    // A VobileSyncError thrown by a provider reaches onError unchanged, and the
                    // return skips the success message.
                    android.os.Message errorMsg = new android.os.Message();
                    errorMsg.what = -1;
                    errorMsg.obj = e;
                    handler.sendMessage(errorMsg);
                    return;
                } catch (Throwable throwable) {
                    // Any other failure becomes a generic load-source error; the cause goes only
                    // to the log.
                    handler.sendMessage(handler.obtainMessage(-1, new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceLoadHintSourceError, "Hint source load error.")));
                    Log.e("mSync", "Hint loading failed.", throwable);
                    return;
                }
                // Each background run sends the handler exactly one result message, either 0 or
                // -1.
                if (error == null){
                    handler.sendEmptyMessage(0);
                }
                else {
                    android.os.Message errorMsg = new android.os.Message();
                    errorMsg.what = -1;
                    errorMsg.obj = error;
                    handler.sendMessage(errorMsg);
                }
            }
        });
        t.start();
    }

    /**
     * Timers are cancelled and nulled so that a later live load can create new ones. Providers
     * release their resources, and hintSources becomes null so the null check in loadHints no
     * longer short-circuits.
     */
    public void release() {
        hints.clear();
        File dnaGen = new File(dnaGenDirectory);
        if (dnaGen.exists()) {
            try {
                MediaFileUtils.deleteRecursively(dnaGen);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (stableTimer != null) {
            stableTimer.cancel();
            stableTimer = null;
        }
        if (recycledTimer != null) {
            recycledTimer.cancel();
            recycledTimer = null;
        }
        clearDnaDirectory();
        if (hintSources != null) {
            for (final HintProvider p: hintSources) {
                p.releaseResources();
            }
            hintSources.clear();
            hintSources = null;
        }
        ObserverHub.getInstance().unsubscribe("LiveHintAcquiredNotification", this);
    }

    /**
     * Called on the background load thread with each non-live source's hints, before they are
     * added to the shared list.
     */
    abstract int loadHintList(ArrayList<Hint> hints);

    /**
     * Runs on stableTimer's own thread once per add-table timeout, not on the main thread.
     */
    abstract void onStableTick();

    /**
     * Runs on recycledTimer's own thread once per destroy-table timeout.
     */
    abstract void onRecycledTick();

    /**
     * Called from the load thread for each live source, with the count computed in loadHints.
     */
    abstract void setState(HintState state, int recycleCount);

    public abstract ArrayList<MediaFileUtils> findHints(String dnaPath);

    /**
     * Reads the whole input in a single read sized by available(); getting fewer bytes than that
     * is treated as a broken hint. Each byte is XORed with the key byte at index i modulo the key
     * length, so with a 4-byte key, byte 5 uses key byte 1. The input is closed before writing. An
     * existing output file is never overwritten, because createNewFile returns false and an
     * IOException follows.
     */
    private void writeXorFile(final InputStream inputStream, String outputPath) throws IOException {
        // String.getBytes uses the platform default charset, so the key bytes depend on it.
        byte[] xorBytes = xorKey.getBytes();
        int inputFileBytes = inputStream.available();
        byte[] buffer = new byte[inputFileBytes];
        if (inputStream.read(buffer) < inputFileBytes) {
            inputStream.close();
            throw new IOException("Broken hint.");
        } else {
            inputStream.close();
            File outputFile = new File(outputPath);
            if (outputFile.createNewFile()) {
                OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
                for (int i = 0; i < inputFileBytes; i++) {
                    int a = buffer[i];
                    a ^= xorBytes[i % xorBytes.length];
                    buffer[i] = (byte)a;
                }
                outputStream.write(buffer);
                outputStream.flush();
                outputStream.close();
            }
            else
                throw new IOException("Cannot create " + outputPath);
        }
    }

    /**
     * Returns the path of the copy in the DNA directory, or null when no stream could be opened or
     * any IOException occurred. The copy is named after the last segment of the hint path, so
     * a/b/x.dna becomes the DNA directory plus x.dna. As a result, two hints with the same file
     * name share one destination.
     */
    protected final String prepareHintFile(Hint hint) {
        String dnaFilePath = null;
        Context context = VobileSyncService.sharedService().getContext();
        String assetPath = hint.getHintPath();
        String[] folders = assetPath.split("/");
        String fileName = folders[folders.length - 1];
        dnaFilePath = dnaDirectory + fileName;
        InputStream stream = null;
        try {
            // Only FLAG_ASSET (asset) and FLAG_FILE (file path) priorities open a stream. Any other
            // priority returns null.
            if (hint.getPriority() == SyncFlagsHigh.FLAG_ASSET) {
                //from asset
                stream = context.getAssets().open(assetPath);
            } else if (hint.getPriority() == SyncFlagsHigh.FLAG_FILE) {
                //from a file
                File pollerFile = new File(assetPath);
                if (pollerFile.exists())
                    stream = new FileInputStream(pollerFile);
            }
            if (stream != null) {
                // The length comes from available() before any byte is read.
                hint.setLength(stream.available());
                // Encrypted hints are XOR-decoded, with broadcasts carrying the content ID sent
                // before and after. Other hints are copied byte for byte.
                if (hint.isEncrypted()) {
                    Intent intent = new Intent();
                    intent.setAction(VobileSyncQueryActivityCallbacks.VobileSyncHintWillDecryptNotification);
                    intent.putExtra("ID", hint.getContentId());
                    // This broadcast goes out before decoding starts. The same Intent is reused
                    // for the second broadcast, with its action replaced and its ID extra
                    // overwritten.
                    context.sendBroadcast(intent);
                    writeXorFile(stream, dnaFilePath);
                    intent.setAction(VobileSyncQueryActivityCallbacks.VobileSyncHintDidDecryptNotification);
                    intent.putExtra("ID", hint.getContentId());
                    context.sendBroadcast(intent);
                } else {
                    MediaFileUtils.writeStreamToFile(stream, dnaFilePath);
                }
            } else {
                dnaFilePath = null;
            }
        } catch (IOException e) {
            dnaFilePath = null;
            Log.e("mSync", e.getLocalizedMessage());
        }
        return dnaFilePath;
    }

    /**
     * Static, so it deletes whichever DNA directory path the last constructed store set.
     */
    protected static void clearDnaDirectory() {
        File dna = new File(dnaDirectory);
        if (dna.exists()) {
            try {
                MediaFileUtils.deleteRecursively(dna);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bound to the main looper, so callbacks and Timer creation all run on the main thread,
     * whichever thread sent the message.
     */
    private HintHandler handler = new HintHandler(Looper.getMainLooper());

    final class HintHandler extends Handler {
        HintHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public final void handleMessage(Message msg) {
            // Message codes: 0 means success. -1 means an error, with the VobileSyncError in obj.
            // 2 and 3 start the stable and recycle timers, with the HintSourceConfig in obj.
            switch (msg.what) {
                case 0:
                    callback.onLoaded();
                    break;
                case -1:
                    callback.onError((VobileSyncError)msg.obj);
                    break;
                case 2:
                    //stable timer
                    if (stableTimer == null) {
                        stableTimer = new Timer();
                        TimerTask task = new TimerTask() {
                            @Override
                            public final void run() {
                                onStableTick();
                            }
                        };
                        HintSourceConfig config = (HintSourceConfig)msg.obj;
                        // The first tick comes after one add-table period and then repeats at that
                        // period, read by Timer as milliseconds. With 10000, ticks fall at 10 s,
                        // 20 s and so on.
                        stableTimer.schedule(task, config.getLiveDnaAddTableTimeout(), config.getLiveDnaAddTableTimeout());
                    }
                    break;
                case 3:
                    //recycle timer
                    if (recycledTimer == null) {
                        recycledTimer = new Timer();
                        TimerTask recycleTask = new TimerTask() {
                            @Override
                            public final void run() {
                                onRecycledTick();
                            }
                        };
                        HintSourceConfig config = (HintSourceConfig)msg.obj;
                        // Uses the same scheme as the stable timer, with the destroy-table timeout
                        // as both delay and period.
                        recycledTimer.schedule(recycleTask, config.getLiveDnaDestroyTableTimeout(), config.getLiveDnaDestroyTableTimeout());
                    }
                    break;
                default:break;
            }
        }
    }
}
