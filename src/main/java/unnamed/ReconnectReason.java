/*
 * Two kinds of reconnect cause: a network error or a logical error.
 */
package unnamed;

public enum ReconnectReason {
    NetworkError, LogicalError
}
