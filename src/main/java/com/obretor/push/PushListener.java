/*
 * Callback fired by AppRegistry.remove after a registration is deleted.
 */
package com.obretor.push;

public interface PushListener {
    void onChanged();
}
