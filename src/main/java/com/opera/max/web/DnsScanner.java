/*
 * Resolves the PTR (reverse DNS) names of the addresses in a set of integer ranges by sending raw
 * UDP queries to port 53 of each given DNS server in turn. scan builds a HostTable keyed by dotted
 * address. For each server, queryServers sends one query per pending host in batches, reads the
 * replies and matches each reply to a host by the name in its question section rather than by
 * message ID. HostTable counts hosts that are answered or failed, and releaseRetries runs between
 * servers so failed hosts are asked again of the next server. ProgressTracker reports progress per
 * round and polls the listener for cancellation.
 */
package com.opera.max.web;

import android.text.TextUtils;
import android.util.Pair;

import com.opera.max.util.BitFields;
import com.opera.max.util.Clock;

import com.opera.max.util.IoUtils;
import com.opera.max.web.UrlUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public abstract class DnsScanner {
    /**
     * ProgressTracker polls this listener: isCancelled decides whether the scan aborts, and
     * onProgress receives round counts that never go backwards within one scan.
     */
    public interface ProgressListener {
        boolean isCancelled();

        void onProgress(int iNumber, int iTotal);
    }

    /**
     * One entry of the scan result. It holds the TTL and dotted host name from a parsed answer or,
     * when built with no arguments, ttl 0 and an empty name; collectResults uses that empty form
     * for hosts that failed and never resolved.
     */
    public static class PtrResult {
        public final int ttl;
        public final String hostName;

        private PtrResult() {
            this.ttl = 0;
            this.hostName = "";
        }

        private PtrResult(DnsAnswer answer) {
            this.ttl = answer.ttl;
            this.hostName = answer.name;
        }

        boolean isHostBlocked() {
            return UrlUtils.isBlank(this.hostName);
        }
    }

    /**
     * Builds the 12-byte DNS header for outgoing queries and holds the bit ranges used to read
     * reply headers. Each BitRange pairs a start and an end bit offset from the start of the
     * message, so 32 to 48 covers bytes 4 and 5, the question count.
     */
    private static class DnsMessage {
        private static final BitFields.BitRange responseFlag = new BitFields.BitRange(16, 17);
        private static final BitFields.BitRange opcodeField = new BitFields.BitRange(17, 21);
        private static final BitFields.BitRange zField = new BitFields.BitRange(22, 23);
        private static final BitFields.BitRange recursionDesiredField = new BitFields.BitRange(23, 24);
        private static final BitFields.BitRange rcodeField = new BitFields.BitRange(28, 32);
        private static final BitFields.BitRange questionCountField = new BitFields.BitRange(32, 48);
        private static final BitFields.BitRange answerCountField = new BitFields.BitRange(48, 64);
        private final byte[] bytes;

        /**
         * Keeps only the response code and the question and answer counts. queryServers treats
         * code 0 as success and code 3 as a name error, and both of these settle a host.
         */
        static class DnsResponseHeader {
            final int answerCount;
            final int questionCount;
            final int rcode;

            DnsResponseHeader(int rcode, int questionCount, int answerCnt) {
                this.rcode = rcode;
                this.questionCount = questionCount;
                this.answerCount = answerCnt;
            }

            boolean isNameError() {
                return this.rcode == 3;
            }

            boolean isSuccess() {
                return this.rcode == 0;
            }
        }

        /**
         * A reply is accepted only when at least the 12 header bytes arrived, the response bit is
         * set, the opcode is 0 and the bit read through zField is 0. The length is capped at the
         * array size, so a larger length argument cannot read past the buffer.
         */
        static boolean isResponse(byte[] array, int length) {
            if (Math.min(array.length, length) >= headerLength() && BitFields.read(array, responseFlag) == 1 && BitFields.read(array, opcodeField) == 0 && BitFields.read(array, zField) == 0) {
                return true;
            }
            return false;
        }

        static int headerLength() {
            return 12;
        }

        /**
         * Sets the recursion-desired bit and the question count in the header. The caller appends
         * the question itself with BitFields.concat.
         */
        static DnsMessage newQuery(boolean recursionDesired, int questions) {
            DnsMessage message = new DnsMessage();
            message.randomizeId();
            BitFields.write(message.bytes, recursionDesiredField, recursionDesired ? 1 : 0);
            BitFields.write(message.bytes, questionCountField, questions);
            return message;
        }

        private DnsMessage() {
            this.bytes = new byte[headerLength()];
        }

        /**
         * Fills bytes 0 and 1, the message ID, with new random bytes for each query.
         */
        private void randomizeId() {
            byte[] i = new byte[2];
            new Random().nextBytes(i);
            this.bytes[0] = i[0];
            this.bytes[1] = i[1];
        }

        byte[] getBytes() {
            return this.bytes;
        }
    }

    private static class PtrQuestion {
        private final byte[] bytes;

        private PtrQuestion(byte[] bytes) {
            this.bytes = bytes;
        }

        // Builds the PTR question for the reversed address under in-addr.arpa
        static PtrQuestion encodeReverse(String addr) {
            List<String> list = UrlUtils.split(addr, '.', false);
            Collections.reverse(list);
            list.add("in-addr");
            list.add("arpa");
            int iLength = 0;
            for (String s : list) {
                iLength += s.getBytes().length + 1;
            }
            byte[] bytes = new byte[(iLength + 5)];
            ByteBuffer i = ByteBuffer.wrap(bytes);
            for (String name : list) {
                i.put((byte) name.length());
                i.put(name.getBytes());
            }
            i.put((byte) 0);
            // Type 12 is PTR and class 1 is IN, the same values DnsAnswer.parse requires in a
            // reply.
            i.putShort((short) 12);
            i.putShort((short) 1);
            return new PtrQuestion(bytes);
        }

        byte[] getBytes() {
            return this.bytes;
        }
    }

    /**
     * Parses the first answer record of a reply. The record must start with a 2-byte name pointer,
     * followed by type, class, a 32-bit TTL and the data length, so its fixed part is 12 bytes.
     * The data, a host name written as length-prefixed labels, starts 12 bytes after offset.
     */
    private static class DnsAnswer {
        private static final BitFields.BitRange pointerTag = new BitFields.BitRange(0, 2);
        private static final BitFields.BitRange transactionIdField = new BitFields.BitRange(2, 16);
        private static final BitFields.BitRange typeField = new BitFields.BitRange(16, 32);
        private static final BitFields.BitRange classField = new BitFields.BitRange(32, 48);
        private static final BitFields.BitRange ttlField = new BitFields.BitRange(48, 80);
        private static final BitFields.BitRange rdLengthField = new BitFields.BitRange(80, 96);
        final String name;
        final int ttl;

        private DnsAnswer(int ttl, String result) {
            this.ttl = ttl;
            this.name = result;
        }

        static DnsAnswer parse(byte[] array, int offset, int length, int transactionId) {
            boolean found;
            boolean found2;
            int dataLength = Math.min(array.length, length);
            // Rejects an offset with 12 or fewer bytes after it, so the fixed part plus at least
            // one data byte must fit. The two bits read by pointerTag must be 3, and the rest of
            // the pointer must equal transactionId, which the caller sets to 12, the header length
            // where the question name starts. Type and class must be PTR and IN.
            if (offset < 0 || dataLength - offset <= 12) {
                found = false;
            } else if (BitFields.readAt(array, offset, pointerTag) != 3) {
                found = false;
            } else if (BitFields.readAt(array, offset, transactionIdField) != transactionId) {
                found = false;
            } else if (BitFields.readAt(array, offset, typeField) != 12) {
                found = false;
            } else if (BitFields.readAt(array, offset, classField) != 1) {
                found = false;
            } else {
                found = true;
            }
            if (!found) {
                return null;
            }
            int ttl = BitFields.readAt(array, offset, ttlField);
            int rdLength = BitFields.readAt(array, offset, rdLengthField);
            int pos = offset + 12;
            int limit = rdLength + pos;
            // The data must be non-empty and must end within the received bytes; limit is the
            // first byte after the data.
            if (rdLength <= 0 || dataLength < limit) {
                found2 = false;
            } else {
                found2 = true;
            }
            if (!found2) {
                return null;
            }
            // Bytes are signed, so a length byte of 128 or more reads as negative. The loop then
            // ends with a non-zero length and parse returns null, which means a compressed name
            // inside the data gives no answer.
            int labelLength = array[pos];
            pos++;
            List<String> labels = new ArrayList<>();
            while (labelLength > 0) {
                int nextPos = pos + labelLength;
                // Each label and the length byte after it must lie before limit; otherwise the
                // loop stops with a non-zero length and the record is rejected. For example, data
                // 3 f o o 0 with rdLength 5 passes, because the next length byte sits at start+4,
                // below limit start+5, and the name is "foo".
                if (limit <= nextPos) {
                    break;
                }
                StringBuilder label = new StringBuilder();
                for (int i = 0; i < labelLength; i++) {
                    label.append((char) array[pos + i]);
                }
                labels.add(label.toString());
                labelLength = array[nextPos];
                pos = nextPos + 1;
            }
            if (labelLength != 0 || labels.isEmpty()) {
                return null;
            }
            return new DnsAnswer(ttl, TextUtils.join(".", labels));
        }
    }

    /**
     * Tracks the query state of each address for one scan. resolvedCount counts entries taken out
     * of querying, either answered or waiting for a retry, so remaining() is the number still to
     * send. isDone() becomes true once every entry is answered or has failed on the current
     * server.
     */
    private static class HostTable {
        private int resolvedCount;
        private final Map<String, HostEntry> hosts;

        /**
         * An entry is pending when it has neither a result nor retryPending set. failed stays true
         * after a retry is released, so a host that never resolves still appears in the results,
         * and setResult ignores any second answer.
         */
        private static class HostEntry {
            private boolean failed;
            private PtrResult result;
            private boolean retryPending;

            private HostEntry() {
            }

            boolean needsQuery() {
                return !this.retryPending && this.result == null;
            }

            void scheduleRetry() {
                if (this.result == null) {
                    this.retryPending = true;
                    this.failed = true;
                }
            }

            /**
             * Returns true only for an unresolved entry that is waiting for a retry, and clears
             * the flag so the entry is pending again. releaseRetries uses the true return to give
             * the count back.
             */
            boolean consumeRetry() {
                if (this.result != null || !this.retryPending) {
                    return false;
                }
                this.retryPending = false;
                return true;
            }

            void setResult(PtrResult result) {
                if (this.result == null) {
                    this.result = result;
                    this.retryPending = false;
                    this.failed = false;
                }
            }
        }

        /**
         * Adds one entry for each address in each inclusive range, keyed by the text form of the
         * address. Addresses that convert to null or to blank text are skipped, and the same
         * address appearing in more than one range becomes a single entry.
         */
        HostTable(List<Pair<Integer, Integer>> rangeList) {
            int total = IcmpUtils.totalSize(rangeList);
            Map<String, HostEntry> hhMap = null;
            if (total > 0) {
                hhMap = new HashMap<>(total);
                for (Pair<Integer, Integer> range : rangeList) {
                    if (IcmpUtils.rangeSize(range) > 0) {
                        for (int addrInt = ((Integer) range.first).intValue(); addrInt <= ((Integer) range.second).intValue(); addrInt++) {
                            InetAddress addr = IcmpUtils.intToAddress(addrInt);
                            if (addr != null) {
                                String host = addr.getHostAddress();
                                if (!UrlUtils.isBlank(host)) {
                                    hhMap.put(host, new HostEntry());
                                }
                            }
                        }
                    }
                }
            }
            // A range list that yields no addresses leaves an empty map, which scan treats as
            // nothing to query.
            this.hosts = hhMap == null ? new HashMap<>() : hhMap;
        }

        private int remaining() {
            return Math.max(0, this.hosts.size() - this.resolvedCount);
        }

        // Groups the hosts still to query into batches of 64; a short remainder joins the previous batch
        List<List<String>> buildBatches() {
            int remaining = remaining();
            // This is the ceiling of remaining / 64 and serves only as the initial capacity.
            int nBatches = (remaining / 64) + (remaining % 64 == 0 ? 0 : 1);
            List<List<String>> batches = new ArrayList<>(nBatches);
            List<String> batch = new ArrayList<>(64);
            for (Map.Entry<String, HostEntry> entry : this.hosts.entrySet()) {
                if (entry.getValue().needsQuery()) {
                    batch.add(entry.getKey());
                    if (batch.size() >= 64) {
                        batches.add(batch);
                        batch = new ArrayList<>(64);
                    }
                }
            }
            if (!batch.isEmpty()) {
                // With 150 pending hosts the loop yields [64, 86], because the 22 left over are
                // fewer than 32 and join the last full batch. With 100 pending it yields [64, 36].
                // With 20 pending there is no earlier batch, so the result is a single batch of
                // 20.
                if (!batches.isEmpty() && batch.size() < 32) {
                    batches.get(batches.size() - 1).addAll(batch);
                } else {
                    batches.add(batch);
                }
            }
            return batches;
        }

        /**
         * With includeBlocksAndFailures set, a host with no result that failed at least once maps
         * to an empty PtrResult. Hosts that never received any reply are left out either way.
         */
        Map<String, PtrResult> collectResults(boolean includeBlocksAndFailures) {
            Map<String, PtrResult> queryResult = new HashMap<>();
            for (Map.Entry<String, HostEntry> entry : this.hosts.entrySet()) {
                HostEntry value = entry.getValue();
                if (value != null) {
                    if (value.result != null) {
                        queryResult.put(entry.getKey(), value.result);
                    } else if (includeBlocksAndFailures && value.failed) {
                        queryResult.put(entry.getKey(), new PtrResult());
                    }
                }
            }
            return queryResult;
        }

        boolean isDone() {
            return remaining() == 0;
        }

        boolean hasNoHosts() {
            return this.hosts.isEmpty();
        }

        /**
         * Counts the host as settled only if it was pending, so repeated failure replies for one
         * host do not push resolvedCount past the map size. A host that already has an answer
         * keeps it.
         */
        void markFailed(String host) {
            HostEntry value = this.hosts.get(host);
            if (value != null) {
                if (value.needsQuery()) {
                    this.resolvedCount++;
                }
                value.scheduleRetry();
            }
        }

        /**
         * A host that was already counted through a failure is not counted again, but its result
         * still replaces the pending retry. Replies for names that are not in the table are
         * ignored.
         */
        void markResolved(String host, PtrResult result) {
            HostEntry value = this.hosts.get(host);
            if (value != null) {
                if (value.needsQuery()) {
                    this.resolvedCount++;
                }
                value.setResult(result);
            }
        }

        /**
         * Each released entry adds one back to remaining(), so the next server is asked again for
         * every host that failed on the previous one.
         */
        void releaseRetries() {
            for (HostEntry value : this.hosts.values()) {
                if (value.consumeRetry()) {
                    this.resolvedCount--;
                }
            }
        }
    }

    /**
     * Wraps the optional listener. report forwards progress for one total, finish sends a closing
     * full-progress call, and shouldStop polls for cancellation. With a null listener nothing is
     * reported and shouldStop always returns false.
     */
    private static class ProgressTracker {
        private boolean cancelled;
        private final ProgressListener listener;
        private long lastCheck = -1;
        private int reported;
        private int total;
        private final long timeoutMillis;

        ProgressTracker(ProgressListener listener2, long timeoutMillisP) {
            this.listener = listener2;
            this.timeoutMillis = timeoutMillisP;
        }

        private boolean isTimedOut() {
            // True while less than timeoutMillis has passed since the last poll, meaning the
            // cached answer is still fresh. A lastCheck of -1 means no poll has happened yet, so
            // the first call always polls.
            return this.lastCheck >= 0 && Clock.nowMillis() < this.lastCheck + this.timeoutMillis;
        }

        /**
         * Ignores values unless total is positive and reported lies between 0 and total. The first
         * valid call fixes the total. Later calls with that total are forwarded only when reported
         * grows, and calls with any other total are dropped.
         */
        void report(int reported2, int total2) {
            if (this.listener != null && reported2 >= 0 && total2 > 0 && reported2 <= total2) {
                if (total2 == this.total) {
                    if (reported2 > this.reported) {
                        this.reported = reported2;
                        this.listener.onProgress(reported2, total2);
                    }
                } else if (this.total == 0) {
                    this.total = total2;
                    this.reported = reported2;
                    this.listener.onProgress(reported2, total2);
                }
            }
        }

        /**
         * Sends one closing onProgress(total, total) unless that was already reported. If nothing
         * was ever reported, it reports 1 of 1.
         */
        void finish() {
            if (this.listener != null) {
                if (this.total == 0) {
                    this.reported = 0;
                    this.total = 1;
                }
                if (this.reported < this.total) {
                    this.reported = this.total;
                    this.listener.onProgress(this.total, this.total);
                }
            }
        }

        // With useTimeout, reuses the last answer of the listener while it is still fresh
        boolean shouldStop(boolean useTimeout) {
            if (this.listener == null) {
                return false;
            }
            // Without useTimeout the listener is always polled. With useTimeout and the 250 ms
            // limit set by scan, it is polled at most once per 250 ms while packets are being sent
            // and received.
            if (!(useTimeout && isTimedOut())) {
                this.cancelled = this.listener.isCancelled();
                this.lastCheck = Clock.nowMillis();
            }
            return this.cancelled;
        }
    }

    /**
     * Reads the question name of a reply, which starts right after the 12-byte header. It returns
     * the name as a dotted address together with the offset just past the name's zero terminator.
     */
    private static class DnsName {
        final String name;
        final int offset;

        private DnsName(String name2, int offset2) {
            this.name = name2;
            this.offset = offset2;
        }

        static DnsName parseName(byte[] array, int length) {
            List<String> labels = new ArrayList<>();
            int pos = DnsMessage.headerLength();
            while (pos < length) {
                int labelSize = array[pos];
                if (labelSize == 0) {
                    break;
                }
                pos++;
                StringBuilder label = new StringBuilder(labelSize);
                int nextPos = pos + labelSize;
                // A label's bytes and the byte after them must lie inside the received length;
                // otherwise parseName returns null.
                if (nextPos >= length) {
                    return null;
                }
                for (int i = 0; i < labelSize; i++) {
                    label.append((char) array[pos + i]);
                }
                labels.add(label.toString());
                pos = nextPos;
            }
            if (pos >= length) {
                return null;
            }
            StringBuilder name2 = new StringBuilder();
            if (labels.size() > 2) {
                for (int i2 = labels.size() - 3; i2 >= 0; i2--) {
                    name2.append(labels.get(i2));
                    if (i2 > 0) {
                        name2.append('.');
                    }
                }
            }
            // pos is the zero byte that ends the name, so pos + 1 is where the 4 bytes of question
            // type and class begin; the caller adds 4 more to reach the answer.
            return new DnsName(name2.toString(), pos + 1);
        }
    }

    // Looks up the PTR names of all addresses in the given ranges, trying each DNS server in turn
    static Map scan(List<Pair<Integer, Integer>> rangeList, List<InetAddress> dnsList, ProgressListener listener) {

        // Returns null for missing or empty inputs and on cancellation. Otherwise it returns a map
        // from dotted address to PtrResult, which is empty when the ranges hold no usable address.
        if (rangeList == null || rangeList.isEmpty() || dnsList == null || dnsList.isEmpty()) {
            return null;
        }
        ProgressTracker progressTracker = new ProgressTracker(listener, 250);
        HostTable hosts = new HostTable(rangeList);
        if (!hosts.hasNoHosts()) {
            int dnsCount = dnsList.size();
            // Servers are used in list order and null entries are skipped, but nulls still count
            // toward the progress total.
            for (int dnsIndex = 0; dnsIndex < dnsCount; dnsIndex++) {
                InetAddress dns = dnsList.get(dnsIndex);
                if (dns != null) {
                    // queryServers returns false only on cancellation. A socket or parsing
                    // exception still returns true, so the next server is tried.
                    if (!queryServers(dns, hosts, progressTracker, dnsIndex, dnsCount)) {
                        return null;
                    }
                    if (progressTracker.shouldStop(false)) {
                        return null;
                    }
                    // Retries are released after each server rather than after each round, so a
                    // host that failed is not asked again of the same server.
                    hosts.releaseRetries();
                }
            }
        }
        progressTracker.finish();
        return hosts.collectResults(true);
    }

    /**
     * Runs up to two rounds against one server. Each round rebuilds the batches from the hosts
     * still pending, sends one query per host in a batch, then listens for replies until a
     * deadline before moving to the next batch.
     */
    private static boolean queryServers(InetAddress dns, HostTable hosts, ProgressTracker progressTracker, int dnsIndex, int dnsCount) {
        int attempt = 0;
        DatagramSocket datagramSocket = null;
        while (true) {
            try {
                if (attempt >= 2) {
                    break;
                } else if (progressTracker.shouldStop(false)) {
                    IoUtils.close(datagramSocket);
                    return false;
                } else {
                    // Progress counts rounds: with 2 servers the total is 4, and the second round
                    // on the second server reports 3 of 4.
                    progressTracker.report((dnsIndex * 2) + attempt, dnsCount * 2);
                    List<List<String>> pending = hosts.buildBatches();
                    boolean lastBatch = false;
                    for (int batchIndex = 0; batchIndex < pending.size(); batchIndex++) {
                        List<String> batch = pending.get(batchIndex);
                        if (!batch.isEmpty()) {
                            Iterator<String> it = batch.iterator();
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                }
                                String host = it.next();
                                if (progressTracker.shouldStop(true)) {
                                    IoUtils.close(datagramSocket);
                                    return false;
                                }
                                // Each packet is a 12-byte header announcing one question,
                                // followed by the encoded PTR question for the host.
                                byte[] bytes = BitFields.concat(DnsMessage.newQuery(true, 1).getBytes(), PtrQuestion.encodeReverse(host).getBytes());
                                // One socket is opened on first use and reused for every packet to
                                // this server. The 100 ms receive timeout lets the receive loop
                                // recheck its deadline and cancellation often.
                                if (datagramSocket == null) {
                                    datagramSocket = new DatagramSocket();
                                    datagramSocket.setSoTimeout(100);
                                }
                                datagramSocket.send(new DatagramPacket(bytes, bytes.length, dns, 53));
                            }
                            if (progressTracker.shouldStop(false)) {
                                IoUtils.close(datagramSocket);
                                return false;
                            }
                            // The wait is longer when there are few batches: 3 batches give 3000 /
                            // 4 = 750 ms, while 20 batches give 142 ms, which is raised to the 200
                            // ms floor. The last batch waits twice as long, which also catches
                            // late replies to earlier batches.
                            long responseWait = Math.max(200, 3000 / (pending.size() + 1));
                            if (batchIndex + 1 == pending.size()) {
                                lastBatch = true;
                            }
                            long responseWaitUntil = Clock.nowMillis() + ((lastBatch ? 2 : 1) * responseWait);
                            while (Clock.nowMillis() < responseWaitUntil) {
                                if (progressTracker.shouldStop(true)) {
                                    IoUtils.close(datagramSocket);
                                    return false;
                                }
                                byte[] buffer = new byte[1024];
                                DatagramPacket datagram = new DatagramPacket(buffer, 1024);
                                try {
                                    // A timeout just loops back to the deadline check. Replies to
                                    // any earlier batch are accepted here too, because they are
                                    // matched by name.
                                    datagramSocket.receive(datagram);
                                } catch (SocketTimeoutException e) {
                                    continue;
                                }
                                int dataLength = datagram.getLength();
                                DnsMessage.DnsResponseHeader dnsResponseHeader = DnsMessage.isResponse(buffer, dataLength) ? new DnsMessage.DnsResponseHeader(BitFields.read(buffer, DnsMessage.rcodeField), BitFields.read(buffer, DnsMessage.questionCountField), BitFields.read(buffer, DnsMessage.answerCountField)) : null;
                                // Only valid responses with exactly one question are used;
                                // anything else is skipped.
                                if (!(dnsResponseHeader == null || dnsResponseHeader.questionCount != 1)) {
                                    DnsName queryName = DnsName.parseName(buffer, dataLength);
                                    if (queryName != null) {
                                        if (dnsResponseHeader.isSuccess() && dnsResponseHeader.answerCount >= 1) {
                                            // Adding 4 to queryName.offset skips the question's
                                            // type and class. The 12 is the header length, which
                                            // is the offset the answer's name pointer must carry.
                                            DnsAnswer answer = DnsAnswer.parse(buffer, queryName.offset + 4, dataLength, DnsMessage.headerLength());
                                            if (answer != null) {
                                                hosts.markResolved(queryName.name, new PtrResult(answer));
                                            }
                                        } else if ((dnsResponseHeader.isSuccess() && dnsResponseHeader.answerCount < 1) || dnsResponseHeader.isNameError()) {
                                            hosts.markFailed(queryName.name);
                                        }
                                        // Stops waiting on this batch as soon as no host is
                                        // pending.
                                        if (hosts.isDone()) {
                                            break;
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                            }
                        }
                    }
                    // A second round runs only for hosts that got no usable reply in the first.
                    if (hosts.isDone()) {
                        break;
                    }
                    attempt++;
                }
            } catch (Throwable th) {
                // a failure ends the queries to this server without cancelling the scan
                break;
            }
        }
        // Reached when both rounds are used, when every host is settled, or when an exception
        // ended the loop.
        IoUtils.close(datagramSocket);
        return true;
    }
}
