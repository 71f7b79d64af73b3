package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Static entry points through which the rest of the application draws
 * the off-screen map buffer and controls the MapView.
 */
public abstract class MapController {
	

    /**
     * Draws the map buffer centred on the screen, moved down by yOffset, then darkens it row by
     * row when flag 1303 is off and 1389 is on.
     */
    public static final void drawShade(GraphicsContext gc, int yOffset) {
    	// draw the off-screen map buffer onto the screen
    	try {
			int screenWidth = AppState.getInt(1304);
			int screenHeight = AppState.getInt(1305);
			Graphics g = gc.graphics;
			int cx = screenWidth >> 1;
			g.drawImage(getView().buffer, cx, yOffset + (screenHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);

			// draw a shade if needed
			if (!AppState.getBool(1303) && AppState.getBool(1389)) {
				// One row of translucent black is reused for every screen row. An alpha byte of
				// 0x3c is 60/255, so about 24% opacity, blended because drawRGB is called with
				// processAlpha true.
				int[] rgb = new int[screenWidth];
				for (int i = screenWidth - 1; i >= 0; i--)
					rgb[i] = 0x3c000000;

				int j = screenHeight - 1;
				while (j >= 0) {
					g.drawRGB(rgb, 0, screenWidth, 0, yOffset + j, screenWidth, 1, true);
					j--;
				}
			}

    	} catch(Throwable ignored) {
    		// drawing errors are ignored
    	}
        // This runs even when drawing threw. refresh() sets this flag after each redraw, and
        // tick() pans only while it is clear, so panning waits for each redrawn frame to be shown.
        AppState.setInt(1403, 0/*false*/);
    }

    public static final void tick() {
    	MapView view = getView();
		long now = System.currentTimeMillis();

		// allow at most one pan step every 45 ms
		if (now - AppState.getLong(1410) > 45) {
			AppState.setLong(1410, now);
		}

		// hide the crosshair half a second after the last pan step
		if (now - AppState.getLong(1416) > 500)
			view.setCrosshair(false);

		// A stored center in 1412/1414 takes priority over panning. Clearing 1405 makes it apply
		// only once.
		if (AppState.getBool(1404) && AppState.getBool(1405)) {

			view.setCenter(AppState.getLong(1412), AppState.getLong(1414));

			// commit
			AppState.setInt(1405, 0/*false*/);

		} else {

			int direction;

			// pan one step once the last redraw has been shown
			if ((direction = AppState.getInt(1422)) >= 0 && AppState.getLong(1410) == now && !AppState.getBool(1403)) {
				AppState.setLong(1412, view.centerLon);
				AppState.setLong(1414, view.centerLat);

				// calculate the distance to pan based on the current zoom level
				int zoomLevel = view.tracking ? (view.tracking ? view.tileZoom : 18) : view.zoom;
				long scale = MenuEntry.equatorMetres(zoomLevel) / MenuEntry.equatorPixels(zoomLevel);

				// The scale is an integer quotient taken before multiplying by 9. Directions 0 and
				// 1 change the longitude, 2 and 3 the latitude, and any other value leaves the
				// center unchanged.
				long unitsToTravel = scale * 9L;
				switch (direction) {
					case 0:
						AppState.setLong(1412, AppState.getLong(1412) + unitsToTravel);
						break;
					case 1:
						AppState.setLong(1412, AppState.getLong(1412) - unitsToTravel);
						break;
					case 2:
						AppState.setLong(1414, AppState.getLong(1414) + unitsToTravel);
						break;
					case 3:
						AppState.setLong(1414, AppState.getLong(1414) - unitsToTravel);
						break;
				}

				// go
				view.setCenter(AppState.getLong(1412), AppState.getLong(1414));
				// Stamp read above to hide the crosshair 500 ms after the last step.
				AppState.setLong(1416, now);
				view.setCrosshair(true);
			}
		}

		// Redraws only on step ticks, so at most about once every 45 ms.
		if (AppState.getLong(1410) == now) {
			view.refresh();
		}

        // update server every 5 mins
        long start = System.currentTimeMillis();
        if (start - AppState.getLong(1418) > 300000L) {
            // The stamp is set before the task starts, so the next run is five minutes later
            // whatever the task does.
            AppState.setLong(1418, start);
            new NetworkTask(10);

            HttpException.reset();
            getView().dirty = true;
        }
	}

	public static final void setOverlay(boolean shown) {
		MapView view = getView();
		// refresh() reads this flag to decide whether to draw the layer-3 overlay. Key 41 is what
		// the MapView constructor reads it back from.
		view.overlay = shown;
		view.dirty = true;
		AppState.setBool(41, shown);
	}
	public static final void setTracking(boolean enabled) {
		getView().setTracking(enabled);
	}
	public static final void zoomIn() {
		MapView view = getView();
		// setZoom ignores values outside 3 to 17 and skips level 8.
		view.setZoom(view.zoom + 1);
	}
	public static final void zoomOut() {
		MapView view = getView();
		view.setZoom(view.zoom - 1);
	}

	public static final void loadPlaces(ByteBuffer bs) {
		String body = bs.toModifiedUtfString();
		// A null body leaves the found-places slot as it was.
		if (body != null) {

			// parse the entries into the shared found-places slot
			Vector places = LruCache.parseEntries(body);
			AppState.slots[1283] = places;

			// loadPlaces, loadNoPlaces and refreshList all remove the array that searchPlaces
			// registers, so it stays registered until one of them runs.
			MenuEntry.removeNotice(getPending());
		}
	}
    
    public static final void loadNoPlaces() {
        Vector places = SplashCanvas.acquireVector();
        AppState.slots[1283] = places;
        MenuEntry.removeNotice(getPending());
    }

	// each line holds pipe-separated fields; fields 6 to 8 are skipped
	// One list at a time: the config (NetworkTask 12) and the first zone list (10) come together.
	public static final synchronized void loadZones(ByteBuffer bs) {
		String body = bs.toModifiedUtfString();
		if (body != null) {
			MapView view = getView();

			// load the entries
			ZoneIndex index = view.zoneIndex;

			int start = 0;
			int end = 0;
			int next;

			// Old zones are dropped first, so a failed parse keeps only the zones read before the
			// failure.
			index.zones.removeAllElements();

			try {
				// Lines end with '\n' (10) and fields are split on '|' (124). Only lines ended by
				// a newline are read. Field 0 is skipped.
				while ((next = body.indexOf(10, start + 1)) != -1) {
					end = next;

					String line = body.substring(start, end + 1);
					start = end + 1;

					int a = line.indexOf(124, 0) + 1;
					int b = line.indexOf(124, a);
					String label = line.substring(a, b);

					a = b + 1;
					b = line.indexOf(124, a);
					String top = line.substring(a, b);

					a = b + 1;
					b = line.indexOf(124, a);
					String left = line.substring(a, b);

					a = b + 1;
					b = line.indexOf(124, a);
					String bottom = line.substring(a, b);

					a = b + 1;
					b = line.indexOf(124, a);
					String right = line.substring(a, b);

					a = b + 1;
					b = line.indexOf(124, a);

					// Jumps over two more separators to reach field 9. The last field runs to the
					// newline.
					a = line.indexOf(124, line.indexOf(124, b + 1) + 1) + 1;
					b = line.indexOf(124, a);
					String level = line.substring(a, b);

					a = b + 1;
					b = line.indexOf(10, a);
					String trend = line.substring(a, b);

					// Zone takes the fields in the order 1, 3, 2, 5, 4.
					Zone zone = new Zone(label, Long.parseLong(left), Long.parseLong(top), Long.parseLong(right), Long.parseLong(bottom));
					zone.setTraffic(Integer.parseInt(level), Integer.parseInt(trend));
					index.add(zone);
				}

			} catch (Exception e) {
			}

			view.dirty = true;
		}
	}

	public static final void refreshList() {
		MenuEntry.removeNotice(getPending());
	}

	public static final void centerOn(Zone zone) {
		MapView view = getView();
		view.setCenter(zone.getCenterX(), zone.getCenterY());
		int scale = zone.maxScaleFor(view.viewWidth, view.viewHeight);
		// Zooms two levels closer than the zone's largest scale, to 17 at most.
		view.setZoom(scale >= 16 ? 17 : scale + 2);
		view.setTracking(true);
	}
	
	public static final boolean hasTile() {
		return getView().hasCurrentTile();
	}

	public static final void searchPlaces(String query) {
		MapView view = getView();
		long lat = view.centerLat;
		long lon = view.centerLon;
		int width = view.buffer.getWidth();
		int height = view.buffer.getHeight();
		// upload position in the background
		new NetworkTask(
				9,
				new ByteBuffer()
				.writeStringOf(868)
				.writeStringOf(869)
				.writeAsciiNoLength(Props.encode((Object) query))
				.writeStringOf(870)
				.writeDecimalLong(lat)
				.writeStringOf(871)
				.writeDecimalLong(lon)
				.writeStringOf(872)
				.writeDecimal(width)
				.writeStringOf(873)
				.writeDecimal(height)
				.asciiToString()
		);
		Object[] pending = getPending();
		pending[1] = AppState.getString(877);
		// Slot 1 of the shared pending array is set before the array is registered again.
		MenuEntry.addNotice(pending);
	}

	public static final void showMarker(Page marker, boolean updateList) {
		if (updateList) {
			// The recent list keeps at most 5 entries and addMarker's list keeps at most 50. Each
			// is saved right after it changes.
			LruCache.addBounded(AppState.getVector(1284), marker, 0, 5);
			LruCache.saveEntries(AppState.getVector(1284), 0xe1);
		}
		MapView view = getView();
		view.marker = marker;
		// Tracking is switched off first, because setCenter refuses positions outside a zone while
		// tracking.
		view.setTracking(false);
		view.setCenter(view.marker.lon, view.marker.lat);
		view.setZoom(view.marker.zoom);
		view.marker.valid = true;
		// Setting dirty makes refresh() redraw the marker.
		view.marker.changed = true;
	}

	public static final String formatLocation(String description) {
		MapView view = getView();
		return Zone.buildUrl(view.centerLon, view.centerLat, view.zoom, description);
	}
	
	public static final boolean isTracking() {
		return getView().tracking;
	}

	public static final String currentMarkerName() {
		MapView view = getView();
		// Uses the same 20-pixel radius at which refresh() draws the label bubble instead of the
		// pin.
		if (view.marker != null && view.marker.valid && Math.abs(view.pixelX - view.marker.getPixelX(view.zoom)) < 20 && Math.abs(view.pixelY - view.marker.getPixelY(view.zoom)) < 20) {
			return view.marker.getKeyPrefix();
		}
		return null;
	}

	public static final Vector getZones() {
		return getView().zoneIndex.zones;
	}

	public static final void addMarker(String name) {
		MapView view = getView();
		Page marker = new Page(name, 0, 0, 0, 0, view.centerLon, view.centerLat, view.zoom);
		Vector markers = AppState.getVector(1285);
		LruCache.addBounded(markers, marker, 0, 50);
		LruCache.saveEntries(markers, 0xe2);
	}
	
	public static final void clearMarker() {
		MapView view = getView();
		if (view.marker != null) {
			view.marker.valid = false;
			view.marker.changed = true;
		}
		AppState.getBool(1404);
	}

	public static final void markDirty() {
		getView().dirty = true;
	}

	private static final Object[] getPending() {
		return (Object[]) AppState.slots[1286];
	}
	
	private static final MapView getView() {
		return (MapView) AppState.slots[1270];
	}
	
	
}
