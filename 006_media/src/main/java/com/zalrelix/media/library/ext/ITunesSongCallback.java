package com.zalrelix.media.library.ext;

/**
 * Receives the songs of the iTunes library as TunesMediaLibrary reads them.
 */
public interface ITunesSongCallback {
	/**
	 * @param id the track id in the library
	 * @param path the file URL of the song, e.g. "file:///Music/song.mp3"
	 * @return false to stop reading the library
	 */
	boolean addSong(int id, String path);
}
