package pl.prinodex.cpgo.Media;

/**
 * State of the "get the product, then check access" request chain kept by the media, packet and
 * packet-list screens: which request is running (the codes are the screens' own), the access the
 * chain found, and its retry counters.
 */
public class GetProductTransaction {

    public boolean accessGranted = false;
    public boolean hasAccess = false;
    public boolean pending = false;
    public boolean pendingConditions = false;
    public boolean showBuyAccess = false;

    public int retryCount = 0;
    public int errorCount = 0;

    public int mediaType;
    public int packetId;

    /**
     * Only this field is guarded: its accessors are synchronized, while the public flags and
     * counters above are read and written without a lock.
     */
    private int currentRequest = 0;

    public synchronized int getCurrentRequest() {
        return currentRequest;
    }

    public synchronized void setCurrentRequest(int request) {
        currentRequest = request;
    }
}
