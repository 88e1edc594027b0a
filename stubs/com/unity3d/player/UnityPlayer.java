package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's own UnityPlayer, which no registry serves. The game supplies
 * the real class; this one lets the library build and run under Robolectric. It holds the
 * game's activity and logs each message sent to the game under the tag "Unity", as
 * "object.method(message)", so the example and the tests can read what the game would get.
 */
public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String obj, String method, String message)
	{
		Log.i("Unity", obj + "." + method + "(" + message + ")");
	}
}
