/*
 * Shows a splash screen and, five seconds after creation, sets WakeUpService.SignageActiveMode to
 * true and starts MainActivity in a new task with no history. While this screen is up, volume keys
 * are swallowed, and whenever the window loses focus while kioskLoad is 1, system dialogs are
 * closed. A hidden button cancels the pending timer, turns signage mode off and opens a settings
 * screen, then finishes the activity. It tries HomeScreen first, then the TV settings package,
 * then the system settings. Helpers read a launcher list from external storage, run su on a
 * background task and keep a first-boot flag in shared preferences.
 */
package com.syrerix.launcher;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import blynk.apps.manager.HomeScreen;

import com.ixlazo.home.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SplashActivity extends Activity {

	private static long downloadId;
	private static boolean deviceStarted=false;
	private static int AppDownload=0;
	private static int DOWNLOAD_NONE_STATUS = 0;
	private static int CurrentAppDownloadStatus = DOWNLOAD_NONE_STATUS;
	private static boolean firsttimeStatus = false;
 	DownloadManager dManager;
	
	private Button hiddenExitButton; 
	/**
	 * Key codes that dispatchKeyEvent consumes; the raw list holds boxed Integers, so contains()
	 * matches the boxed key code by value.
	 */
	private final List blockedKeys = new ArrayList(Arrays.asList(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
	private int kioskMode= 1;
	/**
	 * 1 while kiosk behaviour is on, so that onWindowFocusChanged closes system dialogs; the
	 * hidden button sets it to 0 before leaving for settings.
	 */
	private int kioskLoad=1;
	/**
	 * Toggle read by the hidden button: at 0 a press exits to settings, otherwise a press only
	 * resets it to 0 and restores kioskLoad.
	 */
	private int kioskStarted=0;
	/**
	 * Single timer that launches MainActivity; null means no launch is pending, and the posted UI
	 * runnable returns early in that case.
	 */
	private Timer timer = null;
	private ProgressDialog progress = null;
	private String TAG="SplashScreen";
	private Button cancelButton;
	private Button okayButton;
	private EditText textbutton;
	String CurrVersionNum = null;
	String NewVersionNum = null;
	String firmwarePath =null;
	public boolean AppInstallProgress = false;
	String saveFolderPath=null;
	private String SettingsfileName= "signageupgrade.json";
	ProgressDialog installprogress=null; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Log.d("Kiosk", "On Main");
		Log.d("Splashctivity", "On Create" );
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_splash);
		
		Log.d("MainActivity", "onCreate ");
		Log.d("MainActivity", "setkioskmode active ");
		
		hiddenExitButton = findViewById(R.id.hiddenExitButton);
		hiddenExitButton.setEnabled(true);
		hiddenExitButton.setVisibility(View.VISIBLE);
		hiddenExitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		  
				// Setting timer to null before finish() means a launch already posted to the UI
				// thread sees null and returns instead of starting MainActivity.
				if(kioskStarted == 0){
					kioskStarted=1;
					Toast.makeText(getApplicationContext(), "Stop the Signage ", Toast.LENGTH_SHORT).show();			
					hiddenExitButton.setVisibility(View.VISIBLE);
					if(timer!=null) {
						timer.cancel();
					}
					timer= null;
					kioskLoad=0;
					WakeUpService.SignageActiveMode= false;
					Log.d("MainActivity", "Starting the Settings ");
					Toast.makeText(getApplicationContext(), "Starting Settings ", Toast.LENGTH_SHORT).show();			
					// Each starter reports false only when starting its activity threw, which is
					// what moves control down this fallback chain.
					if(StartHomeSettingsApp()) {
						Log.d(TAG,"Home Screen Settings");
					}else {
						if(StarttvSettingsApp()) {
							Log.d(TAG,"TV Settings got launcher");
						} else {
							startActivityForResult( new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
						}
					}
					finish();
				} else {
					kioskStarted=0;
					hiddenExitButton.setVisibility(View.VISIBLE);
					kioskLoad=1;
				}
			}
		});
		ProgressBarShow();
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus && kioskLoad==1)
        {
            // Losing focus usually means a system panel or dialog opened over the kiosk; this
            // broadcast asks the system to dismiss such dialogs.
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true consumes the event, so volume up and down never reach the default
		// handling.
		if (blockedKeys.contains(event.getKeyCode())) {
			return true;} else {
				return super.dispatchKeyEvent(event);
			}
	}
	
	/**
	 * Returns true only when the path exists; an exception while checking is swallowed and treated
	 * as missing.
	 */
	private boolean checkFileExists(String filename){
		Log.d("Splash","Check  File current "+ filename );
		try {
			File file = new File(filename );
			if (file.exists()) {
				Log.d("Splash", " File is there "+filename);
				return true;
			}
		} catch (Exception e) {
		}
		Log.d("Splash", "File not there " );
		return false;
	} 
	
	private void ReadLauncherApps() {
		ArrayList<String> packageNames = new ArrayList<String>();
		String filePath = Environment.getExternalStorageDirectory()+"/displayImages/launcherInfo.json";
		Log.d("Splash","ReadLuancher Apps "+ filePath);
		if(checkFileExists(filePath)) {
			String retVal=null;
			packageNames.clear();
			retVal = readJSONFile(filePath);
			try {
				if(retVal!=null) {
					JSONObject jsonListObj = new JSONObject(retVal);
					String app=null;
					// Reads keys app1 to app19 in order and stops at the first missing or empty
					// one, since optString gives "" for an absent key. For example, app1 and app2
					// present with app3 absent yields two names, and app4 is never read.
					for(int i=1;i<20;i++){
						app=jsonListObj.optString("app"+i);
						if (app.length()>0){
							packageNames.add(app);
						} else {
							break;
						}
					}
					if(packageNames.size()>0) {
						for(String pack : packageNames){
							Log.d("Splash","Package Name is "+ pack);
						}
					}
				}
			} catch (Exception e) {
				
			}
		}else {
			Log.d("Splash","Luancher File does not exists ");
		}
	} 

	/**
	 * Reads the fixed keys app1 to app6; any missing key comes back as an empty string rather than
	 * null, so the log line always has six values.
	 */
	private void ReadLauncherApps2() {
		String filePath = Environment.getExternalStorageDirectory()+"/displayImages/launcherInfo.json";
		Log.d("Splash","ReadLuancher Apps "+ filePath);
		if(checkFileExists(filePath)) {
			String retVal=null;
		    retVal = readJSONFile(filePath);
		    if(retVal!=null){
		    	try {
		    		JSONObject jsonListObj = new JSONObject(retVal);
		    		String app1=null;
		    		String app2= null;
		    		String app3= null;
		    		String app4= null;
		    		String app5= null;
		    		String app6= null;
		    		int i=1;
		    		app1=jsonListObj.optString("app"+i);
		    		i++;
		    		app2=jsonListObj.optString("app"+i);
		    		i++;
		    		app3=jsonListObj.optString("app"+i);
		    		i++;
		    		app4=jsonListObj.optString("app"+i);
		    		i++;
		    		app5=jsonListObj.optString("app"+i);
		    		i++;
		    		app6=jsonListObj.optString("app"+i);
		    		Log.d("Splash","App1 is "+app1 + "app2 "+ app2+ "app3 "+ app3 + "app4 "+ app4 + "app5"+ app5 + "app6" + app6);
		    	} catch (Exception e) {
		    		
		    	}
		    }
		} else {
			Log.d("Splash","Luancher File does not exists ");
		}
	} 

	
	
	private String readJSONFile(String filename){
		Log.d("ContactsAll","in readJSONFile "+ filename);
		String json = null;
	    try {
	        InputStream is = new FileInputStream(filename);
	        // The buffer is sized from available() and filled by one read call; the bytes are
	        // decoded as UTF-8, and any IOException yields null, which callers check before
	        // parsing.
	        int size = is.available();
	        Log.d("ContactsAll","Size of the JSON is "+ size);
	        byte[] buffer = new byte[size];
	        is.read(buffer);
	        is.close();
	        json = new String(buffer, "UTF-8");
	    } catch (IOException ex) {
	    	ex.printStackTrace();
	        return null;
	    }
	    Log.d("ContactsAll","Coming out of readJSONFile ");
	    return json;

	}

	private void RequestRootPermissions() {
		Log.d(TAG,"RequestRootPermissions");
		try{
			//Preform su to get root privilege   
			Log.d(TAG," install is su " );
			// Runs su through su -c and blocks until it exits, so this must run off the UI thread,
			// as RequestRootPermissionTask does.
			Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", "su "});
			try {
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}  
		} catch (IOException e) {
			Log.d(TAG,"Got exception ");
			e.printStackTrace();
		}
		Log.d(TAG,"Going for rebooting ");
		try {
			// Blocks for a further 10 seconds whether or not su succeeded.
			Thread.sleep(10000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void SetFirstTimeReady(boolean flag) {
		Log.d(TAG,"Splash: SetFirstTimeReady "+ flag);
		// The flag lives under key Boot_Status in the private preference file
		// Signage_APK_FIRST_BOOT; commit() writes it synchronously before returning.
		SharedPreferences mySharedPreferences = getSharedPreferences("Signage_APK_FIRST_BOOT", MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putBoolean("Boot_Status", flag);
		editor.commit();
	}

	private boolean GetFirstTimeReady() {
		boolean retVal = false;
		Log.d(TAG,"Splash: GetFirstTimeReady ");
		SharedPreferences mySharedPreferences = getSharedPreferences("Signage_APK_FIRST_BOOT",MODE_PRIVATE);
		// Reads false when the flag was never stored.
		retVal = mySharedPreferences.getBoolean("Boot_Status", false);
		return retVal;
	}

	private boolean  StarttvSettingsApp(){
		boolean appExists=false;		
		String package1= "com.android.tv.settings";
		Log.d(TAG,"Initiate "+ package1); 
		// getLaunchIntentForPackage gives null when the package has no launch activity; any
		// exception from starting it is caught, so the method reports false and the caller falls
		// back.
		Intent intent = getPackageManager().getLaunchIntentForPackage(package1);
		try {
			Log.d("Main Launcher", "Restore Signage Project " + package1);		 
			startActivity(intent); 
			appExists=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appExists;
	}

	private boolean StartHomeSettingsApp() {
		boolean appExists= false;
		try {
			Log.d("Main Launcher", "Start Home Screen Class" );
			startActivityForResult( new Intent(this, HomeScreen.class), 0);	
			appExists=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appExists;
	}

	private void ProgressBarShow() {
		// after 5 seconds start the MainActivity
		if(timer == null) {
			timer = new Timer();
			// Starts after a 5000 ms delay with a 30000 ms period, but the task cancels the timer
			// on its first run, so it fires only once.
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					Log.d("MainActivity", "Timer expired ");
					runOnUiThread(new Runnable() {
						public void run() {
							if(timer == null) {
								return;
							}
							Log.d("MainActivity", "Running " );
							WakeUpService.SignageActiveMode= true;		
							Log.d("MainActivity", "Setting done" );
							kioskLoad=1;
							kioskStarted=1;
							Intent myIntent = new Intent(SplashActivity.this, MainActivity.class);
							myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivity(myIntent);
						}
					});
					// Cancelling through a local copy avoids dereferencing the field after the
					// hidden button has set it to null; the field itself stays non-null here, so
					// the posted runnable still runs.
					Timer running = timer;
					if(running != null) {
						running.cancel();
					}
				}            
			}, 5000, 30000);
		}
	}   

	private class RequestRootPermissionTask extends AsyncTask <String, String, String> {
		@Override
	    protected void onPreExecute() {
			super.onPreExecute();
	    }		
		@Override
		protected String doInBackground(String... Url) {
			Log.d(TAG,"RequestRootPermissionTask");
			RequestRootPermissions(); 
			return null;
		} 	
		protected void onProgressUpdate(String message) {
			Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
		}       
		@Override
		protected void onPostExecute(String result) {
			// Let the device know that its First Time Boot is done.
			Log.d(TAG,"First Time Boot Status is true " );
			// onPostExecute runs on the UI thread after the background work returns, so the
			// first-boot flag is stored only once the su attempt and wait are done.
			SetFirstTimeReady(true);
		}
	}

	public class customViewGroup extends ViewGroup {
		
	    public customViewGroup(Context context) {
	        super(context);
	    }

	    @Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	    }

	    @Override
	    public boolean onInterceptTouchEvent(MotionEvent ev) {
	    	Log.v("customViewGroup", "**********Intercepted");
	        return true;
	    }
	}

}
