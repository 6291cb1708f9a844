/*
 * Stand-in for Firebase Crashlytics' ImmutableList (not served on Maven Central): a read-only list
 * of the given elements, with only the members this app calls.
 */
package com.google.firebase.crashlytics.internal.model;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.RandomAccess;

public final class ImmutableList<E> extends AbstractList<E> implements RandomAccess {
    private final List<E> elements;

    private ImmutableList(List<E> elements) {
        this.elements = elements;
    }

    @SafeVarargs
    public static <E> ImmutableList<E> from(E... elements) {
        return new ImmutableList<>(Arrays.asList(elements.clone()));
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }
}
