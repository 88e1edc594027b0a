/*
 * Runs the game's side of MoonbotTools and TextureVideoHelper inside one Robolectric test, in the
 * order a session could use them: news feed, storage and saves, toast and shares, the share
 * picker, internet video, the three button dialogs, then texture video. Each step prints through
 * show(), which also prints any new entries logged under the Unity tag. That is how the messages
 * the game receives appear next to the step that caused them. started() and startedUri() read the
 * next activity launched, unwrapping a system chooser, and tap() clicks a button of the newest
 * alert dialog and then lets the main looper run. System properties choose the feed, image, video,
 * clip, clip length and message.
 */
package com.velviro.moonbotutils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The start: plays the Unity game's part under Robolectric. It makes each of the game's calls,
 * taps where a player would, and prints what the game hears and what the player sees.
 * Inputs: -Dfeed, -Dimage, -Dvideo, -Dclip, -DclipMs, -Dmessage.
 */
@RunWith(RobolectricTestRunner.class)
public class MoonbotExample
{
	/**
	 * The activity that started(), the view lookups and the share targets use; run() also makes it
	 * UnityPlayer.currentActivity before the first tool call.
	 */
	private Activity game;
	/**
	 * Count of Unity log entries already printed; the log only grows during the run, so show()
	 * resumes from here and prints each message once.
	 */
	private int heardSoFar = 0;

	/**
	 * Prints the step, then each Unity entry logged since the last call. Example: with 2 entries
	 * printed and 3 logged, only the third is printed and heardSoFar ends at 3.
	 */
	private void show(String part, Object what)
	{
		System.out.println("[" + part + "] " + what);
		List<ShadowLog.LogItem> heard = ShadowLog.getLogsForTag("Unity");
		for (; heardSoFar < heard.size(); heardSoFar++)
		{
			System.out.println("[" + part + "] game hears " + heard.get(heardSoFar).msg);
		}
	}

