/*
 * Exercises the audio cache service end to end under Robolectric, against a local HTTP server with
 * three endpoints: an audio body, an HTML page, and a body that stalls halfway until a latch is
 * released. Each test binds the service through its binder, then sends intents through
 * onStartCommand or calls its methods directly. ServiceRunner then runs the started worker
 * services and collects their broadcasts. await polls a condition while draining the main looper,
 * for steps that overlap a worker thread.
 */
package com.calvanix.budidaya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String ACTION = "com.calvanix.budidaya.AudioCache.action.";
    static final String EXTRA = "com.calvanix.budidaya.extra.";
    /**
     * This is the body served as audio, and downloaded files are compared with it byte for byte.
     */
    static final byte[] AUDIO = "ID3 not really audio, but served as audio/mpeg".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds /slow.mp3 after its first half until it is counted down, either in a test or in
     * tearDown, so the handler thread is never left blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceRunner runner;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port, which is then read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets a stalled handler block without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/a.mp3", exchange -> respond(exchange, "audio/mpeg", AUDIO));
        server.createContext("/page", exchange -> respond(exchange, "text/html", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Announces twice the body length but sends the second half only after release, so the
            // client receives a partial body and then waits.
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                release.await();
                out.write(AUDIO);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        runner = new ServiceRunner();
        // create() runs the service's onCreate before any binding.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        service = binder.getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Releasing the latch ends any /slow.mp3 handler still waiting, so no server thread stays
        // blocked after the test.
        release.countDown();
        server.stop(0);
    }

    /**
     * Sends a fixed-length 200 response with the given Content-Type; try-with-resources closes the
     * body, which ends the exchange.
     */
    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Sends one intent with a single string extra, flags 0 and start id 1, and returns what
     * onStartCommand answers, for example START_NOT_STICKY.
     */
    private int start(String action, String extra, String value) {
        return service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
    }

    /**
     * Collects one string extra from each broadcast that runner.received returns for the name, in
     * arrival order; a missing extra adds null.
     */
    private List<String> values(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : runner.received(broadcast)) {
            values.add(intent.getStringExtra(EXTRA + extra));
        }
        return values;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 10 s, idling the main looper each time so main-thread
        // callbacks such as delete results can run; the assertion fails the test once the deadline
        // passes.
        for (long deadline = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A downloaded item whose file exists, made through the map as a finished download leaves it. */
    private File cached(String uri) throws IOException {
        // createPath gives a fresh name on every call, so each call writes a new file; the parent
        // folders are created here because createPath does not create them.
        File file = new File(service.cacheMap.createPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        // If the uri already pointed to an existing file, setPath deletes that older file in the
        // background.
        service.cacheMap.setPath(uri, file.getPath());
        // setCached goes through the service, unlike setPath, which acts on the map directly.
        service.setCached(uri, true);
        return file;
    }

    @Test
    public void startsBindsAndSavesWhatChangedOnDestroy() throws Exception {
        // The channel must already exist after onCreate, before any intent has been sent.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        // START_NOT_STICKY means the system does not restart the service with the same intent
        // after it is killed.
        assertEquals(Service.START_NOT_STICKY, start("START", "FILENAME", ""));
        service.setCurrentFile("start", false);
        runner.settle();
        // This change comes after the load has settled, so destroy has an unsaved change to write.
        service.setStatus(base + "/a.mp3", CacheItem.Status.QUEUED);

        // Destroy followed by settle runs the save work, after which the file must list the uri.
        controller.destroy();
        runner.settle();
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("start")).isTracked(base + "/a.mp3"));
    }

    @Test
    public void downloadFetchesTheUriAndTellsTheClients() throws Exception {
        String uri = base + "/a.mp3";
        // An immutable broadcast PendingIntent, whose "autoplay" action is later looked for among
        // the app's broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        service.setCurrentFile("download", false);
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        // Checked before settle: the service enters the foreground with the download notification
        // as soon as DOWNLOAD is handled.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        runner.settle();

        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.isDownloaded(uri));
        assertEquals(Arrays.asList(uri), values("DOWNLOADING", "FROM_URI"));
        assertEquals(Arrays.asList(service.getPath(uri)), values("DOWNLOADED", "TO_PATH"));
        // The statuses arrive in this order, one STATUS_CHANGE broadcast each.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), values("STATUS_CHANGE", "STATUS"));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Once the download is done, the service leaves the foreground and the current file is
        // saved exactly once.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(Arrays.asList("download"), values("SAVED", "FILENAME"));
    }

    @Test
    public void downloadStartsNothingForACachedItemOrWithoutNetwork() throws Exception {
        String uri = base + "/a.mp3";
        cached(uri);
        // For a cached item whose file exists, the method returns true without starting a download
        // and reports ALREADY_IN_CACHE.
        assertTrue(service.downloadIfNeeded(uri));
        // Draining the main looper is enough here, because no worker service runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(service.getPath(uri)), values("ALREADY_IN_CACHE", "TO_PATH"));
        // The status stays READY, the default, because nothing was queued.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);

        // With no active network, downloadIfNeeded returns false, starts no service and shows no
        // notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadIfNeeded(base + "/b.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void downloadErrorsAndCancellationEndTheItem() throws Exception {
        // /page answers text/html and /missing.mp3 gets a 404; both items must end in ERROR.
        service.downloadIfNeeded(base + "/page");
        service.downloadIfNeeded(base + "/missing.mp3");
        runner.settle();
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "/page").status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "/missing.mp3").status);
        // Both error texts must appear among the FILE extras of the ERROR broadcasts, joined into
        // one string for the search.
        String errors = values("ERROR", "FILE").toString();
        assertTrue(errors, errors.contains("text/html") && errors.contains("HTTP 404"));
        // The rejected body was never renamed into place, so nothing exists at the item's path.
        assertFalse(new File(service.getPath(base + "/page")).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        String slow = base + "/slow.mp3";
        service.downloadIfNeeded(slow);
        // Starts the worker without settling, so the download runs on its own thread while the
        // test polls.
        runner.startServices();
        // Waits until the first half has arrived and the item reports DOWNLOADING.
        await(() -> service.getItem(slow).status==CacheItem.Status.DOWNLOADING);
        // Destroying the running worker sets its cancel flag, and releasing the latch then lets
        // the blocked read return so the loop can see the flag.
        runner.running.remove(0).destroy();
        release.countDown();
        await(() -> service.getItem(slow).status==CacheItem.Status.CANCELLED);
        // On cancel, the .part file is removed and the target is never created.
        assertFalse(new File(service.getPath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        String uri = base + "/a.mp3";
        File file = cached(uri);
        // DELETE removes the file, clears the cached flag, and reports the path in a DELETED
        // broadcast.
        start("DELETE", "FROM_URI", uri);
        runner.settle();
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        assertEquals(Arrays.asList(file.getPath()), values("DELETED", "TO_PATH"));

        // The second cached call gives a new path, which is then swapped for a folder with a child
        // inside, so deleting it fails.
        File folder = cached(uri);
        folder.delete();
        new File(folder, "inside").mkdirs();
        // The call returns true even though the deletion later fails; the failure arrives as ERROR
        // with the formatted message, and the item stays downloaded.
        assertTrue(service.deleteCachedFile(uri));
        runner.settle();
        assertEquals(Arrays.asList(app.getString(R.string.unable_to_delete_file, folder.getPath())),
                values("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isDownloaded(uri));

        // A delete requested just before destroy must still remove its file.
        File late = cached(base + "/b.mp3");
        assertTrue(service.deleteCachedFile(base + "/b.mp3"));
        controller.destroy();
        runner.settle();
        assertFalse(late.exists());
    }

    @Test
    public void saveWritesTheMapWhenAskedOrChanged() throws Exception {
        String uri = base + "/a.mp3";
        // ONLY_IF_CHANGED with nothing changed must not start a saver.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(app).getNextStartedService());

        cached(uri);
        // After a change, a plain SAVE_CACHE writes the map, and reading the file back must give
        // the same path and cached flag.
        service.setStatus(uri, CacheItem.Status.DOWNLOADED);
        start("SAVE_CACHE", "FILENAME", "save");
        runner.settle();
        assertEquals(Arrays.asList("save"), values("SAVED", "FILENAME"));
        AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath("save"));
        assertTrue(saved.isDownloaded(uri));
        assertEquals(service.getPath(uri), saved.getPath(uri));

        String during = base + "/b.mp3";
        // Starts a save and lets it run on its own thread; the status change comes only once the
        // file exists, so it may land after the map has been written.
        start("SAVE_CACHE", "FILENAME", "during");
        runner.startServices();
        await(() -> app.getFileStreamPath("during").exists());
        // The short sleeps place the change between the first write and the next request.
        Thread.sleep(5);
        service.setStatus(during, CacheItem.Status.QUEUED);
        Thread.sleep(5);
        runner.settle();
        // ONLY_IF_CHANGED must still save here because of the change made during the first save,
        // so the final file holds the uri.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "during")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        runner.settle();
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("during")).isTracked(during));
    }

    @Test
    public void loadAdoptsTheFileAndKeepsChangesMadeMeanwhile() throws Exception {
        String saved = base + "/a.mp3";
        String meanwhile = base + "/b.mp3";
        cached(saved);
        start("SAVE_CACHE", "FILENAME", "load");
        runner.settle();
        // Unregistering the map forces the next setCurrentFile to read the file through the
        // loader.
        AudioCacheService.putMap("load", null);

        // The file loads in the background, so the saved uri is not tracked yet at this point.
        service.setCurrentFile("load", false);
        assertFalse(service.isTracked(saved));
        // A change made before the load finishes must survive the load.
        service.setStatus(meanwhile, CacheItem.Status.QUEUED);
        runner.settle();
        assertEquals(Arrays.asList("load"), values("LOADED", "FILENAME"));
        assertTrue(service.isDownloaded(saved));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(meanwhile).status);

        // Loading a missing file must produce exactly one ERROR broadcast.
        start("LOAD_CACHE", "FILENAME", "missing");
        runner.settle();
        assertEquals(1, runner.received("ERROR").size());

        // After switching to another file, "load" is loaded once, and a second LOAD_CACHE for it
        // must still start a service.
        service.setCurrentFile("next", false);
        start("LOAD_CACHE", "FILENAME", "load");
        runner.settle();
        start("LOAD_CACHE", "FILENAME", "load");
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mergeFoldsAnotherFileInKeepingTheCurrentEntries() throws Exception {
        String both = base + "/a.mp3";
        String only = base + "/b.mp3";
        service.setCurrentFile("current", false);
        runner.settle();
        // current and replaced are two files for the same uri, and the entry in other points to
        // replaced.
        File current = cached(both);
        File replaced = new File(current.getPath() + ".old");
        Files.write(replaced.toPath(), AUDIO);
        AudioCacheMap other = new AudioCacheMap(null);
        // The entry is fresh and its old path is empty, so this setPath deletes nothing.
        other.setPath(both, replaced.getPath());
        other.setStatus(only, CacheItem.Status.DOWNLOADED);
        other.write(app.getFileStreamPath("other"));

        // Started directly with MERGE_AND_DELETE, so the loader's answer carries that flag back to
        // the service.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runner.settle();
        assertEquals(Arrays.asList("other"), values("LOADED", "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(only).status);
        // The current path must win, so replaced is deleted and reported as DELETED; the merged
        // file and its registration must both be gone, and wasNotFound must be true.
        assertEquals(current.getPath(), service.getPath(both));
        assertFalse(replaced.exists());
        assertEquals(Arrays.asList(replaced.getPath()), values("DELETED", "TO_PATH"));
        assertFalse(app.getFileStreamPath("other").exists());
        assertTrue(AudioCacheService.wasNotFound(app, "other"));
        assertNull(AudioCacheService.getMap("other"));
    }

    @Test
    public void downloadForAnotherFileIsRecordedThereByTheUpdater() throws Exception {
        String uri = base + "/a.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        service.setCurrentFile("first", false);
        // The download starts against "first", and the switch to "second" happens before settle,
        // so the updater must write the result into first's file.
        service.download(uri, false, true, autoplay);
        service.setCurrentFile("second", false);
        runner.settle();

        // "second" never learns about the uri, while first's file records it with the downloaded
        // bytes, and autoplay still fires.
        assertFalse(service.isTracked(uri));
        AudioCacheMap first = AudioCacheMap.read(app.getFileStreamPath("first"));
        assertTrue(first.isDownloaded(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(first.getPath(uri)).toPath()));
        assertEquals(Arrays.asList(first.getPath(uri)), values("DOWNLOADED", "TO_PATH"));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadTrackedHereButForAnotherFileAutoplaysOnce() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        service.setCurrentFile("first", false);
        service.download(base + "/a.mp3", false, true, autoplay);
        // "second" is registered before the switch.
        AudioCacheService.putMap("second", new AudioCacheMap(null));
        service.setCurrentFile("second", true);
        runner.settle();

        // The download shows up both in the current map and in first's file, yet autoplay is
        // broadcast only once.
        assertTrue(service.isDownloaded(base + "/a.mp3"));
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("first")).isDownloaded(base + "/a.mp3"));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void boundClientsQueryAndSetItems() {
        String uri = base + "/a.mp3";
        // These setters create the entry; setProgress2 stores the progress that is later read back
        // as 40.
        service.setStatus(uri, CacheItem.Status.QUEUED);
        service.setCached(uri, true);
        service.setProgress2(uri, 40);
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertEquals(40, item.progress);
        assertTrue(service.isTracked(uri) && service.isDownloaded(uri));
        assertFalse(service.isTracked(base + "/b.mp3"));
        // An untracked uri gives the empty path.
        assertEquals("", service.getPath(base + "/b.mp3"));

        AudioCacheMap map = new AudioCacheMap(null);
        AudioCacheService.putMap("bound", map);
        assertSame(map, AudioCacheService.getMap("bound"));
        // Putting null removes the registration, so getMap then returns null.
        AudioCacheService.putMap("bound", null);
        assertNull(AudioCacheService.getMap("bound"));
    }
}
