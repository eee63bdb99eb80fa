/*
 * Maps a name to one string value plus a string array. The table is static, so every instance
 * shares the same entries, and size counts all of them.
 */
package app.camera.defaults;

import java.util.HashMap;

/**
 * String array store.
 */
class StringArrayStore {
    private static HashMap<String, Entry> table = new HashMap<>();

    static private class Entry {
        private String value;
        private String[] values;

        public Entry(String value, String[] values) {
            this.value = value;
            this.values = values;
        }

        public String getValue() {
            return value;
        }

        public String[] getValues() {
            return values;
        }
    }

    /**
     * An unknown name returns null from both getters, the same result as a stored null value.
     */
    public String getValue(final String name) {
        Entry entry = table.get(name);
        if (entry == null) {
            return null;
        }
        return entry.getValue();
    }

    public String[] getValues(final String name) {
        Entry entry = table.get(name);
        if (entry == null) {
            return null;
        }
        return entry.getValues();
    }

    public int size() {
        return table.size();
    }

    /**
     * Putting an existing name replaces its entry. The array reference is kept as given, so
     * getValues returns that same array and changes made through it are visible to every caller.
     */
    public void put(final String name, final String val, final String[] vals) {
        Entry entry = new Entry(val, vals);
        table.put(name, entry);
    }

}
