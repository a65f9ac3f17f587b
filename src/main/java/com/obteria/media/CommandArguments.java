package com.obteria.media;

import java.util.ArrayList;
import java.util.List;

/**
 * The string arguments passed with a {@link SessionCommand} to the native library, in order.
 */
class CommandArguments {
    private final List<String> values = new ArrayList<String>();

    CommandArguments() {
    }

    CommandArguments add(String value) {
        values.add(value);
        return this;
    }

    /** Returns null for an index past the end. */
    String get(int index) {
        return index < values.size() ? values.get(index) : null;
    }

    int size() {
        return values.size();
    }
}
