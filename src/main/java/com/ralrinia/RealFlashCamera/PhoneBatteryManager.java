/*
 * Reports the battery charge as a percentage to one listener by registering a receiver for
 * ACTION_BATTERY_CHANGED on the given activity. The listener must be set before capture starts,
 * because each broadcast calls it directly. The mAlreadyRegister flag makes a repeated start
 * re-register instead of registering twice. It also lets stop be called when nothing is
 * registered. Start and stop should be paired with the activity's lifecycle, since the receiver is
 * registered on that activity.
 */
package com.ralrinia.RealFlashCamera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Listener will be invoked when phone battery power change.
 */
public class PhoneBatteryManager{

	public interface BatteryPowerChangedListener {
		public void onBatteryPowerChanged(int batteryPower);
	}
	
	public static final int LOW_BATTERY_POWER = 20;
	
	private Activity mActivity;
	private boolean mAlreadyRegister;
	private BatteryPowerChangedListener mListener;
	
	private final String BATTERY_LEVEL_KEY = "level";
	private final int BATTERY_LEVEL_DEFAULT_VALUE = 0;
	private final String BATTERY_SCALE_KEY = "scale";
	private final int BATTERY_SCALE_DEFAULT_VALUE = 100;
	
	public PhoneBatteryManager(Activity activity){
		mActivity = activity;
		mAlreadyRegister = false;
	}
	
	public void setBatteryPowerChangedListener(BatteryPowerChangedListener listener){
		mListener = listener;
	}
	
	/** call this method to capture battery power change */
	public void startBatteryStateCapture(){
		// Unregistering first keeps exactly one registration of the receiver.
		if (mAlreadyRegister){
			unRegisterBatteryActionReceiver();
		}
		registerBatteryActionReceiver();
		mAlreadyRegister = true;
	}

    /** call this method to stop capture battery power change */
    public void stopBatteryStateCapture(){
        if (mAlreadyRegister){
            unRegisterBatteryActionReceiver();
        }
        mAlreadyRegister = false;
    }

	
	/** register battery power change receiver */
	private void registerBatteryActionReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
		// right after registering.
		mActivity.registerReceiver(mBatteryPowerChangedReceiver, intentFilter);
	}
	
	/** unregister battery power change receiver */
	private void unRegisterBatteryActionReceiver(){
		mActivity.unregisterReceiver(mBatteryPowerChangedReceiver);
	}
	
	/** invoked while battery power change */
	private BroadcastReceiver mBatteryPowerChangedReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int rawPower = intent.getIntExtra(BATTERY_LEVEL_KEY, BATTERY_LEVEL_DEFAULT_VALUE);
				int batteryScale = intent.getIntExtra(BATTERY_SCALE_KEY, BATTERY_SCALE_DEFAULT_VALUE);
				// Scales the level to 0-100 with integer division. For example, level 7 of scale 9
				// gives 700/9 = 77, and missing extras give 0 * 100 / 100 = 0.
				int currentPower = rawPower * 100 / batteryScale;
				mListener.onBatteryPowerChanged(currentPower);
			}
        }
	};
}
