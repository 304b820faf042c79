/*
 * Connectivity states; StatThread stores the ordinal, so the order is part of the stored data.
 */
package unnamed;

public enum NetworkType {
    NOT_CONNECTED, WIFI_CONNECTED, MOBILE_CONNECTED
}
