/*
 * Plays a video into an OpenGL texture on Unity's behalf, with Unity polling the state as an
 * integer through GetState. The calls SetTextureSurface, SetVideoSize, SetVideoFile and
 * SetGameObjData must come before LoadVideo. LoadVideo builds the renderer and a MediaPlayer that
 * prepares asynchronously; onPrepared moves the state to READY_FOR_PLAY, PlayVideo starts
 * playback, and Unity calls UpdateVideoFrame each frame to draw. Completion, errors, pause and
 * skip all release the player through DeInit, and a pause keeps its position for the next load.
 */
package com.velviro.moonbotutils;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class TextureVideoHelper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener
{	
	/**
	 * GetState exposes these values as 0 to 5 for the Unity side to compare against.
	 */
	public enum PLAYER_STATE
	{
		NOT_READY(0),
		READY_FOR_LOAD(1),
		READY_FOR_PLAY(2),
		PLAYING(3),
		COMPLETE(4),
		ERROR(5);
		
		private int state = 0;
		
		PLAYER_STATE(int val)
		{
			this.state = val;
		}
		
		public int getState()
		{
			return this.state;
		}
	}

	private TextureVideoOpenGL renderer;
	private MediaPlayer mediaPlayer;
	private SurfaceTexture surface;
	private Surface playerSurface;

	private int textureID;
	private int videoWidth;
	private int videoHeight;
	/**
	 * Milliseconds saved by OnPause and restored in the next onPrepared; completion resets it to
	 * 0.
	 */
	private int lastPosition = 0;
	
	private String fileName;
	private String unityObj;
	private String unityMethod;
	
	private PLAYER_STATE currentState = PLAYER_STATE.NOT_READY;
	
	public void SetTextureSurface(int textureID)
	{
		//Set the texture for the video
		this.textureID = textureID;
		// Must come before LoadVideo, since the renderer is built from this SurfaceTexture and
		// texture id.
		this.surface = new SurfaceTexture(this.textureID);
	}
	
	public void SetVideoSize(int width, int height)
	{
		this.videoWidth = width;
		this.videoHeight = height;
	}
	
	public void SetVideoFile(String filename)
	{
		//Store the filename
		this.fileName = filename;
	}
	
	public void SetGameObjData(String obj, String method)
    {
		this.unityObj = obj;
		this.unityMethod = method;    
	}
	
	public void LoadVideo()
	{
		//Init video renderer
		this.renderer = new TextureVideoOpenGL(this.surface, this.textureID, this.videoWidth, this.videoHeight);
		// The player's output Surface wraps the SurfaceTexture that the renderer returns.
		this.playerSurface = new Surface(renderer.getVideoTexture());
		
		//Look for the file in the assets first
		AssetFileDescriptor afd = null;
		
		try {
			// Any IOException here, such as an asset that is missing, leaves afd null, and the
			// name is then treated as a path or URL.
			afd = UnityPlayer.currentActivity.getAssets().openFd(fileName);
		}
		catch (IOException e)
		{
			
		}
		
		//Init the Media Player
		try
		{
			mediaPlayer = new MediaPlayer();
			if(afd != null)
			{
				// The offset and length select the asset inside the packaged file; the descriptor
				// may be closed once setDataSource returns.
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else
			{
				mediaPlayer.setDataSource(fileName);
			}
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setSurface(this.playerSurface);
			// Returns at once; the state is unchanged until onPrepared or onError fires.
			mediaPlayer.prepareAsync();
		}
		catch (Exception e)
		{
			Log.d("VideoPlayerHelper", "Could not create Media Player");
			this.currentState = PLAYER_STATE.ERROR;
			// Any failure while setting up the player is reported to Unity as "error".
			UnityPlayer.UnitySendMessage(this.unityObj, this.unityMethod, "error");
		}
	}
	
	public void PlayVideo()
	{
		if(this.currentState == PLAYER_STATE.COMPLETE)
		{
			SeekTo(0);
		}
		
		// Calls in any other state are ignored, so a PlayVideo issued before onPrepared does
		// nothing and must be repeated.
		if(this.currentState == PLAYER_STATE.READY_FOR_PLAY)
		{
			mediaPlayer.start();
			this.currentState = PLAYER_STATE.PLAYING;
		}
	}
	
	public void UpdateVideoFrame()
	{
		// The renderer is null before LoadVideo and after DeInit, so calls then do nothing.
		if(this.renderer != null)
			this.renderer.draw();
	}
	
	public void SeekTo(int position)
	{
		if(this.currentState != PLAYER_STATE.NOT_READY && this.currentState != PLAYER_STATE.ERROR)
		{
			try
			{
				// Position is in milliseconds; exceptions are logged and otherwise ignored.
				mediaPlayer.seekTo(position);
			}
			catch (Exception e)
			{
				Log.e("TextureVideoHelper", "Could not seek to position");
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		this.currentState = PLAYER_STATE.COMPLETE;
		this.lastPosition = 0;
		UnityPlayer.UnitySendMessage(this.unityObj, this.unityMethod, "complete");
		// DeInit leaves the state NOT_READY, so replaying needs another LoadVideo.
		DeInit();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		this.currentState = PLAYER_STATE.ERROR;
		UnityPlayer.UnitySendMessage(this.unityObj, this.unityMethod, "error");
		// Returning false makes MediaPlayer also call onCompletion, so Unity then receives
		// "complete" and the player is released.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// On a first load the state is still NOT_READY, so the seek is skipped; after OnResume it
		// is READY_FOR_LOAD, so the saved position is restored.
		SeekTo(this.lastPosition);
		this.currentState = PLAYER_STATE.READY_FOR_PLAY;
	}
	
	public void OnPause()
	{
		// The position is read before DeInit releases the player; after the end or a skip it is gone.
		if(mediaPlayer != null)
			this.lastPosition = mediaPlayer.getCurrentPosition();
		DeInit();
	}
	
	public void OnResume()
	{
		// Only marks the state; the caller must still call LoadVideo to rebuild the player.
		this.currentState = PLAYER_STATE.READY_FOR_LOAD;
	}
	
	public void OnSkip()
	{
		// Releases the player without saving the position, unlike OnPause.
		DeInit();
	}

	private void DeInit()
	{
		// The state is reset before the null check, so repeated calls are harmless and still leave
		// NOT_READY.
		this.currentState = PLAYER_STATE.NOT_READY;
		if(mediaPlayer == null)
			return;
		mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
		this.playerSurface.release();
		this.renderer.deinitGLComponents();
		this.renderer = null;
	}
	
	public int GetState()
	{
		return this.currentState.getState();
	}
}
