/*
 * Whether the client has registered; StateMachine branches on this after a request completes.
 */
package unnamed;

public enum RegisterState {
    UNREGISTERED, REGISTERED
}
