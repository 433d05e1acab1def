package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The event data file of the server stand-in, read again whenever it changes. It keeps, for every
 * item of every content section, the data version in which the item last changed, so that
 * update/N can answer with what changed after version N.
 */
final class EventData {

    /** One content item and the version in which it last changed. */
    static final class Item {
        final Map<String, Object> fields;
        final String json;
        final int version;

        Item(Map<String, Object> fields, int version) {
            this.fields = fields;
            this.json = Json.write(fields);
            this.version = version;
        }
    }

    private final File file;
    private final String host;
    private long lastModified = -1;
    private long length = -1;

    /** The whole file as read. */
    Map<String, Object> root = new LinkedHashMap<>();
    /** The data version the file carries ("version"). */
    int version;
    /** Section title to item id to item, in file order. */
    final Map<String, LinkedHashMap<Integer, Item>> sections = new LinkedHashMap<>();
    /** Section title to deleted id to the version of the deletion. */
    final Map<String, Map<Integer, Integer>> deletions = new HashMap<>();
    /** The server clock value of the last reload; the configuration and look-and-feel timestamp. */
    long stamp;

    /** host replaces "{host}" in the file, so that links can point at the server itself. */
    EventData(File file, String host) {
        this.file = file;
        this.host = host;
    }

    /**
     * Reads the file when it is new or changed. Returns true when it was read.
     */
    synchronized boolean reloadIfChanged(long clock) throws IOException {
        if (file.lastModified() == lastModified && file.length() == length) {
            return false;
        }
        lastModified = file.lastModified();
        length = file.length();
        Map<String, Object> next = Json.object(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{host}", host));
        boolean first = root.isEmpty();
        root = next;
        version = Json.i(root, "version", 1);
        stamp = clock;

        Map<String, Object> fileSections = Json.map(root.get("sections"));
        // Items that changed since the last reading get the file's (new) version; on the first
        // reading an item has its own "version", or 1.
        for (String title : new ArrayList<>(sections.keySet())) {
            if (!fileSections.containsKey(title)) {
                for (Integer id : sections.get(title).keySet()) {
                    deletions.computeIfAbsent(title, k -> new HashMap<>()).put(id, version);
                }
                sections.remove(title);
            }
        }
        for (Map.Entry<String, Object> section : fileSections.entrySet()) {
            String title = section.getKey();
            LinkedHashMap<Integer, Item> old = sections.getOrDefault(title, new LinkedHashMap<>());
            LinkedHashMap<Integer, Item> items = new LinkedHashMap<>();
            for (Object o : (List<?>) section.getValue()) {
                Map<String, Object> fields = Json.map(o);
                int id = Json.i(fields, "id", 0);
                int own = Json.i(fields, "version", 1);
                Item before = old.get(id);
                Item item = new Item(fields, own);
                if (before != null && before.json.equals(item.json)) {
                    item = before;
                } else if (!first) {
                    item = new Item(fields, Math.max(own, version));
                }
                items.put(id, item);
                Map<Integer, Integer> gone = deletions.get(title);
                if (gone != null) {
                    gone.remove(id);
                }
            }
            for (Integer id : old.keySet()) {
                if (!items.containsKey(id)) {
                    deletions.computeIfAbsent(title, k -> new HashMap<>()).put(id, version);
                }
            }
            sections.put(title, items);
        }
        // Deletions published in the file: {"section": ..., "id": ..., "version": ...}.
        for (Object o : Json.list(root, "deleted")) {
            Map<String, Object> d = Json.map(o);
            String title = Json.s(d, "section");
            int id = Json.i(d, "id", 0);
            if (sections.containsKey(title) && sections.get(title).containsKey(id)) {
                continue;
            }
            deletions.computeIfAbsent(title, k -> new HashMap<>()).merge(id, Json.i(d, "version", version), Math::max);
        }
        return true;
    }

    Map<String, Object> config() {
        return Json.map(root.get("config"));
    }

    String eventCode() {
        return Json.s(root, "eventCode");
    }

    String language() {
        String language = Json.s(root, "language");
        return language.isEmpty() ? "nl" : language;
    }

    /** The events (accounts) of the file: public ones are listed, private ones are found by code. */
    List<Map<String, Object>> events() {
        List<Map<String, Object>> events = new ArrayList<>();
        for (Object o : Json.list(root, "events")) {
            events.add(Json.map(o));
        }
        return events;
    }

    Map<String, Object> eventByCode(String code) {
        for (Map<String, Object> event : events()) {
            if (Json.s(event, "code").equalsIgnoreCase(code.trim())) {
                return event;
            }
        }
        return null;
    }

    List<Map<String, Object>> list(String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Json.list(root, key)) {
            out.add(Json.map(o));
        }
        return out;
    }

    /** The colour of an image of the logos section, or null for an unknown id. */
    String imageColor(int id) {
        LinkedHashMap<Integer, Item> logos = sections.get("logos");
        Item item = logos == null ? null : logos.get(id);
        return item == null ? null : Json.s(item.fields, "color");
    }
}
