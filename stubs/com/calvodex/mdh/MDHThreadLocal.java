// Stand-in for the multi-portal framework's per-thread map of extra information about the work in hand.
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

public class MDHThreadLocal {
    private static final ThreadLocal<Map<String, Object>> INFO = ThreadLocal.withInitial(HashMap::new);

    public static void setAdditionalInfo(String key, Object value) {
        INFO.get().put(key, value);
    }

    public static void removeAdditionalInfo(String key) {
        INFO.get().remove(key);
    }
}
