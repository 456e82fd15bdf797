// Stand-in for the platform's permission service: answers from the items granted to each user in this run.
package kd.bos.servicehelper.permission;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionServiceHelper {
    private static final Map<Long, Set<String>> GRANTED = new ConcurrentHashMap<>();

    /** The host's part: gives the user these permission items. */
    public static void grant(long userId, String... permItems) {
        Set<String> items = GRANTED.computeIfAbsent(userId, id -> ConcurrentHashMap.newKeySet());
        for (String item : permItems) {
            items.add(item);
        }
    }

    public static void revokeAll() {
        GRANTED.clear();
    }

    /** 1 when the user holds the permission item on the entity, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        // Ignores org, app and entity, which the platform checks.
        Set<String> items = GRANTED.get(userId);
        return items != null && items.contains(permItemId) ? 1 : 0;
    }
}
