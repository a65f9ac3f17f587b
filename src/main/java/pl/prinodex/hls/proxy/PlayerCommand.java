/*
 * Bundles a command kind, the player state it targets and free-form arguments into a holder whose
 * fields are set only by the constructor.
 */
package pl.prinodex.hls.proxy;

public class PlayerCommand {
	public enum CommandType {INIT, SET_DISPLAY}

	private CommandType type;
	private Player2.PlayerState target;
	private Object [] args;

	public PlayerCommand(CommandType type, Player2.PlayerState target, Object... args) {
		this.type = type;
		this.target = target;
		// Keeps the varargs array itself rather than a copy.
		this.args = args;
	}

	public CommandType getType() { return type; }
	public Player2.PlayerState getTarget() { return target; }
	public Object[] getArgs() { return args; }
}
