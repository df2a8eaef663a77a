/*
 * Tests WebActivity under Robolectric. Each test starts the activity with a URL in the "ascetic"
 * extra, drives its drawer buttons, WebViewClient callbacks, back key and download listener, and
 * checks the shadowed WebView, shared preferences, started intents, toasts, dialogs and logs.
 * Robolectric's WebView fetches nothing, so tests that need a finished page call onPageStarted and
 * onPageFinished themselves through started(). Each start replaces the activity and web fields, so
 * after a second start in one test every helper works on the newest activity, while made keeps all
 * of them for teardown.
 */
package com.calvaro.asceticbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	
	/**
	 * Already in the form guessUrl produces, so it equals the URL the activity is expected to
	 * load.
	 */
	private static final String URL = "http://example.org/";
	
	private WebActivity activity;
	private WebView web;
	/**
	 * Every controller built by start, in order; only destroyActivities reads it.
	 */
	private final List<ActivityController<WebActivity>> made = new ArrayList<>();
	
	private void start(Intent _intent) {
		// setup() moves the activity through create, start, postCreate, resume and visible, so
		// views are laid out and the first load has been issued before the fields are read.
		ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, _intent).setup();
		activity = controller.get();
		web = activity.findViewById(R.id.webview1);
		made.add(controller);
	}
	
	private void start(String _url) {
		// The extra key must match the one MainActivity writes, or the activity gets no URL.
		start(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("ascetic", _url));
	}
	
	// Each page load leaves a 5 s ad task on the activity's Timer thread; destroying the activity
	// cancels it, so that it does not show ads in a later test.
	@After
	public void destroyActivities() {
		for (ActivityController<WebActivity> controller : made) {
			// Teardown runs in the reverse order of setup, so each controller reaches the
			// destroyed state through legal lifecycle steps.
			controller.pause().stop().destroy();
		}
	}
	
	private void started(String _url) {
		start(_url);
		// Fires the callbacks in the order a real load would, so the activity sees a start before
		// the finish it reacts to.
		shadowOf(web).getWebViewClient().onPageStarted(web, _url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, _url);
	}
	
	private View drawer(int _id) {
		// Looks only inside the navigation view, so the lookup returns the drawer's control for
		// that id.
		return activity.findViewById(R.id._nav_view).findViewById(_id);
	}
	
	private void click(int _id) {
		drawer(_id).performClick();
	}
	
	private int icon(int _id) {
		// Gives the resource id the ImageView's drawable came from, so tests compare icons by
		// R.drawable id; the cast fails for any id that is not an ImageView.
		return shadowOf(((ImageView) drawer(_id)).getDrawable()).getCreatedFromResId();
	}
	
	private String pref(String _file, String _key) {
		// null means the key is absent, which tells a turned-off setting apart from one saved as
		// "on".
		return activity.getSharedPreferences(_file, Activity.MODE_PRIVATE).getString(_key, null);
	}
	
	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}
	
	private static void waitForTimer(long _ms) throws InterruptedException {
		// Sleeps on the test thread so a real Timer task can fire, then idles the main looper to
		// run what that task posted to the UI thread.
		Thread.sleep(_ms);
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void browseShowsProgressThenTitleAndUrl() {
		start(URL);
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, URL, null);
		// While a page loads, the progress bar pl shows and the refresh button turns into a stop
		// icon.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pl).getVisibility());
		assertEquals(R.drawable.ic_close_grey, icon(R.id.imageview_refresh));
		client.onPageFinished(web, URL);
		assertEquals(View.GONE, activity.findViewById(R.id.pl).getVisibility());
		assertEquals(R.drawable.ic_refresh_grey, icon(R.id.imageview_refresh));
		// After the finish, the page title fills the text field and the activity title, and the
		// URL becomes the toolbar subtitle.
		assertEquals(web.getTitle(), ((EditText) activity.findViewById(R.id.edittext1)).getText().toString());
		assertEquals(web.getTitle(), activity.getTitle().toString());
		assertEquals(URL, activity.getSupportActionBar().getSubtitle());
	}
	
	@Test
	public void drawerNavigatesStartBackForwardAndRefresh() {
		started(URL);
		web.loadUrl("http://example.com/other");
		// After a load elsewhere, the direct button must go back to the URL the activity was
		// started with.
		click(R.id.imageview_direct);
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
		
		click(R.id.imageview_back);
		click(R.id.imageview_forward);
		// With no history the clicks must not call goBack or goForward at all.
		assertEquals(0, shadowOf(web).getGoBackInvocations());
		assertEquals(0, shadowOf(web).getGoForwardInvocations());
		shadowOf(web).pushEntryToHistory("http://example.org/a");
		shadowOf(web).pushEntryToHistory("http://example.org/b");
		// Two pushed entries leave the WebView on b, so back is possible; after going back,
		// forward is possible too.
		click(R.id.imageview_back);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		click(R.id.imageview_forward);
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
	}
	
	@Test
	public void refreshReloadsWhenIdleAndStopsWhileLoading() {
		started(URL);
		// The marker header tags this load so that the test can tell whether refresh issued a new
		// one.
		web.loadUrl("http://example.org/x", Collections.singletonMap("marker", "1"));
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://example.org/x", null);
		// The page is still loading, so refresh must stop it: the headers still hold the marker
		// because no new load happened.
		click(R.id.imageview_refresh);
		assertEquals("1", shadowOf(web).getLastAdditionalHttpHeaders().get("marker"));
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://example.org/x");
		// Now idle, refresh issues a fresh load of the same URL without extra headers, which is
		// why the recorded headers become null.
		click(R.id.imageview_refresh);
		assertEquals("http://example.org/x", shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
	}
	
	@Test
	public void backKeyClosesDrawerThenGoesBackThenFinishes() {
		started(URL);
		DrawerLayout layout = activity.findViewById(R.id._drawer);
		// false turns animation off, so the drawer counts as open at once.
		layout.openDrawer(GravityCompat.START, false);
		shadowOf(web).setCanGoBack(true);
		// With the drawer open, back only closes it, even though the WebView could go back.
		activity.onBackPressed();
		assertEquals(0, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		layout.closeDrawer(GravityCompat.START, false);
		activity.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		shadowOf(web).setCanGoBack(false);
		// No drawer and no history left, so back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void infoDialogShowsTheLastPageAndDismisses() throws InterruptedException {
		started(URL);
		click(R.id.imageview_info);
		// The click alone shows nothing; the dialog appears only after a Timer delay that 400 ms
		// is expected to cover.
		assertNull(ShadowDialog.getLatestDialog());
		waitForTimer(400);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(web.getTitle(), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		assertEquals(URL, ((TextView) dialog.findViewById(R.id.url)).getText().toString());
		// textview7 is the dialog's dismiss control.
		dialog.findViewById(R.id.textview7).performClick();
		assertFalse(dialog.isShowing());
	}
	
	@Test
	public void shareSendsLinkAndTitleThroughAChooser() {
		started(URL);
		click(R.id.imageview_share);
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(URL, send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(web.getTitle(), send.getStringExtra(Intent.EXTRA_SUBJECT));
	}
	
	@Test
	public void copyPutsTheUrlOnTheClipboard() {
		started(URL);
		click(R.id.imageview_copy);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(URL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Copied", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void nightModeRestartsDarkAndTurnsOff() {
		started(URL);
		click(R.id.imageview_night);
		// Night mode lives in the "webdata2" file, and turning it on finishes the activity so that
		// it can restart in the dark look.
		assertEquals("on", pref("webdata2", "nightmode"));
		assertTrue(activity.isFinishing());
		Intent restart = nextStarted();
		assertEquals(WebActivity.class.getName(), restart.getComponent().getClassName());
		// Starting the restart intent must load the same URL again, so the intent has to carry it.
		start(restart);
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
		// Night mode is expected to show as this toolbar color, a WebView alpha of 0.7 and an
		// orange icon.
		assertEquals(0xFF212121, ((ColorDrawable) activity.findViewById(R.id._toolbar).getBackground()).getColor());
		assertEquals(0.7f, web.getAlpha(), 0.001f);
		assertEquals(R.drawable.night_orange, icon(R.id.imageview_night));
		click(R.id.imageview_night);
		// Turning night mode off removes the key instead of storing a different value, and
		// restarts again.
		assertNull(pref("webdata2", "nightmode"));
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void translateLoadsTheTranslationOfTheCurrentUrl() {
		started(URL);
		click(R.id.imageview_translate);
		// The current URL is sent to Google's translation endpoint with English as the target
		// language.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://translate.googleusercontent.com/translate_c?"));
		Uri translated = Uri.parse(shadowOf(web).getLastLoadedUrl());
		assertEquals("en", translated.getQueryParameter("tl"));
		assertEquals(URL, translated.getQueryParameter("u"));
		// A query and a fragment test encoding: "&lang=de" and "#top" must stay inside the u
		// parameter rather than split off as their own parameter or as the fragment of the
		// translation URL.
		String query = "http://example.org/search?q=a+b&lang=de#top";
		web.loadUrl(query);
		click(R.id.imageview_translate);
		translated = Uri.parse(shadowOf(web).getLastLoadedUrl());
		assertEquals(query, translated.getQueryParameter("u"));
		assertEquals("en", translated.getQueryParameter("tl"));
	}
	
	@Test
	public void speedModeSavesAppliesAndIsRestored() {
		started(URL);
		click(R.id.imageview_speedmode);
		// Speed mode is saved in the "webdata" file and switches on cache-first loading and DOM
		// storage.
		assertEquals("on", pref("webdata", "speed"));
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.getSettings().getCacheMode());
		assertTrue(web.getSettings().getDomStorageEnabled());
		assertEquals(R.drawable.light_orange, icon(R.id.imageview_speedmode));
		
		// A second activity reads the saved setting at start and applies it, including the
		// single-column layout.
		started(URL);
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.getSettings().getCacheMode());
		assertEquals(WebSettings.LayoutAlgorithm.SINGLE_COLUMN, web.getSettings().getLayoutAlgorithm());
		assertEquals(R.drawable.light_orange, icon(R.id.imageview_speedmode));
		click(R.id.imageview_speedmode);
		assertNull(pref("webdata", "speed"));
		// Turning it off removes the key, disables the cache and DOM storage, and turns the icon
		// grey.
		assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
		assertFalse(web.getSettings().getDomStorageEnabled());
		assertEquals(R.drawable.light_grey, icon(R.id.imageview_speedmode));
	}
	
	@Test
	public void checkboxesSaveApplyAndAreRestored() {
		started(URL);
		// Each box maps to its own preference file and key: java/script, cookie/cookie,
		// enzoom/zoomi and svp/sv.
		int[] boxes = {R.id.checkbox_javascript, R.id.checkbox_cookies, R.id.checkbox_enzoom, R.id.checkbox_savepass};
		for (int box : boxes) {
			click(box);
		}
		assertEquals("on", pref("java", "script"));
		assertEquals("on", pref("cookie", "cookie"));
		assertEquals("on", pref("enzoom", "zoomi"));
		assertEquals("on", pref("svp", "sv"));
		
		started(URL);
		for (int box : boxes) {
			assertTrue(((CheckBox) drawer(box)).isChecked());
		}
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertTrue(CookieManager.getInstance().acceptCookie());
		assertTrue(web.getSettings().getBuiltInZoomControls());
		// Built-in pinch zoom is on, but the on-screen zoom buttons stay hidden.
		assertFalse(web.getSettings().getDisplayZoomControls());
		assertTrue(web.getSettings().getSavePassword());
		
		for (int box : boxes) {
			// A second click on each box removes its key and turns the matching setting off in the
			// live WebView.
			click(box);
		}
		assertNull(pref("java", "script"));
		assertNull(pref("cookie", "cookie"));
		assertNull(pref("enzoom", "zoomi"));
		assertNull(pref("svp", "sv"));
		assertFalse(web.getSettings().getJavaScriptEnabled());
		assertFalse(CookieManager.getInstance().acceptCookie());
		assertFalse(web.getSettings().getBuiltInZoomControls());
		assertFalse(web.getSettings().getSavePassword());
	}
	
	@Test
	public void fullscreenAndFramelessToggle() {
		started(URL);
		click(R.id.imageview_fullscreen);
		// Fullscreen is a window flag, so the test masks it out of the window attributes' flags.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(R.drawable.full_o, icon(R.id.imageview_fullscreen));
		click(R.id.imageview_fullscreen);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(R.drawable.full, icon(R.id.imageview_fullscreen));
		
		click(R.id.imageview_frameless);
		// Frameless mode hides the toolbar entirely; a second click shows it again.
		assertEquals(View.GONE, activity.findViewById(R.id._toolbar).getVisibility());
		click(R.id.imageview_frameless);
		assertEquals(View.VISIBLE, activity.findViewById(R.id._toolbar).getVisibility());
	}
	
	@Test
	public void downloadsAreEnqueuedAndReported() {
		started(URL);
		String file = "http://example.org/files/report.pdf";
		// Arguments are URL, user agent, content disposition (null), MIME type and content length
		// of 10 bytes.
		shadowOf(web).getDownloadListener().onDownloadStart(file, "TestAgent", null, "application/pdf", 10);
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = shadowOf(dm).getRequest(0);
		// The title and file name come from the URL's last path segment, "report.pdf", and the
		// file is saved under the public Downloads folder.
		assertEquals("report.pdf", shadowOf(request).getTitle().toString());
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
		List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
		assertTrue(headers.contains(Pair.create("User-Agent", "TestAgent")));
		// A cookie header is expected first, with the download's own user agent passed on as a
		// header as well.
		assertEquals("cookie", headers.get(0).first);
		assertEquals("Downloading File....", ShadowToast.getTextOfLatestToast());
		
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// The broadcast reaches its receiver through the main looper, so the looper must be idled
		// before the toast is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Download Complete!", ShadowToast.getTextOfLatestToast());
		
		click(R.id.imageview_download);
		// The download button opens the system's list of downloads.
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, nextStarted().getAction());
	}
	
	@Test
	public void exitHomeAndRate() {
		started(URL);
		click(R.id.imageview_home);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(R.id.imageview_rate);
		Intent rate = nextStarted();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.calvaro.asceticbrowser", rate.getDataString());
		
		// Seeds the "sp" file so that the exit click can be checked for clearing it.
		activity.getSharedPreferences("sp", Activity.MODE_PRIVATE).edit().putString("sp", "x").commit();
		click(R.id.imageview_exit);
		assertTrue(activity.isFinishing());
		// Exit both finishes the activity and removes the "sp" entry.
		assertNull(pref("sp", "sp"));
	}
	
	@Test
	public void adsShowOnDrawerActionsAndAfterAPageLoad() throws InterruptedException {
		started(URL);
		// Clears logs from the page load so that only this action's ad events are counted.
		ShadowLog.clear();
		click(R.id.imageview_translate);
		// The expected order matches show() reporting opened then closed, followed by a new
		// onAdLoaded.
		assertEquals(Arrays.asList("onAdOpened", "onAdClosed", "onAdLoaded"), adLogs());
		ShadowLog.clear();
		// 5300 ms covers the 5 s ad task started by the page load, with a 300 ms margin.
		waitForTimer(5300);
		assertEquals(Arrays.asList("onAdOpened", "onAdClosed", "onAdLoaded"), adLogs());
	}
	
	/**
	 * Collects the messages logged under the "Ads" tag, in logging order.
	 */
	private static List<String> adLogs() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
			messages.add(item.msg);
		}
		return messages;
	}
	
	@Test
	public void helpers() {
		started(URL);
		for (int i = 0; i < 50; i++) {
			// Both bounds are inclusive, so 50 draws from 0 to 1 may only give 0 or 1.
			int r = activity.getRandom(0, 1);
			assertTrue(r == 0 || r == 1);
		}
		// Equal bounds leave a single possible value.
		assertEquals(7, activity.getRandom(7, 7));
		float density = activity.getResources().getDisplayMetrics().density;
		// getDip multiplies by the display density, e.g. 16 dp is 32 px at density 2.
		assertEquals(16 * density, activity.getDip(16), 0.001f);
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, activity.getDisplayWidthPixels());
		assertEquals(activity.getResources().getDisplayMetrics().heightPixels, activity.getDisplayHeightPixels());
		
		View toolbar = activity.findViewById(R.id._toolbar);
		View below = activity.findViewById(R.id.linear1);
		// setup() has laid out the views, so on-screen positions are real: linear1 must begin
		// exactly one toolbar height below the toolbar's top.
		assertEquals(toolbar.getHeight(), activity.getLocationY(below) - activity.getLocationY(toolbar));
		assertEquals(activity.getLocationX(toolbar), activity.getLocationX(below));
		View left = drawer(R.id.linear3);
		// In the drawer, linear4 must sit directly right of linear3, one linear3 width further
		// along.
		assertEquals(left.getWidth(), activity.getLocationX(drawer(R.id.linear4)) - activity.getLocationX(left));
		
		ListView list = new ListView(activity);
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c", "d")));
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setItemChecked(1, true);
		list.setItemChecked(3, true);
		list.setItemChecked(1, false);
		// Positions 1 and 3 are checked and then 1 is unchecked, so only position 3 stays,
		// returned as the double 3.0.
		assertEquals(Arrays.asList(3.0), activity.getCheckedItemPositionsToArray(list));
	}
}
