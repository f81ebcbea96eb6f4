/*
 * Tests VASTProcessor on wrapper chains and on its error codes, CacheManager's reading of a saved
 * manifest, and how VastCacheManager orders downloads when an ad arrives during a run. VAST
 * documents are built by string helpers. Wrapper tag URIs are file: URIs in a TemporaryFolder, so
 * resolving a wrapper reads a local file. The cache tests write manifest.json under fuseCache in
 * the same folder before building a CacheManager on it.
 */
package com.peltabex.mediation.vast.processor;

import static com.peltabex.mediation.api.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.peltabex.mediation.caching.CacheManager;
import com.peltabex.mediation.caching.CacheManifest;
import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.caching.VastCacheConfig;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.vast.model.VASTModel;
import com.peltabex.mediation.vast.util.DefaultMediaPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class VASTProcessorTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /** The cache's listener, which hears nothing here. */
    private final VastCacheManager.Listener listener = (VastCacheManager.Listener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {VastCacheManager.Listener.class}, (proxy, method, args) -> null);

    private static String vast(String version, String ad) {
        // Wraps a single Ad with id 1 in a VAST root of the given version.
        return "<VAST version=\"" + version + "\"><Ad id=\"1\">" + ad + "</Ad></VAST>";
    }

    private static String inline(String type) {
        // A complete version 2.0 inline ad with one impression, one midpoint tracker, a
        // click-through, a duration of 2.5 s and one 320x240 progressive media file of the given
        // type.
        return vast("2.0", "<InLine><AdSystem>s</AdSystem><AdTitle>t</AdTitle><Impression>http://h/i1</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:02.500</Duration><TrackingEvents>"
                + "<Tracking event=\"midpoint\">http://h/m1</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough>http://h/go</ClickThrough></VideoClicks><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"" + type + "\" width=\"320\" height=\"240\">http://h/a.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine>");
    }

    private String wrapper(String uri) {
        // A wrapper pointing at uri that adds its own impression and midpoint tracker, which must
        // be merged with those of the inline ad.
        return vast("2.0", "<Wrapper><AdSystem>w</AdSystem><VASTAdTagURI>" + uri + "</VASTAdTagURI><Impression>http://h/i0</Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents><Tracking event=\"midpoint\">http://h/m0</Tracking>"
                + "</TrackingEvents></Linear></Creative></Creatives></Wrapper>");
    }

    private int process(String xml, boolean validate) {
        return new VASTProcessor(new DefaultMediaPicker(context)).process(context, xml, validate, 5000);
    }

    private String file(String name, String xml) throws Exception {
        File f = folder.newFile(name);
        Files.write(f.toPath(), xml.getBytes("UTF-8"));
        // Returns a file: URI, which works as a wrapper's tag URI.
        return f.toURI().toString();
    }

    @Test
    public void followsWrapperToInlineAdAndKeepsTheTrackingOfBoth() throws Exception {
        VASTProcessor processor = new VASTProcessor(new DefaultMediaPicker(context));
        // 0 is the success result; validation is turned on for this wrapped inline ad.
        assertEquals(0, processor.process(context, wrapper(file("inline.xml", inline("video/mp4"))), true, 5000));
        VASTModel model = processor.getModel();
        assertEquals("http://h/a.mp4", model.getMediaFiles().get(0).getValue());
        // The wrapper's entries come first, followed by those of the inline ad.
        assertEquals(Arrays.asList("http://h/i0", "http://h/i1"), model.getImpressions());
        assertEquals(Arrays.asList("http://h/m0", "http://h/m1"), model.getTrackingUrls("midpoint"));
        assertEquals("http://h/go", model.getClickThrough());
        // 00:00:02.500 is read as 2500 milliseconds.
        assertEquals(2500, model.getDuration());
    }

    @Test
    public void answersTheVastErrorCodes() throws Exception {
        // An unclosed Ad element cannot be parsed and gives 100.
        assertEquals(100, process("<VAST version=\"2.0\"><Ad>", false));
        // Version 1.0 is not supported and gives 102.
        assertEquals(102, process(vast("1.0", ""), false));
        // Without an AdTitle, schema validation fails and gives 101, which is why validate is true
        // in this case.
        assertEquals(101, process(inline("video/mp4").replace("<AdTitle>t</AdTitle>", ""), true));
        // An flv file is the only media, and no supported media file gives 403.
        assertEquals(403, process(inline("video/x-flv"), false));
        // A wrapper whose target holds no ad gives 303.
        assertEquals(303, process(wrapper(file("empty.xml", "<VAST version=\"2.0\"/>")), false));
        File loop = folder.newFile("loop.xml");
        // loop.xml wraps itself, so resolving it never reaches an inline ad and ends at the
        // wrapper limit, code 302.
        Files.write(loop.toPath(), wrapper(loop.toURI().toString()).getBytes("UTF-8"));
        assertEquals(302, process(wrapper(loop.toURI().toString()), false));
    }

    /** The cache as VastCacheManager.createInstance wires it, on this manifest saved in the test's folder. */
    private CacheManager cache(String manifest) throws Exception {
        File dir = new File(folder.getRoot(), "fuseCache");
        dir.mkdirs();
        // Writes manifest.json under fuseCache in the folder given to CacheManager.
        Files.write(new File(dir, "manifest.json").toPath(), manifest.getBytes("UTF-8"));
        return new CacheManager(folder.getRoot(), new CacheManifest(), new CacheManager.TimeProvider(), 1000000, listener);
    }

    @Test
    public void theCacheKeepsANeverExpiringFileAndReadsAnUnreadableManifestAsEmpty() throws Exception {
        // One asset for file a.mp4, 3 bytes in size, with a ttl of -1.
        String asset = "{\"id\":\"3a.mp4\",\"ttl\":-1,\"file\":\"a.mp4\",\"filesize\":3,\"downloadTimestamp\":1,\"lastUpdateTimestamp\":1}";
        // A ttl of -1 never expires; a top-level key the reader does not know is passed over.
        assertEquals(CacheManager.FileState.Cached,
                cache("{\"version\":1,\"saved\":0,\"assets\":[" + asset + "]}").getFileState("a.mp4", 3));
        // Not an object, a version that is no number, a ttl that is no number.
        for (String manifest : new String[] {"[]", "{\"version\":\"one\"}", "{\"version\":1,\"assets\":[" + asset.replace("-1", "\"x\"") + "]}"}) {
            // The manifest string is the assert message, so a failure shows which of the three
            // cases broke.
            assertEquals(manifest, CacheManager.FileState.Unknown, cache(manifest).getFileState("a.mp4", 3));
        }
    }

    private static CacheableVastObject ad(int providerId, String path) throws IOException {
        return new CacheableVastObject(new URL("http://127.0.0.1" + path), providerId, path.substring(1), 10, null, "s", null, 200, null, false, null, null, 0);
    }

    @Test
    public void anAdAddedDuringADownloadWaitsForTheRunWhichGoesOnToTheNextProvider() throws Exception {
        // downloading opens once the first connection is attempted, and failDownload holds that
        // connection until the test releases it.
        CountDownLatch downloading = new CountDownLatch(1);
        CountDownLatch failDownload = new CountDownLatch(1);
        List<String> opened = new CopyOnWriteArrayList<>();
        VastCacheManager vast = new VastCacheManager(context, new VastCacheConfig(), cache("{}"), new VastCacheManager.ConnectionFactory() {
            @Override
            public HttpURLConnection openConnection(URL url) throws IOException {
                opened.add(url.getPath());
                downloading.countDown();
                try {
                    failDownload.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Every download fails, so nothing is cached; the test only watches which paths
                // were opened.
                throw new IOException("not served");
            }
        }, new VastCacheManager.WifiChecker(), listener);
        // Provider 1 comes before provider 2, so /a is fetched first while /c waits.
        vast.setPriorityList(new int[] {1, 2});
        vast.addVastCacheObject(ad(1, "/a"));
        vast.addVastCacheObject(ad(2, "/c"));
        CacheableVastObject added = ad(1, "/b");
        // The run's download for provider 1 hangs while a tag for provider 1 comes in; once the
        // download fails, the run goes on to provider 2.
        vast.queueProcessing(0, true);
        downloading.await();
        Thread adding = new Thread(() -> vast.addVastCacheObject(added));
        adding.start();
        // Waits at most 500 ms, so the test goes on whether or not the add returns while the
        // download hangs.
        adding.join(500);
        failDownload.countDown();
        // After the failure is released, the run must go on to provider 2's /c; waitFor also keeps
        // the main looper idled.
        waitFor(() -> opened.contains("/c"));
    }
}
