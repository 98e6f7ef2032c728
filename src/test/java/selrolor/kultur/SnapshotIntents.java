package selrolor.kultur;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Android hands a started Intent to the system at once, so the caller may change its Intent object
 * afterwards (HorizontalExpandView puts the tile's target back). Robolectric keeps the object itself;
 * this shadow keeps a copy, as Android does.
 */
@Implements(Instrumentation.class)
public class SnapshotIntents extends ShadowInstrumentation {

	@Implementation
	@Override
	protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
			Intent intent, int requestCode, Bundle options) {
		return super.execStartActivity(who, contextThread, token, target, new Intent(intent), requestCode, options);
	}
}
