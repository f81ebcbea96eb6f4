/*
 * Tests Message.createFromValues on string maps. It covers parsing the id, the shouldBeShown rules
 * from show_on_view, max_views and sticky, equality within a HashSet, and rejecting maps that lack
 * an id or a title.
 */
package com.peltabex.mediation.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    private static HashMap<String, String> values(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        // Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    private static HashMap<String, String> complete() {
        // Every field is filled in, with show_on_view 3 and max_views 2, which the shouldBeShown
        // asserts depend on.
        return values("id", "7", "title", "Hi", "body", "Body", "cancel_title", "No", "action", "http://a",
                "action_title", "Go", "ok_title", "Ok", "show_on_view", "3", "max_views", "2");
    }

    @Test
    public void showsFromItsViewUntilItsMaximum() {
        Message message = Message.createFromValues(complete());
        assertNotNull(message);
        assertEquals(7, message.getID());
        assertFalse(message.shouldBeShown(0, 2));
        assertTrue(message.shouldBeShown(1, 3));
        assertFalse(message.shouldBeShown(2, 5));

        HashMap<String, String> sticky = complete();
        // The same values plus sticky 1 must give true even for the arguments (9, 0).
        sticky.put("sticky", "1");
        assertTrue(Message.createFromValues(sticky).shouldBeShown(9, 0));
    }

    @Test
    public void equalMessagesAreOneInAHashSet() {
        // Two messages built from equal maps must agree on equals and hashCode to make a set of
        // size 1.
        assertEquals(1, new HashSet<>(Arrays.asList(Message.createFromValues(complete()),
                Message.createFromValues(complete()))).size());
    }

    @Test
    public void missingIdOrTextGivesNoMessage() {
        HashMap<String, String> noId = complete();
        noId.remove("id");
        assertNull(Message.createFromValues(noId));
        HashMap<String, String> noTitle = complete();
        // An empty title is rejected just like a missing id, not only a missing key.
        noTitle.put("title", "");
        assertNull(Message.createFromValues(noTitle));
    }
}
