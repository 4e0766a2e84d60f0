/*
 * Plain JUnit checks of ObjectLongHashMap's behaviour, seen through its public methods and
 * findSlot. Each test builds its own map, so the tests share no state and can run in any order.
 */
package app.collect.longmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectLongHashMapTest {

    @Test
    public void putGetRemove() {
        ObjectLongHashMap<String> map = new ObjectLongHashMap<>();
        map.put("a", 1L);
        map.put("a", 2L);
        map.put(null, 3L);
        // Overwriting "a" keeps a single entry, and the null key is a second entry, so the size is
        // 2.
        assertEquals(2, map.size());
        assertEquals(2L, map.get("a"));
        assertEquals(3L, map.get(null));
        assertEquals(9L, map.getOrDefault("b", 9L));
        map.remove("a");
        assertFalse(map.containsKey("a"));
        assertEquals(9L, map.getOrDefault("a", 9L));
        assertEquals(1, map.size());
        // get on a missing key throws IllegalStateException instead of returning a default;
        // getOrDefault is the form that does not throw.
        try {
            map.get("a");
            throw new AssertionError("no exception for a missing key");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void aRemovedSlotIsReused() {
        ObjectLongHashMap<String> map = new ObjectLongHashMap<>();
        map.put("a", 1L);
        int slot = map.findSlot("a");
        map.remove("a");
        // After removal, findSlot still gives the slot "a" used, and the next put of "a" lands
        // there again.
        assertEquals(slot, map.findSlot("a"));
        map.put("a", 4L);
        assertEquals(slot, map.findSlot("a"));
        assertEquals(4L, map.get("a"));
    }

    @Test
    public void growsPastSixteenEntries() {
        ObjectLongHashMap<Integer> map = new ObjectLongHashMap<>();
        for (int i = 0; i < 100; i++) {
            map.put(i, i * 10L);
            // Each multiple of 3 removes the key just before it: i = 3 removes 2 and i = 99
            // removes 98, while i = 0 removes -1, which was never added.
            if (i % 3 == 0) map.remove(i - 1);
        }
        for (int i = 0; i < 100; i++) {
            // A key survives unless i % 3 == 2, that is the 33 keys 2, 5, ..., 98 removed above,
            // so 100 - 33 = 67 remain.
            assertEquals(i % 3 != 2 || i == 99, map.containsKey(i));
        }
        assertEquals(67, map.size());
        // 97 % 3 is 1, so key 97 stays, with the value 970 it was given.
        assertEquals(970L, map.get(97));
    }

    @Test
    public void equalsAndHashCodeIgnoreInsertionOrder() {
        ObjectLongHashMap<String> one = new ObjectLongHashMap<>();
        ObjectLongHashMap<String> two = new ObjectLongHashMap<>();
        // Both maps get the same 20 pairs in opposite orders; "k0" -> 0 goes in first in one and
        // last in two.
        for (int i = 0; i < 20; i++) {
            one.put("k" + i, i);
            two.put("k" + (19 - i), 19 - i);
        }
        assertEquals(one, two);
        assertEquals(one.hashCode(), two.hashCode());
        // Changing one value breaks equality even though the two key sets still match.
        two.put("k0", 5L);
        assertNotEquals(one, two);
    }

    @Test
    public void externalizesAndReadsBack() throws Exception {
        ObjectLongHashMap<String> map = new ObjectLongHashMap<>();
        for (int i = 0; i < 20; i++) map.put("k" + i, -i);
        // The null key also goes through writeExternal and readExternal, and get(null) below
        // checks it.
        map.put(null, 7L);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            map.writeExternal(out);
        }
        ObjectLongHashMap<String> copy = new ObjectLongHashMap<>();
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy.readExternal(in);
        }
        assertEquals(map, copy);
        assertEquals(7L, copy.get(null));
        assertTrue(copy.containsKey("k19"));
    }
}
