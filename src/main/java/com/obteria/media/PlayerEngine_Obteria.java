package com.obteria.media;

/**
 * The name under which PlayerEngine finds the Obteria engine: engines are looked up by class name,
 * "com.obteria.media.PlayerEngine_" followed by the engine name.
 */
public class PlayerEngine_Obteria extends ObteriaPlayerEngine {

	public PlayerEngine_Obteria() {
	}
}
