package com.brisazo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Audio setup for two-way talk with a camera: communication mode, output on the wired headset
 * when one is plugged in, else on the speaker. stop() puts back what start() changed.
 */
public class AppRTCAudioManager {

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, NONE }

    /**
     * Told the selected output and the set available whenever the selection changes.
     */
    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context mContext;
    private final AudioManager mAudioManager;
    private AudioManagerEvents mEvents = null;
    private boolean mRunning = false;
    private AudioDevice mSelectedDevice = AudioDevice.NONE;
    private final Set<AudioDevice> mAudioDevices = new HashSet<AudioDevice>();

    // state saved by start() and restored by stop()
    private int mSavedAudioMode = AudioManager.MODE_NORMAL;
    private boolean mSavedSpeakerphoneOn = false;
    private boolean mSavedMicrophoneMute = false;

    // a headset plugged in or out changes the route
    private final BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAudioDeviceState();
        }
    };

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    private AppRTCAudioManager(Context context) {
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioManagerEvents events) {
        if (mRunning)
            return;
        mEvents = events;
        mRunning = true;

        mSavedAudioMode = mAudioManager.getMode();
        mSavedSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
        mSavedMicrophoneMute = mAudioManager.isMicrophoneMute();

        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.setMicrophoneMute(false);

        mSelectedDevice = AudioDevice.NONE;
        mContext.registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        updateAudioDeviceState();
    }

    public void stop() {
        if (!mRunning)
            return;
        mRunning = false;
        mContext.unregisterReceiver(mHeadsetReceiver);

        mAudioManager.setSpeakerphoneOn(mSavedSpeakerphoneOn);
        mAudioManager.setMicrophoneMute(mSavedMicrophoneMute);
        mAudioManager.setMode(mSavedAudioMode);

        mAudioDevices.clear();
        mSelectedDevice = AudioDevice.NONE;
        mEvents = null;
    }

    /**
     * Picks the wired headset when plugged in, else the speaker, routes to it and tells the
     * listener when the selection or the available set changed.
     */
    public void updateAudioDeviceState() {
        if (!mRunning)
            return;
        Set<AudioDevice> devices = new HashSet<AudioDevice>();
        boolean headset = mAudioManager.isWiredHeadsetOn();
        if (headset)
            devices.add(AudioDevice.WIRED_HEADSET);
        devices.add(AudioDevice.SPEAKER_PHONE);

        AudioDevice selected = headset ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
        if (selected != mSelectedDevice || !devices.equals(mAudioDevices)) {
            mAudioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
            mSelectedDevice = selected;
            mAudioDevices.clear();
            mAudioDevices.addAll(devices);
            if (mEvents != null)
                mEvents.onAudioDeviceChanged(mSelectedDevice, new HashSet<AudioDevice>(mAudioDevices));
        }
    }
}
