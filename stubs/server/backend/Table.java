package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table of the server stand-in's live state (timeline messages, users, goals, ...): rows by
 * id, each with the server clock value of its last change, and the ids removed with the clock
 * value of their removal, so that a request with ?t=<stamp> gets what changed after it.
 */
final class Table {

    final Map<Integer, Map<String, Object>> rows = new LinkedHashMap<>();
    private final Map<Integer, Long> changed = new HashMap<>();
    private final Map<Integer, Long> removed = new HashMap<>();
    /** The file's version of each seeded row, so a reload only touches rows the file changed. */
    private final Map<Integer, String> seeded = new HashMap<>();
    private int nextId;

    Table(int firstId) {
        nextId = firstId;
    }

    Map<String, Object> get(int id) {
        return rows.get(id);
    }

    /** Stores the row under its "id", giving it a new id when it has none. */
    Map<String, Object> put(Map<String, Object> row, long stamp) {
        int id = Json.i(row, "id", 0);
        if (id <= 0) {
            id = nextId++;
            row.put("id", id);
        } else if (id >= nextId) {
            nextId = id + 1;
        }
        rows.put(id, row);
        changed.put(id, stamp);
        removed.remove(id);
        return row;
    }

    void touch(int id, long stamp) {
        if (rows.containsKey(id)) {
            changed.put(id, stamp);
        }
    }

    boolean remove(int id, long stamp) {
        if (rows.remove(id) == null) {
            return false;
        }
        changed.remove(id);
        removed.put(id, stamp);
        return true;
    }

    /** Takes a row from the data file unless the file's row is the same as at the last reading. */
    void seed(Map<String, Object> row, long stamp) {
        int id = Json.i(row, "id", 0);
        String json = Json.write(row);
        if (json.equals(seeded.get(id))) {
            return;
        }
        seeded.put(id, json);
        put(Json.copy(row), stamp);
    }

    /** Removes the rows once taken from the data file whose ids the file no longer has. */
    void dropSeededExcept(java.util.Set<Integer> ids, long stamp) {
        for (Integer id : new ArrayList<>(seeded.keySet())) {
            if (!ids.contains(id)) {
                seeded.remove(id);
                remove(id, stamp);
            }
        }
    }

    /** Rows changed after the stamp; all rows for a stamp of 0 or less. */
    List<Map<String, Object>> since(long stamp) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<Integer, Map<String, Object>> entry : rows.entrySet()) {
            if (stamp <= 0 || changed.getOrDefault(entry.getKey(), 0L) > stamp) {
                out.add(entry.getValue());
            }
        }
        return out;
    }

    /** Ids removed after the stamp; none for a stamp of 0 or less. */
    List<Integer> removedSince(long stamp) {
        List<Integer> out = new ArrayList<>();
        if (stamp > 0) {
            for (Map.Entry<Integer, Long> entry : removed.entrySet()) {
                if (entry.getValue() > stamp) {
                    out.add(entry.getKey());
                }
            }
        }
        return out;
    }

    /** The newest change or removal, 0 for none. */
    long lastChange() {
        long last = 0;
        for (long value : changed.values()) {
            last = Math.max(last, value);
        }
        for (long value : removed.values()) {
            last = Math.max(last, value);
        }
        return last;
    }
}
