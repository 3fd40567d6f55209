/*
 * Plays sounds on a fixed bank of twenty FbnMediaPlayer channels that share one static SoundPool
 * and one pair of static playback callbacks. The constructor tries to open the APK expansion zip
 * and falls back to bundled assets when it cannot. Most calls act on currentChannel, chosen
 * beforehand with AudioSetInt(4, n), so callers select a channel first and then play or query it.
 * AudioChek is a standalone probe that opens, decodes, starts and stops a file to test whether it
 * can be played.
 */
package com.galreto.soundlib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;

public class FbnAudioManager {
	
	/**
	 * Sets both the SoundPool stream count and the size of the player array; AudioGetInt(5) also
	 * returns it.
	 */
	static int MAX_CHANELS = 20;
	/**
	 * Source codes for AudioChek and AudioPlay: 0 prefers the expansion zip and falls back to
	 * assets, 1 forces the zip, and 2 forces assets.
	 */
	static final int DEFAULT_SOURCE = 0;
	static final int FROM_OBB = 1;
	static final int FROM_APK = 2;
	
	private static final String LOG_TAG = "androidsoundlib";
	
	int currentChannel;
	private FbnMediaPlayer[] fbnPlayers;
	private Context _context;
	
	private boolean showLog;
	private ZipResourceFile expansionFile = null;
	
	/**
	 * Returns true only if the file opens, is accepted as a data source, prepares, starts and
	 * stops; any failure releases the player and returns false. An unknown sourceType leaves the
	 * descriptor null, which also returns false.
	 */
	public boolean AudioChek(Context context, String filepath, int sourceType){
		Log.i(LOG_TAG, "AudioChek start");

		AssetFileDescriptor fileDescriptor = null;

		try {
			if(sourceType == DEFAULT_SOURCE){
				if(expansionFile != null)
				{
					fileDescriptor = expansionFile.getAssetFileDescriptor(filepath);
				}
				else
				{
					// Default-source asset paths are opened exactly as passed, through the
					// constructor's context, while FROM_APK uses the context argument.
					fileDescriptor = _context.getAssets().openFd(filepath);
				}
			}else if (sourceType == FROM_OBB){
				// If the zip was never opened, this throws a NullPointerException, which the catch
				// below treats as a failed open.
				fileDescriptor = expansionFile.getAssetFileDescriptor(filepath);
			}else if (sourceType == FROM_APK){
				fileDescriptor = context.getAssets().openFd(filepath);
			}
		} catch (Exception e) {
			Log.i(LOG_TAG, "AudioChek Error open file!");
			e.printStackTrace();
			return false;
		}
		if(fileDescriptor == null){
			Log.i("AudioCheck", "Not find  test audio file!");
			return false;
		}

		MediaPlayer mp = new MediaPlayer();
		Log.i(LOG_TAG, "AudioChek Create mediaplayer");
		
		try {
			mp.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
		} catch (IllegalArgumentException e) {
			Log.i(LOG_TAG, "AudioChek Can't decode audio file!");
			e.printStackTrace();
			mp.release();
			return false;
		} catch (IllegalStateException e) {
			Log.i(LOG_TAG, "AudioChek Can't decode audio file!");
			e.printStackTrace();
			mp.release();
			return false;
		} catch (IOException e) {
			Log.i(LOG_TAG, "AudioChek Can't decode audio file!");
			e.printStackTrace();
			mp.release();
			return false;
		} finally {
			try {
				// MediaPlayer keeps its own reference once setDataSource returns, so the
				// descriptor can be closed here on both success and failure.
				fileDescriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			mp.prepare();
			// Starting and then stopping shows that the prepared file can enter playback; the
			// player is released after either outcome.
			mp.start();	
			mp.stop();
		} catch (IllegalStateException e) {
			Log.i(LOG_TAG, "AudioChek Can't play audio file!");
			e.printStackTrace();
			mp.release();
			return false;
		} catch (IOException e) {
			Log.i(LOG_TAG, "AudioChek Can't play audio file!");
			e.printStackTrace();
			mp.release();
			return false;
		}
		
		mp.release();
		
		return true;
	}
		
	public FbnAudioManager(Context context, int mainVersion){
		// Defaults to logging on and a timeout of 50000, which is passed to each channel player.
		this(context, mainVersion, true, 50000);
	}
	
	public FbnAudioManager(Context context, int mainVersion, boolean logprint, int timeout){
		showLog = logprint;

		currentChannel = 0;
		expansionFile = null;
		try {
			// Opens the main expansion file for mainVersion with patch 0. A failure only logs and
			// leaves expansionFile null, so later default-source calls read from assets.
			expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, mainVersion, 0);
		} catch (Exception e) {
			Log.i(LOG_TAG, "Mount obb file error!");
			e.printStackTrace();
		}
		if(expansionFile == null) Log.i(LOG_TAG, "OBB file can't find. expansionFile=null");
		Log.i(LOG_TAG, "FbnAudioManger FbnAudioManager(" + context.getPackageName() + ", " + mainVersion + ", " + logprint + ")");
		_context = context;
				
		// Static, so a second manager replaces the pool used by the players of the first. The pool
		// allows up to MAX_CHANELS streams on the music stream, with quality 0.
		FbnMediaPlayer.sp = new SoundPool(MAX_CHANELS, AudioManager.STREAM_MUSIC, 0);
		
		fbnPlayers = new FbnMediaPlayer[MAX_CHANELS];
		// Each player gets its own index, from 0 to 19.
		for(int i = 0; i < MAX_CHANELS; ++i)
			fbnPlayers[i] = new FbnMediaPlayer(showLog, timeout ,i);
	}
	
