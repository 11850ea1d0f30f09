/*
 * Uploads pending session archives on a background thread, one per pass, until none remain. Each
 * pass lists the .zip files in the archive directory under the app's files dir and passes the
 * first one to LogSubmitter.uploadArchive, which deletes it after the attempt. When the directory
 * is missing or empty, or any exception occurs, the owner's draining flag is cleared so a later
 * drain can start, and then the no-more-archives notification is published.
 */
package com.seltetec.vobilesyncapi.utilities.logging;

import android.content.Context;

import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.utilities.ObserverHub;

import java.io.File;
import java.io.FilenameFilter;

final class ArchiveDrainer implements Runnable {
    private LogSubmitter owner;
    ArchiveDrainer(LogSubmitter logSubmitter) {
        this.owner = logSubmitter;
    }

    @Override
    public final void run() {
        do {
            Context context = VobileSyncService.sharedService().getContext();
            File file = new File(context.getFilesDir() + LogSubmitter.archiveDir);
            try {
                if (file.isDirectory()) {
                    File[] archives = file.listFiles(new FilenameFilter() {
                        @Override
                        public final boolean accept(File dir, String name) {
                            return name.endsWith(".zip");
                        }
                    });
                    if (archives != null && archives.length > 0) {
                        LogSubmitter.uploadArchive(archives[0]);
                        // continue re-tests the always-true condition, so the directory is listed
                        // again rather than walking this array, and archives written meanwhile by
                        // startArchiveDrain are picked up too.
                        continue;
                    } else {
                        this.owner.draining = false;
                    }
                } else {
                    this.owner.draining = false;
                }
            } catch (Exception e) {
                e.getLocalizedMessage();
                this.owner.draining = false;
            }
            break;
        } while (true);
        ObserverHub.getInstance().publish(LogSubmitter.noMoreArchivesNotification, null);
    }
}
