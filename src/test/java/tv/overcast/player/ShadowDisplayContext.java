package tv.overcast.player;

import android.hardware.display.DisplayManager;
import android.view.Display;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric gives an activity a base context that is not tied to a display, where Android ties
 * it to the activity's display; this shadow answers Context.getDisplay() with the default display.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowDisplayContext {
    @Implementation
    protected Display getDisplay() {
        DisplayManager dm = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        return dm.getDisplay(Display.DEFAULT_DISPLAY);
    }
}
