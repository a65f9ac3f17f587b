/*
 * A queued unit of work that, when RequestQueue runs it, starts either a configuration fetch or a
 * login through the matching singleton manager and passes on the queue's listener. Its state
 * starts at STATE_IDLE (0) and is set from the queue's listener callbacks, and the package-private
 * setter keeps those changes inside this package.
 */
package pl.prinodex.cpgo.request;

import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;

public class RequestTask {
	static final int STATE_IDLE = 0;
	static final int STATE_RUNNING = 1;
	static final int STATE_DONE = 2;

	public enum RequestType {
		GET_CONFIGURATION,
		LOGIN
	};
	private int state;
	private RequestType type;
	private AuthRequest request;


	public RequestTask(RequestType type, AuthRequest request) {
		this.type = type;
		this.request = request;
	}

	public int getState() {
		return state;
	}

	void setState(int state) {
		this.state = state;
	}

	void execute(final RequestQueue.TaskListener listener) {
		switch (type) {
			case GET_CONFIGURATION: {
				// request must not be null, and for this type only its config listener is used.
				ConfigurationCache.getInstance().fetchConfiguration(request.getConfig(), listener);
				break;
			}
			case LOGIN:{
                String login = request.getLogin();
                String password = request.getPassword();
                if (login == null || password == null){
                    AuthManager.getInstance().loginWithStoredCredentials(request.getListener(), listener);
                } else {
                    AuthManager.getInstance().loginWithCredentials(login, password, request.getListener(), listener);
                }
				break;
			}
		}
	}
}
