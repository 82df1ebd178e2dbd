/*
 * A settings screen built from the main preference XML, where two checkboxes start or stop
 * BackService and SmsService, and two entries open the About screen and the feedback screen. init
 * wires these listeners and shows a stored "jifentotal" count as a title. Resume and pause are
 * also reported to the Umeng analytics agent.
 */
package com.evlenex.CallerReporter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

public class Main extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init looks up keys defined in this resource, so it must run after the resource has been
		// added.
		this.addPreferencesFromResource(R.xml.main);
		
		init();
	}
	
	void init() {
		CheckBoxPreference enable = (CheckBoxPreference) this.findPreference("enable");
		enable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue holds the checkbox's new state; returning true lets the preference
				// store it.
				if((Boolean) newValue){
					startService(new Intent(Main.this,BackService.class));
				}else{
					stopService(new Intent(Main.this,BackService.class));
				}					
				return true;
			}
		});
		
		CheckBoxPreference smsEnable = (CheckBoxPreference) this.findPreference("sms_enable");
		smsEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if((Boolean) newValue){
					startService(new Intent(Main.this,SmsService.class));
				}else{
					stopService(new Intent(Main.this,SmsService.class));
				}					
				return true;
			}
		});
		
		Preference about = findPreference("about");
		about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference pref) {
				// Returning false here leaves any default click handling in place after About
				// opens.
				Intent i = new Intent(Main.this,About.class);					
				startActivity(i);
				return false;
            }
        });
		
		Preference feedback = findPreference("feedback");
		feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference pref) {
    			FeedbackAgent agent = new FeedbackAgent(Main.this);
    	        agent.startFeedbackActivity();
				return false;
            }
        });
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// A missing "jifentotal" entry shows as 0.
		int jifen = prefs.getInt("jifentotal", 0);
		Preference thanks = findPreference("last_type");
		thanks.setTitle("总积分："+jifen);
	}
	
	@Override
	public void onResume() {
		super.onResume();		
		// The analytics agent expects each onResume to be matched by onPause below.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}	
}
