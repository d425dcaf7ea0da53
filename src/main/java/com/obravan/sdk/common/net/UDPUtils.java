/*
 * Probes UDP reachability of a host by sending the text ping and waiting up to a timeout for a
 * reply of exactly pong. Each probe stores its outcome in the public static UDP_ACCESS_FLAG, which
 * other code can read afterwards, and the retrying overload takes its result from that shared
 * flag. DNS lookup, send and receive all block the calling thread.
 */
package com.obravan.sdk.common.net;

import android.util.Log;

import com.obravan.app.App;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPUtils {


    // UDP测试访问是否成功,1 成功 2 失败 0 无效
    public static int UDP_ACCESS_FLAG = 0;

    private static String TAG = "ENJOY_GAME";

    /**
     * @param server server IP
     * @param port   port
     * @param millis 超时毫秒数
     * @return 是否收到 pong 回复
     */
    private static boolean ping(String server, int port, int millis) {
        DatagramSocket udpSocket = null;
        long t = 0;
        try {
            t = System.currentTimeMillis();
            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "Ping => " + server + ":" + port + " " + millis);
            }
            String req = "ping";
            InetAddress address = InetAddress.getByName(server);
            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "Ping DNS => " + address.getHostAddress() + " in " + (System.currentTimeMillis() - t));
            }
            // For the ASCII text ping this is four bytes in any common default charset.
            byte[] reqBytes = req.getBytes();
            DatagramPacket reqPacket = new DatagramPacket(reqBytes, reqBytes.length, address, port);
            udpSocket = new DatagramSocket();
            // Applies to receive only; if no datagram arrives within millis ms, receive throws and
            // the catch sets the flag to 2.
            udpSocket.setSoTimeout(millis); //设置超时毫秒数
            udpSocket.send(reqPacket); //send request
            // A reply longer than 256 bytes is cut to 256, and then cannot equal pong.
            byte[] buf = new byte[256];  //接收返回包
            DatagramPacket recvPacket = new DatagramPacket(buf, buf.length);
            udpSocket.receive(recvPacket);
            String resp = new String(buf, 0, recvPacket.getLength()); //解析返回内容
            // Exact comparison, so a reply such as pong followed by a newline counts as failure.
            UDP_ACCESS_FLAG = "pong".equals(resp) ? 1 : 2;
            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "Ping Response in " + (System.currentTimeMillis() - t) + " ms => " + resp + " >> " + UDP_ACCESS_FLAG);
            }
        } catch (Exception e) {
            UDP_ACCESS_FLAG = 2;
            Log.e(TAG, "UDP Ping Error => " + server + ":" + port + " " + millis, e);
        } finally {
            if (udpSocket != null) {
                try {
                    udpSocket.close();
                } catch (Exception e) {
                }
            }
        }
        return UDP_ACCESS_FLAG == 1;
    }

    /**
     * One attempt plus up to retryTimes more, stopping at the first success; with retryTimes 2 and
     * no reply that is 3 attempts, about 3 × millis plus DNS time. Zero or negative retryTimes
     * gives a single attempt.
     */
    public static boolean ping(String server, int port, int millis, int retryTimes) {
        int failCount = 0;
        boolean result = ping(server, port, millis);
        while (!result && failCount < retryTimes) {
            result = ping(server, port, millis);

            failCount++;
        }
        //是否有效的成功标志
        if (UDP_ACCESS_FLAG == 1) {
            return true;
        }
        return false;
    }

}
