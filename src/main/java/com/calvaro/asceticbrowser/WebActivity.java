/*
 * Runs a one-page web browser screen around a single WebView. It loads the URL passed in the
 * "ascetic" intent extra, shows load progress in a bar inside pl, and when a page finishes it puts
 * the page title and address in the edit field and the toolbar. onCreate prepares two interstitial
 * ads, then calls initialize and initializeLogic in that order. initialize finds the views, opens
 * the preference files and attaches the drawer handlers; initializeLogic then applies the saved
 * settings to the WebView and drawer before the first load, using the views and preferences that
 * initialize fetched. Each drawer switch flips a 0/1 field, saves or removes an "on" string in its
 * own preference file, and changes a WebView, cookie or window setting. One shared Timer delays
 * the post-load ad and the info dialog, and onDestroy cancels it and unregisters any pending
 * download receivers.
 */
package com.calvaro.asceticbrowser;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class WebActivity extends AppCompatActivity {
	
	/**
	 * One Timer thread runs both delayed jobs, the ad after each finished page and the info
	 * dialog. Its tasks run off the UI thread, so each one passes its work to runOnUiThread.
	 * onDestroy cancels it.
	 */
	private Timer _timer = new Timer();
	
	/**
	 * Holds the last result of getRandom(0, 1). A value of 0 picks the first interstitial and 1
	 * picks the second. initializeLogic sets it to 0 before any page loads.
	 */
	private double adChoice;
	/**
	 * The address and title of the last page that finished loading. They are set in onPageFinished
	 * and read by the info dialog and the share action, and stay empty until the first page
	 * finishes.
	 */
	private String weblink = "";
	private String webtitle = "";
	/**
	 * These doubles act only as 0/1 switches, and the handlers test for exactly 0 or 1.
	 * initializeLogic restores speed mode, night mode, JavaScript, cookies, zoom and password
	 * saving from preferences. Fullscreen and frameless are never saved, so they start at 0 in
	 * every new instance.
	 */
	private double speedmode = 0;
	private double fullscreen = 0;
	private double frameless = 0;
	private double night_mode = 0;
	private double javascript = 0;
	private double cookies = 0;
	private double zoom = 0;
	private double savep = 0;
	private boolean loading = false;
	/**
	 * changescreen serves two purposes: it restarts this activity with the current URL, and it
	 * opens MainActivity. Because the same object is reused, any extra put on it earlier stays on
	 * it.
	 */
	private Intent desktopmode = new Intent();
	private Intent changescreen = new Intent();
	private Intent rate = new Intent();
	/**
	 * Download-complete receivers that are still registered. Each one removes itself from this
	 * list when it fires.
	 */
	private ArrayList<BroadcastReceiver> downloadReceivers = new ArrayList<>();
	
	private Toolbar _toolbar;
	private FloatingActionButton _fab;
	private DrawerLayout _drawer;
	private LinearLayout pl;
	private LinearLayout linear1;
	private EditText edittext1;
	private TimerTask adTask;
	private TimerTask infoTask;
	private WebView webview1;
	private TextView textview1;
	private LinearLayout night;
	private LinearLayout _drawer_linear1;
	private LinearLayout _drawer_linear2;
	private LinearLayout _drawer_linear3;
	private LinearLayout _drawer_linear4;
	private LinearLayout _drawer_linear6;
	private LinearLayout _drawer_linear7;
	private LinearLayout _drawer_linear8;
	private LinearLayout _drawer_linear10;
	private LinearLayout _drawer_linear15;
	private LinearLayout _drawer_linear16;
	private ImageView _drawer_imageview_info;
	private TextView _drawer_textview1;
	private ImageView _drawer_imageview_share;
	private TextView _drawer_textview4;
	private ImageView _drawer_imageview_copy;
	private TextView _drawer_textview5;
	private LinearLayout _drawer_linear17;
	private LinearLayout _drawer_linear18;
	private LinearLayout _drawer_linear19;
	private ImageView _drawer_imageview_night;
	private TextView _drawer_textview6;
	private ImageView _drawer_imageview_translate;
	private TextView _drawer_textview7;
	private ImageView _drawer_imageview_speedmode;
	private TextView _drawer_textview8;
	private LinearLayout _drawer_linear5;
	private LinearLayout _drawer_linear26;
	private LinearLayout _drawer_linear27;
	private CheckBox _drawer_checkbox_javascript;
	private CheckBox _drawer_checkbox_cookies;
	private CheckBox _drawer_checkbox_enzoom;
	private CheckBox _drawer_checkbox_savepass;
	private LinearLayout _drawer_linear20;
	private LinearLayout _drawer_linear21;
	private LinearLayout _drawer_linear22;
	private ImageView _drawer_imageview_fullscreen;
	private TextView _drawer_textview10;
	private ImageView _drawer_imageview_frameless;
	private TextView _drawer_textview9;
	private ImageView _drawer_imageview_download;
	private TextView _drawer_textview11;
	private LinearLayout _drawer_linear23;
	private LinearLayout _drawer_linear24;
	private LinearLayout _drawer_linear25;
	private ImageView _drawer_imageview_exit;
	private TextView _drawer_textview12;
	private ImageView _drawer_imageview_home;
	private TextView _drawer_textview13;
	private ImageView _drawer_imageview_rate;
	private TextView _drawer_textview14;
	private LinearLayout _drawer_linear9;
	private ImageView _drawer_imageview_direct;
	private ImageView _drawer_imageview_back;
	private ImageView _drawer_imageview_refresh;
	private ImageView _drawer_imageview_forward;
	
	private AlertDialog.Builder certifyy;
	/**
	 * Each switch has its own preference file. A switch is on only when its key holds the string
	 * "on"; turning it off removes the key. Reads use "" as the default, so a missing key reads as
	 * off.
	 */
	private SharedPreferences speedData;
	private SharedPreferences nightData;
	private SharedPreferences javascriptData;
	private SharedPreferences cookie;
	private SharedPreferences enzoom;
	private SharedPreferences savePassData;
	private SharedPreferences sp;
	/**
	 * The page-load timer picks one of these two ads at random. Every drawer action that shows an
	 * ad uses the second one.
	 */
	private InterstitialAd mInterstitialAd, mInterstitialAd2;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.web);
		
		// The ad starts loading at once so it may be ready by the time a page finishes. Every show
		// is guarded by an isLoaded check, so an ad that is not ready is only logged.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID_1");
		// Start loading the ad in the background.
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.i("Ads", "onAdLoaded");
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// Code to be executed when an ad request fails.
				Log.i("Ads", "onAdFailedToLoad");
			}
			
			@Override
			public void onAdOpened() {
				// Code to be executed when the ad is displayed.
				Log.i("Ads", "onAdOpened");
			}
			
			@Override
			public void onAdLeftApplication() {
				// Code to be executed when the user has left the app.
				Log.i("Ads", "onAdLeftApplication");
			}
			
			@Override
			public void onAdClosed() {
				// Code to be executed when the interstitial ad is closed.
				Log.i("Ads", "onAdClosed");
				// An interstitial can be shown only once, so a fresh request is made as soon as it
				// closes. This keeps an ad ready for the next show.
				mInterstitialAd.loadAd(new AdRequest.Builder().build());
			}
		});
		
		mInterstitialAd2 = new InterstitialAd(this);
		mInterstitialAd2.setAdUnitId("YOUR_AD_UNIT_ID_2");
		// Start loading the ad in the background.
		mInterstitialAd2.loadAd(new AdRequest.Builder().build());
		mInterstitialAd2.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.i("Ads", "onAdLoaded");
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// Code to be executed when an ad request fails.
				Log.i("Ads", "onAdFailedToLoad");
			}
			
			@Override
			public void onAdOpened() {
				// Code to be executed when the ad is displayed.
				Log.i("Ads", "onAdOpened");
			}
			
			@Override
			public void onAdLeftApplication() {
				// Code to be executed when the user has left the app.
				Log.i("Ads", "onAdLeftApplication");
			}
			
			@Override
			public void onAdClosed() {
				// Code to be executed when the interstitial ad is closed.
				Log.i("Ads", "onAdClosed");
				// Same reload-on-close as the first ad, so the second ad can be shown again from
				// the drawer.
				mInterstitialAd2.loadAd(new AdRequest.Builder().build());
			}
		});
		initialize();
		initializeLogic();
	}
	
	/**
	 * Binds the views, the preference files and every listener. It only installs handlers; the
	 * WebView's starting settings and the first load happen in initializeLogic.
	 */
	private void initialize() {
		_toolbar = findViewById(R.id._toolbar);
		setSupportActionBar(_toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				onBackPressed();
			}
		});
		
		_fab = findViewById(R.id._fab);
		
		_drawer = findViewById(R.id._drawer);
		// The toggle ties the toolbar's navigation icon to the drawer. syncState sets the icon to
		// match the drawer's current open or closed state.
		ActionBarDrawerToggle _toggle = new ActionBarDrawerToggle(WebActivity.this, _drawer, _toolbar, R.string.app_name, R.string.app_name);
		_drawer.setDrawerListener(_toggle);
		_toggle.syncState();
		
		// Drawer items are looked up inside _nav_view rather than the activity, because the drawer
		// reuses ids such as linear1 and textview1 that the main content also uses.
		LinearLayout _nav_view = findViewById(R.id._nav_view);
		
		pl = findViewById(R.id.pl);
		linear1 = findViewById(R.id.linear1);
		edittext1 = findViewById(R.id.edittext1);
		webview1 = findViewById(R.id.webview1);
		// JavaScript and zoom support are switched on here, but initializeLogic then sets
		// JavaScript from the saved preference. JavaScript therefore ends up off unless "script"
		// holds "on".
		webview1.getSettings().setJavaScriptEnabled(true);
		webview1.getSettings().setSupportZoom(true);
		textview1 = findViewById(R.id.textview1);
		night = findViewById(R.id.night);
		
		_drawer_linear1 = _nav_view.findViewById(R.id.linear1);
		_drawer_linear2 = _nav_view.findViewById(R.id.linear2);
		_drawer_linear3 = _nav_view.findViewById(R.id.linear3);
		_drawer_linear4 = _nav_view.findViewById(R.id.linear4);
		_drawer_linear6 = _nav_view.findViewById(R.id.linear6);
		_drawer_linear7 = _nav_view.findViewById(R.id.linear7);
		_drawer_linear8 = _nav_view.findViewById(R.id.linear8);
		_drawer_linear10 = _nav_view.findViewById(R.id.linear10);
		_drawer_linear15 = _nav_view.findViewById(R.id.linear15);
		_drawer_linear16 = _nav_view.findViewById(R.id.linear16);
		_drawer_imageview_info = _nav_view.findViewById(R.id.imageview_info);
		_drawer_textview1 = _nav_view.findViewById(R.id.textview1);
		_drawer_imageview_share = _nav_view.findViewById(R.id.imageview_share);
		_drawer_textview4 = _nav_view.findViewById(R.id.textview4);
		_drawer_imageview_copy = _nav_view.findViewById(R.id.imageview_copy);
		_drawer_textview5 = _nav_view.findViewById(R.id.textview5);
		_drawer_linear17 = _nav_view.findViewById(R.id.linear17);
		_drawer_linear18 = _nav_view.findViewById(R.id.linear18);
		_drawer_linear19 = _nav_view.findViewById(R.id.linear19);
		_drawer_imageview_night = _nav_view.findViewById(R.id.imageview_night);
		_drawer_textview6 = _nav_view.findViewById(R.id.textview6);
		_drawer_imageview_translate = _nav_view.findViewById(R.id.imageview_translate);
		_drawer_textview7 = _nav_view.findViewById(R.id.textview7);
		_drawer_imageview_speedmode = _nav_view.findViewById(R.id.imageview_speedmode);
		_drawer_textview8 = _nav_view.findViewById(R.id.textview8);
		_drawer_linear5 = _nav_view.findViewById(R.id.linear5);
		_drawer_linear26 = _nav_view.findViewById(R.id.linear26);
		_drawer_linear27 = _nav_view.findViewById(R.id.linear27);
		_drawer_checkbox_javascript = _nav_view.findViewById(R.id.checkbox_javascript);
		_drawer_checkbox_cookies = _nav_view.findViewById(R.id.checkbox_cookies);
		_drawer_checkbox_enzoom = _nav_view.findViewById(R.id.checkbox_enzoom);
		_drawer_checkbox_savepass = _nav_view.findViewById(R.id.checkbox_savepass);
		_drawer_linear20 = _nav_view.findViewById(R.id.linear20);
		_drawer_linear21 = _nav_view.findViewById(R.id.linear21);
		_drawer_linear22 = _nav_view.findViewById(R.id.linear22);
		_drawer_imageview_fullscreen = _nav_view.findViewById(R.id.imageview_fullscreen);
		_drawer_textview10 = _nav_view.findViewById(R.id.textview10);
		_drawer_imageview_frameless = _nav_view.findViewById(R.id.imageview_frameless);
		_drawer_textview9 = _nav_view.findViewById(R.id.textview9);
		_drawer_imageview_download = _nav_view.findViewById(R.id.imageview_download);
		_drawer_textview11 = _nav_view.findViewById(R.id.textview11);
		_drawer_linear23 = _nav_view.findViewById(R.id.linear23);
		_drawer_linear24 = _nav_view.findViewById(R.id.linear24);
		_drawer_linear25 = _nav_view.findViewById(R.id.linear25);
		_drawer_imageview_exit = _nav_view.findViewById(R.id.imageview_exit);
		_drawer_textview12 = _nav_view.findViewById(R.id.textview12);
		_drawer_imageview_home = _nav_view.findViewById(R.id.imageview_home);
		_drawer_textview13 = _nav_view.findViewById(R.id.textview13);
		_drawer_imageview_rate = _nav_view.findViewById(R.id.imageview_rate);
		_drawer_textview14 = _nav_view.findViewById(R.id.textview14);
		_drawer_linear9 = _nav_view.findViewById(R.id.linear9);
		_drawer_imageview_direct = _nav_view.findViewById(R.id.imageview_direct);
		_drawer_imageview_back = _nav_view.findViewById(R.id.imageview_back);
		_drawer_imageview_refresh = _nav_view.findViewById(R.id.imageview_refresh);
		_drawer_imageview_forward = _nav_view.findViewById(R.id.imageview_forward);
		certifyy = new AlertDialog.Builder(this);
		speedData = getSharedPreferences("webdata", Activity.MODE_PRIVATE);
		nightData = getSharedPreferences("webdata2", Activity.MODE_PRIVATE);
		javascriptData = getSharedPreferences("java", Activity.MODE_PRIVATE);
		cookie = getSharedPreferences("cookie", Activity.MODE_PRIVATE);
		enzoom = getSharedPreferences("enzoom", Activity.MODE_PRIVATE);
		savePassData = getSharedPreferences("svp", Activity.MODE_PRIVATE);
		sp = getSharedPreferences("sp", Activity.MODE_PRIVATE);
		
		// This client drives the loading UI. onPageStarted shows the progress panel;
		// onPageFinished hides it, records the page, updates the title bar and schedules an ad.
		webview1.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView _view, String _url, Bitmap _favicon) {
				pl.setVisibility(View.VISIBLE);
				// While loading is true, the refresh button stops loading instead of reloading, and
				// its icon shows a close mark. onPageFinished sets it back to false.
				loading = true;
				// The close icon signals that a click on the refresh button will stop the current
				// load.
				_drawer_imageview_refresh.setImageResource(R.drawable.ic_close_grey);
				super.onPageStarted(_view, _url, _favicon);
			}
			
			@Override
			public void onPageFinished(WebView _view, String _url) {
				// Every finished page schedules a new one-shot task 5000 ms later. Several pages
				// finishing in quick succession therefore queue several ad attempts, and adTask
				// refers only to the latest one. The Timer thread cannot show an ad or touch
				// views, hence the runOnUiThread call.
				_timer.schedule(adTask = new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// getRandom(0, 1) calls nextInt(2), so the result is 0 or 1 with
								// equal chance. For example, 1 goes to the else branch and shows
								// the second interstitial if it is loaded.
								adChoice = getRandom(0, 1);
								if (adChoice == 0) {
									if (mInterstitialAd.isLoaded()) {
										mInterstitialAd.show();
									} else {
										Log.d("TAG", "The interstitial wasn't loaded yet.");
									}
								}
								else {
									if (mInterstitialAd2.isLoaded()) {
										mInterstitialAd2.show();
									} else {
										Log.d("TAG", "The interstitial wasn't loaded yet.");
									}
								}
							}
						});
					}
				}, 5000);
				// The edit field, the activity title and webtitle all take the WebView's title.
				// The subtitle shows the WebView's getUrl, while weblink keeps the URL passed to
				// this callback.
				edittext1.setText(webview1.getTitle());
				WebActivity.this.setTitle(edittext1.getText().toString());
				WebActivity.this.getSupportActionBar().setSubtitle(webview1.getUrl());
				pl.setVisibility(View.GONE);
				webtitle = webview1.getTitle();
				weblink = _url;
				loading = false;
				_drawer_imageview_refresh.setImageResource(R.drawable.ic_refresh_grey);
				super.onPageFinished(_view, _url);
			}
		});
		
		_drawer_imageview_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				if (mInterstitialAd2.isLoaded()) {
					mInterstitialAd2.show();
				} else {
					Log.d("TAG", "The interstitial wasn't loaded yet.");
				}
				_drawer.closeDrawer(GravityCompat.START);
				// The dialog is built 200 ms later on the UI thread, after the drawer has started
				// closing. It reads webtitle and weblink at that moment, so it shows the last page
				// that finished loading.
				infoTask = new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog infoDialog = new AlertDialog.Builder(WebActivity.this).create();
								View infoView = getLayoutInflater().inflate(R.layout.custom_dia, null);
								infoDialog.setView(infoView);
								TextView title = infoView.findViewById(R.id.title);
								TextView url = infoView.findViewById(R.id.url);
								TextView dismiss = infoView.findViewById(R.id.textview7);
								title.setText(webtitle);
								url.setText(weblink);
								dismiss.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View _view) {
										infoDialog.dismiss();
									}
								});
								infoDialog.show();
								infoTask.cancel();
							}
						});
					}
				};
				_timer.schedule(infoTask, 200);
			}
		});
		
		_drawer_imageview_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				if (mInterstitialAd2.isLoaded()) {
					mInterstitialAd2.show();
				} else {
					Log.d("TAG", "The interstitial wasn't loaded yet.");
				}
				_drawer.closeDrawer(GravityCompat.START);
				// Shares the address of the last finished page as plain text, with its title as
				// the subject, through the system chooser.
				Intent i = new Intent(Intent.ACTION_SEND);i.setType("text/plain");i.putExtra(Intent.EXTRA_TEXT,weblink);i.putExtra(Intent.EXTRA_SUBJECT,webtitle);startActivity(Intent.createChooser(i,"Share"));
			}
		});
		
		_drawer_imageview_copy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				if (mInterstitialAd2.isLoaded()) {
					mInterstitialAd2.show();
				} else {
					Log.d("TAG", "The interstitial wasn't loaded yet.");
				}
				_drawer.closeDrawer(GravityCompat.START);
				// Copies the WebView's getUrl at click time, not weblink.
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(android.content.ClipData.newPlainText("clipboard",webview1.getUrl()));
				showMessage("Copied");
			}
		});
		
		_drawer_imageview_night.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				if (mInterstitialAd2.isLoaded()) {
					mInterstitialAd2.show();
				} else {
					Log.d("TAG", "The interstitial wasn't loaded yet.");
				}
				// Night mode is applied only in initializeLogic. A toggle therefore saves the new
				// value and restarts this activity with the current URL in the "ascetic" extra;
				// the new instance reads the preference and restyles itself, and finish removes
				// the old one.
				if (night_mode == 0) {
					_drawer_imageview_night.setImageResource(R.drawable.night_orange);
					night_mode = 1;
					nightData.edit().putString("nightmode", "on").commit();
					changescreen.putExtra("ascetic", webview1.getUrl());
					changescreen.setClass(getApplicationContext(), WebActivity.class);
					startActivity(changescreen);
					finish();
				}
				else {
					if (night_mode == 1) {
						nightData.edit().remove("nightmode").commit();
						_drawer_imageview_night.setImageResource(R.drawable.night_grey);
						night_mode = 0;
						changescreen.putExtra("ascetic", webview1.getUrl());
						changescreen.setClass(getApplicationContext(), WebActivity.class);
						startActivity(changescreen);
						finish();
					}
				}
			}
		});
		
		_drawer_imageview_translate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				if (mInterstitialAd2.isLoaded()) {
					mInterstitialAd2.show();
				} else {
					Log.d("TAG", "The interstitial wasn't loaded yet.");
				}
				_drawer.closeDrawer(GravityCompat.START);
				// Reloads the current page through the translation service. The page address is
				// escaped with Uri.encode so its own ? and & characters stay inside the u
				// parameter instead of splitting the outer query.
				webview1.loadUrl("https://translate.googleusercontent.com/translate_c?depth=1&nv=1&rurl=translate.google.com&sl=auto&sp=nmt4&tl=en&u=".concat(Uri.encode(webview1.getUrl())));
			}
		});
		
		_drawer_imageview_speedmode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				if (mInterstitialAd2.isLoaded()) {
					mInterstitialAd2.show();
				} else {
					Log.d("TAG", "The interstitial wasn't loaded yet.");
				}
				// With speed mode on, the WebView prefers cached copies (LOAD_CACHE_ELSE_NETWORK)
				// and enables app cache, DOM storage, form data, file access, overview mode and
				// wide viewport. Turning it off switches to LOAD_NO_CACHE and disables the same
				// settings.
				if (speedmode == 0) {
					_drawer.closeDrawer(GravityCompat.START);
					_drawer_imageview_speedmode.setImageResource(R.drawable.light_orange);
					speedmode = 1;
					speedData.edit().putString("speed", "on").commit();
					webview1.loadUrl(webview1.getUrl());
					webview1.getSettings().setAllowFileAccess(true);
					webview1.getSettings().setAppCacheEnabled(true);
					webview1.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
					webview1.getSettings().setLoadWithOverviewMode(true);
					webview1.getSettings().setUseWideViewPort(true);
					webview1.getSettings().setDomStorageEnabled(true);
					webview1.getSettings().setSaveFormData(true);
				}
				else {
					if (speedmode == 1) {
						_drawer.closeDrawer(GravityCompat.START);
						speedmode = 0;
						_drawer_imageview_speedmode.setImageResource(R.drawable.light_grey);
						speedData.edit().remove("speed").commit();
						webview1.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
						webview1.loadUrl(webview1.getUrl());
						webview1.getSettings().setAllowFileAccess(false);
						webview1.getSettings().setAppCacheEnabled(false);
						webview1.getSettings().setLoadWithOverviewMode(false);
						webview1.getSettings().setUseWideViewPort(false);
						webview1.getSettings().setDomStorageEnabled(false);
						webview1.getSettings().setSaveFormData(false);
					}
				}
			}
		});
		
		_drawer_checkbox_javascript.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				if (mInterstitialAd2.isLoaded()) {
					mInterstitialAd2.show();
				} else {
					Log.d("TAG", "The interstitial wasn't loaded yet.");
				}
				// The four checkbox handlers follow one pattern. Each flips its flag, saves or
				// removes its key, reloads the current URL and changes one setting. The flag, not
				// the checkbox's checked state, decides which branch runs.
				if (javascript == 0) {
					_drawer.closeDrawer(GravityCompat.START);
					javascript = 1;
					javascriptData.edit().putString("script", "on").commit();
					webview1.loadUrl(webview1.getUrl());
					webview1.getSettings().setJavaScriptEnabled(true);
				}
				else {
					if (javascript == 1) {
						_drawer.closeDrawer(GravityCompat.START);
						javascriptData.edit().remove("script").commit();
						javascript = 0;
						webview1.loadUrl(webview1.getUrl());
						webview1.getSettings().setJavaScriptEnabled(false);
					}
				}
			}
		});
		
		_drawer_checkbox_cookies.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				if (mInterstitialAd2.isLoaded()) {
					mInterstitialAd2.show();
				} else {
					Log.d("TAG", "The interstitial wasn't loaded yet.");
				}
				if (cookies == 0) {
					_drawer.closeDrawer(GravityCompat.START);
					cookies = 1;
					cookie.edit().putString("cookie", "on").commit();
					webview1.loadUrl(webview1.getUrl());
					// CookieManager is process-wide, so accepting or refusing cookies applies to
					// every WebView in the app, not only webview1.
					CookieManager.getInstance().setAcceptCookie(true);
				}
				else {
					if (cookies == 1) {
						_drawer.closeDrawer(GravityCompat.START);
						cookie.edit().remove("cookie").commit();
						cookies = 0;
						webview1.loadUrl(webview1.getUrl());
						CookieManager.getInstance().setAcceptCookie(false);
					}
				}
			}
		});
		
		_drawer_checkbox_enzoom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				if (mInterstitialAd2.isLoaded()) {
					mInterstitialAd2.show();
				} else {
					Log.d("TAG", "The interstitial wasn't loaded yet.");
				}
				if (zoom == 0) {
					_drawer.closeDrawer(GravityCompat.START);
					zoom = 1;
					enzoom.edit().putString("zoomi", "on").commit();
					webview1.loadUrl(webview1.getUrl());
					// With zoom on, pinch zoom works but the on-screen zoom buttons are hidden.
					// Turning it off disables built-in zoom.
					webview1.getSettings().setBuiltInZoomControls(true);
					webview1.getSettings().setDisplayZoomControls(false);
				}
				else {
					if (zoom == 1) {
						_drawer.closeDrawer(GravityCompat.START);
						enzoom.edit().remove("zoomi").commit();
						zoom = 0;
						webview1.loadUrl(webview1.getUrl());
						webview1.getSettings().setBuiltInZoomControls(false);
						webview1.getSettings().setDisplayZoomControls(true);
					}
				}
			}
		});
		
		_drawer_checkbox_savepass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				if (mInterstitialAd2.isLoaded()) {
					mInterstitialAd2.show();
				} else {
					Log.d("TAG", "The interstitial wasn't loaded yet.");
				}
				if (savep == 0) {
					_drawer.closeDrawer(GravityCompat.START);
					savep = 1;
					savePassData.edit().putString("sv", "on").commit();
					webview1.loadUrl(webview1.getUrl());
					webview1.getSettings().setSavePassword(true);
				}
				else {
					if (savep == 1) {
						_drawer.closeDrawer(GravityCompat.START);
						savePassData.edit().remove("sv").commit();
						savep = 0;
						webview1.loadUrl(webview1.getUrl());
						webview1.getSettings().setSavePassword(false);
					}
				}
			}
		});
		
		_drawer_imageview_fullscreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				if (mInterstitialAd2.isLoaded()) {
					mInterstitialAd2.show();
				} else {
					Log.d("TAG", "The interstitial wasn't loaded yet.");
				}
				// Fullscreen only adds or clears the window flag and swaps the icon. Its state
				// lives only in the field, so a new instance, including the night-mode restart,
				// starts without it.
				if (fullscreen == 0) {
					_drawer.closeDrawer(GravityCompat.START);
					_drawer_imageview_fullscreen.setImageResource(R.drawable.full_o);
					fullscreen = 1;
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				else {
					if (fullscreen == 1) {
						_drawer.closeDrawer(GravityCompat.START);
						_drawer_imageview_fullscreen.setImageResource(R.drawable.full);
						fullscreen = 0;
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
				}
			}
		});
		
		_drawer_imageview_frameless.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				if (mInterstitialAd2.isLoaded()) {
					mInterstitialAd2.show();
				} else {
					Log.d("TAG", "The interstitial wasn't loaded yet.");
				}
				// Frameless hides the whole toolbar, including its drawer icon and subtitle. Like
				// fullscreen, it is not saved.
				if (frameless == 0) {
					_drawer.closeDrawer(GravityCompat.START);
					_drawer_imageview_frameless.setImageResource(R.drawable.frameless_orange);
					frameless = 1;
					_toolbar.setVisibility(View.GONE);
				}
				else {
					if (frameless == 1) {
						_drawer.closeDrawer(GravityCompat.START);
						_drawer_imageview_frameless.setImageResource(R.drawable.frameless_grey);
						frameless = 0;
						_toolbar.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		// Opens the system download list. This action and the remaining drawer actions show no ad.
		_drawer_imageview_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
			}
		});
		
		_drawer_imageview_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// finishAffinity closes this activity and the activities below it in the same
				// task. The "sp" key is removed from its file afterwards.
				finishAffinity();
				sp.edit().remove("sp").commit();
			}
		});
		
		_drawer_imageview_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Starts MainActivity without finishing this one. changescreen may still carry an
				// "ascetic" extra if one was put on it earlier.
				changescreen.setClass(getApplicationContext(), MainActivity.class);
				startActivity(changescreen);
			}
		});
		
		_drawer_imageview_rate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				rate.setAction(Intent.ACTION_VIEW);
				rate.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.calvaro.asceticbrowser"));
				startActivity(rate);
			}
		});
		
		_drawer_imageview_direct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_drawer.closeDrawer(GravityCompat.START);
				// Reloads the address this activity was started with, not the current page. After
				// a night-mode restart, that is the page that was open at the time of the toggle.
				webview1.loadUrl(getIntent().getStringExtra("ascetic"));
			}
		});
		
		_drawer_imageview_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_drawer.closeDrawer(GravityCompat.START);
				if (webview1.canGoBack()) {
					webview1.goBack();
				}
			}
		});
		
		_drawer_imageview_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_drawer.closeDrawer(GravityCompat.START);
				if (loading) {
					webview1.stopLoading();
				}
				else {
					webview1.loadUrl(webview1.getUrl());
				}
			}
		});
		
		_drawer_imageview_forward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_drawer.closeDrawer(GravityCompat.START);
				if (webview1.canGoForward()) {
					webview1.goForward();
				}
			}
		});
	}
	
	/**
	 * Runs once, after initialize. It builds the progress bar, applies each saved switch to the
	 * WebView and drawer, and installs the download handler. Only then does it load the start URL,
	 * so the first request already uses the restored settings.
	 */
	private void initializeLogic() {
		adChoice = 0;
		_fab.setVisibility(View.GONE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			pl.setElevation(15);
		}
		WebActivity.this.setTitle("");
		pl.setVisibility(View.GONE);
		// The horizontal bar is created in code and added to pl. onProgressChanged feeds it the
		// 0–100 load percentage, which matches setMax(100).
		final ProgressBar progressBar = new ProgressBar(WebActivity.this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setPadding(0, 0, 0, 0);
		progressBar.setIndeterminate(false);
		progressBar.setFitsSystemWindows(true);
		progressBar.setProgress(0);
		progressBar.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		progressBar.setMax(100);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		pl.addView(progressBar);
		webview1.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
			}
		});
		// Restoring speed mode applies the same cache and storage settings as the drawer toggle,
		// plus the SINGLE_COLUMN layout algorithm.
		if (speedData.getString("speed", "").equals("on")) {
			_drawer_imageview_speedmode.setImageResource(R.drawable.light_orange);
			speedmode = 1;
			webview1.getSettings().setAllowFileAccess(true);
			webview1.getSettings().setAppCacheEnabled(true);
			webview1.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webview1.getSettings().setLoadWithOverviewMode(true);
			webview1.getSettings().setUseWideViewPort(true);
			webview1.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			webview1.getSettings().setDomStorageEnabled(true);
			webview1.getSettings().setSaveFormData(true);
		}
		else {
			speedmode = 0;
			_drawer_imageview_speedmode.setImageResource(R.drawable.light_grey);
			webview1.getSettings().setAllowFileAccess(false);
			webview1.getSettings().setAppCacheEnabled(false);
			webview1.getSettings().setLoadWithOverviewMode(false);
			webview1.getSettings().setUseWideViewPort(false);
			webview1.getSettings().setDomStorageEnabled(false);
			webview1.getSettings().setSaveFormData(false);
		}
		// Night mode darkens the screen with colors and alpha only: a dark toolbar, a WebView
		// drawn at 70% opacity and a black status bar. setStatusBarColor exists from API 21, hence
		// the Lollipop check. Clearing the translucent flag and adding the bar-background flag
		// lets the color take effect.
		if (nightData.getString("nightmode", "").equals("on")) {
			_drawer_imageview_night.setImageResource(R.drawable.night_orange);
			night_mode = 1;
			_toolbar.setBackgroundColor(0xFF212121);
			webview1.setAlpha(0.7f);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window w = getWindow();
				w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				w.setStatusBarColor(0xFF000000);
			}
		}
		else {
			_drawer_imageview_night.setImageResource(R.drawable.night_grey);
			night_mode = 0;
			// Day colors: the standard toolbar color, a fully opaque WebView and a darker status
			// bar color.
			_toolbar.setBackgroundColor(0xFF3F51B5);
			webview1.setAlpha(1);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window w = getWindow();
				w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				w.setStatusBarColor(0xFF283593);
			}
		}
		// These blocks set both the WebView setting and the checkbox, so the flag, the checkbox
		// and the actual setting agree when the screen opens.
		if (javascriptData.getString("script", "").equals("on")) {
			webview1.getSettings().setJavaScriptEnabled(true);
			javascript = 1;
			_drawer_checkbox_javascript.setChecked(true);
		}
		else {
			webview1.getSettings().setJavaScriptEnabled(false);
			javascript = 0;
			_drawer_checkbox_javascript.setChecked(false);
		}
		if (cookie.getString("cookie", "").equals("on")) {
			CookieManager.getInstance().setAcceptCookie(true);
			cookies = 1;
			_drawer_checkbox_cookies.setChecked(true);
		}
		else {
			CookieManager.getInstance().setAcceptCookie(false);
			cookies = 0;
			_drawer_checkbox_cookies.setChecked(false);
		}
		if (enzoom.getString("zoomi", "").equals("on")) {
			webview1.getSettings().setBuiltInZoomControls(true);
			webview1.getSettings().setDisplayZoomControls(false);
			zoom = 1;
			_drawer_checkbox_enzoom.setChecked(true);
		}
		else {
			webview1.getSettings().setBuiltInZoomControls(false);
			webview1.getSettings().setDisplayZoomControls(true);
			zoom = 0;
			_drawer_checkbox_enzoom.setChecked(false);
		}
		if (savePassData.getString("sv", "").equals("on")) {
			webview1.getSettings().setSavePassword(true);
			savep = 1;
			_drawer_checkbox_savepass.setChecked(true);
		}
		else {
			webview1.getSettings().setSavePassword(false);
			savep = 0;
			_drawer_checkbox_savepass.setChecked(false);
		}
		// Hands each WebView download to the system DownloadManager. It saves the file under the
		// public Downloads folder with a name guessed from the URL, Content-Disposition and MIME
		// type.
		webview1.setDownloadListener(new DownloadListener() {

			public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,long contentLength) {
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				// Forwards the WebView's cookies and user agent for this URL, so the download
				// request carries the same session as the page that started it.
				request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
				request.addRequestHeader("User-Agent", userAgent);
				request.setDescription("Downloading file...");
				request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
				request.allowScanningByMediaScanner();
				// The notification stays visible after completion, so the user can open the file
				// from it.
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
				DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				dm.enqueue(request);
				showMessage("Downloading File....");
				// A new receiver is registered for each download. It fires on the first
				// ACTION_DOWNLOAD_COMPLETE broadcast, whichever download that belongs to, and then
				// unregisters itself; onDestroy unregisters those still waiting.
				BroadcastReceiver onComplete=new BroadcastReceiver() {
					// Unregistering from inside onReceive is allowed for a context-registered
					// receiver. Removing it from the list first keeps onDestroy from unregistering
					// it a second time.
					public void onReceive(Context ctxt, Intent intent) {
						showMessage("Download Complete!");
						downloadReceivers.remove(this);
						unregisterReceiver(this);
						return;
					}
				};
				registerReceiver(onComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				downloadReceivers.add(onComplete);
			}
		});
		// The start URL comes from the "ascetic" extra set by whoever started this activity,
		// including the night-mode restart.
		webview1.loadUrl(getIntent().getStringExtra("ascetic"));
	}
	
	@Override
	public void onBackPressed() {
		if (_drawer.isDrawerOpen(GravityCompat.START)) {
			_drawer.closeDrawer(GravityCompat.START);
		}
		else {
			if (webview1.canGoBack()) {
				webview1.goBack();
			}
			else {
				finish();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		_timer.cancel();
		for (BroadcastReceiver _receiver : downloadReceivers) {
			unregisterReceiver(_receiver);
		}
	}
	
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels(){
		// Width in pixels, taken from the resources' current display metrics.
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels(){
		// Height in pixels, taken from the same display metrics as the width.
		return getResources().getDisplayMetrics().heightPixels;
	}
	
}
