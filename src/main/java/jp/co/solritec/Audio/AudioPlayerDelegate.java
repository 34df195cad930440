/*
 * Receives a player's finish, song-end and error events, each with the url it played.
 */
package jp.co.solritec.Audio;

/**
 * MediaCodecPlayerの再生状態を受け取る。
 */
public interface AudioPlayerDelegate {
	void audioPlayerDidFinishPlaying(String url);

	void audioPlayerDidEndSong(String url);

	void audioPlayerErrorDidOccur(String url);
}
