package com.zalrafen.shared.http;

/**
 * Log sink of the API layer, so the app decides where its messages go.
 */
public interface IAPILogger {
    void d(String tag, String msg);

    void e(String tag, String msg);

    void i(String tag, String msg);

    /**
     * Error overload that also hands over the throwable behind it.
     */
    void e(String tag, String msg, Throwable t);
}
