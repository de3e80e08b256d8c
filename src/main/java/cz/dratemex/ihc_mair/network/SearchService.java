/*
 * Runs a one-shot UDP broadcast search for Elan units on the Wi-Fi network, started as soon as the
 * service is created. A background thread holds a Wi-Fi lock and sends one masked request to the
 * subnet broadcast address. It then reads replies, unmasks and checks each one, and broadcasts
 * every valid reply locally as an Elan. Listeners get a start broadcast first and an end broadcast
 * once the loop stops. The loop stops on any exception, including a receive timeout or the socket
 * being closed by onDestroy. The lock and socket fields are shared between that thread and
 * onDestroy, which releases them.
 */
package cz.dratemex.ihc_mair.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.provider.ElanMeta;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class SearchService extends Service {

    // XOR mask for discovery packets (1024 values).
    private static final int[] XOR_MASK = new int[1024];
    private static final int DISCOVERY_PORT = 0xf100;
    /**
     * Requests go to DISCOVERY_PORT while the socket is bound to the next port, so only replies
     * addressed to PORT are received.
     */
    private static final int PORT = DISCOVERY_PORT + 1;
    /**
     * Timeout in milliseconds for each receive call: 30 s with no reply throws and ends the
     * search.
     */
    private static final int SOCKET_TIMEOUT = 30000;
    public final static String ELAN_SEARCH = "elan_searched";
    public final static String ELAN_SEARCH_START = "elan_searched_start";
    public final static String ELAN_SEARCH_END = "elan_searched_end";
    public static final String ELAN_DATA = "elan_data";
    public static final String ELAN_EXISTS = "elan_exists";

    private DatagramSocket socket = null;
    private WifiManager.WifiLock lock = null;

    @Override
    public IBinder onBind(Intent intent) {
        // We don't use binding, so return null.
        return null;
    }

    @Override
    public void onCreate() {
        final byte[] rndNum = new byte[2];
        // Bytes 4 and 5 of the request are random per service creation; the int cast of
        // Math.random() * 0xFF gives 0 to 254.
        rndNum[0] = (byte) (((int) (Math.random() * 0xFF)) & 0xFF);
        rndNum[1] = (byte) (((int) (Math.random() * 0xFF)) & 0xFF);

        // The last two bytes are placeholders that encode overwrites with the mask start offset.
        final byte[] message = {(byte) 0xFF,
                (byte) 0xFA,
                (byte) 0xFA,
                (byte) 0xFF,
                rndNum[0],
                rndNum[1],
                (byte) 0x9,
                (byte) 0x80,
                (byte) 0x2,
                (byte) 0x0,
                (byte) 0x0
        };

        new Thread() {
            @Override
            public void run() {
                try {
                    LocalBroadcastManager.getInstance(SearchService.this).sendBroadcast(new Intent(ELAN_SEARCH_START));
                    WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    lock = wifi.createWifiLock(getPackageName() + ".search_lock");
                    lock.acquire();
                    socket = new DatagramSocket(PORT);
                    socket.setSoTimeout(SOCKET_TIMEOUT);
                    socket.setBroadcast(true);
                    // Without DHCP info there is no broadcast address, and the thrown IOException
                    // jumps straight to the end broadcast.
                    if (getBroadcastAddress(wifi) == null) {
                        throw new IOException();
                    }
                    DatagramPacket packet = new DatagramPacket(encode(message), message.length, getBroadcastAddress(wifi), DISCOVERY_PORT);
                    socket.send(packet);

                    // Loops until receive throws, so replies keep being handled as long as each
                    // arrives within 30 s of the previous one.
                    while (true) {
                        byte[] buf = new byte[1024];
                        packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);
                        // Any exception here, such as from a reply shorter than two bytes, also
                        // ends the whole search.
                        byte[] data = decode(packet.getData(), packet.getLength());
                        if (isValid(data)) {
                            sendElan(new Elan(data));
                        }
                        Log.e(null, "Received response");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(null, "closed");
                LocalBroadcastManager.getInstance(SearchService.this).sendBroadcast(new Intent(ELAN_SEARCH_END));
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        if (socket != null) {
            socket.close();
        }
        if (lock != null) {
            lock.release();
        }
        Log.e(null, "finished");
    }

    private void sendElan(Elan elan) {
        Intent intent = new Intent(ELAN_SEARCH);
        // Each broadcast carries the parsed Elan and, under ELAN_EXISTS, the state ElanMeta
        // reports for it.
        intent.putExtra(ELAN_DATA, elan);
        intent.putExtra(ELAN_EXISTS, ElanMeta.getElanState(elan));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private boolean isValid(final byte[] bytes) {
        // Accepts only the FF FA FA FF header with bytes 9 and 10 read big-endian as 2, e.g. 0x00
        // and 0x02 give 0x0000 | 0x02 = 2; decode always supplies 25 bytes, so these indices
        // exist.
        return (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFA && (bytes[2] & 0xFF) == 0xFA
                && (bytes[3] & 0xFF) == 0xFF && (bytes[9] << 8 & 0xFF00 | bytes[10] & 0xFF) == 2;
    }

    private InetAddress getBroadcastAddress(WifiManager wifi) throws IOException {
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp == null) {
            return null;
        }

        // The subnet's broadcast address; DhcpInfo keeps addresses with the first byte lowest.
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }

    byte[] encode(byte[] message) {
        // The offset stays below 1024 minus the length, so every mask index is in range; for the
        // 11-byte request it is 0 to 1012. The array is changed in place.
        int startIndex = (int) (Math.random() * (XOR_MASK.length - message.length));
        for (int k = 0; k < message.length - 2; k++) {
            message[k] = (byte) (message[k] ^ XOR_MASK[k + startIndex]);
        }

        // The offset is stored big-endian in the last two bytes, which are not masked, e.g. 300
        // becomes 0x01, 0x2C.
        message[message.length - 2] = (byte) (startIndex >> 8);
        message[message.length - 1] = (byte) (startIndex & 0xFF);
        return message;
    }

    byte[] decode(byte[] message, int length) {
        // Rebuilds the offset from the reply's last two bytes, high byte first.
        int startIndex = message[length - 2] & 0xFF;
        startIndex = startIndex << 8;
        startIndex = startIndex | (message[length - 1] & 0xFF);

        for (int i = 0; i < length; i++, startIndex++) {
            // An offset running past the end of the mask wraps to 0, and every byte, the trailing
            // two included, is XORed.
            if (startIndex >= 1024 || startIndex < 0) {
                startIndex = 0;
            }
            message[i] = (byte) (message[i] ^ XOR_MASK[startIndex]);
        }

        // Always returns 25 bytes: a shorter reply is padded with zeros and a longer one is cut.
        return Arrays.copyOfRange(message, 0, 25);
    }
}
