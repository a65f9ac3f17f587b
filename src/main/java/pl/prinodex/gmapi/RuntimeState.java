/*
 * Eagerly created process-wide singleton holding shared runtime settings: a level starting at 1,
 * an enabled flag, a JSON-RPC 2.0 client ConnectionConfigurator, a token and a string property
 * map.
 */
package pl.prinodex.gmapi;

import com.thetransactioncompany.jsonrpc2.client.ConnectionConfigurator;
import java.util.HashMap;
import java.util.Map;

public class RuntimeState {
	private static final RuntimeState INSTANCE = new RuntimeState();
	
	private int level = 1;
	private boolean enabled = false;
	private Map<String,String> properties = new HashMap<String,String>();
	private ConnectionConfigurator session;
	private String token = null;
	
	private RuntimeState() {}
	
	public static RuntimeState getInstance() {
		return INSTANCE;
	}
	
	public void setSession(ConnectionConfigurator session) {
		this.session = session;
	}
	
	public ConnectionConfigurator getSession() {
		return this.session;
	}
	
	public void setLevel(int value) {
		this.level = value;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean value) {
		this.enabled = value;
	}
	
	public int getLevel() {
		return this.level;
	}
	
	public void putProperty(String key, String value) {
		// First write wins: a later put for an existing key is ignored.
		if ( !properties.containsKey(key) )
			properties.put(key, value);
	}
	
	public String getProperty(String key) {
		if ( properties.containsKey(key) )
			return properties.get(key);
		return null;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public String getToken() {
		// Never returns null; an unset or cleared token reads as an empty string.
		return (token == null) ? "" : token;
	}
}
