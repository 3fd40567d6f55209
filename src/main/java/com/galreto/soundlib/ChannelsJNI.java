/*
 * A static channel registry that drives sound players by integer index. setContext must be called
 * first; Init then maps the numeric store code to a StoreType, sets up AssetsManager and creates
 * an empty channel map; createChannel and InitChannel then prepare each slot. Every other method
 * looks up the index and forwards the call to that player. An index that was never created is
 * ignored, and queries on it return 0, 0.0 or false. All arguments and results are primitives or
 * strings, and states are reported as integers.
 */
package com.galreto.soundlib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ChannelsJNI {

    private static StoreType _storeType;
    private static int _obbVersion;
    private static boolean _log;

    private static Context _ctx;

    private static Map<Integer, fbnPlayer> _channelsMap;

    private static final String LOG_TAG = "five-bn:fbnsound";

    /**
     * Must come before Init, which passes this context on to AssetsManager and to every new
     * player.
     */
    public static void setContext(Context ctx){
        _ctx = ctx;
    }

    /**
     * Codes 1, 2 and 3 select ASSETS, OBB_ZIP and OBB_NATIVE. Any other code keeps the previous
     * store type, which is null before the first valid call.
     */
    public static void Init(int storeCode, int obbVersion, boolean log){
        if(storeCode==1){
            _storeType = StoreType.ASSETS;
        } else
        if(storeCode==2){
            _storeType = StoreType.OBB_ZIP;
        } else
        if(storeCode==3){
            _storeType = StoreType.OBB_NATIVE;
        }

        _obbVersion = obbVersion;
        _log = log;

        AssetsManager.Init(_ctx, _storeType, obbVersion);

        // A new map is built on each call, so calling Init again drops every existing channel.
        _channelsMap = new HashMap<>();
    }

    /**
     * Each player gets the store type, version and log flag at creation, so channels made before a
     * later Init keep the old settings. Reusing an index replaces the entry in the map.
     */
    public static void createChannel(int chanelIndex){
        fbnPlayer p = new fbnPlayer(_storeType, _obbVersion, _ctx, _log);
        _channelsMap.put(chanelIndex, p);
    }

    public static void InitChannel(int channelIndex, String filename, int typeSound){
        SoundType type;
        // Only 1 selects an effect; 0, 2 or any other value gives a background sound.
        if(typeSound != 1){
            type = SoundType.BACKGROUND;
        } else {
            type = SoundType.EFFECT;
        }
        // The channel must already exist through createChannel, or the file name is dropped.
        if (_channelsMap.containsKey(channelIndex)) {
            fbnPlayer p =_channelsMap.get(channelIndex);
            p.Init(filename, type);
        }
    }

    public static void Play(int channelIndex){

        if (_channelsMap.containsKey(channelIndex)) {
            fbnPlayer p =_channelsMap.get(channelIndex);
            p.Play();
        }
    }

    public static void Pause(int channelIndex){

        if (_channelsMap.containsKey(channelIndex)) {
            fbnPlayer p =_channelsMap.get(channelIndex);
            p.Pause();
        }
    }

    public static void Stop(int channelIndex){

        if (_channelsMap.containsKey(channelIndex)) {
            fbnPlayer p =_channelsMap.get(channelIndex);
            p.Stop();
        }
    }

    public static void setVolume(int channelIndex, float value){
        if (_channelsMap.containsKey(channelIndex)) {
            fbnPlayer p =_channelsMap.get(channelIndex);
            p.SetVolume(value);
        }
    }

    public static void setLoop(int channelIndex, boolean islooping){
        if (_channelsMap.containsKey(channelIndex)) {
            fbnPlayer p =_channelsMap.get(channelIndex);
            p.SetLoop(islooping);
        }
    }

    public static float getVolume(int channelIndex){
        float volume = 0.0f;
        if (_channelsMap.containsKey(channelIndex)) {
            fbnPlayer p =_channelsMap.get(channelIndex);
            volume = p.GetVolume();
        }
        return volume;
    }

    public static float getPosition(int channelIndex){
        float position = 0.0f;
        if (_channelsMap.containsKey(channelIndex)) {
            fbnPlayer p =_channelsMap.get(channelIndex);
             position = p.GetPosition();
        }
        return position;
    }

    public static float getDuration(int channelIndex){
        float duration = 0.0f;
        if (_channelsMap.containsKey(channelIndex)) {
            fbnPlayer p =_channelsMap.get(channelIndex);
            duration = p.GetDuration();
        }
        return duration;
    }

    /**
     * Releases the player but keeps its map entry, so later calls with this index still reach the
     * released player.
     */
    public static void Release(int channelIndex){

        if (_channelsMap.containsKey(channelIndex)) {
            fbnPlayer p =_channelsMap.get(channelIndex);
            p.Release();
        }
    }

    public static boolean isDone(int channelIndex){
        boolean isDone = false;
        if (_channelsMap.containsKey(channelIndex)) {
            fbnPlayer p =_channelsMap.get(channelIndex);
            isDone = p.isDone();
        }
        return isDone;
    }

    public static int getState(int channelIndex){

        // 0 means the channel does not exist or its state is none of the five mapped below; for
        // example, a channel in PAUSE reports 3.
        int state = 0;

        FbnPlayerState playerState = null;

        if (_channelsMap.containsKey(channelIndex)) {
            fbnPlayer p =_channelsMap.get(channelIndex);
            playerState = p.GetState();
        }

        if(playerState != null) {
            if(playerState == FbnPlayerState.INIT){
                state = 1;
            } else
            if(playerState == FbnPlayerState.EMPTY){
                state = 2;
            } else
            if(playerState == FbnPlayerState.PAUSE){
                state = 3;
            } else
            if(playerState == FbnPlayerState.PLAY){
                state = 4;
            } else
            if(playerState == FbnPlayerState.STOP){
                state = 5;
            }
        }

        return state;
    }

    public static void Update(int channelIndex){
        if (_channelsMap.containsKey(channelIndex)) {
            fbnPlayer p =_channelsMap.get(channelIndex);
            p.Update();
        }
    }



}
