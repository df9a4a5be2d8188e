package com.ad.linsn.linsnandroidserver;

import android.content.Context;
import android.media.AudioManager;

/**
 * Volume of the music stream.
 */
public class AudioManage {
    private AudioManager audioManager;

    public AudioManage(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public String get_volume() {
        return String.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    // True when the stream then holds that index, so an index out of range answers false
    public boolean set_audio(int volume, boolean showUI) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
                showUI ? AudioManager.FLAG_SHOW_UI : 0);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == volume;
    }
}
