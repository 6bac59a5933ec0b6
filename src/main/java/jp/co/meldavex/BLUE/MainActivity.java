/*
 * Hosts the game as an Android activity, and onCreate runs all startup. It sends version, storage
 * paths, device ID, locale, memory and build data to native code, puts a full-window
 * VkMainSurfaceView on screen, hooks Jet callbacks, registers a default-network callback and
 * builds the Google sign-in client. The static cpp-prefixed methods reach the live activity
 * through the static instance field to start or end Google Play Games sign-in. Results come back
 * through onSignInSucceeded, onSignInFailed or onActivityResult, which move save and cache paths
 * into a per-account subdirectory or back to the shared ones. Pause, resume and destroy are
 * forwarded to the surface view and the Jet library.
 */
package jp.co.meldavex.BLUE;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.bandainamcoent.dbproject_multi_bt.R;
import com.meldavex.jet.BaseGameActivity;
import com.meldavex.jet.JetJniLib;
import com.meldavex.jet.VkMainSurfaceView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.Task;

import signin.SignInCompleteListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Currency;
import java.util.Locale;
import java.util.TimeZone;

import helper.BackgroundRunnable;
import helper.ActivityCallback;
import helper.NetworkStateCallback;

public class MainActivity extends BaseGameActivity
{
	/**
	 * Set in onCreate and never cleared in this class. The static sign-in methods return without
	 * action while it is null.
	 */
	public static MainActivity instance = null;
	public VkMainSurfaceView surfaceView = null;
	/**
	 * Assigned only at the end of onCreate, so sign-in calls that arrive earlier are ignored.
	 */
	public GoogleSignInClient signInClient = null;
	/**
	 * Stays null when no ConnectivityManager is available, and onDestroy checks this before
	 * unregistering.
	 */
	public NetworkStateCallback networkStateCallback = null;

	public final ActivityCallback jetListener = new ActivityCallback(this);
	/**
	 * These are separate instances: surfaceListener goes to VkMainSurfaceView.perFrameCallback, and
	 * jetListener goes to JetJniLib.createNetworkLoaderCallback.
	 */
	public final ActivityCallback surfaceListener = new ActivityCallback(this);

