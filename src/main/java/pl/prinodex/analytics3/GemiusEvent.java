/*
 * Holds one playback event: its position in seconds, a type code and the time it was created.
 * buildPayload turns the event into a text segment. First-play and marker events give fixed-shape
 * text, while progress events compute a start offset and a duration. A progress event keeps
 * startOffset and durationSeconds in the object and sets built, so a second build only refreshes
 * those two values. secondsSinceCreated measures every timestamp against createdAt, and
 * calculateTotalSeconds reuses the stored offset and duration.
 */
package pl.prinodex.analytics3;

public class GemiusEvent {

    public static final int TYPE_PROGRESS = 0;
    public static final int TYPE_PAUSE = 1;
    public static final int TYPE_SEEK = 2;
    public static final int TYPE_COMPLETE = 3;
    public static final int TYPE_STOP = 4;
    public static final int TYPE_BUFFER = 5;
    public static final int TYPE_SKIP = 6;
    public static final int TYPE_RESERVED_7 = 7;
    public static final int TYPE_FIRST_PLAY = 8;
    public static final int TYPE_RESERVED_9 = 9;

    private static final String eventTag = "GemiusStream_v6Event";

    private static final boolean debug = BuildConfig.DEBUG;

    protected static final String separator = ";";

    protected boolean flagged;
    protected boolean built;
    protected int type;
    protected long position;
    protected int startOffset;
    protected int durationSeconds;
    /**
     * Fixed at construction; every elapsed time in buildPayload is measured from this moment.
     */
    protected long createdAt = System.currentTimeMillis();

