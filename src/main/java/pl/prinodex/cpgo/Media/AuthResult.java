/*
 * Extends Result with the data of a login: the session and user, plus an optional device entry and
 * parental control settings.
 */
package pl.prinodex.cpgo.Media;

import pl.prinodex.cpgo.parser.AuthParser;
import pl.prinodex.cpgo.parser.DeviceConfigParser;

public class AuthResult extends Result {

    private AuthParser.Session session;
    private AuthParser.User user;
    private DeviceConfigParser.DeviceItem device;
    private AuthParser.ParentalControls parentalControls;

    public AuthResult() {
        super();
    }

    /**
     * Only session and user can be set here. The device and the parental controls stay null until
     * their setters are called.
     */
    public AuthResult(String resultDescription, Integer Status, AuthParser.Session session, AuthParser.User user) {
        super(resultDescription, Status);
        this.session = session;
        this.user = user;
    }

    public AuthParser.Session getSession() {
        return session;
    }

    public void setSession(AuthParser.Session session) {
        this.session = session;
    }

    public AuthParser.User getUser() {
        return user;
    }

    public void setUser(AuthParser.User user) {
        this.user = user;
    }

    public DeviceConfigParser.DeviceItem getDevice() {
        return device;
    }

    public void setDevice(DeviceConfigParser.DeviceItem device) {
        this.device = device;
    }

    public AuthParser.ParentalControls getParentalControls() {
        return parentalControls;
    }

    public void setParentalControls(AuthParser.ParentalControls parentalControls) {
        this.parentalControls = parentalControls;
    }

}
