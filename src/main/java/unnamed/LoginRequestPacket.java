/*
 * Builds the login request that PushWorker.initConnection sends when the session is already
 * registered. fillPacket collects the stored token, app key, user id, alias and client id from
 * AppRegistry, plus device identifiers and build details, into a LoginRequestBody.
 */
package unnamed;

import android.os.Build;

import com.obretor.push.AppRegistry;

final class LoginRequestPacket extends Packet {
    @Override
    protected final void fillPacket(Object param) {
        // Type code 2 is what Packet.parsePacket expects in a LoginResponse header, and initHeader
        // also assigns this packet the next sequence number.
        super.initHeader((short)2);
        LoginRequestBody body = new LoginRequestBody();
        this.body = body;

        body.imei = DeviceInfo.getImei(AppRegistry.getContext());
        body.token = AppRegistry.getToken();
        body.networkType = NetworkUtils.getNetworkType(AppRegistry.getContext()).ordinal();
        body.appKey = AppRegistry.getAppKey();
        body.userId = AppRegistry.getUserId();
        body.alias = AppRegistry.getAlias();
        body.clientId = AppRegistry.getClientId();
        body.macAddress = DeviceInfo.getMacAddress(AppRegistry.getContext());
        body.osVersion = Build.VERSION.RELEASE;
        body.brand = Build.BRAND;
        body.model = Build.MODEL;
        body.sdkVersion = "1.1.3 build 1838";
        body.androidId = DeviceInfo.getAndroidId(AppRegistry.getContext());
    }

    @Override
    protected final PacketBody createBody() {
        return new LoginRequestBody();
    }

    @Override
    public final PacketType getType() {
        return PacketType.LoginRequest;
    }

    @Override
    final int getCategory() {
        return this.getDefaultCategory();
    }
}
