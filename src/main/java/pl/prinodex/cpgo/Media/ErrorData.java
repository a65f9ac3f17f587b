/*
 * Carries an error as a numeric code and message, plus a nested EData record with further detail:
 * another code and message, a type, a user message and a message id.
 */
package pl.prinodex.cpgo.Media;

public class ErrorData {

    private int code;
    private String message;
    private EData data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public EData getData() {
        return data;
    }

    public void setData(EData data) {
        this.data = data;
    }

    /**
     * EData's code defaults to 0 and its strings stay null until set, so callers have to check
     * userMessage and messageId for null before showing them.
     */
    public static class EData {
        private String message;
        private int code = 0;
        private String type;
        private String userMessage;
        private String messageId;

        public String getUserMessage() {
            return userMessage;
        }

        public void setUserMessage(String userMessage) {
            this.userMessage = userMessage;
        }

        public String getMessageId() {
            return messageId;
        }

        public void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
