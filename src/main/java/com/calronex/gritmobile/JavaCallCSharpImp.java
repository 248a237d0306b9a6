/*
 * Forwards the three JavaCallCSharp commands to one statically registered delegate and logs each
 * at INFO first; with no delegate set, every call is a no-op.
 */
package com.calronex.gritmobile;

import android.util.Log;

import com.calronex.gritmobile.log.GritLog;

public class JavaCallCSharpImp implements JavaCallCSharp {
	private static JavaCallCSharp javaCallCSharp;
	/**
	 * Replaces the delegate shared by all instances; null disables forwarding.
	 */
	public static void SetListener(JavaCallCSharp command)
	{
		javaCallCSharp = command;
	}

	@Override
	public void EnableAR(boolean status) {
		if (javaCallCSharp != null) {
			GritLog.log(Log.INFO, "EnableAR sucess");
			javaCallCSharp.EnableAR(status);
		}
	}

	@Override
	public void InitModelInformation(String modelInformation) {
		if (javaCallCSharp != null) {
			GritLog.log(Log.INFO, "InitModelInformation sucess");
			javaCallCSharp.InitModelInformation(modelInformation);
		}
	}

	@Override
	public void ResetScene() {
		if (javaCallCSharp != null) {
			GritLog.log(Log.INFO, "ResetScene sucess");
			javaCallCSharp.ResetScene();
		}
	}

}
