/*
 * Reads an authentication response JSON object into an AuthResult with Jackson's streaming parser,
 * one token at a time. parse opens the parser on the string and steps onto the opening brace.
 * parseAuthResult and the nested readers each loop over name/value pairs until their object's
 * closing brace, dispatching on the name and passing over unknown fields with skipChildren. Every
 * nested reader must be entered with the parser on its value's start token and must leave it on
 * the matching end token, so the caller's loop resumes at the next field. Session, User and
 * ParentalControls hold the nested objects.
 */
package pl.prinodex.cpgo.parser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Media.AuthResult;

public class AuthParser {

    public static AuthResult parse(String text) throws IOException {
        JsonFactory jsonFactory = new JsonFactory();
        JsonParser jParser = null;
        try {
            jParser = jsonFactory.createParser(text);
            // With AUTO_CLOSE_SOURCE, closing the parser also closes its input, and the finally
            // block closes it whether parsing returns or throws.
            jParser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            // Moves onto the top-level START_OBJECT, which parseAuthResult expects to be current
            // before its first nextToken.
            jParser.nextToken();

            return parseAuthResult(jParser);
        } finally {
            if (jParser != null && !jParser.isClosed()) {
                jParser.close();
            }
        }
    }

    /**
     * Expects the current token to be the object's START_OBJECT and returns with the parser on its
     * END_OBJECT, and fields absent from the JSON keep the AuthResult defaults.
     */
    public static AuthResult parseAuthResult(JsonParser jParser) throws IOException {
        AuthResult result = new AuthResult();
        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jParser.getCurrentName();
            jParser.nextToken(); /* move to value, or START_OBJECT/START_ARRAY*/
            switch (fieldname) {
                case "status":
                    // getIntValue throws if the value token is not a number, and that aborts the
                    // whole parse.
                    result.setStatus(jParser.getIntValue());
                    break;
                case "accessGroups":
                    result.setAccessGroups(parseAccessGroups(jParser));
                    break;
                case "user":
                    result.setUser(parseUser(jParser));
                    break;
                case "statusDescription":
                    result.setStatusDescription(jParser.getValueAsString());
                    break;
                case "session":
                    result.setSession(parseSession(jParser));
                    break;
                case "device":
                    // The device object is handed to DeviceConfigParser with the parser on the
                    // value's first token.
                    result.setDevice(DeviceConfigParser.readDevice(jParser));
                    break;
                case "parentalControls":
                    result.setParentalControls(parseParentalControls(jParser));
                    break;
                default:
                    // For a scalar value skipChildren does nothing, and for an object or array it
                    // advances to the matching end token, so unknown nested structures are passed
                    // over whole.
                    jParser.skipChildren();
                    break;
            }
        }
        return result;
    }

    public static List<String> parseAccessGroups(JsonParser jParser) throws IOException {

        List<String> list = new ArrayList<>();
        // Entered on START_ARRAY, this adds each element's text in order, so an empty array gives
        // an empty list.
        while (jParser.nextToken() != JsonToken.END_ARRAY) {
            list.add(jParser.getText());
        }
        return list;
    }

    private static ParentalControls parseParentalControls(JsonParser jParser) throws IOException {
        ParentalControls parentalControls = new ParentalControls();
        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jParser.getCurrentName();
            jParser.nextToken(); /* move to value, or START_OBJECT/START_ARRAY*/
            switch (fieldname) {
                case "age":
                    // Unlike the getIntValue used elsewhere, getValueAsInt gives 0 instead of
                    // throwing when the value can't be converted.
                    parentalControls.setAge(jParser.getValueAsInt());
                    break;
                default:
                    jParser.skipChildren();
                    break;
            }
        }
        return parentalControls;
    }

    private static Session parseSession(JsonParser jParser) throws IOException {
        Session session = new Session();
        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jParser.getCurrentName();
            jParser.nextToken(); /* move to value, or START_OBJECT/START_ARRAY*/
            switch (fieldname) {
                case "id":
                    session.setId(jParser.getValueAsString());
                    break;
                case "key":
                    session.setKey(jParser.getValueAsString());
                    break;
                case "keyExpirationTime":
                    // keyExpirationTime is read as a 32-bit int, and a number outside int range
                    // makes getIntValue throw.
                    session.setKeyExpirationTime(jParser.getIntValue());
                    break;
                default:
                    jParser.skipChildren();
                    break;
            }
        }
        return session;
    }

    private static User parseUser(JsonParser jParser) throws IOException {
        User user = new User();
        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jParser.getCurrentName();
            jParser.nextToken(); /* move to value, or START_OBJECT/START_ARRAY*/
            switch (fieldname) {
                case "id":
                    user.setId(jParser.getIntValue());
                    break;
                case "firstName":
                    user.setFirstName(jParser.getValueAsString());
                    break;
                case "lastName":
                    user.setLastName(jParser.getValueAsString());
                    break;
                case "login":
                    user.setLogin(jParser.getValueAsString());
                    break;
                case "hasPin":
                    // getValueAsBoolean gives false for values it can't read as a boolean.
                    user.setHasPin(jParser.getValueAsBoolean());
                    break;
                case "pin":
                    user.setPin(jParser.getValueAsString());
                    break;
                default:
                    jParser.skipChildren();
                    break;
            }
        }
        return user;
    }


    /**
     * Holds the id, key and key expiration time from the "session" object, and values not present
     * stay null or 0.
     */
    public static class Session {
        private String id;
        private String key;
        private int keyExpirationTime;

        public int getKeyExpirationTime() {
            return keyExpirationTime;
        }

        public void setKeyExpirationTime(int keyExpirationTime) {
            this.keyExpirationTime = keyExpirationTime;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }

    public static class User {
        private int id;
        private String login;
        private String firstName;
        private String lastName;
        private boolean hasPin;
        private String pin;

        public String getLogin() {
            return login;
        }

        public void setLogin(String login) {
            this.login = login;
        }

        public boolean isHasPin() {
            return hasPin;
        }

        public void setHasPin(boolean hasPin) {
            this.hasPin = hasPin;
        }

        public void setPin(String pin) {
            this.pin = pin;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public int getId() {
            return id;
        }

        /**
         * First and last name joined with a space; either part may be missing.
         */
        @JsonIgnore
        public String getName() {
            String first = firstName != null ? firstName : "";
            String last = lastName != null ? lastName : "";
            // trim removes the joining space when one part is empty: first "A" with last null
            // gives "A" rather than "A ", and both null give an empty string.
            return (first + " " + last).trim();
        }

        public String getPin() {
            return pin;
        }

        public void setId(int id) {
            this.id = id;
        }
    }

    public static class ParentalControls {
        private int age;

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }
    }
}
