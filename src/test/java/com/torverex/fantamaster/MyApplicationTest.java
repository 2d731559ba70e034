/*
 * Tests MyApplication's static helpers under Robolectric, with no StandIn rule. They cover the
 * guide's shared lists going out and back, how player names become image names and paths, and the
 * purchase checks answering without a store.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules MyApplication keeps for the screens: the guide's lists, the image names, the purchase checks. */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    @SuppressWarnings("unchecked")
    public void sharedListsComeBackAsTheScreensReadThemAndAreEmptyAtFirst() {
        // A read before any save gives an empty "lists" and an empty "counter".
        Map<String, Object> first = MyApplication.getSharedLists();
        assertTrue(((List<?>) first.get("lists")).isEmpty());
        assertTrue(((Map<?, ?>) first.get("counter")).isEmpty());

        Map<String, Object> list = new HashMap<>();
        list.put("name", "Portieri");
        list.put("players", new ArrayList<>(List.of("ROSSETTI")));
        Map<String, Integer> counter = new HashMap<>();
        counter.put("ROSSETTI", 2);
        Map<String, Object> saved = new HashMap<>();
        saved.put("lists", new ArrayList<>(List.of(list)));
        // The counts are saved under "player_counters" but read back under "counter", and the
        // players go in as a List but come back as a Set. The asserts below fix both shapes.
        saved.put("player_counters", counter);
        MyApplication.saveSharedLists(saved);

        Map<String, Object> read = MyApplication.getSharedLists();
        List<Map<String, Object>> lists = (List<Map<String, Object>>) read.get("lists");
        assertEquals("Portieri", lists.get(0).get("name"));
        assertEquals(java.util.Set.of("ROSSETTI"), lists.get(0).get("players"));
        // The count is unboxed to int, so a missing entry would fail with an exception rather than
        // an assert.
        int count = ((Map<String, Integer>) read.get("counter")).get("ROSSETTI");
        assertEquals(2, count);
    }

    @Test
    public void namesLoseAccentsAndSpacesAndGiveThePlayersPictureAddress() {
        // The name is trimmed and lower-cased, its accent is dropped and the inner space becomes a
        // hyphen.
        assertEquals("lautaro-martinez", MyApplication.normalizeName(" Lautaro Martínez ", false));
        // An apostrophe also becomes a hyphen.
        assertEquals("d-ambrosio", MyApplication.normalizeName("D'Ambrosio", false));
        // With true the result is a file path that ends in the players' images folder plus the
        // normalised name and ".png".
        assertTrue(MyApplication.normalizeName("Koné", true).endsWith("files/images/players/kone.png"));
    }

    @Test
    public void withoutTheStoreEveryPurchaseCheckAnswersUnpaid() {
        // Each check answers false when no purchase is known, whether it asks for a product, a
        // feature or a pack.
        assertFalse(MyApplication.isProductPurchased("remove_ads_2025"));
        assertFalse(MyApplication.hasFeature("advanced_stats_2025"));
        assertFalse(MyApplication.hasAnyPaidPack());
        assertFalse(MyApplication.isPremiumUser());
        assertFalse(MyApplication.isFantaSfigaPurchased());
    }
}
