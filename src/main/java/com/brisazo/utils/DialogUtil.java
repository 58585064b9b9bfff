/*
 * Static helpers that show long toasts, indeterminate or percentage progress dialogs, and a
 * network-error alert. The progress builders return the shown dialog, or null when no activity is
 * given. Callers hand that result to dismissDialog, which accepts the null.
 */
package com.brisazo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.brisazo.elrocam.R;
import com.whiftec.util.NetworkCheck;

public class DialogUtil {

	public static void showToast(Context context, String message){
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The int is taken as a string resource id, not as text.
	 */
	public static void showToast(Context context, int id){
		Toast.makeText(context, id, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows an indeterminate progress dialog with the given message.
	 */
	public static ProgressDialog showDialog(Activity activity, String message)
	{
		if(activity!=null)
		{
			ProgressDialog dialog = new ProgressDialog(activity);
			dialog.setMessage(message);
			dialog.show();
			return dialog;
		}
		else
		{
			return null;
		}
	}
	/**
	 * Shows a horizontal progress dialog with a maximum of 100.
	 */
	public static ProgressDialog showProgress(Activity activity,String message)
	{
		if(activity!=null)
		{
			ProgressDialog dialog = new ProgressDialog(activity);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage(message);
			// A maximum of 100 lets callers pass a percentage to setProgress.
			dialog.setMax(100);
			dialog.show();

			return dialog;
		}
		else
		{
			return null;
		}
	}

	public static void dismissDialog(ProgressDialog dlg)
	{
		if(dlg!=null)
		{
			dlg.dismiss();
		}
	}
	
	public static void checkNetwork(Activity activity) {
		if(!NetworkCheck.isNetworkAvailable(activity)) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	        builder.setMessage(R.string.warning_networkerror);
	        // The listener does nothing, but pressing the button still closes the dialog, since
	        // alert buttons dismiss it by default.
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        });
	        AlertDialog alert = builder.show();
	        // The message view only exists once the dialog has been shown, so builder.show() must
	        // come before this lookup and the centering.
	        TextView messageText = alert.findViewById(android.R.id.message);
	        messageText.setGravity(Gravity.CENTER);
	        alert.show();
		}
	}
}
