/*
 * Declares the calls an app makes into the SDK: register with its app id and keys, suspend or
 * resume push, manage short tags, query state and pass a configuration string.
 */
package com.obretor.plugin;

import android.content.Context;

import java.util.List;

/**
 * what an app calls
 */
public interface IPushSdkApi {
    void register(Context context, int appId, String pushSecret, String pushKey);

    void resumePush(Context context);

    void suspendPush(Context context);

    void addTags(Context context, List<Short> tags);

    void deleteTags(Context context, List<Short> tags);

    void listTags(Context context);

    void isSuspended(Context context);

    void configure(Context context, String configure);
}
