/*
 * Holds one Red Events hit; all fields are set in the constructor and only read afterwards.
 * RedEventsTracker.dispatch passes them to RedEventsSender.sendHit under other meanings. Category
 * becomes the content id, value the version label, detail the live id and label the source mode.
 * Priority becomes the screen code, count the device resolution, name the event type, tag the
 * query time, id the content type and extra the provider.
 */
package pl.prinodex.cpgo.redevents;

/**
 * Resembles a Red Events hit.
 */
public class RedEventsHit {

    public static class HitType {

        public static final int UNKNOWN = 0;
        public static final int ONE = 1;
        public static final int TWO = 2;

    }

    /**
     * Field keys
     */
    public static class HitFieldKeys {

        public static final String TYPE = "t";
        public static final String BUFFER_POSITION = "bp";
        public static final String BUFFER_DURATION = "bd";
        public static final String BUFFER = "b";
        public static final String CONTENT = "c";
        public static final String CONTENT_QUALITY = "cq";
        public static final String BUFFER_MODE = "bm";
        public static final String ERROR_MODE = "em";
        public static final String SESSION = "s";
        public static final String EVENT = "e";
        public static final String BUFFER_RATE = "br";
        public static final String ERROR_RATE = "er";
        public static final String ERROR_ACTION = "ea";
        public static final String EVENT_VALUE = "ev";
        public static final String EVENT_DETAIL = "ed";
        public static final String EVENT_LABEL = "el";
        public static final String RESOLUTION_SCALE = "rs";
    }

    private static final boolean ENABLED = false;
    private static final String LOG_TAG = "RED_EVENTS_HIT";
    
    private int hitId;
	private String hitName;
    private String category;
    private String label;
    private String detail;
    private int priority;
    private int count;
    private int value;

    private String tag;
    
    private String extra;

    /**
     * @param id
     *            the hit id
     * @param name
     *            the hit name
     * @param category
     *            the category
     * @param label
     *            the event's label
     * @param detail
     *            the event's detail
     * @param value
     *            the event's value
     */
    public RedEventsHit(int id, String name, String category, String label, String detail, int value, int count, int priority, String tag, String extra) {
		this.hitId = id;
        this.hitName = name;
		this.category = category;
		this.priority = priority;
        this.label = label;
        this.detail = detail;
		this.count = count;
		this.value = value;
		this.tag = tag;
		this.extra = extra;
	}

    /**
     * The tracker compares this with the previous hit's category; a change marks this hit as a
     * first event, which starts a new session id.
     */
    public String getCategory() {
        return category;
    }
    
    public int getValue() {
    	return value;
    }

	/**
	 * Sent as the content type (ct) exactly as given, without normalizing.
	 */
	public int getId() {
        return hitId;
    }

	public String getName() {
        return hitName;
    }

    public String getDetail() {
        return detail;
    }
    
    /**
     * Sent under sc; a negative priority goes out as JSON null.
     */
    public int getPriority() {
        return priority;
    }
    
    public String getLabel() {
        return label;
    }
    
    /**
     * Sent under dr; a negative count goes out as JSON null.
     */
    public int getCount() {
        return count;
    }
    
    public String getTag() {
    	return tag;
    }
    
    public String getExtra() {
    	return extra;
    }

}
