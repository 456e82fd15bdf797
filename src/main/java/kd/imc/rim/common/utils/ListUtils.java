/*
 * Splits a list into consecutive chunks of the given size.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 集合工具
 */
public class ListUtils {

    /**
     * 按大小拆分
     */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> lists = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            // Each chunk is a copy, so later changes to the source list do not affect it; e.g. 5
            // elements with size 2 give chunks of 2, 2 and 1, and an empty list gives no chunks.
            lists.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return lists;
    }
}