	public void AudioSetOnStopedPlayback(OnStopedPlayback sp){
		// Static field, so the callback is shared by all channels and all managers.
		FbnMediaPlayer.stopedPlayback = sp;
	}
	
	public void AudioSetOnStartedPlayback(OnStartedPlayback sp){
		FbnMediaPlayer.startedPlayback = sp;
	}
	
	/**
	 * number selects the setting: 0 (volume) and 2 (position) act on the current channel, 4
	 * switches channel only for values 0 to 19, and other numbers are ignored. For example,
	 * AudioSetInt(4, 3) then AudioSetInt(0, 80) sets the volume of channel 3 to 80.
	 */
	public void AudioSetInt(int number, int value){
		switch(number)
		{
			case 0: //audio volume
				fbnPlayers[currentChannel].SetVolume(value);
			break;
			case 2: //set current position
				fbnPlayers[currentChannel].SetPosition(value);
			break;
			case 4: //set current music channel
				if(value < MAX_CHANELS && value >= 0)
					currentChannel = value;
			break;
		}
	}

	/**
	 * Returns -1 for any unhandled number. 5 returns 20 without touching a channel, and 10 reports
	 * the current player's type.
	 */
	public int AudioGetInt(int number){
		int retval = -1;
		switch(number)
		{
			case 0: // get volume
				retval = fbnPlayers[currentChannel].GetVolume();
				break;
			case 1: // get music chanel status
				retval = fbnPlayers[currentChannel].GetStatus();
				break;
			case 2: // get current position
				retval = fbnPlayers[currentChannel].GetPosition();
			    break;
			case 5: // get max channels
				retval = MAX_CHANELS;
			    break;
			case 8: // get duration
				retval = fbnPlayers[currentChannel].GetDuration();
				break;
			case 10: // get error info
				retval = fbnPlayers[currentChannel].GetTypePlayer();
			break;
        }
        return retval;
	}
	
	/**
	 * Returns 0 once the current channel's Play accepts the descriptor, and -1 if opening the file
	 * or Play throws. Asset paths get the fbndata/ prefix, so "music/a.ogg" opens
	 * fbndata/music/a.ogg, while zip entries use the path unchanged.
	 */
	public int AudioPlay(String filepath, boolean loop, int repeatCount, int sourceType){

		AssetFileDescriptor afd = null;

		try {
			if(sourceType == DEFAULT_SOURCE){
				if(expansionFile != null)
				{
					afd = expansionFile.getAssetFileDescriptor(filepath);
				}
				else
				{
					String localPath = "fbndata/" + filepath;
					afd = _context.getAssets().openFd(localPath);
				}	
			}else if (sourceType == FROM_OBB){
				afd = expansionFile.getAssetFileDescriptor(filepath);
				Log.i(LOG_TAG, "AudioPlay from OBB: " + filepath);
			}else if (sourceType == FROM_APK){
				String localPath = "fbndata/" + filepath;
				Log.i(LOG_TAG, "AudioPlay from APK: " + filepath);
				afd = _context.getAssets().openFd(localPath);
			}
			fbnPlayers[currentChannel].Play(afd, loop, repeatCount);
			return 0;
		} catch (Exception e) {
			Log.i(LOG_TAG, "AudioPlay is failed!");
			e.printStackTrace();
			return -1;
		}
	}

	public void AudioResume(){
		fbnPlayers[currentChannel].Resume();
	}
	
	public void AudioPause(){	
		fbnPlayers[currentChannel].Pause();
	}
		
	public void AudioStop(){	
		fbnPlayers[currentChannel].Stop();
	}
}
