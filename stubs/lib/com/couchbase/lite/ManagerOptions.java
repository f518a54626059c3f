/*
 * Stand-in for Couchbase Lite 1.x's ManagerOptions (see Manager for why the replacement exists). The app
 * only passes Manager.DEFAULT_OPTIONS, so the type holds no settings.
 */
package com.couchbase.lite;

public class ManagerOptions {
}
