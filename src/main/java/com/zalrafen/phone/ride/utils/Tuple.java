/*
 * Generic pair of two values of independent types, readable through public fields or getters.
 */
package com.zalrafen.phone.ride.utils;

public class Tuple<T, R> {
    public T _first;
    public R _second;

    public Tuple(T first, R second) {
        _first = first;
        _second = second;
    }

    public T getFirst() {
        return _first;
    }

    public R getSecond() {
        return _second;
    }

}