	/**
	 * Runs once at class initialization, so the library is loaded before onCreate makes its first
	 * native call.
	 */
	static
	{
		System.loadLibrary("GameClient");
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		MainActivity.instance = this;

		// Java環境のセットアップをする
		{

			String pack = getPackageName();

			// These defaults stay 0 when versionName is null or malformed. A failure keeps the
			// parts parsed before it, so a version name of 3 alone yields 3, 0, 0 because
			// versions[1] throws.
			int versionMajor = 0;
			int versionMinor = 0;
			int versionPatch = 0;
			try
			{
				String versionName = getApplication().getPackageManager().getPackageInfo(pack, 0).versionName;

				// Example: 1.4.2 gives 1, 4, 2, and 1.4 gives 1, 4, 0. Parts beyond the third are
				// ignored.
				String[] versions = versionName.split("\\.", 0);
				versionMajor = Integer.parseInt( versions[0] );
				versionMinor = Integer.parseInt( versions[1] );
				versionPatch = 0;
				if( versions.length > 2 )
				{
					versionPatch = Integer.parseInt( versions[2] );
				}
			}
			catch (Exception e)
			{
			}

			JniLib.nativeSetup(getApplicationContext(), this, getApplication().getResources().getAssets(), versionMajor, versionMinor, versionPatch);

			// Only package names with this prefix call the setter; other packages never send the
			// flag.
			if (pack.startsWith("jp.co.meldavex."))
				JniLib.nativeSetIsDevPackage(true);

			String filesDir = this.getFilesDir().getPath();
			String cacheDir = this.getCacheDir().getPath();

			// The shared directories are sent first and created afterwards. A later sign-in
			// replaces them with per-account subdirectories.
			JniLib.nativeSetFilesDirectory(MainActivity.encodeToBytes(filesDir), MainActivity.encodeToBytes(cacheDir));
			ensureDirectory(filesDir);
			ensureDirectory(cacheDir);

			JetJniLib.setAssetManager(getApplication().getResources().getAssets());

			FrameLayout mainLayout = new FrameLayout(getApplicationContext());
			{
				mainLayout.setTag("mainLayout");
				mainLayout.setBackgroundColor(Color.BLACK);

				setContentView(mainLayout);


				// グローバルな変数にする
				surfaceView = new VkMainSurfaceView(this, mainLayout, getApplicationContext());
				FrameLayout.LayoutParams surfaceViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				mainLayout.addView(surfaceView, surfaceViewParams);
				// This is a static field, so the listener of the most recently created activity is
				// the one the surface view class uses.
				VkMainSurfaceView.perFrameCallback = this.surfaceListener;
			}

			// android.provider.Settings.Secure.ANDROID_ID の取得
			{
				String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
				// A null ANDROID_ID is sent as an empty byte array. getBytes here uses the
				// platform default charset.
				if (android_id == null)
				{
					android_id = "";
				}
				JniLib.nativeSetTerminalID(android_id.getBytes());
			}

			// ロケール情報を設定する
			{
				Locale locale = Locale.getDefault();
				String country = locale.getCountry();
				String language = locale.getLanguage();
				// A locale with no supported ISO 3166 country, for example a language-only one, or
				// with no currency sends an empty currency code.
				Currency localeCurrency = null;
				try
				{
					localeCurrency = Currency.getInstance(locale);
				}
				catch (IllegalArgumentException e)
				{
				}
				String currency = localeCurrency == null ? "" : localeCurrency.getCurrencyCode();

				JniLib.nativeSetLocaleCodes(country, language, currency);
			}

			{
				// ActivityManager.MemoryInfo を初期化していないと NullPointerException が起こる可能性があるため
				ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
				am.getMemoryInfo(memoryInfo);

				// totalMem is the device's total memory in bytes.
				JniLib.nativeSetOSMemoryInfo(memoryInfo.totalMem);

				JniLib.nativeSetDeviceModelName(Build.MODEL);
				JniLib.nativeSetDeviceOSVersion(Build.VERSION.RELEASE);
				JniLib.nativeSetDeviceBuildID(Build.DISPLAY);
			}

		}

		{
			// ボリュームコントロールの初期化
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}

		// Jetライブラリの初期化
		{
			this.getJetConfig().useIvjDialog = false; // IVJ用のダイアログを設定しない
			this.getJetConfig().ivjClientMaintenance = 1; // IVJのクライアントメンテナンスを有効化する

			JetJniLib.createNetworkLoaderCallback = jetListener;
		}

		{
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null)
			{
				networkStateCallback = new NetworkStateCallback(cm);
				cm.registerDefaultNetworkCallback(networkStateCallback);
			}
		}

		// getRawOffset excludes daylight saving, so UTC+9 sends 32400000 ms.
		JniLib.nativeSetUtcMilliSeconds(TimeZone.getDefault().getRawOffset());

		new Thread(new BackgroundRunnable(this)).start();

