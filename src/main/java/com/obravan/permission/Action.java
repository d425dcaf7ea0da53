package com.obravan.permission;

/**
 * A step run with the result of a permission request (the permissions concerned, or null).
 */
public interface Action<T> {
    /**
     * data may be null, so a step must check it.
     */
    void onAction(T data);
}
