package com.brisazo.elrocam;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service MainActivity starts or stops by the "push" setting; it keeps the process
 * around after the screens are gone. Nothing binds to it.
 */
public class JCameraService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