    public GemiusEvent(long _position, int _type) {
        type = _type;
        position = _position;

        // A first-play event always reports position 0, whatever position was passed.
        if (type == TYPE_FIRST_PLAY) {
            position = 0;
        }
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns null when a progress segment would have a zero duration. A firstPlayAt or
     * durationMillis of -1 means absent, and a firstBytePosition of 0 or less turns off the
     * clamping below.
     */
    public CharSequence buildPayload(long playbackStartedAt, long firstPlayAt,
            boolean cloned, long durationMillis, int eventType, int firstBytePosition) {
        StringBuilder sb = new StringBuilder();
        boolean includeDuration = false;

        if (type == GemiusEvent.TYPE_FIRST_PLAY) {
            // Gives "offset;position;0!f". For example, playback that started 2.5 s before
            // creation yields "3;0;0!f".
            sb.append(secondsSinceCreated(playbackStartedAt));
            sb.append(separator);
            sb.append(position);
            sb.append(separator);
            sb.append("0");
            sb.append("!f");
        } else if (type == GemiusEvent.TYPE_PROGRESS) { //progress build
            if (!built) {
                //assemble new segment,
                //first add flags

                if (!cloned) {
                    // Only a segment that is not cloned is prefixed with "|".
                    sb.append("|");
                }
                startOffset = secondsSinceCreated(playbackStartedAt);
                // a cloned segment always starts at offset 0
                if (!(cloned && startOffset != 0)) {
                    sb.append(startOffset);
                } else {
                    startOffset = 0;
                    sb.append(startOffset);
                }
                sb.append(separator);

                //add position start
                if (firstBytePosition > 0 && position >= firstBytePosition) {
                    position = firstBytePosition - 1;
                }
                sb.append(position);
                sb.append(separator);
                //update end based on first byte pos if exists
                if (firstBytePosition > 0 && position + durationSeconds > firstBytePosition) {
                    durationSeconds = (int) (firstBytePosition - position);
                }
                // A first-play time is known here, so the duration is the whole seconds between
                // creation and that time, or the distance to firstBytePosition for a complete
                // event.
                if (firstPlayAt != -1) {
                    //update end based on first byte pos if type = complete event
                    if (!(eventType == TYPE_COMPLETE && firstBytePosition > 0)) {
                        durationSeconds = secondsSinceCreated(firstPlayAt);
                        if (durationSeconds == 0) {
                            return null;
                        }
                    } else {
                        durationSeconds = (int) (firstBytePosition - position);
                    }
                    // cap the segment at 300 seconds and move its position by the excess
                    if (durationSeconds > 300) {
                        int excessDuration = durationSeconds - 300;
                        durationSeconds = 300;
                        // keep only the start offset
                        String trimmedPayload = sb.substring(0, sb.indexOf(separator));
                        sb = new StringBuilder(trimmedPayload);
                        //update end
                        sb.append(separator);
                        sb.append(position + excessDuration);
                        sb.append(separator);
                    }
                    sb.append(durationSeconds);
                } else {
                    // fill the segment up to 300 seconds
                    durationSeconds = secondsSinceCreated(System.currentTimeMillis());
                    if (durationSeconds == 0) {
                        return null;
                    }
                    int filledDuration = 300 - (durationSeconds + startOffset);
                    durationSeconds += filledDuration;
                    sb.append(durationSeconds);
                }
                includeDuration = durationMillis != -1;
                sb.append("^p");
            } else {
                //just update duration
                startOffset = secondsSinceCreated(playbackStartedAt);
                if (cloned && startOffset != 0) {
                    startOffset = 0;
                }
                sb.append(startOffset);
                sb.append(separator);
                // As in the first build, this runs only when firstBytePosition is above 0,
                // clamping position to at most firstBytePosition - 1.
                if (firstBytePosition > 0 && position >= firstBytePosition) {
                    position = firstBytePosition - 1;
                }
                sb.append(position);
                sb.append(separator);
                durationSeconds = secondsSinceCreated(System.currentTimeMillis());

                if (firstPlayAt != -1 && eventType == TYPE_COMPLETE && firstBytePosition > 0) {
                    durationSeconds = (int) (firstBytePosition - position);
                }

                if (durationSeconds == 0) {
                    return null;
                }

                // For example, position 100 with 30 s elapsed and firstBytePosition 120 reports a
                // duration of 20.
                if (firstBytePosition > 0 && position + durationSeconds > firstBytePosition) {
                    durationSeconds = (int) (firstBytePosition - position);
                }
                sb.append(durationSeconds);
                if (durationMillis != -1) {
                    includeDuration = true;
                }
            }
        } else {
            // in case of pause, seek, stop, complete append respective event, finish event
            if (type == GemiusEvent.TYPE_PAUSE) {
                //mark as PAUSE event
                sb.append("$p");
            } else if (type == GemiusEvent.TYPE_SEEK) {
                //mark as SEEK event
                sb.append("$r");
            } else if (type == GemiusEvent.TYPE_COMPLETE) {
                //mark as COMPLETE event
                sb.append("$c");
            } else if (type == GemiusEvent.TYPE_STOP) {
                //mark as STOP event
                sb.append("$q");
            } else if (type == GemiusEvent.TYPE_SKIP) {
                //mark as SKIP event
                sb.append("$s");
            } else if (type == GemiusEvent.TYPE_BUFFER) {
                //mark as BUFFER event
                sb.append("$b");
            }
        }
        // The "#" part is added when a progress build asked for it, or for any cloned event whose
        // durationMillis is given, marker events included.
        if (includeDuration || (cloned && durationMillis != -1)) {
            if (sb.toString().endsWith("^p$p")) {
                //set END EVENT to $p ^p -> event
                sb.replace(sb.length() - 4, sb.length(), "$p");
            } else if (sb.toString().endsWith("^p$c")) {
                //set END EVENT to $c ^p -> event
                sb.replace(sb.length() - 4, sb.length(), "$c");
            }
            sb.append("#")
                    .append(durationMillis);
        }
        // Set for every type, so a second call on a progress event takes the update branch.
        built = true;
        return sb;
    }

    public boolean isBuilt() {
        return built;
    }

    /**
     * For example, startOffset 5 with duration 290 gives 295. With an offset of 0, a stop event
     * with playbackStartedAt 0 always gives 1; otherwise playbackStartedAt, truncated to int, is
     * added to the duration.
     */
    public int calculateTotalSeconds(long playbackStartedAt) {
        int seconds = durationSeconds;
        if (startOffset != 0) {
            seconds += startOffset;
        } else if (type == TYPE_STOP && playbackStartedAt == 0) {
            seconds = 1;
        } else {
            seconds += (int)playbackStartedAt;
        }
        return seconds;
    }

    /**
     * The result is never negative: times after creation round down and times before it round up.
     * For example, 1500 ms after gives 1, and 1500 ms before gives 2.
     */
    public int secondsSinceCreated(long timeMillis) {
        return timeMillis >= createdAt ?
                (int) Math.floor((timeMillis - createdAt) / 1000.0) :
                (int) Math.ceil((createdAt - timeMillis) / 1000.0);
    }

    public boolean isProgressType() {
        return type == TYPE_PROGRESS;
    }

    /**
     * True for types 1 to 7. Progress (0), first play (8) and 9 are not media events.
     */
    public boolean isMediaEvent() {
        switch (type) {
            case TYPE_PAUSE:
            case TYPE_SEEK:
            case TYPE_COMPLETE:
            case TYPE_STOP:
            case TYPE_BUFFER:
            case TYPE_SKIP:
            case TYPE_RESERVED_7:
                return true;
            default:
                return false;
        }
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

}