	private static void idle(long millis)
	{
		// Moves the main looper's clock forward by millis and runs whatever falls due; idle(0)
		// runs only work already due. Posted dialog work and media playback advance only through
		// this.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The activity the game started last; for a system chooser, the intent offered in it. */
	private Intent started()
	{
		// Consumes the next started intent, so each call must follow exactly one launch by the
		// game.
		Intent intent = shadowOf(game).getNextStartedActivity();
		// A chooser carries the real intent in EXTRA_INTENT, so that inner intent is returned; any
		// other intent comes back unchanged.
		return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
	}

	private String startedUri()
	{
		Intent intent = started();
		Object stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream extra is appended on its own so the shared file shows in the printout next to
		// the intent.
		return intent.toUri(0) + (stream == null ? "" : " with file " + stream);
	}

	private void tap(int button)
	{
		// Acts only on the newest alert dialog, so each tap() must come right after the dialog
		// call it answers.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Lets work posted by the click run before the next step reads what the game heard.
		idle(0);
	}

	@Test
	public void run() throws Exception
	{
		// setup() takes the activity through create, start and resume, so dialogs and toasts can
		// be shown on it.
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before MoonbotTools.instance() so every tool call below runs against this activity.
		UnityPlayer.currentActivity = game;
		MoonbotTools tools = MoonbotTools.instance();
		String message = System.getProperty("message", "I found the moon bot!");
		// Read once from the -Dimage file and reused for every save and share; a missing file ends
		// the run here.
		byte[] image = Files.readAllBytes(new File(System.getProperty("image", "/usr/share/gitweb/static/git-logo.png")).toPath());

		// Called before createNewsFeed: no dialog appears and only a message under the
		// openNewsFeed tag is logged, which the next line prints.
		tools.openNewsFeed();
		show("news feed", "open before create: " + ShadowLog.getLogsForTag("openNewsFeed").get(0).msg);
		tools.createNewsFeed(System.getProperty("feed", "https://newsfeed.example/feed"), "NewsFeed", "OnNewsFeed");
		tools.openNewsFeed();
		// The feed dialog is the latest dialog; its views are found by resource name in the
		// running package.
		Dialog feed = ShadowDialog.getLatestDialog();
		WebView web = feed.findViewById(game.getResources().getIdentifier("nf_webview", "id", game.getPackageName()));
		// The tests expect the window to be 90% of the display width and height, and the WebView
		// to have loaded the feed URL.
		show("news feed", "dialog " + feed.getWindow().getAttributes().width + "x" + feed.getWindow().getAttributes().height + " shows " + shadowOf(web).getLastLoadedUrl());
		// This feed link is expected to load in the same WebView; the store link below instead
		// starts a browser intent that startedUri() prints.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://newsfeed.example/new/2");
		show("news feed", "feed link stays in the view: " + shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://store.example/moonbot");
		show("news feed", "other link goes to the browser: " + startedUri());
		// Closing dismisses the dialog and sends close to NewsFeed.OnNewsFeed, printed by the next
		// show().
		feed.findViewById(game.getResources().getIdentifier("nf_close", "id", game.getPackageName())).performClick();
		show("news feed", "close tapped, showing: " + feed.isShowing());

		// Runs before storage is set to mounted, so the check is false and shows the not-mounted
		// toast.
		show("storage", "writable while removed: " + tools.isExternalStorageWritable() + ", toast " + ShadowToast.getTextOfLatestToast());
		// Every save and share below needs mounted storage; without it they stop at that toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tools.SaveImageToDevicePublic(image, "MoonBot", ".png");
		List<Intent> broadcasts = shadowOf(game.getApplication()).getBroadcastIntents();
		// The last broadcast is the media scan request for the saved public file.
		show("public save", "broadcast " + broadcasts.get(broadcasts.size() - 1).toUri(0) + ", toast " + ShadowToast.getTextOfLatestToast());
		// Returns the new file, which is kept as the only file in the app's private MoonBot
		// folder.
		File saved = tools.SaveImageToDevicePrivate(image, "MoonBot", ".png");
		show("private save", saved + " (" + saved.length() + " bytes), writable: " + tools.isExternalStorageWritable());

		MoonbotTools.ShowToastLong(message);
		show("toast", ShadowToast.getTextOfLatestToast());
		// Both shares open a system chooser; startedUri() unwraps it to show the offered intent,
		// and the image share sends its saved private file as EXTRA_STREAM.
		tools.shareText("Moon Bot", message, "Share via");
		show("share text", "chooser offers " + startedUri());
		tools.ShareImage(image, "MoonBot", ".png", message, "Share via");
		show("share image", "chooser offers " + startedUri());

		// The device's apps that take a shared image.
		MoonbotToolsTest.addImageTarget(game.getPackageManager(), "com.example.chat", "Chat");
		MoonbotToolsTest.addImageTarget(game.getPackageManager(), "com.example.mail", "Mail");
		// With image targets registered, this share shows its own picker dialog rather than the
		// system chooser.
		tools.ShareImageFlurry(image, "MoonBot", ".png", message, "Share with");
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker's rows exist only after the looper runs, so the count is read after idle(0).
		idle(0);
		show("share picker", picker.getListView().getChildCount() + " rows; the player picks the second");
		// Picking row 1 reports the app's label to the game and starts that app's share activity
		// directly.
		shadowOf(picker).clickOnItem(1);
		show("share picker", "starts " + startedUri());

		tools.PlayInternetVideo(System.getProperty("video", "https://video.example/trailer.mp4"));
		// The launched intent is replayed into a real VideoPlayerActivity, which reads URLEXTRA
		// and starts its VideoView.
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, started()).setup().get();
		VideoView video = player.findViewById(game.getResources().getIdentifier("videoView", "id", game.getPackageName()));
		show("internet video", "VideoPlayerActivity plays " + shadowOf(video).getVideoURIString());

		tools.ShowDialogOneButton("Moon Bot", "Welcome back!", "OK");
		// The single button is the negative one; the tests expect it to send the game nothing.
		tap(DialogInterface.BUTTON_NEGATIVE);
		show("dialogs", "one button: OK tapped");
		tools.ShowDialogTwoButtons("Dialogs", "OnRate", "Rate us", "Enjoying the game?", "No", "Yes");
		// Yes is the positive button and sends true to Dialogs.OnRate.
		tap(DialogInterface.BUTTON_POSITIVE);
		show("dialogs", "two buttons: Yes tapped");
		tools.ShowDialogThreeButtons("Dialogs", "OnYes", "OnNotNow", "OnNever", "Rate us", "Enjoying the game?", "Yes", "Not now", "Never");
		// The neutral button is the middle one and sends notnow to Dialogs.OnNotNow.
		tap(DialogInterface.BUTTON_NEUTRAL);
		show("dialogs", "three buttons: Not now tapped");

		// The device's media file and its length.
		String clip = System.getProperty("clip", "/sdcard/moonbot/intro.mp4");
		int clipMs = Integer.getInteger("clipMs", 3000);
		// The shadow player gets the clip's length and no preparation delay, so the load prepares
		// as soon as the looper runs.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(clipMs, 0));
		TextureVideoHelper helper = new TextureVideoHelper();
		// Texture id, size, file and game object are all set before LoadVideo.
		helper.SetTextureSurface(1);
		helper.SetVideoSize(512, 256);
		helper.SetVideoFile(clip);
		helper.SetGameObjData("VideoTexture", "OnVideoEvent");
		helper.LoadVideo();
		// Lets preparation finish so PlayVideo finds the player ready.
		idle(0);
		helper.PlayVideo();
		helper.UpdateVideoFrame();
		show("texture video", "playing " + clip + ", state " + helper.GetState());
		// Plays half the clip before pausing: 1500 ms with the default 3000.
		idle(clipMs / 2);
		// The tests expect state 0 after the pause and 1 after the resume, with the paused
		// position kept for the next load.
		helper.OnPause();
		helper.OnResume();
		show("texture video", "paused and resumed, state " + helper.GetState());
		// A new load prepares a player that starts at the kept position.
		helper.LoadVideo();
		idle(0);
		helper.PlayVideo();
		show("texture video", "loaded again, state " + helper.GetState());
		// Resumed at the paused position, so the other half of the clip ends it.
		idle(clipMs - clipMs / 2);
		// At the end the tests expect state 0 and complete sent to VideoTexture.OnVideoEvent.
		show("texture video", "the rest played to the end, state " + helper.GetState());
	}
}
