// Stand-in for the persistence framework's user transaction over the in-memory store: rollback puts back
// what the store held at begin.
package com.adventnet.persistence;

import java.util.List;
import java.util.Map;

public class Transaction {
    private static final ThreadLocal<Map<String, List<Row>>> SNAPSHOT = new ThreadLocal<>();

    public void begin() {
        SNAPSHOT.set(InMemoryStore.getInstance().snapshot());
    }

    public void commit() {
        SNAPSHOT.remove();
    }

    public void rollback() {
        Map<String, List<Row>> snapshot = SNAPSHOT.get();
        SNAPSHOT.remove();
        if (snapshot != null) {
            InMemoryStore.getInstance().restore(snapshot);
        }
    }
}
