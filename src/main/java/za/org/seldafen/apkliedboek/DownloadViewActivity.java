package za.org.seldafen.apkliedboek;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

/**
 * Activity shown while the expansion files download; it mirrors the downloader service's progress
 * and state callbacks and moves on to the main view once the download completes.
 */
public class DownloadViewActivity
	extends AppCompatActivity
	implements IDownloaderClient
{
	//----------------------------------------------------------------------------------------------

	private IStub downloaderStub;
	private IDownloaderService downloaderService;
	/**
	 * True only between a STATE_DOWNLOADING callback and a STATE_PAUSED_BY_REQUEST callback; the
	 * pause and resume click handlers check it, so the buttons and the handlers agree on which
	 * action is allowed.
	 */
	Boolean downloading;

	TextView txtState;
	TextView txtSpeed;
	ProgressBar progressBar;
	TextView txtSize;
	TextView txtTimeRemaining;
	Button btnPause;
	Button btnCancel;
	Button btnResume;

	private Boolean disableAutoLock;

	//----------------------------------------------------------------------------------------------

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
	float speed = progress.mCurrentSpeed;
	long overallProgress = progress.mOverallProgress;
	long overallTotal = progress.mOverallTotal;
	long timeRemaining = progress.mTimeRemaining;

	Utils.logMessage(
		"DownloadActivity",
		"onDownloadProgress",
		"speed=" + String.valueOf(speed) + "; overallprogress=" +
			String.valueOf(overallProgress) + "; OverallTotal=" +
			String.valueOf(overallTotal) + "; timeRemaing=" + String.valueOf
			(timeRemaining));

	String s = String.format("%.1f", speed) + "KB/S";
	txtSpeed.setText(s);

	// Casting the byte counts to int keeps max and progress on the same scale; totals past
	// Integer.MAX_VALUE bytes would wrap and must not be assumed to display correctly.
	progressBar.setMax((int) overallTotal);
	progressBar.setProgress((int) overallProgress);

	// Totals above 1 MiB are shown in MB with two decimals, for example 5242880 of 10485760 bytes
	// gives "5.00/10.00MB"; smaller totals are shown in KB, for example 512000 of 1024000 gives
	// "500.0/1000.0KB".
	if (overallTotal > 1024 * 1024)
	{
		s = "/" + String.format("%.2f", overallTotal / 1048576.0f) + "MB";
		s = String.format("%.2f", overallProgress / 1048576.0f) +
			s;
	}
	else
	{
		s = "/" + String.format("%.1f", overallTotal / 1024.0f) + "KB";
		s = String.format("%.1f", overallProgress / 1024.0f) +
			s;
	}

	txtSize.setText(s);

	// timeRemaining is in milliseconds, so 125500 gives 125.5 seconds, which is 2 minutes and 5
	// seconds, shown as "2 minutes 5 seconds".
	float seconds = timeRemaining / 1000.0f;
	int minutes = (int) (seconds / 60);

	// seconds left over after the whole minutes
	int secs = (int) (seconds - minutes * 60);

	s = "";
	// The singular and plural wording is chosen separately for minutes and seconds, and a zero
	// part is left out, so an estimate under one second produces an empty label.
	if (minutes > 1)
	{
		s += String.valueOf(minutes) + " minutes ";
	}
	else if (minutes > 0)
	{
		s += String.valueOf(minutes) + " minute ";
	}
	if (secs > 1)
	{
		s += String.valueOf(secs) + " seconds";
	}
	else if (secs > 0)
	{
		s += String.valueOf(secs) + " second";
	}

	txtTimeRemaining.setText(s);

	} /* end of onDownloadProgress */

	//----------------------------------------------------------------------------------------------

	@Override
	public void onDownloadStateChanged(int newState)
	{
		// Called when the download state changes.

		String state = getString(Helpers.getDownloaderStringResourceIDFromState(newState));
		Utils.logMessage(
			"DownloadActivity",
			"onDownloadStateChanged",
			"Download State=" + state);

		txtState.setText(state);

		// disable all buttons at first
		btnPause.setEnabled(false);
		btnCancel.setEnabled(false);
		btnResume.setEnabled(false);

		// STATE_COMPLETED ends this screen by opening the main view; the return skips re-enabling
		// the buttons, which stay disabled.
		if (newState == STATE_COMPLETED)
		{
			// open the app now!
			openMainView();
			return;
		}
		else if (newState == STATE_PAUSED_BY_REQUEST)
		{
			// STATE_PAUSED_BY_REQUEST leaves only resume available; it falls through to the shared
			// button update below.
			downloading = false;

			// enable the correct class of buttons
			btnPause.setEnabled(downloading);
			btnCancel.setEnabled(downloading);
			btnResume.setEnabled(!downloading);
		}
		else
		{
			switch (newState)
			{
				case STATE_DOWNLOADING:
					downloading = true;
					break;

				// The failure states each show a modal notice whose OK button opens the main view;
				// they return early so every button stays disabled behind the dialog.
				case STATE_FAILED_FETCHING_URL:
					showNoticeDialog(getResources().getString(R.string.FailedToGetURL));
					return;

				case STATE_FAILED_SDCARD_FULL:
					showNoticeDialog(getResources().getString(R.string.SDCardFull));
					return;

				case STATE_FAILED_CANCELED:
					showNoticeDialog(getResources().getString(R.string.UserStoppedDownload));
					return;

				case 15:
					showNoticeDialog(getResources().getString(R.string.LicenseIssue));
					return;

				case STATE_FAILED:
					showNoticeDialog(getResources().getString(R.string.DownloadFailed));
					return;

				case STATE_FETCHING_URL:
				case STATE_CONNECTING:
				default:
					// all other states leave the buttons disabled
					return;

			} // end of switch
		}

		// enable the correct class of buttons
		btnPause.setEnabled(downloading);
		btnCancel.setEnabled(downloading);
		btnResume.setEnabled(!downloading);

	} /* end of onDownloadStateChanged */

	//----------------------------------------------------------------------------------------------

	@Override
	public void onServiceConnected(Messenger m)
	{
	Utils.logMessage(getLocalClassName(), "onServiceConnected", "service connected");

	// The proxy is stored before the stub's messenger is handed over, so the pause, resume and
	// cancel handlers can reach the service once this callback has run.
	this.downloaderService = DownloaderServiceMarshaller.CreateProxy(m);
	this.downloaderService.onClientUpdated(this.downloaderStub.getMessenger());

	} /* end of onServiceConnected */

	//----------------------------------------------------------------------------------------------

	private void showNoticeDialog(String message)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("NEEM KENNIS");
		alert.setMessage(message);
		// The dialog cannot be dismissed without pressing OK, so the user always leaves through
		// openMainView.
		alert.setCancelable(false);

		alert.setPositiveButton(
			"Goed",
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					openMainView();
					dialog.cancel();
				}
			});

		alert.create().show();

	} /* end of showNoticeDialog */

	//----------------------------------------------------------------------------------------------

	/** Handles the onClick of the cancel button */

	public void onCancelDownload(View v)
	{
		cancelDownload();

	} /* end of onCancelDownload */

	//----------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		try
		{
			android.support.v7.app.ActionBar ab = getSupportActionBar();
			if (ab != null)
			{
				// A missing action bar or a failure here is only logged, so the download screen
				// still opens.
				ab.setDisplayHomeAsUpEnabled(false);
			}
		}
		catch (Exception e)
		{
			Utils.logMessage(getClass().toString(), "onCreate", "failed to get action bar: " + e.getMessage());
		}

		// The caller passes the screen-lock preference as an extra; it defaults to false, which
		// lets the screen lock normally.
		disableAutoLock = getIntent().getBooleanExtra("disableAutoLock", false);
		applyAutoLock();

		setTitle("Aflaai van datalêers");

		txtState = findViewById(R.id.tv_state);
		txtSpeed = findViewById(R.id.tv_speed);
		progressBar = findViewById(R.id.p_overallProgress);
		txtSize = findViewById(R.id.tv_size);
		txtTimeRemaining = findViewById(R.id.tv_time_remaining);
		btnPause = findViewById(R.id.buttonPause);
		btnCancel = findViewById(R.id.buttonCancel);
		btnResume = findViewById(R.id.buttonResume);

		txtState.setText("");
		txtSpeed.setText("");
		txtSize.setText("");
		txtTimeRemaining.setText("");

		downloading = false;

		int startResult = 0;

		// build an intent that we'll use to start the main activity if the user
		// clicks a notification we build in the case of a failed or successful download

		Utils.logMessage(getLocalClassName(), "onCreate", "building notifier intent");

		// CLEAR_TOP with SINGLE_TOP reuses an existing main view instead of stacking a new one,
		// and FromDownload tells it where the launch came from.
		Intent mainViewIntent = new Intent(this, MainViewActivity.class);
		mainViewIntent.setFlags(
			Intent.FLAG_ACTIVITY_CLEAR_TOP |
			Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mainViewIntent.putExtra("FromDownload", true);

		PendingIntent pending =
			PendingIntent.getActivity(
				this,
				0,
				mainViewIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		//-----------------------------------
		// start the download here
		try
		{
			Utils.logMessage("DownloadActivity", "onCreate", "starting download");
			startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
				this,
				pending, // the intent to use if the user clicks a notification
				LiedboekDownloaderService.class);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		//-----------------------------------
		// set the view to represent the current download state

		// a download is required
		if (startResult != 0)
		{
			Utils.logMessage(getLocalClassName(), "onCreate", "download required instansiating stub");

			// Create a downloader stub that talks to
			// DownloaderService and passes info to this activity
			this.downloaderStub = DownloaderClientMarshaller.CreateStub(this, LiedboekDownloaderService.class);

			// enable the correct class of buttons
			btnPause.setEnabled(downloading);
			btnCancel.setEnabled(downloading);
			btnResume.setEnabled(!downloading);

		}

	} /* end of onCreate */

	//----------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_download_view, menu);
		return true;

	} /* end of onCreateOptionsMenu */

	//----------------------------------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == R.id.action_settings)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);

	} /* end of onOptionsItemSelected */

	//----------------------------------------------------------------------------------------------

	/** Handles the onClick of the pause button */

	public void onPauseDownload(View v)
	{
		// The click handlers act only in the matching state, so a stale button press cannot pause
		// an already paused download or resume a running one.
		if (downloading)
		{
			pauseDownload();
		}

	} /* end of onPauseDownload */

	//----------------------------------------------------------------------------------------------

	@Override
	protected void onResume()
	{
		// connect the stub so the service sends its callbacks to this activity

		if (this.downloaderStub != null)
		{
			// The stub is connected before super.onResume, so callbacks resume along with the
			// activity.
			this.downloaderStub.connect(this);
		}

		super.onResume();

	} /* end of onResume */

	//----------------------------------------------------------------------------------------------

	/** Handles the onClick of the resume button */

	public void onResumeDownload(View v)
	{
		if (!downloading)
		{
			resumeDownload();
		}

	} /* end of onResumeDownload */

	//----------------------------------------------------------------------------------------------

	@Override
	protected void onStop()
	{
		// disconnect from the downloader service

		if (this.downloaderStub != null)
		{
			this.downloaderStub.disconnect(this);
		}

		super.onStop();

	} /* end of onStop */

	//----------------------------------------------------------------------------------------------

	private void applyAutoLock()
	{
		try
		{
			if (disableAutoLock)
			{
				// disable auto lock (i.e. don't allow auto lock)
				Utils.logMessage(getClass().toString(), "disableAutoLock", "disabling auto lock");
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else
			{
				// enable auto lock
				Utils.logMessage(getClass().toString(), "disableAutoLock", "enabling auto lock");
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		catch (Exception e)
		{
			Utils.logMessage(getClass().toString(), "setAutoLock", e.getMessage());
		}

	} /* end of applyAutoLock */

	//----------------------------------------------------------------------------------------------

	// called by onPauseDownload()

	private void pauseDownload()
	{
		// downloaderService is set only in onServiceConnected; a button press before that callback
		// would find it null.
		this.downloaderService.requestPauseDownload();

	} /* end of pauseDownload */

	//----------------------------------------------------------------------------------------------

	// called by onResumeDownload()

	private void resumeDownload()
	{
		// The resume button is enabled before onServiceConnected sets downloaderService.
		if (this.downloaderService != null)
			this.downloaderService.requestContinueDownload();

	} /* end of resumeDownload */

	//----------------------------------------------------------------------------------------------

	// called by onCancelDownload()

	private void cancelDownload()
	{
		this.downloaderService.requestAbortDownload();

	} /* end of cancelDownload */

	//----------------------------------------------------------------------------------------------

	private void openMainView()
	{
		Intent intent = new Intent(this, MainViewActivity.class);
		intent.setFlags(
			Intent.FLAG_ACTIVITY_CLEAR_TOP |
			Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("FromDownload", true);

		startActivity(intent);

	} /* end of openMainView */

	//----------------------------------------------------------------------------------------------

} /* end of DownloadViewActivity */
