package com.zalrafen.phone.ride.utils;

/**
 * Exception to use when functionality was not implemented
 *
 */
public class NotImplementedException extends RuntimeException {

    /**
     * Thrown for functionality that has not been implemented; unchecked, so callers need not
     * declare it.
     */
    public NotImplementedException(String msg)
    {
        super(msg);
    }

}
