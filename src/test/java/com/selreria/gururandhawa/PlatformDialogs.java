package com.selreria.gururandhawa;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's managed dialogs as the platform keeps them: Robolectric's own show them without
 * onPrepareDialog after the first time, do not dismiss them on removeDialog, and do not restore
 * them after recreation. This shadow hands those calls to the platform's code.
 */
@Implements(Activity.class)
public class PlatformDialogs extends ShadowActivity {
	@RealObject
	private Activity activity;

	@ForType(Activity.class)
	interface Platform {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	@Implementation
	@Override
	protected void showDialog(int id) {
		reflector(Platform.class, activity).showDialog(id, null);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Platform.class, activity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(Platform.class, activity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(Platform.class, activity).removeDialog(id);
	}
}
