// Stand-in for Firebase Realtime Database's com.google.firebase.database.DatabaseReference (not
// served): values are kept in memory by path (a static map) and each write is logged.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DatabaseReference {
    private static final Map<String, Object> values = new ConcurrentHashMap<>();
    private static final AtomicLong pushCount = new AtomicLong();
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference push() {
        return child(String.format("-%013d%06d", System.currentTimeMillis(), pushCount.incrementAndGet()));
    }

    public String getKey() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference child(String key) {
        return new DatabaseReference(path + "/" + key);
    }

    /**
     * Stores only in a static in-memory map and returns a finished task; Firebase's task completes
     * once the server accepts the write.
     */
    public Task<Void> setValue(Object value) {
        if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
        System.out.println("FirebaseDatabase set " + path + " = " + value);
        return Tasks.forResult(null);
    }
}
