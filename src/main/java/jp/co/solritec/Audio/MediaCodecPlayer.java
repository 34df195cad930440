/*
 * Plays an audio file by pulling compressed samples from a MediaExtractor, decoding them with a
 * MediaCodec and streaming the 16-bit stereo PCM into an AudioTrack owned by the inner
 * AudioOutput. prepare opens the source and starts the decoder, and close tears everything down.
 * outputStream and getDecodeBytes turn decoder output into fixed-size byte blocks. AudioOutput
 * pre-fills the track, then refills it from its periodic position callback until the decoder runs
 * dry. At that point it rewinds by calling close and prepare and notifies the delegate.
 */
package jp.co.solritec.Audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class MediaCodecPlayer {

	/**
	 * The context is needed by prepare only for android.resource URLs.
	 */
	public MediaCodecPlayer(Context ac) {
		applicationContext = ac;
	}


	/**
	 * close releases the track, codec and extractor before the delegate and output references are
	 * dropped.
	 */
	public void destroy()
	{
		close();
		delegate = null;
		output = null;
	}

	public void output(boolean restore)
	{
	}

	public AudioPlayerDelegate delegate = null;

	// ファイルを開いて再生の準備をする
	public boolean open(String urlString) {
		// Closing first releases any codec, extractor and track still held from a previous file.
		close ();

		url = urlString;
		return prepare ();
	}
	
	/**
	 * url is null when nothing is open or the last prepare failed, since prepare clears it on any
	 * exception.
	 */
	public void play() {
		if (url != null) {
			output.start();
		}
	}
	
	public void pause() {
		output.pause();
	}
	
	/**
	 * Stopping rewinds by reopening the same url, so a later play starts from the beginning.
	 */
	public void stop() {
		close();
		if( url != null ) {
			prepare ();
		}
		if( delegate != null ) {
			delegate.audioPlayerDidFinishPlaying( url );
		}
	}
	
	public String file() {
		return url;
	}
	
	public void locate(float sec) {
		// Rebuilding the extractor and decoder from scratch avoids leftover decoded data and
		// leaves playback stopped until play is called again.
		close();

	    if( prepare() ) {
	    	if( extractor != null ) {
	    		long pos_us = (long) (sec * 1000000.0f);

	    		// For example, sec 1.5 gives 1500000 µs; the seek lands on the next sync sample,
	    		// and the loop below advances further only while earlier samples remain.
	    		extractor.seekTo(pos_us, MediaExtractor.SEEK_TO_NEXT_SYNC);
	    		while( extractor.getSampleTime() < pos_us ) {
	    			// 終端に達したら抜ける
	    			if( !extractor.advance() ) break;
	    		}
	    	}
	    }
	}
	
	public float currentTime() {
		if( extractor != null ) {
			// This is the time of the next sample to be fed to the decoder, which runs ahead of
			// what is audible by the buffered amount.
			return extractor.getSampleTime() / 1000000.0f;
		}
		return 0.0f;
	}
	
	public float totalTime() {
		if( extractor != null ) {
			return duration;
		}
		return 0.0f;
	}
	
	public void volume(float vol) {
		// Values outside 0..1, including NaN, are silently ignored.
		if( !(0.0f <= vol && vol <= 1.0f) ) return;
		
		output.setVolume(vol);
	}
	
	public float volume()
	{
		return output.volume();
	}
	
	public int status() {
		return output.status();
	}
	
	public int numberOfChannels() {
		return output.numberOfChannels();
	}
	
	public float peakPowerForChannel(int channelNumber) {
		return output.peakPowerForChannel(channelNumber);
	}

	// ====================================================================================================

	private final class AudioOutput {

		private AudioTrack audioTrack = null;
		private float gain = 1.0f;
		private boolean playing = false;
		private Visualizer.MeasurementPeakRms measurement = new Visualizer.MeasurementPeakRms();
		private Visualizer visualizer = null;
		private float rmsScale = 1.0f;
		/**
		 * The track's minimum buffer size in bytes, kept because each periodic refill writes
		 * exactly this many bytes.
		 */
		int minBufferSize = 0;
		
		// 書き込み用バッファ
		private byte[] buffer = null;

		// コンストラクタ
		private AudioOutput () {}
		
		private boolean create() {
			// The track is given three minimum buffers of room, and the same size is used for the
			// write buffer.
			minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
			int bufferSize = minBufferSize * 3;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				audioTrack = new AudioTrack(
						new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build(),
						new AudioFormat.Builder().setSampleRate(sampleRate)
								.setChannelMask(AudioFormat.CHANNEL_OUT_FRONT_LEFT |
										AudioFormat.CHANNEL_OUT_FRONT_RIGHT)
								.setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
						bufferSize,
						AudioTrack.MODE_STREAM,
						AudioManager.AUDIO_SESSION_ID_GENERATE
				);
			} else {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
						AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
						bufferSize, AudioTrack.MODE_STREAM);
			}
			// A new track starts at full volume, so the stored gain is applied to it.
			setVolume(gain);

			buffer = new byte[bufferSize];

			// 再生はstartされるので、最初の２回だけここでwriteしておく
			for (int i = 0; i < 2; i++) {
				// The track is not playing yet, so these two writes only pre-fill it; a negative
				// write result reports an error and abandons creation.
				int writeBytes = outputStream(buffer, buffer.length);
				if (writeBytes > 0) {
					if (audioTrack.write(buffer, 0, writeBytes) < 0) {
						if (delegate != null) delegate.audioPlayerErrorDidOccur(url);
						return false;
					}
				}
			}

			// ノーティフィケーションを登録する.
			final int minimumSources = minBufferSize / 4;
			// The period is in frames and each stereo 16-bit frame is 4 bytes, so minBufferSize /
			// 4 frames matches the minBufferSize bytes written per callback; for example 7056
			// bytes gives 1764 frames.
			audioTrack.setPositionNotificationPeriod(minimumSources);
			audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
				@Override
				public void onMarkerReached(AudioTrack track) {
				}

				@Override
				public void onPeriodicNotification(AudioTrack track) {
					// bufferにデータを設定する
					int writeBytes = outputStream(buffer, minBufferSize);
					// bufferに設定されたデータを再生する
					if (writeBytes > 0) {
						track.write(buffer, 0, writeBytes);
					} else
						if (writeBytes == 0) {
							// A zero result means the decoder produced nothing more, so the player
							// rewinds to the start and reports both end-of-song and finish.
							close();
							prepare();
							if (delegate != null) {
								delegate.audioPlayerDidEndSong(url);
								delegate.audioPlayerDidFinishPlaying(url);
							}
						}
				}
			});

			// The visualizer is attached to the track's own audio session so its peak/RMS readings
			// reflect this player's output.
			visualizer = new Visualizer(audioTrack.getAudioSessionId());
			visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
			visualizer.setEnabled(true);
			visualizer.getMeasurementPeakRms(measurement);

			
			int perc = 120;
			// The first RMS reading (in millibels) is scaled to read as -120; for example, mRms
			// -9600 gives 120 / 96 / 100 = 0.0125, and -9600 × 0.0125 = -120.
			rmsScale = Math.abs(perc / (measurement.mRms / 100.0f)) / 100.0f;
			return true;
		}

		void start() {
			if( audioTrack == null ) {
				if( create() == false ) return;
			}
			if( playing == false) {
				/*
				최초 start이면 buffer에 남아 있는 chunk데이터를 write 해야한다.
				MediaCodecPlayer#outputStream에서는 bytes수 만큼 얻지만
				이곳 에서는 buffer수 만큼 얻어도 그 이하를 얻을 수 있다.
				 */
				outputStream(buffer, buffer.length);
				// outputStream pads any shortfall with zeros, so writing the whole array is valid
				// even when fewer decoded bytes were available.
				audioTrack.write(buffer, 0, buffer.length);
				audioTrack.play();
				playing = true;
			}
		}
		
		void pause() {
			if( audioTrack != null && playing ) {
				audioTrack.pause();
			}
			// Cleared even without a track so that the next start writes a fresh buffer before
			// calling play.
			playing = false;
		}
		
		void stop() {
			if( visualizer != null ) {
				visualizer.release();
				visualizer = null;
			}
			
			if( audioTrack != null ) {
				// The visualizer is released before the track because it is bound to the track's
				// session.
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;
			}
			playing = false;
		}
		
		public float volume() {
			return gain;
		}

		public void setVolume(float vol) {
			gain = vol;
			if( audioTrack != null ) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					audioTrack.setVolume(gain);
				} else {
					// Before Lollipop only the per-channel stereo volume call is used, with the
					// same gain on both sides.
					audioTrack.setStereoVolume(gain, gain);
				}
			}
		}
		
		// 0:停止 1:再生中 2:一時停止
		public int status() {
			if( audioTrack != null ) {
				int state = audioTrack.getPlayState();
				if( state == AudioTrack.PLAYSTATE_PAUSED ) {
					return 2;
				}
				else if( state == AudioTrack.PLAYSTATE_PLAYING ) {
					return 1;
				}
			}
			return 0;
		}

		public int numberOfChannels() {
			return kNumOfChannels;
		}
		
		
		/**
		 * channelNumber is not used; the same scaled RMS value is returned for every channel, and
		 * -120 is returned when there is no track.
		 */
		public float peakPowerForChannel(int channelNumber) {
			if( visualizer != null ) {
				
				visualizer.getMeasurementPeakRms(measurement);
				return measurement.mRms * rmsScale;
			}
			return -120;
		}
	}
	
	private AudioOutput output = new AudioOutput();
	private Context applicationContext;
	
	// ====================================================================================================
	
	private static final int kNumOfChannels = 2;
	private static final int kBytesPerFrame = 4;
	private static final long TIMEOUT_US = 1000;
	private MediaExtractor extractor = null;
	private MediaCodec codec = null;
	private int sampleRate = 0;
	private int channels = 0;
	private float duration = 0.0f;
	/**
	 * chunk holds a decoded block that did not fit in the last request, and lastpos is the offset
	 * of its first unsent byte.
	 */
	private byte[] chunk   = null;
	private int  lastpos  = 0;
	/**
	 * Set once the decoder reports end of stream, after which getDecodeBytes returns null without
	 * touching the codec.
	 */
	private boolean eof = false;
	private String url = null;
	
	private boolean prepare()
	{
		// サンプルファイルの指定
		try {
			extractor = new MediaExtractor ();

			// Resource URLs need the context-and-Uri overload, while other strings go straight to
			// the path overload.
			if (url.startsWith("android.resource://")) {
				extractor.setDataSource (applicationContext, Uri.parse (url), null);
			}
			else {
				extractor.setDataSource (url);
			}
			int numTracks = extractor.getTrackCount ();
			for (int i = 0; i < numTracks; ++i) {
				MediaFormat format = extractor.getTrackFormat (i);
				String mime = format.getString (MediaFormat.KEY_MIME);
				if (mime.startsWith ("audio")) {
					channels = format.getInteger (MediaFormat.KEY_CHANNEL_COUNT);
					// More than two channels stops the search with no codec created, which is then
					// treated as failure below.
					if (channels > 2) {
						break;
					}
					sampleRate = format.getInteger (MediaFormat.KEY_SAMPLE_RATE);
					// The format's duration is in microseconds and is converted to seconds.
					duration = format.getLong (MediaFormat.KEY_DURATION) / 1000000.0f;
					codec = MediaCodec.createDecoderByType(mime);
					codec.configure (format, null, null, 0);
					extractor.selectTrack (i);
					codec.start();
					break;
				}
			}
			// 再生可能なオーディオトラックが無い
			if (codec == null) {
				throw new Exception();
			}
		}
		catch (Exception e) {
			// Any failure clears url and releases partial state, so play becomes a no-op until the
			// next successful open.
			url = null;
			close ();
			return false;
		}
		return true;
	}

	private void close ()
	{
		// 再生オーディオの停止
		output.stop();

		// コーデックの停止
		if (codec != null) {
			codec.stop ();
			codec.release ();
			codec = null;
		}

		// エクストラクタの停止
		if (extractor != null) {
			extractor.release ();
			extractor = null;
		}

		// データ類のクリア
		chunk  = null;
		// lastpos is left as is; it is only read while chunk is non-null.
		eof = false;
	}

	/**
	 * audio channelが持っている、bufferサイズ bufferは audio設定時に決定される
	 */

	public int outputStream (byte[] buffer, int size)
	{
		// Returns the count of real decoded bytes placed in buffer, from 0 to size; the rest of
		// the first size bytes is zero-filled.
		int p = 0;

		// 前回の端数データ
		if (chunk != null) {
			int remain = chunk.length - lastpos;
			// For example, with 10000 leftover bytes and size 7056, 7056 are copied and lastpos
			// becomes 7056; the next call takes the last 2944 and then decodes more.
			if (remain > size) {
				System.arraycopy (chunk, lastpos, buffer, 0, size);
				lastpos += size;
				return size;
			}
			System.arraycopy(chunk, lastpos, buffer, 0, remain);
			p += remain;
			size -= remain;
			chunk  = null;
		}

		// bufferSizeが無くなるまで データを取得しつづける
		while( size > 0 ) {
			byte[] decoded = getDecodeBytes();

			if( decoded != null ) {
				// A block too big for the remaining space is split, and its tail is kept in chunk
				// for the next call.
				if( decoded.length > size ) {
					chunk  = decoded;
					lastpos = size;
					System.arraycopy (decoded, 0, buffer, p, size);
					return p + size;
				}
				else {
					System.arraycopy (decoded, 0, buffer, p, decoded.length);
					p += decoded.length;
					size -= decoded.length;
				}
			} else break;
		}

		// 残りは無音で埋める
		Arrays.fill(buffer, p, p + size, (byte) 0);
		// p excludes the silence, so a zero return tells the caller that no audio is left.
		return p;
	}
	
	private byte[] getDecodeBytes() {
		ByteBuffer[] codecInputBuffers  = codec.getInputBuffers ();
		ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers ();
		byte[] decoded = null;
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo ();

		// Each pass offers at most one input sample and polls once for output, looping until a
		// block is decoded or end of stream is seen.
		while (eof == false && decoded == null) {
			// input
			int inputIndex = codec.dequeueInputBuffer (TIMEOUT_US);
			if (inputIndex >= 0) {
				// Fill input buffer
				ByteBuffer inputBuffer = codecInputBuffers [ inputIndex ];
				// A negative size means the extractor is exhausted, so an empty buffer carrying
				// the end-of-stream flag is queued instead.
				int sampleSize = extractor.readSampleData (inputBuffer, 0);
				if (sampleSize < 0) {
					codec.queueInputBuffer (inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				}
				else {
					codec.queueInputBuffer (inputIndex, 0, sampleSize, extractor.getSampleTime (), 0);
					extractor.advance ();
				}
			}

			// decode
			int outputIndex = codec.dequeueOutputBuffer (info, TIMEOUT_US);
			if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				codecOutputBuffers = codec.getOutputBuffers();
			} else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ||
					outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER){
				// pass
			} else {
				ByteBuffer outputBuffer = codecOutputBuffers[outputIndex];
				// The byte count is taken from the BufferInfo, and get copies that many bytes from
				// the buffer's current position.
				decoded = new byte [info.size - info.offset];
				outputBuffer.get (decoded);

				outputBuffer.clear ();
				codec.releaseOutputBuffer (outputIndex, false);

				// モノラルはステレオに変換する
				if (channels == 1) {
					// Each 16-bit sample is written twice, once for left and once for right, so 4
					// mono bytes become 8 stereo bytes; read and write share the default byte
					// order, so sample bytes are unchanged.
					ByteBuffer src = ByteBuffer.wrap(decoded);
					ByteBuffer dst = ByteBuffer.allocate(2 * decoded.length);
					int size = decoded.length / 2;
					for (int i = 0; i < size; ++i) {
		                short s = src.getShort ();
		                dst.putShort (s);
		                dst.putShort (s);
		            }
					dst.flip ();
					decoded = dst.array ();
				}
			}

			// End of stream reached, no more data to decode
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				// The loop stops here even if a block was just decoded, and that block is still
				// returned.
				eof = true;
				break;
			}
		}

		return decoded;
	}
}
