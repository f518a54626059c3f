/*
 * Callbacks for reading progress and for a complete message of type T.
 */
package com.zalrafen.shared.bt;

public interface IMessageReceived<T> {
    void onMessageReceived(T type, byte[] json, byte[] binary);

    void onMessageReading(T type, long total, long read);

}
