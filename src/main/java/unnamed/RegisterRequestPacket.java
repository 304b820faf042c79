/*
 * Builds the first packet sent on a connection when the session is not yet registered. It carries
 * the client id and the device identifiers and build details from AppRegistry, DeviceInfo and
 * Build, but none of the token, app key, user or alias fields that the login request adds.
 */
package unnamed;

import android.os.Build;

import com.obretor.push.AppRegistry;

final class RegisterRequestPacket extends Packet {
    @Override
    protected final void fillPacket(Object param) {
        // Type code 1 is what parsePacket expects in a RegisterResponse header, and receivePacket
        // checks it again before passing the body to the session.
        super.initHeader((short)1);
        RegisterRequestBody body = new RegisterRequestBody();
        this.body = body;

        body.imei = DeviceInfo.getImei(AppRegistry.getContext());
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
        return new RegisterRequestBody();
    }

    @Override
    public final PacketType getType() {
        return PacketType.RegisterRequest;
    }

    @Override
    final int getCategory() {
        return this.getDefaultCategory();
    }
}
