/*
 * Checks TextureVideoHelper against Robolectric's shadow MediaPlayer: playing to the end, errors,
 * reloading after pause and resume, and assets. setUp() registers a create listener so every
 * MediaPlayer the helper makes is kept in players, then sets texture 7, size 256x128 and the game
 * object. Playback moves only as idle() advances the main looper. The states read by GetState()
 * are checked against what each test drives.
 */
package com.velviro.moonbotutils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextureVideoHelperTest
{
	private static final String PATH = "/sdcard/intro.mp4";

	private Activity activity;
	private TextureVideoHelper helper;
	/**
	 * Every player created, in order, so a test can inspect the latest one's state or position.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		helper = new TextureVideoHelper();
		helper.SetTextureSurface(7);
		helper.SetVideoSize(256, 128);
		helper.SetGameObjData("Video", "OnVideo");
	}

	private static void idle(int millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsToTheEndAndReleasesThePlayer()
	{
		// A 1000 ms clip whose preparation takes 100 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(1000, 100));
		helper.SetVideoFile(PATH);
		helper.LoadVideo();
		helper.PlayVideo();
		// Before preparation ends, PlayVideo leaves the state at 0.
		assertEquals(0, helper.GetState());
		idle(100);
		// Prepared gives 2; PlayVideo then starts playback and gives 3.
		assertEquals(2, helper.GetState());
		helper.PlayVideo();
		assertEquals(3, helper.GetState());
		helper.UpdateVideoFrame();

		idle(1000);
		// Reaching the end sends complete, resets to 0 and releases the player to END.
		assertEquals(List.of("Video.OnVideo(complete)"), MoonbotToolsTest.heard());
		assertEquals(0, helper.GetState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		// The game keeps calling in after the end.
		helper.UpdateVideoFrame();
		helper.OnPause();
		helper.OnSkip();
		assertEquals(0, helper.GetState());
	}

	@Test
	public void failingFileSendsError()
	{
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
		// An error 300 ms into playback sends error and then complete, ending in state 0.
		info.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), info);
		helper.SetVideoFile(PATH);
		helper.LoadVideo();
		idle(0);
		helper.PlayVideo();
		idle(300);
		assertEquals(List.of("Video.OnVideo(error)", "Video.OnVideo(complete)"), MoonbotToolsTest.heard());
		assertEquals(0, helper.GetState());

		// A source that throws when set sends error right away and leaves state 5.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.mp4"), new IOException("missing"));
		helper.SetVideoFile("/sdcard/missing.mp4");
		helper.LoadVideo();
		assertEquals("Video.OnVideo(error)", MoonbotToolsTest.heard().get(2));
		assertEquals(5, helper.GetState());
	}

	@Test
	public void loadAfterPauseAndResumeStartsAtThePausedPosition()
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(1000, 0));
		helper.SetVideoFile(PATH);
		helper.LoadVideo();
		idle(0);
		helper.PlayVideo();
		idle(400);
		helper.OnPause();
		assertEquals(0, helper.GetState());
		helper.OnResume();
		assertEquals(1, helper.GetState());

		helper.LoadVideo();
		idle(0);
		assertEquals(2, helper.GetState());
		// The new player starts at 400 ms, where pause was called.
		assertEquals(400, players.get(players.size() - 1).getCurrentPosition());
	}

	@Test
	public void assetIsPlayedBeforeThePath() throws Exception
	{
		// Each openFd gives a new descriptor: the packaged asset is known by its offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor asset = activity.getAssets().openFd("clip.mp4");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		helper.SetVideoFile("clip.mp4");
		helper.LoadVideo();
		idle(0);
		// The name matched the packaged asset, so the asset prepared and reached state 2.
		assertEquals(2, helper.GetState());
	}
}
