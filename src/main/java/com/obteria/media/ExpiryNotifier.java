/*
 * Passes a device ID query's result to the PairCallback as message then provider, the reverse of
 * execute's parameter order.
 */
package com.obteria.media;

class ExpiryNotifier extends SessionCommand {
	final ActiveCloakAgent agent;
	final PairCallback listener;

	ExpiryNotifier(ActiveCloakAgent agent, PairCallback listener) {
		this.agent = agent;
		this.listener = listener;
	}

	@Override
	void execute(SessionHandle session, String provider, String message) throws PlayerException {
		this.listener.onComplete(message, provider);
	}
}
