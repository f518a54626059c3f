package com.zalrafen.standin.glasses;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * Part of the glasses stand-in (not the app): the glasses' Wi-Fi hotspot. While it is on, a small
 * web server on this machine's loopback (a free port, reported in the hotspot answer) serves the
 * glasses' media (GlassesState.media) as real small files: GET or HEAD a file's path (Pragma
 * "small" asks for a video's small copy, which here is the file itself), PUT with Pragma ACK (the
 * phone has the file), DELETE (the file goes), PUT with Pragma CLOSE (the hotspot goes off).
 * When the phone joins the hotspot's network (its WifiManager enables a saved network with the
 * hotspot's SSID and password), the network comes up on Robolectric's Wi-Fi and connectivity
 * shadows, and the glasses leave Bluetooth until the hotspot goes off.
 */
public class GlassesHotspot {
    final GlassesStandIn glasses;
    HttpServer server;
    int joinedNetworkId = -1;
    volatile BluetoothSocket heldSocket;

    GlassesHotspot(GlassesStandIn glasses) {
        this.glasses = glasses;
    }

    public synchronized boolean isOn() {
        return server != null;
    }

    /**
     * Switches the hotspot on (if it is not) and returns "ssid;password;url".
     */
    synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this::handle);
            server.start();
        }
        return glasses.state.name + ";" + glasses.state.serial + ";http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The hotspot goes off: its network goes down and the glasses take the phone's Bluetooth link
     * again.
     */
    public synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        server = null;
        if (joinedNetworkId != -1) {
            WifiManager wifi = (WifiManager) glasses.context.getSystemService(Context.WIFI_SERVICE);
            wifi.disableNetwork(joinedNetworkId);
            joinedNetworkId = -1;
            shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
            networkState(NetworkInfo.State.DISCONNECTED, SupplicantState.DISCONNECTED);
        }
        if (heldSocket != null) {
            BluetoothSocket socket = heldSocket;
            heldSocket = null;
            shadowOf(socket).unblockConnect();
        }
    }

    /**
     * Called from the device loop: the phone enabling the hotspot's network joins it.
     */
    synchronized void watchPhoneWifi() throws IOException {
        if (server == null || joinedNetworkId != -1) {
            return;
        }
        WifiManager wifi = (WifiManager) glasses.context.getSystemService(Context.WIFI_SERVICE);
        Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
        WifiConfiguration config = enabled == null || !shadowOf(wifi).isNetworkEnabled(enabled.first) ? null : shadowOf(wifi).getWifiConfiguration(enabled.first);
        if (config == null || !("\"" + glasses.state.name + "\"").equals(config.SSID) || !("\"" + glasses.state.serial + "\"").equals(config.preSharedKey)) {
            return;
        }
        joinedNetworkId = enabled.first;
        glasses.state.log.add("hotspot joined");
        // the glasses leave Bluetooth: the phone's next connect waits until the hotspot goes off
        synchronized (glasses) {
            glasses.dropLink();
            heldSocket = glasses.device.createRfcommSocketToServiceRecord(GlassesStandIn.RFCOMM_SERVICE);
            shadowOf(heldSocket).blockConnect();
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(glasses.state.name);
        shadowOf(info).setNetworkId(joinedNetworkId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        networkState(NetworkInfo.State.CONNECTED, SupplicantState.COMPLETED);
    }

    void networkState(NetworkInfo.State state, SupplicantState supplicant) {
        ConnectivityManager connectivity = (ConnectivityManager) glasses.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(state);
        glasses.context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) supplicant));
    }

    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String pragma = exchange.getRequestHeaders().getFirst("Pragma");
        glasses.state.log.add("hotspot " + method + " " + path + (pragma != null ? " " + pragma : ""));
        GlassesState.Media media = null;
        for (GlassesState.Media m : glasses.state.media) {
            if (m.path.equals(path)) {
                media = m;
            }
        }
        byte[] body = null;
        int code = 200;
        if ("CLOSE".equals(pragma)) {
            new Thread(this::stop).start();
        } else if (media == null) {
            code = 404;
        } else if (method.equals("GET") || method.equals("HEAD")) {
            body = file(media.path);
        } else if (method.equals("PUT") && "ACK".equals(pragma)) {
            media.downloaded = true;
        } else if (method.equals("DELETE")) {
            glasses.state.media.remove(media);
        } else {
            code = 400;
        }
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(code, body == null || method.equals("HEAD") ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null && !method.equals("HEAD")) {
                out.write(body);
            }
        }
    }

    /**
     * The file at a media path, made from the path: a JPEG picture, or for ".mp4" a two-second
     * MP4 movie without tracks (file type and movie header boxes and an empty media data box).
     */
    public static byte[] file(String path) {
        if (path.endsWith(".mp4")) {
            ByteBuffer mp4 = ByteBuffer.allocate(24 + 116 + 8);
            mp4.putInt(24).put("ftypisom".getBytes()).putInt(0x200).put("isommp41".getBytes());
            mp4.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
                    .putInt(1000).putInt(2000).putInt(0x10000).putShort((short) 0x100).put(new byte[10]);
            for (int m : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) {
                mp4.putInt(m);
            }
            mp4.put(new byte[24]).putInt(1);
            mp4.putInt(8).put("mdat".getBytes());
            return mp4.array();
        }
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.7f));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.drawString(path, 10, 120);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", jpeg);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return jpeg.toByteArray();
    }
}
