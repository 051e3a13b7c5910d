package com.belbeza.gs.plugin.storekit;

import java.util.ArrayList;
import java.util.List;

public class Utils
{
    /**
     * Splits a list into consecutive parts of at most size elements; 45 ids in parts of 20 give
     * 20, 20 and 5.
     */
    public static <T> List<List<T>> getPartitions(List<T> list, int size)
    {
        final List<List<T>> partitions = new ArrayList<>();
        for (int start = 0; start < list.size(); start += size)
        {
            partitions.add(new ArrayList<>(list.subList(start, Math.min(start + size, list.size()))));
        }
        return partitions;
    }
}
