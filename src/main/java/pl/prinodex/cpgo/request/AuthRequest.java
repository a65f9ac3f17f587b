/*
 * Immutable parameters for a configuration or login request, built with the nested Builder and
 * read by RequestTask. Each value is copied from the builder once, so later builder calls don't
 * change a built request, and any setter not called leaves its value null.
 */
package pl.prinodex.cpgo.request;

import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;

public class AuthRequest {
	private ConfigurationCache.Listener config;
	private AuthManager.AuthCallback listener;
	private String password;
	private String login;

	/**
	 * RequestTask uses stored credentials when either login or password is null, so setting only
	 * one of them has the same effect as setting neither.
	 */
	private AuthRequest(Builder builder) {
		config = builder.config;
		listener = builder.listener;
        password = builder.password;
        login = builder.login;
	}

	public ConfigurationCache.Listener getConfig() {
		return config;
	}

	public AuthManager.AuthCallback getListener() {
		return listener;
	}

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public static class Builder {
        private ConfigurationCache.Listener config;
        private AuthManager.AuthCallback listener;
        private String password;
        private String login;

        public Builder setConfig(ConfigurationCache.Listener config) {
            this.config = config;
            return this;
        }

        public Builder setListener(AuthManager.AuthCallback listener) {
            this.listener = listener;
            return this;
        }

        public Builder setLogin(String login) {
            this.login = login;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public AuthRequest build() {
            return new AuthRequest(this);
        }
    }
}
