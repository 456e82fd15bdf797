/*
 * In-process string cache kept in two concurrent maps, one for values and one for expiry times in
 * epoch milliseconds; entries are dropped only when get finds them expired or remove is called.
 */
package kd.imc.rim.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 带过期时间的缓存
 */
public class CacheHelper {
    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();
    private static final Map<String, Long> EXPIRES = new ConcurrentHashMap<>();

    public static String get(String key) {
        Long expire = EXPIRES.get(key);
        // Expiry is checked lazily on read; an expired entry is removed and null returned.
        if (expire != null && expire < System.currentTimeMillis()) {
            remove(key);
        }
        return VALUES.get(key);
    }

    public static void put(String key, String value, int seconds) {
        VALUES.put(key, value);
        // Multiplying by 1000L keeps the arithmetic in long, so large second counts do not
        // overflow int; e.g. 60 seconds expires 60000 ms from now.
        EXPIRES.put(key, System.currentTimeMillis() + seconds * 1000L);
    }

    public static void remove(String key) {
        VALUES.remove(key);
        EXPIRES.remove(key);
    }
}
