/*
 * Unchecked exception type with no message, cause or fields of its own.
 */
package com.zalrafen.phone.ride.data;

public class GlassesNotConnectionException extends RuntimeException {
}
