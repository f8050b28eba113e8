/*
 * Handles one download request on the worker thread. When the target exists and overwriting was
 * not requested, it skips the fetch. Otherwise it streams the HTTP body into a sibling .part file
 * and renames that over the target once reading completes. Every outcome, and the progress of each
 * chunk, goes out as a reply broadcast carrying the request's extras.
 */
package com.calvanix.budidaya;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR with ERROR_MESSAGE. Without OVERWRITE an existing file is kept and reported DOWNLOADED.
 */
public class FileDownloader extends CacheWorkerService {
    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fromUri = request.getStringExtra("com.calvanix.budidaya.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.calvanix.budidaya.extra.TO_PATH"));
        // This early DOWNLOADED answer is not preceded by a DOWNLOADING broadcast.
        if (file.exists() && !request.getBooleanExtra("com.calvanix.budidaya.extra.OVERWRITE", false)) {
            send(reply(request, "com.calvanix.budidaya.FileDownloader.broadcast.DOWNLOADED"));
            return;
        }
        send(reply(request, "com.calvanix.budidaya.FileDownloader.broadcast.DOWNLOADING"));

        // The body goes to a partial file first, so a failed request leaves an existing file as it was.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra("com.calvanix.budidaya.extra.ACCEPT_HEADER");
            if (accept!=null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any code outside 2xx, such as 404, becomes an
            // IOException handled below.
            int code = connection.getResponseCode();
            if (code<200 || code>299) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.calvanix.budidaya.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased: a header of "Text/HTML; charset=utf-8"
            // is checked as "text/html".
            if (type!=null && unacceptable!=null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable MIME type " + type + " for " + fromUri);
            }

            // This is -1 when the server sends no length, and it is passed on unchanged in every
            // PROGRESS broadcast.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            byte[] buffer = new byte[65536];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                // The cancel flag is tested before each read, so cancelling stops the loop at the
                // next test; a read that is blocked must still return first.
                for (int read; !cancelled && (read = in.read(buffer))>0; ) {
                    out.write(buffer, 0, read);
                    progressBytes += read;
                    // One PROGRESS broadcast goes out per chunk of up to 65536 bytes, so a
                    // 200000-byte body gives at least four.
                    Intent broadcast = reply(request, "com.calvanix.budidaya.FileDownloader.broadcast.PROGRESS");
                    broadcast.putExtra("com.calvanix.budidaya.extra.PROGRESS_BYTES", progressBytes);
                    broadcast.putExtra("com.calvanix.budidaya.extra.TOTAL_BYTES", totalBytes);
                    send(broadcast);
                }
            }
            if (cancelled) {
                part.delete();
                send(reply(request, "com.calvanix.budidaya.FileDownloader.broadcast.CANCELLED"));
            } else if (part.renameTo(file)) {
                send(reply(request, "com.calvanix.budidaya.FileDownloader.broadcast.DOWNLOADED"));
            } else {
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            // Every failure, including a failed rename, removes the partial file and reports the
            // exception text.
            part.delete();
            Intent broadcast = reply(request, "com.calvanix.budidaya.FileDownloader.broadcast.ERROR");
            broadcast.putExtra("com.calvanix.budidaya.extra.ERROR_MESSAGE", e.toString());
            send(broadcast);
        } finally {
            if (connection!=null) {
                connection.disconnect();
            }
        }
    }
}
