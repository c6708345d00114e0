package com.selreria.gururandhawa;

/**
 * A track's tags.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
