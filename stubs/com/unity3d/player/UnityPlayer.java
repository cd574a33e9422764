package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine, which brings the real class at run time. It only logs what the
 * game would receive; it is left out of the plug-in's jar.
 */
public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String methodName,
			String message) {
		// Unity would call methodName on the named object; this stub only logs.
		Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
	}
}