		// GoogleGamesの初期化処理を行う
		GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
			.requestId()
			.requestServerAuthCode(getString(R.string.webclient_id))
			.build();
		// Requests the player ID and a server auth code for the web client ID in resources.
		this.signInClient = GoogleSignIn.getClient(this, signInOptions);
	}

	/**
	 * mkdir creates only the last path element, so the parent must already exist. The per-account
	 * paths rely on the app files and cache directories being present.
	 */
	public static void ensureDirectory(String filepath)
	{
		File filesDir = new File(filepath);
		if (!filesDir.exists())
		{
			filesDir.mkdir(); // ディレクトリを作成
		}
	}

	/**
	 * Tries Shift_JIS first, then UTF-8, and returns null only if neither charset is supported. A
	 * null argument throws NullPointerException.
	 */
	public static byte[] encodeToBytes(String str)
	{
		try
		{
			return str.getBytes("SJIS");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		// 失敗する場合はutf-8で返す.
		try
		{
			return str.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Both this and the silent variant call silentSignIn and differ only in the listener's mode
	 * argument, 0 here and 1 there. The completion flag is cleared before the request, so a later
	 * true comes from this request's result.
	 */
	public static void cppExecuteGooglePlayGamesSignIn()
	{
		if( MainActivity.instance == null || MainActivity.instance.signInClient == null ) return;

		JniLib.nativeSetIsCompletedGetServerAuthCode( false );
		MainActivity.instance.signInClient.silentSignIn().addOnCompleteListener(
				MainActivity.instance,
				new SignInCompleteListener( MainActivity.instance, 0 )
		);
	}

	public static void cppExecuteGooglePlayGamesSilentSignIn()
	{
		if( MainActivity.instance == null || MainActivity.instance.signInClient == null ) return;

		JniLib.nativeSetIsCompletedGetServerAuthCode( false );
		MainActivity.instance.signInClient.silentSignIn().addOnCompleteListener(
				MainActivity.instance,
				new SignInCompleteListener( MainActivity.instance, 1 )
		);
	}

	public static void cppExecuteGooglePlayGamesSignOut()
	{
		if( MainActivity.instance == null ||MainActivity.instance.signInClient == null) return;

		// Signs out without touching the native auth code, the completion flag or the directories.
		MainActivity.instance.signInClient.signOut();
	}

	@Override
	public final void onDestroy()
	{
		// The surface view is told first, then the network callback is removed, all before the
		// base class tears down.
		surfaceView.onActivityDestroy();
		if (networkStateCallback != null)
		{
			networkStateCallback.connectivityManager.unregisterNetworkCallback(networkStateCallback);
		}

		super.onDestroy();
	}

	@Override
	public final void onPause()
	{
		super.onPause();

		// 一時的にポーズする
		{
			surfaceView.onActivityPause();
		}

		JetJniLib.onPause();
	}

	@Override
	public final void onResume()
	{
		super.onResume();

		// ポーズから復帰する
		{
			surfaceView.onActivityResume();
		}

		JetJniLib.onResume();

		// 没入型フルスクリーン表示を維持する
		View decorView = getWindow().getDecorView();
		int immersiveFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		// The full flag set is reapplied on each resume whenever the current visibility differs
		// from it.
		if (decorView.getSystemUiVisibility() != immersiveFlags)
		{
			decorView.setSystemUiVisibility(immersiveFlags);
		}
	}

	/**
	 * These Jet lifecycle hooks override BaseGameActivity and do nothing here.
	 */
	@Override
	public final void onJetInitialized() {

	}

	@Override
	public final void onJetStarted() {

	}

	@Override
	public final void onJetStopped() {

	}

	@Override
	public final void onJetReleased() {

	}

	public final void onSignInSucceeded(GoogleSignInAccount account)
	{
		if( account == null ) return;

		String googleAccount = account.getId();

		// Example: for account ID 123, the files path becomes the app files directory plus /123.
		String filesDir = this.getFilesDir().getPath() + "/" + googleAccount;
		String cacheDir = this.getCacheDir().getPath() + "/" + googleAccount;

		JniLib.nativeSetUserFilesDirectory(MainActivity.encodeToBytes(filesDir), MainActivity.encodeToBytes(cacheDir));
		MainActivity.ensureDirectory(filesDir);
		MainActivity.ensureDirectory(cacheDir);

		// Requests the current player asynchronously with listener mode 2. The code below does not
		// wait for that request.
		Games.getPlayersClient(this, account).getCurrentPlayer()
			.addOnCompleteListener( new SignInCompleteListener( this, 2 ) );

		String authCode = account.getServerAuthCode();
		// A missing auth code is sent as empty. The completion flag is set only after the code, so
		// a reader that sees true already has a code.
		if( authCode == null )
		{
			authCode = "";
		}
		JniLib.nativeSetServerAuthCode( authCode );
		JniLib.nativeSetIsCompletedGetServerAuthCode( true );
	}
	/**
	 * Restores the shared directories through nativeSetFilesDirectory rather than the user
	 * variant, and reports an empty auth code as complete.
	 */
	public final void onSignInFailed()
	{
		// サインイン失敗時はサインインしていない時と同じフォルダにする
		String filesDir = this.getFilesDir().getPath();
		String cacheDir = this.getCacheDir().getPath();

		JniLib.nativeSetFilesDirectory(MainActivity.encodeToBytes(filesDir), MainActivity.encodeToBytes(cacheDir));
		MainActivity.ensureDirectory(filesDir);
		MainActivity.ensureDirectory(cacheDir);

		JniLib.nativeSetServerAuthCode("");
		JniLib.nativeSetIsCompletedGetServerAuthCode( true );
	}

	@Override
	public final void onActivityResult(int requestCode,
	                                int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only request code 9001 is treated as a sign-in result. getResult throws ApiException on
		// failure, which routes to onSignInFailed.
		if (requestCode == 9001) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);

			try
			{
				GoogleSignInAccount account = task.getResult( ApiException.class );
				onSignInSucceeded( account );
			}
			catch( ApiException api )
			{
				onSignInFailed();
			}
		}
	}
}
