/*
 * Checks RecentStore against the Robolectric application context. Remembered IDs come back from
 * load() newest first, and the list is capped. Renames persist, and deleting an entry also deletes
 * its thumbnail file. Each test expects to start from an empty store.
 */
package com.alvara.kingdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecentStoreTest {
    private final RecentStore store = new RecentStore(RuntimeEnvironment.getApplication());

    /**
     * Joins the IDs from load() with spaces and trims the trailing one, so an empty store gives
     * "".
     */
    private String ids() {
        StringBuilder out = new StringBuilder();
        for (RecentStore.Item item : store.load()) out.append(item.id).append(' ');
        return out.toString().trim();
    }

    /**
     * "12345" has too few digits and must not appear. "111 111-111" and "111111111" must count as
     * one entry, and the later remember moves it ahead of 222222222.
     */
    @Test public void keepsOnlyNineDigitIdsNewestFirst() {
        store.remember("12345", "Kısa");
        store.remember("111 111-111", "Ofis");
        store.remember("222222222", "Ev");
        store.remember("111111111", "Ofis");
        assertEquals("111111111 222222222", ids());
    }

    /**
     * One entry plus twelve more makes thirteen, so the oldest, 100000000, is expected to fall
     * off, leaving 100000012 first. Its thumbnail file is expected to go with it.
     */
    @Test public void keepsTwelveAndDeletesTheDroppedThumbnail() {
        store.remember("100000000", "İlk");
        store.saveThumbnail("100000000", Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        assertTrue(store.thumbnailFile("100000000").exists());
        for (int i = 1; i <= 12; i++) store.remember(String.valueOf(100000000 + i), "PC");
        List<RecentStore.Item> items = store.load();
        assertEquals(12, items.size());
        assertEquals("100000012", items.get(0).id);
        assertFalse(store.thumbnailFile("100000000").exists());
    }

    /**
     * A rename is stored trimmed, with the newline turned into a space, and it survives a later
     * remember under a new name. A blank rename falls back to the remembered name, and a blank
     * name falls back to "Windows PC".
     */
    @Test public void renameCarriesOverAndDisplayNameFallsBack() {
        store.remember("333333333", "Masaüstü");
        store.rename("333333333", "  Muhasebe\n1 ");
        store.remember("333333333", "Yeni Ad");
        RecentStore.Item item = store.load().get(0);
        assertEquals("Muhasebe 1", item.displayName());
        store.rename("333333333", " ");
        assertEquals("Yeni Ad", store.load().get(0).displayName());
        assertEquals("Windows PC", new RecentStore.Item("333333333", " ", null, 0).displayName());
    }

    /**
     * delete removes one entry and its thumbnail, and clear removes every entry together with its
     * thumbnail.
     */
    @Test public void deleteAndClearRemoveItemsAndThumbnails() {
        store.remember("444444444", "A");
        store.remember("555555555", "B");
        store.saveThumbnail("555555555", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        store.delete("555555555");
        assertEquals("444444444", ids());
        assertFalse(store.thumbnailFile("555555555").exists());
        store.saveThumbnail("444444444", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        store.clear();
        assertEquals("", ids());
        assertFalse(store.thumbnailFile("444444444").exists());
    }
}
