/*
 * Checks MoonbotTools call by call under Robolectric: the news feed dialog and opening it early,
 * public and private saves, the storage check, toasts, chooser shares, the custom share picker,
 * internet video and the button dialogs. setUp() builds a fresh activity, makes it
 * UnityPlayer.currentActivity and clears MoonbotTools.instance, so each test gets a new tools
 * object. What the game received is read back through heard(), from entries logged under the Unity
 * tag. chosen() unwraps the system chooser. heard() and addImageTarget() are package level so
 * MoonbotExample and TextureVideoHelperTest can reuse them.
 */
package com.velviro.moonbotutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoonbotToolsTest
{
	/**
	 * Four arbitrary bytes; the save tests compare the written file with them byte for byte.
	 */
	private static final byte[] IMAGE = { 1, 2, 3, 4 };

	private Activity activity;
	private MoonbotTools tools;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// Clearing the singleton makes instance() build a new one, so no state from an earlier
		// test carries over.
		MoonbotTools.instance = null;
		tools = MoonbotTools.instance();
	}

	/** What the game received, as "object.method(message)". */
	static List<String> heard()
	{
		// Every message logged so far in this test, in order; empty when the game heard nothing.
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			messages.add(item.msg);
		}
		return messages;
	}

	private int id(String name)
	{
		// Layout ids are looked up by name in the running package.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	private Intent chosen()
	{
		// Consumes the next started activity and fails unless it is a chooser, then returns the
		// intent the chooser offers.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void newsFeedShowsUrlKeepsFeedLinksAndReportsClose()
	{
		tools.createNewsFeed("https://newsfeed.example/feed", "Feed", "OnFeed");
		tools.openNewsFeed();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// 90% of each display dimension, truncated by the int cast; for example a 480 pixel wide
		// display gives 432.
		assertEquals((int) (dm.widthPixels * 0.9), dialog.getWindow().getAttributes().width);
		assertEquals((int) (dm.heightPixels * 0.9), dialog.getWindow().getAttributes().height);
		WebView web = dialog.findViewById(id("nf_webview"));
		assertEquals("https://newsfeed.example/feed", shadowOf(web).getLastLoadedUrl());

		// true means the WebView handled the link itself: it loads it in place and starts no
		// activity.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://newsfeed.example/new/42"));
		assertEquals("https://newsfeed.example/new/42", shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A link elsewhere goes out as ACTION_VIEW with that URI and leaves the WebView on its
		// last page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://store.example/game");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://store.example/game"), browser.getData());
		assertEquals("https://newsfeed.example/new/42", shadowOf(web).getLastLoadedUrl());

		// Nothing reaches the game until close is tapped.
		assertTrue(heard().isEmpty());
		dialog.findViewById(id("nf_close")).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(List.of("Feed.OnFeed(close)"), heard());
	}

	@Test
	public void openNewsFeedBeforeCreateShowsNothing()
	{
		tools.openNewsFeed();
		// No dialog of any kind appears before createNewsFeed.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("Must create news feed before opening.", ShadowLog.getLogsForTag("openNewsFeed").get(0).msg);
	}

	@Test
	public void publicSaveWritesPicturesFileAndAsksForScan() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tools.SaveImageToDevicePublic(IMAGE, "Moonbot", ".png");

		// The file lands in a folder of that name under the public Pictures directory, and it must
		// be the only file there.
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Moonbot").listFiles();
		assertEquals(1, saved.length);
		// Name pattern: the folder name, underscore, 8 digits, underscore, 6 digits, then the
		// extension.
		assertTrue(saved[0].getName(), saved[0].getName().matches("Moonbot_\\d{8}_\\d{6}\\.png"));
		assertArrayEquals(IMAGE, Files.readAllBytes(saved[0].toPath()));
		List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
		// The scan request is the last broadcast and carries the saved file's Uri as its data.
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
		assertEquals(Uri.fromFile(saved[0]), scan.getData());
		assertEquals("Image saved to device", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void privateSaveKeepsOnlyTheNewestFile() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(activity.getExternalFilesDir(null), "Moonbot");
		dir.mkdirs();
		// A stale file placed first must be gone after the save.
		Files.write(new File(dir, "old.png").toPath(), new byte[] { 9 });

		File saved = tools.SaveImageToDevicePrivate(IMAGE, "Moonbot", ".png");

		assertEquals(dir, saved.getParentFile());
		// Exactly the returned file remains in the folder.
		assertArrayEquals(new File[] { saved }, dir.listFiles());
		assertArrayEquals(IMAGE, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void savesAndSharesWithoutStorageStopAtTheToast()
	{
		// With storage unmounted, each save and share stops before any file, chooser or picker;
		// the private save returns null and all four leave the same toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		tools.SaveImageToDevicePublic(IMAGE, "Moonbot", ".png");
		assertNull(tools.SaveImageToDevicePrivate(IMAGE, "Moonbot", ".png"));
		tools.ShareImage(IMAGE, "Moonbot", ".png", "My score", "Share via");
		tools.ShareImageFlurry(IMAGE, "Moonbot", ".png", "My score", "Share with");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("External Storage Not Mounted.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storageIsWritableOnlyWhenMounted()
	{
		// Read-only storage counts as not writable and shows the toast; only MEDIA_MOUNTED passes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(tools.isExternalStorageWritable());
		assertEquals("External Storage Not Mounted.", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(tools.isExternalStorageWritable());
	}

	@Test
	public void toastsShowTheirText()
	{
		MoonbotTools.ShowToastLong("Long one");
		assertEquals("Long one", ShadowToast.getTextOfLatestToast());
		// ShowToastLong and ShowToastShort differ only in duration.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		MoonbotTools.ShowToastShort("Short one");
		assertEquals("Short one", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void shareTextAndShareImageOpenTheChooser()
	{
		// shareText needs no storage, so it runs before storage is mounted.
		tools.shareText("Subject", "Play with me", "Share via");
		Intent text = chosen();
		assertEquals(Intent.ACTION_SEND, text.getAction());
		assertEquals("text/plain", text.getType());
		assertEquals("Subject", text.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Play with me", text.getStringExtra(Intent.EXTRA_TEXT));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tools.ShareImage(IMAGE, "Moonbot", ".png", "My score", "Share via");
		Intent image = chosen();
		// The image share first saves into the private folder; that single file is what
		// EXTRA_STREAM points to.
		File saved = new File(activity.getExternalFilesDir(null), "Moonbot").listFiles()[0];
		assertEquals(Intent.ACTION_SEND, image.getAction());
		assertEquals("image/*", image.getType());
		assertEquals(Uri.fromFile(saved), image.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("My score", image.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Tells the package manager of an app that takes a shared image. */
	static void addImageTarget(PackageManager pm, String packageName, String label)
	{
		// The ResolveInfo carries the package, an activity named package plus .Share and the
		// label, which the picker shows and launches.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Share";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		info.activityInfo.applicationInfo.nonLocalizedLabel = label;
		shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), info);
	}

	@Test
	public void flurryPickerListsImageTargetsAndSendsToThePickedOne()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		addImageTarget(activity.getPackageManager(), "com.chat", "Chat");
		addImageTarget(activity.getPackageManager(), "com.mail", "Mail");

		tools.ShareImageFlurry(IMAGE, "Moonbot", ".png", "My score", "Share with");
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The list rows are laid out only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = picker.getListView();
		// One row per registered target, in registration order, each with label and icon.
		assertEquals(2, rows.getChildCount());
		assertEquals("Chat", ((TextView) rows.getChildAt(0).findViewById(id("basicLV_text"))).getText().toString());
		assertEquals("Mail", ((TextView) rows.getChildAt(1).findViewById(id("basicLV_text"))).getText().toString());
		assertNotNull(((ImageView) rows.getChildAt(1).findViewById(id("basicLV_logo"))).getDrawable());

		// Picking row 1 reports its label to ScreenShotPreview.AndroidShareActivity and sends the
		// image straight to that app's activity.
		shadowOf(picker).clickOnItem(1);
		assertEquals(List.of("ScreenShotPreview.AndroidShareActivity(Mail)"), heard());
		Intent sent = shadowOf(activity).getNextStartedActivity();
		File saved = new File(activity.getExternalFilesDir(null), "Moonbot").listFiles()[0];
		assertEquals(new ComponentName("com.mail", "com.mail.Share"), sent.getComponent());
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(Uri.fromFile(saved), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("My score", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void internetVideoPlaysTheUrlFullScreen()
	{
		tools.PlayInternetVideo("https://video.example/trailer.mp4");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());

		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();
		VideoView video = player.findViewById(id("videoView"));
		assertEquals("https://video.example/trailer.mp4", shadowOf(video).getVideoURIString());
		// The player activity starts playback itself on create.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	private void click(int button)
	{
		// Only the newest alert dialog is clicked; idle() runs the work the click posts before
		// heard() is checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialogButtonsSendTheirOwnWords()
	{
		tools.ShowDialogOneButton("Title", "Message", "OK");
		// The one button is the negative one; like No below, it sends nothing, which the next
		// assert checks.
		click(DialogInterface.BUTTON_NEGATIVE);
		tools.ShowDialogTwoButtons("Rate", "OnRate", "Title", "Message", "No", "Yes");
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(heard().isEmpty());
		tools.ShowDialogTwoButtons("Rate", "OnRate", "Title", "Message", "No", "Yes");
		// Yes sends true to the method passed in.
		click(DialogInterface.BUTTON_POSITIVE);

		// A fresh dialog for each button; each sends a fixed word, yes, notnow or never, to its
		// own method, whatever the button's caption says, as Later shows.
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE })
		{
			tools.ShowDialogThreeButtons("Rate", "OnYes", "OnLater", "OnNever", "Title", "Message", "Yes", "Later", "Never");
			click(button);
		}
		assertEquals(List.of("Rate.OnRate(true)", "Rate.OnYes(yes)", "Rate.OnLater(notnow)", "Rate.OnNever(never)"), heard());
	}
}
