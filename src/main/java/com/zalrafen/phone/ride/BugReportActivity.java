/*
 * Collects a bug report: the user picks an event date and time and types a description, and
 * submitting asks the connected glasses, through the bound Bluetooth service, for logs covering a
 * window around that time. The broadcast receiver passes the request acknowledgement, the download
 * progress and the log bytes to handlers that drive the progress dialog, and the received zip is
 * saved and handed to sendReport. sendReport adds a zip of the phone's own logs and opens an email
 * chooser. When the user is not logged in, nothing is requested. When the glasses are not
 * connected, or the download dialog is cancelled, askSkipLogFile offers to send without the
 * glasses logs. The service binding and the receiver registration exist only between onResume and
 * onPause, so mService is null outside that span.
 */
package com.zalrafen.phone.ride;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAAction;
import com.zalrafen.phone.ride.utils.analytics.PhoneGACategory;
import com.zalrafen.phone.ride.utils.analytics.PhoneGALabel;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;
import com.zalrafen.shared.events.common.EvsMsg;
import com.zalrafen.shared.events.fromGlasses.EvsOutMsg;
import com.zalrafen.shared.events.fromGlasses.SystemInformation;
import com.zalrafen.shared.events.toGlasses.LogRequestEvent;
import com.zalrafen.shared.events.toGlasses.LogsDownloadMethod;
import com.zalrafen.ziplibrary.ZipArchive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class BugReportActivity extends Activity {
	public final static String TAG = "EVSBUG";

	/**
	 * Where a log file's name-encoded timestamp falls relative to a from..to window; produced by
	 * compareFileTimestamp.
	 */
	private enum ComparedEnum {
		BEFORE,
		IN_RANGE,
		AFTER;
	}
    /**
     * Set from the binder in onServiceConnected and cleared on disconnect; updateUI keeps submit
     * disabled while it is null.
     */
    public AndroidBtManagerService mService;
    /**
     * In milliseconds: MINUTE is 60,000 and HOUR is 3,600,000.
     */
    public final static long MINUTE = 60*1000;
    public final static long HOUR = 60*MINUTE;

	public Menu mMenu;
	public TextView mTvDate;
	public TextView mTvTime;
	public EditText mTxtDescription;
	/**
	 * Event time: it starts as today at 00:00, the date picker keeps a chosen hour and minute, and
	 * the time picker replaces hour and minute while keeping the date.
	 */
	public GregorianCalendar mDate = null;
	/**
	 * -1 means no time has been chosen yet; updateUI keeps submit disabled until the time picker
	 * sets it.
	 */
	public int mHour = -1;
	public int mMinute = -1;
	/**
	 * Makes the skip-logs prompt appear at most once per submit attempt; reset on submit and
	 * whenever a new log request starts.
	 */
	public boolean skipLogsAsked;
	public ProgressDialog mLogDownloadDialog;
	
	// the logs requested from the glasses cover
	// 90 minutes before/after the time the user specified
	public static final long LOG_INTERVAL_MS = 90 * 60 * 1000;
    
    /**
     * Handles the two actions registered in onResume; each intent goes through
     * EvsMsg.createInIntent before its action and payload are read.
     */
    public BroadcastReceiver mLogReceiver = new BroadcastReceiver()
	{
        public void onReceive(Context context, Intent intent) 
        {
        	EvsMsg.createInIntent(intent);
        	String action = intent.getAction();
        	if (action.equals("com.zalrafen.cangeneratelog"))
    		{
    			onLogAckReceived(EvsMsg.getJsonData(intent));
    		}
    		else if (action.equals("com.zalrafen.logfile"))
    		{
    			byte[] data = EvsMsg.getBinData(intent); 
    			if (data!=null)
    			{
    				onLogReceived(data);
    			}
    			else // progress was sent
    			{
    				// A logfile broadcast without binary data carries only progress counters;
    				// missing extras default to 0, which onLogProgress ignores.
    				long total = intent.getLongExtra("total", 0);
    				long progress = intent.getLongExtra("progress", 0);
    				onLogProgress(total,progress);
    			}
    		}        	            
        }

	};
	
	
    
    public ServiceConnection mConnection = new ServiceConnection() {

	    public void onServiceConnected(ComponentName className, IBinder binder) {
	        Log.d(TAG, "onServiceConnected");
	        AndroidBtManagerService.BluetoothBinder b = (AndroidBtManagerService.BluetoothBinder) binder;
	        mService = b.getService();	        
	        updateUI();
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        Log.d(TAG, "onServiceDisconnected");
	        mService = null;
	        updateUI();
	    }
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bug_report);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// find views
		mTvDate = (TextView)findViewById(R.id.txtDate);
		mTvTime = (TextView)findViewById(R.id.txtTime);
		mTxtDescription = (EditText)findViewById(R.id.txtDescription);
		
		// Cancelling this dialog does not stop the request on the glasses; it only opens the skip
		// prompt, and later ack or file broadcasts are dropped because the dialog is no longer
		// showing.
		mLogDownloadDialog = new ProgressDialog(this);
		mLogDownloadDialog.setCancelable(true);
		mLogDownloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				askSkipLogFile(); //only go ahead if response is positive
			}
		});
		
		// Today's date with the time at 00:00, so no time counts as chosen until mHour is set.
		mDate = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
        String todayAsStr = formatter.format(mDate.getTime());
        mTvDate.setText(todayAsStr);
		
        // make sure the logs dir exists
        File logsDir = getDefaultLogsDir();
        if(!logsDir.exists()) {
        	logsDir.mkdirs();
        }
        
		mTvDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
					
				DatePickerDialog dialog = new DatePickerDialog(BugReportActivity.this, new DatePickerDialog.OnDateSetListener() 
				{
					@Override
					public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) 
					{					
						// The minute is used only together with a chosen hour; without one the new
						// date stays at midnight.
						if (mHour != -1)
							mDate = new GregorianCalendar(year, monthOfYear, dayOfMonth, mHour, mMinute);
						else
						{
							mDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
						}
						Log.d(TAG, "Set date: " + mDate.toString());
						SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
				        String todayAsStr = formatter.format(mDate.getTime());
				        mTvDate.setText(todayAsStr);
					}
				}, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH));
				
				dialog.show();
			}
		});
		
		mTvTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{				
				// The picker opens at the last chosen time, or at the current time if none was
				// chosen.
				int hour = mHour == -1 ? Calendar.getInstance().get(Calendar.HOUR_OF_DAY) : mHour;
				int minutes = mMinute == -1 ? Calendar.getInstance().get(Calendar.MINUTE) : mMinute;
				TimePickerDialog dialog = new TimePickerDialog(BugReportActivity.this, 
						new TimePickerDialog.OnTimeSetListener(){
							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) 
									{
										// Rebuilds mDate from its own date fields, so a date
										// picked earlier survives a time change.
										mDate = new GregorianCalendar(mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DATE), hourOfDay, minute);
										mHour = hourOfDay;
										mMinute = minute;
										Log.d(TAG, "Set time: " + mDate.toString());
										SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");	//valid to keep 24 hour format
								        String todayAsStr = formatter.format(mDate.getTime());
								        mTvTime.setText(todayAsStr);
									}
						}
						, hour , minutes , true);
				
				dialog.show();
			}
		});
		
		// Any text change in the three fields re-evaluates whether submit may be enabled.
		mTvDate.addTextChangedListener(mTxtWatcher);
		mTvTime.addTextChangedListener(mTxtWatcher);
		mTxtDescription.addTextChangedListener(mTxtWatcher);	
		updateUI();
	}


	public TextWatcher mTxtWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

		@Override
		public void afterTextChanged(Editable s) 
		{
			updateUI();
		}
		
	};
	
	private void updateUI()
	{
		// Service and text callbacks can fire before onCreateOptionsMenu inflates the menu, so
		// nothing is done until mMenu exists.
		if (mMenu != null)
		{
			MenuItem submit = mMenu.findItem(R.id.menu_submit);
			// Example: service bound, description "crash" and time 14:05 chosen gives enabled;
			// clearing the description disables it again.
			submit.setEnabled(mService != null  && mTxtDescription.getText().toString().length() > 0 && mHour != -1 && mDate != null);
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bug, menu);
        mMenu = menu;
        updateUI();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
        	case R.id.menu_cancel:
        		BugReportActivity.this.finish();
        		return true;
        	case R.id.menu_submit:
        		// Reset so that a cancel during this new attempt can prompt again.
        		skipLogsAsked = false;
        		getGlassesLogFile();
        		return true;
        	default:
        		return super.onOptionsItemSelected(item);	
        }
    }

    
    private void askSkipLogFile()
    {
    	// A second call within the same attempt returns without showing another prompt.
    	if (skipLogsAsked) return;
    	skipLogsAsked = true;
    	if (mLogDownloadDialog != null && mLogDownloadDialog.isShowing())
    		mLogDownloadDialog.dismiss();
    	AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(R.string.send_without_logfile);
        // The message is chosen by the connection status currently read from the bound service.
        dlgBuilder.setMessage(
        		mService.getConnectionStatus() != AndroidBtRfClientChannel.eConnectionStatus.Connected ? R.string.raptor_not_connected_send_bug : R.string.send_bug_without_raptor_logfile);
        dlgBuilder.setNegativeButton(R.string.cancel, null);
        dlgBuilder.setPositiveButton(R.string.skip_logs, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Passing null leaves out the glasses attachment; sendReport still zips and
				// attaches the phone logs.
				sendReport(null);
			}
		});
        dlgBuilder.create().show();
    }
    
    /**
     * assuming the timestamp is a part of the filename
     */
	private ComparedEnum compareFileTimestamp(long from, long to, String fileName) {
		// Names without "logcat" or without an underscore count as AFTER, so findRelevantLogs
		// never takes them as in range or as the boundary file.
		if (!fileName.contains("logcat"))
			return ComparedEnum.AFTER; // the file isn't a log, treat it as after the range
		String[] fileNameSplit = fileName.split("_");
		if (fileNameSplit.length > 1){
			long timestamp = getDateFromFilename(fileName);
			// Both ends of the window are inclusive.
			if (timestamp >= from && timestamp <= to) {return ComparedEnum.IN_RANGE;}
			else {
				return timestamp < from ? ComparedEnum.BEFORE : ComparedEnum.AFTER;
			}
		}
		return ComparedEnum.AFTER;
	}
	
	/**
	 * Picks the logcat .txt files whose name timestamps fall in from..to, plus the latest file
	 * before from. Example: logcat_100, logcat_200 and logcat_300 with the window 150..250 give
	 * logcat_100 then logcat_200; with the window 400..500 only logcat_300 is returned.
	 */
	private ArrayList<File> findRelevantLogs(long from, long to, File logdir) {
		// list only relevant files
		String[] fileNames = logdir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".txt") && filename.contains("logcat"); 
			}
		});
		
		// sort them according to the timestamp encoded in the file name
		Arrays.sort(fileNames, new Comparator<String>() {
			@Override
			public int compare(String filename1, String filename2) {
				// Sorting parses every name, so a part after the first underscore that is not a
				// number makes the sort throw.
				long timestamp1 = getDateFromFilename(filename1);
				long timestamp2 = getDateFromFilename(filename2);
				if (timestamp1 == timestamp2) return 0;
				else if (timestamp1 < timestamp2) return -1;
				else return 1;
			}
		});
		ArrayList<String> relevantLogs = new ArrayList<String>();
		String boundaryLog =null;
		for (String filename : fileNames){
			ComparedEnum result = compareFileTimestamp(from, to, filename);
			if (result == ComparedEnum.IN_RANGE){
				// The boundary file is added once, just before the first in-range file; in sorted
				// order every BEFORE file comes ahead of the in-range ones.
				if(null!=boundaryLog){
					relevantLogs.add(boundaryLog);
					boundaryLog = null;
				}
				relevantLogs.add(logdir.getAbsolutePath()+File.separatorChar+filename);
			}
			else if (result == ComparedEnum.BEFORE)
				boundaryLog = logdir.getAbsolutePath()+File.separatorChar+filename;
		}
		// With nothing in range, the last file before the window is still returned, so a window
		// later than the newest log yields that newest log.
		if (relevantLogs.isEmpty() && null!=boundaryLog)
			relevantLogs.add(boundaryLog);
		
		ArrayList<File> relevantFiles = new ArrayList<File>();
		for (String log : relevantLogs) relevantFiles.add(new File(log));
		
		return relevantFiles;
	}

	/**
	 * Reads the timestamp that follows the first underscore of the file name
	 * @return the timestamp, or -1 if the name has no underscore
	 */
	private long getDateFromFilename(String filename) {
		// Example: "logcat_1700.txt" splits into "logcat" and "1700.txt", which gives 1700. Text
		// after a second underscore is ignored, and a non-numeric part makes Long.parseLong throw
		// NumberFormatException.
		String[] fileNameSplit = filename.split("_");
		if(fileNameSplit.length>1)
			return Long.parseLong(fileNameSplit[1].replace(".txt", "")); // remove the extension
		return -1;
	}
	
	private void getGlassesLogFile() {
		
		// Without a login a toast is shown and neither a request nor a report is made.
		if (!ZalrafenApi.isLoggedIn(this))
		{
			Toast.makeText(this, R.string.please_login_first, Toast.LENGTH_LONG).show();
			return;
		}
		
		// With no connection no request is sent; the user goes straight to the skip prompt.
		if (mService.getConnectionStatus() != AndroidBtRfClientChannel.eConnectionStatus.Connected) {
			askSkipLogFile();
			return;
		}
		
		// Hides the keyboard before the progress dialog appears.
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.hideSoftInputFromWindow(mTxtDescription.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		requestLogsFromGlasses(LogsDownloadMethod.BLUETOOTH);
	}

	/**
	 * Returns the installed versionName, or "unknown" if the package lookup fails.
	 */
	private String getVersionName() {
		String versionName;
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "unknown";
		}
		return versionName;
	}

	/**
	 * Uses the app-specific external files dir and falls back to internal storage when that is
	 * null; the Logs directory itself is not created here.
	 */
	public File getDefaultLogsDir() {
		File defaultLogsDir = getExternalFilesDir(null);
		if (defaultLogsDir == null) {
			defaultLogsDir = getFilesDir();
		}
		return new File(defaultLogsDir.getAbsolutePath()+"/Logs/");
	}
	

	/**
	 * handles the glasses' acknowledgement of the log request
	 */
	private void onLogAckReceived(byte [] data) {
		Log.d(TAG,"onLogAckReceived");

		// An ack arriving after the dialog was dismissed or cancelled is dropped, so an abandoned
		// request shows no late toast.
		if (!mLogDownloadDialog.isShowing()) {
			Log.d(TAG,"onLogAckReceived: dialog is off");
			return;
		}
		

		try{
			// An OK result leaves the dialog up, waiting for the logfile broadcast; a failed
			// result or data that cannot be read ends the attempt without sending a report.
			if (!EvsOutMsg.isResultOk(data)) {
				// error ocurred - sending response failed
				mLogDownloadDialog.dismiss();
				String error = getString(R.string.failed_getting_logs) + "\n";
				Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e) {
			e.printStackTrace();

			// reset editing
			mLogDownloadDialog.dismiss();
			Toast.makeText(this, R.string.failed_getting_logs, Toast.LENGTH_SHORT).show();
		}
	}	
	
	/**
	 * receiving progress from the bluetooth download
	 */
	private void onLogProgress(long total, long progress) {
		// A zero total, including missing extras, would divide by zero, so it is skipped. Example:
		// total 200 and progress 50 give (int)(100*0.25) = 25, shown as 25%.
		if (total==0) return;
		
		if (mLogDownloadDialog.isShowing())
		{
			mLogDownloadDialog.setMessage(
					getString(R.string.collect_diagnostics_from_raptor) +
					" " + (int)(100 * ((double)progress/(double)total)) + "%");			
		}
	}
	
	/**
	 * receiving the log from the bluetooth download
	 */
	private void onLogReceived(byte[] binData) {
		Log.d(TAG,"onLogReceived");

		// If the dialog is gone the user has cancelled, and may already have sent the report
		// through the skip prompt, so late data is dropped.
		if (!mLogDownloadDialog.isShowing()) {
			Log.d(TAG,"onLogReceived: dialog is off");
			return;
		}
		
		try{
			// report success
			onLogProgress(1,1);
			
			File logsDir = getDefaultLogsDir();
			if(!logsDir.exists()) {
				logsDir.mkdirs();
			}
			File zipFile = new File(logsDir,"glassesLogs.zip");
			// Any earlier glasses zip is removed before the new bytes are written under the same
			// name.
			if (zipFile.exists()) {zipFile.delete();}

			FileOutputStream fos = new FileOutputStream(zipFile.getPath());
			fos.write(binData);
			fos.close();
			
			// send the report with logs
			sendReport(zipFile);
			
		}
		catch (Exception e) {
			e.printStackTrace();
			
			// reset editing
			mLogDownloadDialog.dismiss();
			PhoneLog.e(this, "App", "Failed to save zip file with error "+e.getMessage(),e);
			Toast.makeText(this,R.string.failed_saving_raptor_logfile, Toast.LENGTH_SHORT).show();
		}
	}	

	
	/**
	 * The dialog is shown before the request goes out, because the ack, progress and file handlers
	 * act only while it is showing.
	 */
	private void requestLogsFromGlasses(LogsDownloadMethod method)
	{
		skipLogsAsked = false;
		
		mLogDownloadDialog.setTitle(getString(R.string.generating_log));
		mLogDownloadDialog.setMessage(getString(R.string.collect_diagnostics_from_raptor));
		mLogDownloadDialog.show();
		
		// LOG_INTERVAL_MS is 5,400,000 ms, so an event at 14:00 asks for 12:30 to 15:30.
		long start = mDate.getTimeInMillis()-LOG_INTERVAL_MS; // 90 minutes earlier
		long end = mDate.getTimeInMillis()+LOG_INTERVAL_MS; // add another 90 minutes
		
		//if the interval reaches into the future, end it 10 minutes from now
		//and start it 3 hours and 10 minutes before that end
		if (end > System.currentTimeMillis())
		{
			// Example: an event at 14:00 with now at 15:00 gives end 15:10 and start 12:00.
			end = System.currentTimeMillis()+10*MINUTE;
			start = end-LOG_INTERVAL_MS*2-10*MINUTE;
		}
		
		LogRequestEvent msg = new LogRequestEvent(start, end);
		msg.setLogsDownloadMethod(method);
		// The reply comes back as the broadcasts handled by mLogReceiver.
		AndroidBtManagerService.sendMessageToGlasses(this, msg);
	}

	
	/**
	 * Builds an email body with the user, local times, time zone, phone and app versions, glasses
	 * info and the description. It attaches the glasses zip when one exists and a fresh zip of the
	 * phone logs, then dismisses the dialog, opens a chooser and finishes the activity.
	 */
	@SuppressLint("SimpleDateFormat")
	private void sendReport(File zipFile) {
		SimpleDateFormat eventFormat = new SimpleDateFormat("dd:MM:yyy, HH:mm");
		
		String filename = "appLogs.zip";
		PhoneGAManager.triggerAction(PhoneGACategory.bug_report,    // Category
				PhoneGALabel.bug_report_send, 		// Label
				PhoneGAAction.button_tapped);  	    // Action

		StringBuilder messageBody = new StringBuilder();
		messageBody.append("Sent by: "+ZalrafenApi.LoggedInUserName+"\n");
		messageBody.append("Report Local Time: " + eventFormat.format(Calendar.getInstance().getTime()) + "\n");
		messageBody.append("Event Local Time: " + eventFormat.format(mDate.getTime()) + "\n");
		TimeZone zone = TimeZone.getDefault();
        messageBody.append("TimeZone: " + zone.getDisplayName(false, TimeZone.SHORT) + ", " + zone.getID() + "\n");
        messageBody.append("Phone model: " + Build.MODEL + "\n");
        messageBody.append("Phone manufacturer: " + Build.MANUFACTURER + "\n");
        messageBody.append("Android OS version " + Build.VERSION.RELEASE + "\n");
        messageBody.append("Android app version: " + getVersionName() + "\n");
        // Glasses info can be null, and then each of its fields is written as unknown.
        SystemInformation glassesInformation = mService.getGlassesInformation();
        if (null == glassesInformation) {
            messageBody.append("Raptor version: unknown\n");
            messageBody.append("Raptor name: unknown\n");
            messageBody.append("Raptor available storage (bytes): unknown\n");
        } else {
	        messageBody.append("Raptor version: "+glassesInformation.version+"\n");
	        messageBody.append("Raptor name: "+glassesInformation.glassesName+"\n");
	        messageBody.append("Raptor available storage (bytes): " + UIUtils.humanReadableByteCount(glassesInformation.availableStorageBytes) + "\n");
        }
        messageBody.append("\n");
		
		messageBody.append("--------------------------------------------------------\n");
		messageBody.append("User Description:\n"+mTxtDescription.getText().toString());
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("message/rfc822");

		// The recipient depends on whether the API is set to the production URL.
		if (ZalrafenApi.getIsProductionUrl(this))
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{"support@acme.example"});
		else
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{"support.stage@acme.example"});

		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Acme Raptor Bug Report - Android");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageBody.toString());
		
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// zipFile is null on the skip path, and then only the phone logs are attached.
		if (null!=zipFile && zipFile.exists()) {
			uris.add(FileUtils.uriFromFile(this, zipFile));
		}
		
		// add the logs obtained from the phone
		List<File> relevantLogs = findRelevantLogs(mDate.getTimeInMillis() - (HOUR*12), mDate.getTimeInMillis() + (HOUR*12), new File(FileUtils.getLogsDir(this)));
		
		// Appends each entry of the same directory that the list does not already contain, with
		// File.equals comparing paths, after the selected logcat files.
		File[] eventLogs = new File(FileUtils.getLogsDir(this)).listFiles();
		for (File eventLog : eventLogs){
			if (!relevantLogs.contains(eventLog))
				relevantLogs.add(eventLog);
		}
		
		String archiveLoc = getDefaultLogsDir().getAbsolutePath()+"/"+filename;
		File archiveLog = new File(archiveLoc);
		// Deleted first so an archive from an earlier report is not attached again.
		if(archiveLog.exists()) archiveLog.delete();
		
		ZipArchive.zipFilesInDir(relevantLogs, archiveLoc, null);
		
		File relevantLogsZip = new File(archiveLoc);
		// Attached only if zipping actually produced the file.
		if(relevantLogsZip.exists())
			uris.add(FileUtils.uriFromFile(this, relevantLogsZip));

		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		
		mLogDownloadDialog.dismiss();
		startActivity(Intent.createChooser(emailIntent,getString(R.string.send_report_to_zalrafen)));
		// The chooser runs as its own activity, so this one can close right after starting it.
		finish();
	}
	
    @Override
    public void onPause() {
    	// Undoes what onResume set up; the dismissed dialog also makes any ack or file broadcast
    	// arriving after a resume be dropped.
    	mLogDownloadDialog.dismiss();
        unregisterReceiver(mLogReceiver);
        unbindService(mConnection);
        super.onPause();
    }    
    
    @Override
    public void onResume() {

        // bind to service
        Intent bindIntent = new Intent(this, AndroidBtManagerService.class);
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);

        // intent to filter for log messages
		IntentFilter evFilter = new IntentFilter();
		evFilter.addAction("com.zalrafen.cangeneratelog");
		evFilter.addAction("com.zalrafen.logfile");
		// On API 33 and later the receiver is registered as not exported, so broadcasts from other
		// apps are not delivered to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mLogReceiver, evFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mLogReceiver, evFilter);
		}
		
 	   // Get tracker.
      PhoneGAManager.setScreenName(((PhoneApplication)getApplication()).getDefaultTracker(), this);
	
	  super.onResume();
    }
}
