package pl.prinodex.adapter.advert;

/**
 * A JSON-RPC error reply as read by ApiResponseParser.parseResponse: the top-level code (offset)
 * and message (label), and the "data" object (tag).
 */
public class AdvertBreak {

    /**
     * Holds the error code despite its name; as an int it reads 0 when never set.
     */
    private int offset;
    private String label;
    /**
     * Null until setTag is called.
     */
    private BreakTag tag;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public BreakTag getTag() {
        return tag;
    }

    public void setTag(BreakTag tag) {
        this.tag = tag;
    }

    /**
     * The error's "data" object: message (name), messageId (source), type (value), rulesType
     * (label), code (priority) and userMessage (category).
     */
    public static class BreakTag {
        /**
         * Only category can be read back; name, source, value, label and priority have setters
         * alone.
         */
        private String name;
        private String source;
        private String value;
        private String label;
        /**
         * The data object's code, 0 unless set.
         */
        private int priority;
        private String category;

        public void setName(String name) {
            this.name = name;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }
    }
}
