package com.peltabex.mediation.vast.processor;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.peltabex.mediation.vast.model.VASTModel;
import com.peltabex.mediation.vast.util.DefaultMediaPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VASTProcessorTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    private static String vast(String version, String ad) {
        return "<VAST version=\"" + version + "\"><Ad id=\"1\">" + ad + "</Ad></VAST>";
    }

    private static String inline(String type) {
        return vast("2.0", "<InLine><AdSystem>s</AdSystem><AdTitle>t</AdTitle><Impression>http://h/i1</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:02.500</Duration><TrackingEvents>"
                + "<Tracking event=\"midpoint\">http://h/m1</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough>http://h/go</ClickThrough></VideoClicks><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"" + type + "\" width=\"320\" height=\"240\">http://h/a.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine>");
    }

    private String wrapper(String uri) {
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
        return f.toURI().toString();
    }

    @Test
    public void followsWrapperToInlineAdAndKeepsTheTrackingOfBoth() throws Exception {
        VASTProcessor processor = new VASTProcessor(new DefaultMediaPicker(context));
        assertEquals(0, processor.process(context, wrapper(file("inline.xml", inline("video/mp4"))), true, 5000));
        VASTModel model = processor.getModel();
        assertEquals("http://h/a.mp4", model.getMediaFiles().get(0).getValue());
        assertEquals(Arrays.asList("http://h/i0", "http://h/i1"), model.getImpressions());
        assertEquals(Arrays.asList("http://h/m0", "http://h/m1"), model.getTrackingUrls("midpoint"));
        assertEquals("http://h/go", model.getClickThrough());
        assertEquals(2500, model.getDuration());
    }

    @Test
    public void answersTheVastErrorCodes() throws Exception {
        assertEquals(100, process("<VAST version=\"2.0\"><Ad>", false));
        assertEquals(102, process(vast("1.0", ""), false));
        assertEquals(101, process(inline("video/mp4").replace("<AdTitle>t</AdTitle>", ""), true));
        assertEquals(403, process(inline("video/x-flv"), false));
        assertEquals(303, process(wrapper(file("empty.xml", "<VAST version=\"2.0\"/>")), false));
        File loop = folder.newFile("loop.xml");
        Files.write(loop.toPath(), wrapper(loop.toURI().toString()).getBytes("UTF-8"));
        assertEquals(302, process(wrapper(loop.toURI().toString()), false));
    }
}
