package app.keepalive;

/**
 * A widget view that keeps the app's process bound while it is shown; KeepAliveManager holds
 * its listeners and binds KeepAliveService while any is registered.
 */
public interface KeepAliveListener {
}
