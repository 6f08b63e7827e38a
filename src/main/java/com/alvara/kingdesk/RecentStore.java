/*
 * Keeps a most-recent-first list of up to twelve nine-digit remote IDs in SharedPreferences,
 * stored as one JSON array string, with an optional JPEG thumbnail per ID in the app's files
 * directory. Each public mutator first calls load, then edits the returned list and writes it back
 * with persist, all under the instance lock, so two calls on the same instance cannot interleave
 * their read-modify-write steps. Thumbnails follow the list: they are deleted when an ID is
 * evicted by remember, removed by delete, or wiped by clear.
 */
package com.alvara.kingdesk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stores the last 12 remote IDs with Windows-reported and Android-only custom names. */
public final class RecentStore {
    /**
     * The cap is enforced in two places: load stops after this many valid entries, and remember
     * trims the tail after inserting at the front.
     */
    public static final int MAX_ITEMS = 12;

    public static final class Item {
        public String id;
        public String deviceName;
        public String customName;
        public long lastUsed;

        public Item(String id, String deviceName, String customName, long lastUsed) {
            this.id = id;
            this.deviceName = deviceName;
            this.customName = customName;
            this.lastUsed = lastUsed;
        }

        /**
         * Custom name wins over device name, and both are trimmed; a blank custom name falls
         * through, so customName "  " with deviceName " Office " yields "Office".
         */
        public String displayName() {
            if (customName != null && !customName.trim().isEmpty()) return customName.trim();
            if (deviceName != null && !deviceName.trim().isEmpty()) return deviceName.trim();
            return "Windows PC";
        }
    }

    private final Context context;
    private final SharedPreferences prefs;

    public RecentStore(Context context) {
        // Holding the application context rather than the passed one keeps the store from pinning
        // a shorter-lived context such as an Activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("kingdesk_recents", Context.MODE_PRIVATE);
    }

    /**
     * Entries that are not objects, or whose id is not exactly nine digits after stripping
     * non-digits, are skipped. Any parse failure returns whatever was collected before it, which
     * is an empty list if the stored text is not a JSON array. The result is a fresh list that
     * callers may mutate.
     */
    public synchronized List<Item> load() {
        List<Item> out = new ArrayList<>();
        String raw = prefs.getString("items_v1", "[]");
        try {
            JSONArray arr = new JSONArray(raw == null ? "[]" : raw);
            for (int i = 0; i < arr.length() && out.size() < MAX_ITEMS; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                // Stripping non-digits lets "123 456 789" be stored and matched as "123456789".
                String id = o.optString("id", "").replaceAll("\\D", "");
                if (id.length() != 9) continue;
                out.add(new Item(id, o.optString("deviceName", "Windows-PC"),
                        o.optString("customName", ""), o.optLong("lastUsed", 0)));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Moves the ID to the front with a fresh timestamp and a cleaned device name; input that is
     * null or not nine digits once non-digits are removed is ignored.
     */
    public synchronized void remember(String id, String deviceName) {
        if (id == null) return;
        id = id.replaceAll("\\D", "");
        if (id.length() != 9) return;
        List<Item> items = load();
        String currentCustom = "";
        // The existing custom name is carried over, so a user rename survives reconnecting to the
        // same ID.
        for (Item item : items) if (id.equals(item.id)) currentCustom = item.customName;
        String finalId = id;
        items.removeIf(x -> finalId.equals(x.id));
        items.add(0, new Item(id, cleanName(deviceName), currentCustom, System.currentTimeMillis()));
        // New entries go in at index 0, so the tail holds the oldest; each evicted entry also
        // loses its thumbnail file.
        while (items.size() > MAX_ITEMS) {
            Item last = items.remove(items.size() - 1);
            deleteThumbnail(last.id);
        }
        persist(items);
    }

    public synchronized void rename(String id, String customName) {
        List<Item> items = load();
        // The ID is compared exactly as stored, without stripping non-digits; if nothing matches,
        // the unchanged list is written back.
        for (Item item : items) if (item.id.equals(id)) item.customName = cleanCustom(customName);
        persist(items);
    }

    public synchronized void delete(String id) {
        List<Item> items = load();
        items.removeIf(x -> x.id.equals(id));
        persist(items);
        deleteThumbnail(id);
    }

    public synchronized void clear() {
        // Thumbnails are deleted before the list is reset, because their IDs are only known from
        // the stored list.
        for (Item item : load()) deleteThumbnail(item.id);
        prefs.edit().putString("items_v1", "[]").apply();
    }

    /**
     * Creates the thumbnail directory as a side effect, so this method serves save, load and
     * delete alike.
     */
    public File thumbnailFile(String id) {
        File dir = new File(context.getFilesDir(), "recent_thumbs");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, id + ".jpg");
    }

    public synchronized void saveThumbnail(String id, Bitmap bitmap) {
        if (bitmap == null || id == null || id.length() != 9) return;
        try {
            int width = 480;
            // Width is fixed at 480 and height keeps the aspect ratio: 1920x1080 gives round(1080
            // × 0.25) = 270. The max(1, …) keeps the height positive for very wide images.
            int height = Math.max(1, Math.round(bitmap.getHeight() * (width / (float) bitmap.getWidth())));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            try (FileOutputStream out = new FileOutputStream(thumbnailFile(id))) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 78, out);
            }
            // createScaledBitmap can return the source object when the size already matches, so
            // only a distinct copy is recycled and the caller's bitmap stays usable.
            if (scaled != bitmap) scaled.recycle();
        } catch (Exception ignored) {}
    }

    public Bitmap loadThumbnail(String id) {
        File file = thumbnailFile(id);
        if (!file.exists()) return null;
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    private void deleteThumbnail(String id) {
        try { thumbnailFile(id).delete(); } catch (Exception ignored) {}
    }

    /**
     * apply() commits to memory at once and writes to disk in the background. If a put throws, the
     * array keeps the entries added before it.
     */
    private void persist(List<Item> items) {
        JSONArray arr = new JSONArray();
        try {
            for (Item item : items) {
                JSONObject o = new JSONObject();
                o.put("id", item.id);
                o.put("deviceName", cleanName(item.deviceName));
                o.put("customName", item.customName == null ? "" : item.customName);
                o.put("lastUsed", item.lastUsed);
                arr.put(o);
            }
        } catch (Exception ignored) {}
        prefs.edit().putString("items_v1", arr.toString()).apply();
    }

    /**
     * Replaces line breaks and tabs with spaces, trims, substitutes "Windows-PC" for null or
     * empty, and caps the result at 64 characters.
     */
    private static String cleanName(String s) {
        if (s == null) return "Windows-PC";
        s = s.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
        if (s.isEmpty()) s = "Windows-PC";
        return s.length() > 64 ? s.substring(0, 64) : s;
    }

    /**
     * Same cleanup as cleanName, but an empty result is kept; displayName then treats it as having
     * no custom name.
     */
    private static String cleanCustom(String s) {
        if (s == null) return "";
        s = s.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
        return s.length() > 64 ? s.substring(0, 64) : s;
    }
}
