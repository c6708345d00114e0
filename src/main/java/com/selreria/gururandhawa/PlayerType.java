package com.selreria.gururandhawa;

/**
 * How AudioService plays a track; this app streams or plays local files through one player.
 */
public enum PlayerType {
	STREAM
}
