package com.velviro.moonbotutils;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Full screen player for MoonbotTools.PlayInternetVideo. Plays the URL of the "URLEXTRA" extra.
 */
public class VideoPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Looked up by name in the running package, as MoonbotTools does.
		setContentView(getResources().getIdentifier("videoplayer", "layout", getPackageName()));
		VideoView videoView = findViewById(getResources().getIdentifier("videoView", "id", getPackageName()));
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("URLEXTRA")));
		videoView.start();
	}
}
