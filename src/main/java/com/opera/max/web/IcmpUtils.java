package com.opera.max.web;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import android.util.Pair;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * IPv4 address ranges (ints with the first octet in the highest byte, as WifiDeviceScanner's
 * ipToInt packs them) and an echo sweep over them through an unprivileged ICMP datagram socket.
 */
public final class IcmpUtils {
    /** How long replies are still read after the last request was sent. */
    private static final int REPLY_WAIT_MS = 1000;

    public interface Listener {
        /** True once the caller wants the sweep to stop. */
        boolean isDone();

        /** count of total requests have been sent. */
        void onSend(int count, int total);
    }

    private IcmpUtils() {
    }

    /**
     * The number of addresses in a range of first..second, both included; 0 for an empty range.
     */
    public static int rangeSize(Pair<Integer, Integer> range) {
        long size = (range.second & 0xffffffffL) - (range.first & 0xffffffffL) + 1;
        return size > 0 ? (int) Math.min(size, Integer.MAX_VALUE) : 0;
    }

    public static int totalSize(List<Pair<Integer, Integer>> ranges) {
        long total = 0;
        for (Pair<Integer, Integer> range : ranges)
            total += rangeSize(range);
        return (int) Math.min(total, Integer.MAX_VALUE);
    }

    /**
     * For example, 0xC0A80101 becomes 192.168.1.1.
     */
    public static InetAddress intToAddress(int value) {
        byte[] address = new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
        try {
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException ex) {
            return null;
        }
    }

    /**
     * Sends one echo request to each address of the ranges, at most limit in all, and collects the
     * addresses that answer. Progress goes to listener.onSend(sent, limit). Returns null when the
     * socket can't be used, and what was collected so far when the listener is done.
     */
    public static Set<InetAddress> pingAll(List<Pair<Integer, Integer>> ranges, int limit, Listener listener) {
        FileDescriptor socket = null;
        try {
            socket = Os.socket(OsConstants.AF_INET, OsConstants.SOCK_DGRAM, OsConstants.IPPROTO_ICMP);
            Set<InetAddress> replied = new HashSet<>();
            int sent = 0;
            for (Pair<Integer, Integer> range : ranges) {
                int size = rangeSize(range);
                for (int i = 0; i < size && sent < limit; i++) {
                    if (listener.isDone())
                        return replied;
                    InetAddress address = intToAddress(range.first + i);
                    if (address == null)
                        continue;
                    byte[] request = echoRequest(sent);
                    try {
                        Os.sendto(socket, request, 0, request.length, 0, address, 0);
                    } catch (ErrnoException | java.net.SocketException ex) {
                        // An unreachable host is skipped; the sweep goes on.
                    }
                    ++sent;
                    listener.onSend(sent, limit);
                    readReplies(socket, replied, 0);
                }
            }
            long end = System.currentTimeMillis() + REPLY_WAIT_MS;
            for (long left = REPLY_WAIT_MS; left > 0 && !listener.isDone(); left = end - System.currentTimeMillis())
                readReplies(socket, replied, (int) left);
            return replied;
        } catch (ErrnoException ex) {
            return null;
        } finally {
            if (socket != null) {
                try {
                    Os.close(socket);
                } catch (ErrnoException ignored) {
                }
            }
        }
    }

    /** Type, code, checksum and identifier (the kernel fills the last two), then the sequence. */
    private static byte[] echoRequest(int sequence) {
        return new byte[]{(byte) 8, 0, 0, 0, 0, 0, (byte) (sequence >>> 8), (byte) sequence};
    }

    /**
     * Reads the replies waiting on the socket, waiting up to timeoutMs for the first one.
     */
    private static void readReplies(FileDescriptor socket, Set<InetAddress> replied, int timeoutMs) throws ErrnoException {
        StructPollfd poll = new StructPollfd();
        poll.fd = socket;
        poll.events = (short) OsConstants.POLLIN;
        byte[] reply = new byte[64];
        while (Os.poll(new StructPollfd[]{poll}, timeoutMs) > 0) {
            InetSocketAddress from = new InetSocketAddress(0);
            int length;
            try {
                length = Os.recvfrom(socket, reply, 0, reply.length, 0, from);
            } catch (java.net.SocketException ex) {
                return;
            }
            if (length > 0 && (reply[0] & 0xff) == IcmpEchoReply.getType() && from.getAddress() != null)
                replied.add(from.getAddress());
            timeoutMs = 0;
        }
    }
}
