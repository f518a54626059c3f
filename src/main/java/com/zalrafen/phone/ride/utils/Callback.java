package com.zalrafen.phone.ride.utils;

/**
 * Callback to be used to pass result of async operation.
 */
public abstract class Callback<T>
{
    /**
     * Does nothing by default; subclasses override only what they need.
     */
    public void onSuccess(T result)
    {
    }

    public void onError(int error, Exception ex)
    {
    }
}
