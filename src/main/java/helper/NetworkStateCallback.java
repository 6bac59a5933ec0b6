package helper;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.Inet4Address;

import jp.co.meldavex.BLUE.JniLib;

/**
 * Tells native code about the default network: on available the connection state, the line type
 * (the first NetworkCapabilities.TRANSPORT_* the network has) and its first IPv4 address; on lost
 * the connection state alone.
 */
public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
	public final ConnectivityManager connectivityManager;

	public NetworkStateCallback(ConnectivityManager connectivityManager) {
		this.connectivityManager = connectivityManager;
	}

	@Override
	public final void onAvailable(Network network) {
		JniLib.nativeSetConnectionState(true);
		NetworkCapabilities capabilities = this.connectivityManager.getNetworkCapabilities(network);
		if (capabilities != null) {
			for (int transport = 0; transport < Integer.SIZE; transport++) {
				if (capabilities.hasTransport(transport)) {
					JniLib.nativeSetConnectingLineType(transport);
					break;
				}
			}
		}
		LinkProperties linkProperties = this.connectivityManager.getLinkProperties(network);
		if (linkProperties != null) {
			for (LinkAddress address : linkProperties.getLinkAddresses()) {
				if (address.getAddress() instanceof Inet4Address) {
					JniLib.nativeSetLocalIPAddress(address.getAddress().getHostAddress());
					break;
				}
			}
		}
	}

	@Override
	public final void onLost(Network network) {
		JniLib.nativeSetConnectionState(false);
	}
}
