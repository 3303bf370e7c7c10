/*
 * Checks EditorKey equality and serialization. A map key built from a parent id equals, and hashes
 * like, one built from the parent's app key, and differs when the parent or the kind differs.
 * getParent climbs to an app key that has no parent. A placemark key sent through toJSON and
 * fromJSON comes back equal, with its map and app parents.
 */
package com.valrorio.meridian.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorKeyTest {

    @Test
    public void keysAreEqualByIdAndParent() {
        EditorKey map = EditorKey.forMap("hq-1", "hq");
        assertEquals(map, EditorKey.forMap("hq-1", EditorKey.forApp("hq")));
        assertEquals(map.hashCode(), EditorKey.forMap("hq-1", EditorKey.forApp("hq")).hashCode());
        assertNotEquals(map, EditorKey.forMap("hq-1", "north"));
        assertNotEquals(map, EditorKey.forApp("hq-1"));
        assertEquals(EditorKey.forApp("hq"), map.getParent());
        assertNull(map.getParent().getParent());
    }

    @Test
    public void jsonRoundTripKeepsTheWholeChain() throws Exception {
        EditorKey placemark = EditorKey.forPlacemark("p1", EditorKey.forMap("hq-1", "hq"));
        EditorKey copy = EditorKey.fromJSON(placemark.toJSON().toString());
        assertEquals(placemark, copy);
        assertEquals("hq", copy.getParent().getParent().getId());
    }
}
