/*
 * The host's part, not the app's: Robolectric's own shadow of android.widget.ZoomButtonsController
 * skips the constructor, so the controller has no zoom controls and ViewImage's first call on it
 * throws. This empty shadow takes its place, so the framework's own controller runs whole.
 * robolectric.properties lists it.
 */
package host;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons {
}
