package com.talnora.android.followme;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the host: Robolectric builds a ZoomButtonsController without its zoom controls, so the
 * calls that osmdroid's MapView makes on it (LocalPlaceDetail's map) fail there. This shadow keeps
 * the controller's state itself; robolectric.properties installs it for every test.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {
	private boolean visible;
	private boolean zoomInEnabled = true;
	private boolean zoomOutEnabled = true;

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
		zoomInEnabled = enabled;
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
		zoomOutEnabled = enabled;
	}

	@Implementation
	protected void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Implementation
	protected boolean isVisible() {
		return visible;
	}

	public boolean isZoomInEnabled() {
		return zoomInEnabled;
	}

	public boolean isZoomOutEnabled() {
		return zoomOutEnabled;
	}
}
