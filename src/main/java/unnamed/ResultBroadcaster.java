/*
 * Builds result broadcasts for apps. Each result is serialized to JSON as one string extra, sent
 * under a fixed action and limited to the named package. The helpers fill in either an
 * unregistered-app error with code 4 or a register result that carries the timestamp as text.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.obretor.push.AppRegistry;

/**
 * sends a command's result to its app as a broadcast
 */
public final class ResultBroadcaster {
    public static final String ACTION = "com.obretor.action.RESULT";
    public static final String EXTRA = "com.obretor.RESULT";

    public static void sendResult(Context context, ResultMessage result) {
        Intent intent = new Intent(ACTION);
        // setPackage limits delivery to receivers in that app; a null packageName leaves the
        // broadcast unrestricted.
        intent.setPackage(result.packageName);
        intent.putExtra(EXTRA, result.toJson());
        context.sendBroadcast(intent);
    }

    public static void sendUnregisterError(Context context, String packageName, String command) {
        ResultMessage result = new ResultMessage();
        result.command = command;
        result.packageName = packageName;
        result.code = 4;
        result.message = "App is not registered";
        sendResult(context, result);
    }

    public static void sendRegister(String packageName, long timestamp) {
        ResultMessage result = new ResultMessage();
        result.command = "register";
        result.packageName = packageName;
        result.result = String.valueOf(timestamp);
        // Uses the app-wide context from AppRegistry, since this caller has none to pass.
        sendResult(AppRegistry.getContext(), result);
    }
}
