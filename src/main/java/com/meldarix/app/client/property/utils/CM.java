/*
 * Static factories for empty HashMap, ArrayList and LinkedList instances that let callers rely on
 * generic type inference; the private constructor blocks instantiation.
 */
package com.meldarix.app.client.property.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class CM {

    private CM() {
    }

    public static <K, V> HashMap<K, V> getHashMap() {
        return new HashMap<K, V>();
    }

    public static <E> ArrayList<E> getArrayList() {
        return new ArrayList<E>();
    }

    public static <E> LinkedList<E> getLinkedList() {
        return new LinkedList<E>();
    }
}
