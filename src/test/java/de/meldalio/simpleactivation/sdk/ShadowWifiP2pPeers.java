package de.meldalio.simpleactivation.sdk;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Robolectric's WifiP2pManager shadow with the peer discovery it lacks: discovery starts and
 * stops at once and a peer request answers with the phones the test puts in {@link #peers}.
 * Answers arrive on the main looper, as they do on the channel's looper of a phone.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pPeers extends ShadowWifiP2pManager {

    static final List<WifiP2pDevice> peers = new ArrayList<>();
    static int discoveries;

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        discoveries++;
        post(listener::onSuccess);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            post(listener::onSuccess);
        }
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peers));
        post(() -> listener.onPeersAvailable(list));
    }

    /** A phone that runs the transfer SDK, as its Wi-Fi Direct primary device type shows. */
    static WifiP2pDevice phone(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.primaryDeviceType = "10-0050F204-5";
        device.status = WifiP2pDevice.AVAILABLE;
        return device;
    }

    static void clear() {
        peers.clear();
        discoveries = 0;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
