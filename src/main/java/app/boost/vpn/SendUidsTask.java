/*
 * Runnable posted by BoostServiceConnection.postUids; when run, it sends its uid array through the
 * connection's static sendUidsTo.
 */
package app.boost.vpn;

public final class SendUidsTask implements Runnable {
    public final BoostServiceConnection connection;
    public final int[] uids;

    public SendUidsTask(BoostServiceConnection connection, int[] uids) {
        this.connection = connection;
        this.uids = uids;
    }

    @Override
    public final void run() {
        BoostServiceConnection.sendUidsTo(this.connection, this.uids);
    }
}
