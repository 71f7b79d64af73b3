/*
 * Renders the map into an off-screen image, `buffer`, in one of two modes. Tracking mode draws the
 * tiles of the zone around the centre at the zone's own tile zoom and outlines the part the
 * current zoom would show. Free mode draws a 128-pixel tile grid around `pixelX`/`pixelY`, with an
 * optional layer-3 overlay, rescaled fallback tiles, the marker and a crosshair. `setCenter`,
 * `setZoom`, `setTracking` and `setCrosshair` only change state and set `dirty`. `refresh` redraws
 * only when something is dirty, then sets AppState flag 1403. MapController.tick pans only while
 * that flag is clear, and MapController.drawShade clears it after showing the buffer.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Encapsulates rendering of the map to an off-screen buffer.
 * Relies on AppState for app-wide properties such as the current map position
 * and full-screen mode.
 */
public final class MapView {

	/**
	 * Layer id used for every base-tile request; the constructor sets it to 1.
	 */
	public static int tileLayer;
    /**
     * `setZoom` keeps this within 3 to 17 and never leaves it at 8. The constructor loads it
     * straight from AppState key 40.
     */
    public int zoom;

	/**
	 * View-sized image that MapController.drawShade copies to the screen, centred.
	 */
	public Image buffer;

    /**
     * Checkered placeholder tile. Other code compares against it by identity to mean "no tile
     * here", so it must never be replaced.
     */
    private Image emptyTile;

	public int viewWidth;
	public int viewHeight;

    public long centerLat;
    public long centerLon;
    /**
     * Centre in pixels at `zoom`, from MenuEntry.scale. Whenever the centre or zoom changes, these
     * are recomputed under `lock`.
     */
    public long pixelX;
    public long pixelY;
    /**
     * Tile scale chosen from the zone in tracking mode. MapController.tick also reads it to size a
     * pan step.
     */
    public int tileZoom;

	public ZoneIndex zoneIndex;
	
    /**
     * Limits how many parent levels `loadTile` climbs while looking for a source to upscale.
     */
    private int recursionDepth;
    /**
     * Redraw request, consumed and cleared by `refresh`.
     */
    public boolean dirty;
    public boolean overlay;
    
    private long lastRefresh;
    public Page marker;
    public boolean tracking;
    /**
     * Set by the zoom-out branch of `loadTile`; it stays true only if none of the four child tiles
     * was usable.
     */
    private boolean missingTile;
    
    /**
     * 1 after zooming in (and initially), -1 after zooming out. It picks the fallback strategy in
     * `loadTile` and the cache layer (4 or 5) in `refresh`.
     */
    private int zoomDirection = 1;
    private boolean showCrosshair;
    
    /**
     * Requests drawn in the latest frame, handed to HttpException.setVisible after each redraw.
     */
    private Vector visibleTiles;
    /**
     * Guards the joint update of centre, zoom and pixel coordinates.
     */
    private Object lock;

    public MapView() {
        zoom = AppState.getInt(40);

		// canvas size
		viewWidth = AppState.getInt(1304);
		viewHeight = AppState.getInt(1305);

		// last and current location
        centerLat = AppState.getLong(1301);
        centerLon = AppState.getLong(1299);
        pixelX = MenuEntry.scale(centerLon, zoom);
        pixelY = MenuEntry.scale(centerLat, zoom);

        // prep buffer
        buffer = Image.createImage(viewWidth, viewHeight);
        emptyTile = createBlankTile(128, 128);
        // Registers this view under AppState key 1270, which MapController reads back as slot
        // 1270. The `loadZones` call at the end of the constructor reaches the view through it, so
        // this must come first.
        AppState.setObject(1270, this);
        HttpException.init();
        visibleTiles = new Vector();
        SplashCanvas.initImages();
        lock = new Object();
        overlay = AppState.getBool(41);
        // zoneIndex must exist before setTracking(true), which queries it.
        zoneIndex = new ZoneIndex();

        // prep view
		setTracking(true);
        tileLayer = 1;
        MapController.loadZones(AppController.decodeBase64(AppState.getString(231)));
        dirty = true;
    }

	/**
	 * Enabling tracking needs a zone at the current position. It then zooms to one level past that
	 * zone's scale for the view, and if no zone covers the new zoom it restores the old zoom and
	 * leaves tracking off.
	 */
	public final void setTracking(boolean track) {

		// tracking needs a zone around the current position
		if (track) {
			if (!hasCurrentTile()) {
				return;
			}

			Zone zone = zoneIndex.findZone(centerLon, centerLat, viewWidth, viewHeight, 17);
			// `hasCurrentTile` has just made this same fallback call with the same arguments and
			// found a zone. So `zone` is not null here when the exact search at zoom 17 fails.
			if (zone == null) zone = zoneIndex.findFallbackZone(centerLon, centerLat, viewWidth, viewHeight, zoom);
			// A failed try leaves the zoom as it was too (the level saved at exit, MapView()).
			int was = zoom;
			setZoom(zone.findScale(centerLon, centerLat, viewWidth, viewHeight) + 1);

			if (!hasCurrentTile()) {
				setZoom(was);
				return;
			}
		}

		// `tracking` is assigned only after the zoom change. The earlier `setZoom` calls therefore
		// run under the previous tracking state.
		tracking = track;
		AppState.setBool(1400, track);

		if (!track) {
			// Leaving tracking resets the direction so free-mode fallbacks start by upscaling
			// parent tiles.
			zoomDirection = 1;
		}
		dirty = true;
	}
	
    public final boolean hasCurrentTile() {
        Zone zone = zoneIndex.findFallbackZone(centerLon, centerLat, viewWidth, viewHeight, zoom);
        if (zone != null) {
        	return true;
        } else {
        	return false;
        }
    }

    // grey checkered pattern shown where no tile is available
    private static Image createBlankTile(int tileSize, int blockSize) {
        Image image = Image.createImage(128, 128);
        Graphics g = image.getGraphics();
        int offset = 0;
        for (int x = 0; x < 128; x += 2) {
            for(int y = offset; y < 128; y += 4) {
                g.setColor(200, 200, 200);
                g.fillRect(x, y, 2, 2);
            }
            offset = offset == 0 ? 2 : 0;
        }
        return image;
    }

    /**
     * Redraws only when `dirty` is set or one of two one-shot requests arrives. Each request is
     * consumed here so it triggers a single redraw.
     */
    public final synchronized void refresh() {

    	// a changed marker forces a redraw
    	if (marker != null) {
    		boolean markerChanged = false;
    		Page page = marker;
    		markerChanged = page.changed;
    		if (markerChanged) {
    			page.changed = false;
    		}
    		if (markerChanged) {
    			dirty = true;
    		}
		}

		// external redraw request
		boolean updateInfo = false;
		// Key 1424 is an external redraw request, cleared as soon as it is seen.
		if (AppState.getBool(1424)) {
			AppState.setInt(1424, 0/*false*/);
			updateInfo = true;
		}
		if (updateInfo) {
			dirty = true;
		}

		if (dirty) {

        if (tracking) {

            // try and find an exactly matching zone
            Zone zone = zoneIndex.findZone(centerLon, centerLat, viewWidth, viewHeight, zoom);

            // otherwise find one that is big enough to fill the screen
            if (zone == null) {
                zone = zoneIndex.findFallbackZone(centerLon, centerLat, viewWidth, viewHeight, zoom);
            }

			long zoneCenterX = zone.getCenterX();
			long zoneCenterY = zone.getCenterY();

			long left = zone.left;
			long bottom = zone.bottom;
			long right = zone.right;
			long top = zone.top;

            // Tiles in tracking mode come from the zone's largest fitting scale, not from `zoom`.
            tileZoom = zone.maxScaleFor(viewWidth, viewHeight);

			// This is the current-zoom view measured in tile-zoom pixels. For example, a 240-pixel
			// view at zoom 12 with tileZoom 10 gives 240 / 4 = 60.
			int boundsWidth  = viewWidth / MenuEntry.power(2, zoom - tileZoom);
			int boundsHeight = viewHeight / MenuEntry.power(2, zoom - tileZoom);
			long zoneWidth = MenuEntry.scale(right, tileZoom) - MenuEntry.scale(left, tileZoom);
			long zoneHeight = MenuEntry.scale(top, tileZoom) - MenuEntry.scale(bottom, tileZoom);
			long zonePixelX = MenuEntry.scale(zoneCenterX, tileZoom);
			long zonePixelY = MenuEntry.scale(zoneCenterY, tileZoom);
			// Distance in tile-zoom pixels from the view centre to the zone centre, before
			// adjustment.
			long viewportWidth = zonePixelX - MenuEntry.scale(centerLon, tileZoom);
			long viewportHeight = zonePixelY - MenuEntry.scale(centerLat, tileZoom);
			// The offset is enlarged by its share of the zone, plus a sixth of that share. For
			// example, offset 100, boundsWidth 60 and zoneWidth 300 give 100 + 20 + 3 = 123.
			viewportWidth += viewportWidth * boundsWidth / zoneWidth + viewportWidth * boundsWidth / zoneWidth / 6L;
			viewportHeight += viewportHeight * boundsHeight / zoneHeight + viewportHeight * boundsHeight / zoneHeight / 6L;

			// Clamping makes `viewWidth / zoneWidth` at most 1, so the correction below can only
			// shrink the offset.
			if (zoneWidth < viewWidth) {
				zoneWidth = viewWidth;
			}
			if (zoneHeight < viewHeight) {
				zoneHeight = viewHeight;
			}

			// Tile-zoom pixel shown at the screen centre. For example, zonePixelX 5000, offset
			// 123, view 240 and zone 300 give 5000 - (123 - 98) = 4975.
			long tileOffsetX = zonePixelX - (viewportWidth - viewportWidth * viewWidth / zoneWidth);
			long tileOffsetY = zonePixelY - (viewportHeight - viewportHeight * viewHeight / zoneHeight);

            int startX = (int)(tileOffsetX - viewWidth / 2);
            int startY = (int)(tileOffsetY - viewHeight / 2);
            int endX = (int)(tileOffsetX + viewWidth / 2);
            int endY = (int)(tileOffsetY + viewHeight / 2);

			int startTileX   = startX / 128;
			int startTileY   = startY / 128;
			int endTileX     = endX / 128;
			int endTileY     = endY / 128;

            // Screen centre of the first tile column. Tile rows count upward, so y is measured
            // from the bottom and each later row is drawn 128 pixels higher.
            int offsetX  = (int)(64 + (startTileX << 7) - tileOffsetX + viewWidth / 2);
            int offsetY  = (int)(viewHeight - (64 + (startTileY << 7) - tileOffsetY + viewHeight / 2));

            // load tiles for the grid
            visibleTiles.removeAllElements();
            Graphics g = buffer.getGraphics();

            for (int i = startTileX; i <= endTileX; i++) {
                for (int j = startTileY; j <= endTileY; j++) {

                    ImageRequest tile = new ImageRequest(tileLayer, tileZoom, i, j);
                    visibleTiles.addElement(tile);

                    Image tileImage = HttpException.getImage(tile);
                    if (tileImage == null) {
                        tileImage = emptyTile;
                    }

                    // Anchor 3 is HCENTER|VCENTER, matching the cell centres computed above.
                    g.drawImage(tileImage, offsetX + (i - startTileX) * 128, offsetY - (j - startTileY) * 128, 3);
                }
            }

            HttpException.setVisible(visibleTiles);

            // Screen position of the true centre at tile zoom. The rectangle around it shows what
            // the current zoom covers.
            int boundsX = (int)(viewWidth / 2 - (tileOffsetX - MenuEntry.scale(centerLon, tileZoom)));
            int boundsY = (int)(viewHeight - (viewHeight / 2 - (tileOffsetY - MenuEntry.scale(centerLat, tileZoom))));

            int colour = g.getColor();
            g.drawRect(boundsX - boundsWidth / 2, boundsY - boundsHeight / 2, boundsWidth, boundsHeight);
            g.setColor(colour);

			OverlayPainter.drawStatus(g, zoneIndex.findZoneAt(centerLon, centerLat));
			OverlayPainter.drawScale(g, tileZoom, centerLat);
			OverlayPainter.drawNotice(g);

            // Marks a fresh frame. MapController.tick holds back the next pan step until drawShade
            // has shown it and cleared this flag.
            AppState.setInt(1403, 1/*true*/);
            dirty = false;

        } else {

            long startX = (int)(pixelX - viewWidth / 2);
            long startY = (int)(pixelY - viewHeight / 2);
            long endX = (int)(pixelX + viewWidth / 2);
            long endY = (int)(pixelY + viewHeight / 2);

            // Division rounds toward zero, so negative coordinates step one tile further. For
            // example, -10 gives tile -1. An exact negative multiple such as -128 gives -2, which
            // adds a column that lies off screen.
            if (startX < 0) {
                startX = startX / 128 - 1;
            } else {
                startX = startX / 128;
            }
            if (startY < 0) {
                startY = startY / 128 - 1;
            } else {
                startY = startY / 128;
            }
            if (endX < 0) {
                endX = endX / 128 - 1;
            } else {
                endX = endX / 128;
            }
            if (endY < 0) {
                endY = endY / 128 - 1;
            } else {
                endY = endY / 128;
            }
            // Same cell-centre formula as in tracking mode, using the free-mode pixel centre.
            long offsetX  = 64 + (startX << 7) - pixelX + viewWidth / 2;
            long offsetY  = (viewHeight - (64 + (startY << 7) - pixelY + viewHeight / 2));
            visibleTiles.removeAllElements();
            Graphics g = buffer.getGraphics();

            for (int i = (int)startX; i <= endX; i++) {
                for (int j = (int)startY; j <= endY; j++) {

                    ImageRequest baseTile = new ImageRequest(tileLayer, zoom, i, j);
                    ImageRequest overlayTile = new ImageRequest(3, zoom, i, j);

                    visibleTiles.addElement(baseTile);

					// draw layer 3 on top of the base tile when a matching zone contains the current position
					boolean showOverlay = findZone(centerLon, centerLat) != null && overlay && zoom > 8;
					if (showOverlay) {
						visibleTiles.addElement(overlayTile);
					}

                    Image bottomTile = HttpException.getImage(baseTile);
                    Image topTile = null;
                    if (showOverlay) {
                        topTile = HttpException.getImage(overlayTile);
                    }

					// use scaled tiles if no high-res ones are available yet
                    if (bottomTile == null) {
                        // Layer 4 caches tiles upscaled from a parent and layer 5 caches tiles
                        // composed from children, chosen by the last zoom direction. A built tile
                        // is cached unless it came back as the blank one.
                        ImageRequest fallback = new ImageRequest(zoomDirection == 1 ? 4 : 5, zoom, i, j);
                        if (SplashCanvas.containsCached(fallback)) {
                            bottomTile = (Image) SplashCanvas.getCached(fallback);
                        }
                        if (bottomTile == null) {
                            bottomTile = loadTile(tileLayer, zoom, i, j);
                            if (bottomTile != emptyTile) {
                                SplashCanvas.putCached(fallback, bottomTile);
                            }
                        }
                    }

					// render
					synchronized (buffer) {
						g.drawImage(bottomTile, (int)(offsetX + (i - startX) * 128), (int)(offsetY - (j - startY) * 128), 3);
                        if (showOverlay && topTile != null && bottomTile != emptyTile) {
                            g.drawImage(topTile, (int)(offsetX + (i - startX) * 128), (int)(offsetY - (j - startY) * 128), 3);

                        } else if (showOverlay && topTile == null && bottomTile != emptyTile && !AppState.getVector(1280).contains(overlayTile)) {

							// outline the overlay tile that is still missing
							int cellY = (int)(offsetY - (j - startY) * 128);
							// cellY is the cell's centre y and cellX its centre x. The outline sits 2
							// pixels inside the 128-pixel cell.
							int cellX = (int)(offsetX + (i - startX) * 128);

							int colour = g.getColor();

							g.setColor(100, 100, 100);
							g.setStrokeStyle(1);
							g.drawRect(cellX - 64 + 2, cellY - 64 + 2, 128 - 4, 128 - 4);
							g.setStrokeStyle(0);

							g.setColor(colour);

							// The shade is drawn here when both 1303 and 1389 are set.
							// MapController.drawShade shades the whole screen when 1303 is clear
							// and 1389 is set.
							if (AppState.getBool(1303) && AppState.getBool(1389)) {
								// One shared 128-pixel row of translucent black, created on first
								// use and drawn 128 times to cover a cell.
								if (OverlayPainter.shadeRow == null) {
									OverlayPainter.shadeRow = new int[128];
									for (int x = 0; x < 128; x++) {
										OverlayPainter.shadeRow[x] = 0x3c000000;
									}
								}
								for (int k = 0; k < 128; k++) {
									g.drawRGB(OverlayPainter.shadeRow, 0, 128, cellX - 64, cellY - 64 + k, 128, 1, true);
								}
							}
						}
					}
                }
            }

            HttpException.setVisible(visibleTiles);

            Page marker = this.marker;

			// Drawn only when within half a view of the centre. Screen y grows downward while
			// pixelY grows upward, hence the flipped subtraction.
			if (marker != null && marker.valid && marker.getKeyPrefix() != null) {
				boolean isWithinMapBounds = true;
				if (Math.abs(pixelX - marker.getPixelX(zoom)) > viewWidth / 2 || Math.abs(pixelY - marker.getPixelY(zoom)) > viewHeight / 2) {
					isWithinMapBounds = false;
				}
				if (isWithinMapBounds) {
					int x = (int) (viewWidth / 2 + (marker.getPixelX(zoom) - pixelX));
					int y = (int) (viewHeight / 2 + (pixelY - marker.getPixelY(zoom)));

					// Within 20 pixels of the centre, the marker shows its name in a bubble, using
					// font size setting 73 (0 small, 1 medium, otherwise large). Otherwise it
					// shows the image from slot 1249, anchored at 33, which is HCENTER|BOTTOM.
					if (Math.abs(pixelX - marker.getPixelX(zoom)) < 20 && Math.abs(pixelY - marker.getPixelY(zoom)) < 20) {
						int fontSize = AppState.getInt(73);
						Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize == 0 ? Font.SIZE_SMALL : fontSize == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
						OverlayPainter.drawBubble(g, marker.getKeyPrefix(), font, viewWidth - 40, x + 1, y);
					} else {
						g.drawImage((Image) AppState.slots[1249], x, y, 33);
					}
				}
			}

			int x = viewWidth / 2;
			int y = viewHeight / 2;
			
			// crosshair
			if (showCrosshair) {
				int colour = g.getColor();
				g.setColor(0, 0, 0);
				g.fillRect(x - 1, y - 7, 2, 5);
				g.fillRect(x - 1, y + 2, 2, 5);
				g.fillRect(x - 7, y - 1, 5, 2);
				g.fillRect(x + 2, y - 1, 5, 2);
				g.setColor(colour);
			}

			OverlayPainter.drawStatus(g, zoneIndex.findZoneAt(centerLon, centerLat));
            OverlayPainter.drawScale(g, zoom, centerLat);
            OverlayPainter.drawNotice(g);

            AppState.setInt(1403, 1/*true*/);
            dirty = false;
        }

		}
        
        long currentTime = System.currentTimeMillis();
        // Runs at most once per 2000 ms, whether or not this call redrew anything.
        if (currentTime - lastRefresh > 2000) {
        	lastRefresh = currentTime;
        	AppState.setInt(1398, 0/*false*/);
        }
    }
    
    private Zone findZone(long lon, long lat) {
    	Vector zones = zoneIndex.zones;
		for (int i = 0, l = zones.size(); i < l; i++) {
			Zone z = (Zone) zones.elementAt(i);
			// Returns the first zone, in vector order, that contains the point and whose label
			// lacks string 856.
			if (z.contains(lon, lat) && z.label.indexOf(AppState.getString(856)) < 0) {
				return z;
			}
		}
    	return null;
    }

    private Image loadTile(int level, int zoom, int tileX, int tileY) {
        Image tile   = null,
              source = null;

        if (zoomDirection == 1) {

            // stop looking past the farthest-out tile
            if (zoom <= 3) {
                return emptyTile;
            }
            // Parent tile and quadrant. For example, tile (5, 6) has parent (2, 3) and quadrant k
            // = 1, l = 0, so the crop starts at (64, 64). Because rows count upward, l = 0 selects
            // the lower half of the parent image.
            int i = tileX / 2;
            int j = tileY / 2;

			// quarter of the parent tile that covers this tile
            int k = (tileX - (i << 1));
            int l = (tileY - (j << 1));

            ImageRequest tileParent = new ImageRequest(level, zoom - 1, i, j);

            if (HttpException.isCached(tileParent)) {
                source = HttpException.getImage(tileParent);

            } else if (recursionDepth < 3) {
                recursionDepth++;
                source = loadTile(level, zoom - 1, i, j);
                if (source != emptyTile) {
                    SplashCanvas.putCached(new ImageRequest(4, zoom - 1, i, j), source);
                }
                recursionDepth--;
            } else {
                source = emptyTile;
            }

			// generate scaled tile
            if (source != emptyTile && source != HttpException.getPlaceholder()) {
                // The 64-pixel quarter at (64k, 64(1−l)) of the parent is scaled to a full
                // 128-pixel tile.
                tile = SplashCanvas.scaleImage(source, (k << 7) / 2, (1 - l << 7) / 2, 64, 64, 128, 128);
            } else {
                tile = emptyTile;
            }

        } else if (zoomDirection == -1) {

            if (zoom > 17) {
                return emptyTile;
            }

            missingTile = true;

			// compose the tile from its four child tiles, each scaled down to 64x64
            tile = SplashCanvas.getBufferImage();

            for (int i = 0; i <= 1; i++) {
                for (int j = 0; j <= 1; j++) {

                    Graphics g = tile.getGraphics();
                    // Each child (2x+i, 2y+j) goes into the cell at (64i, 64(1−j)), clipped so
                    // neighbours don't overlap. Anchor 20 is TOP|LEFT.
                    g.setClip(i << 6, 1 - j << 6, 64, 64);

                    source = emptyTile;

                    ImageRequest tileChild = new ImageRequest(level, zoom + 1, (tileX << 1) + i, (tileY << 1) + j);

                    if (HttpException.isCached(tileChild)) {
                        source = HttpException.getImage(tileChild);

                        if (source != HttpException.getPlaceholder()) {
                            source = SplashCanvas.scaleImage(source, 0, 0, 128, 128, 64, 64);
                            missingTile = false;

                        } else {
                            source = emptyTile;
                        }
                    }

                    g.drawImage(source, i << 6, 1 - j << 6, 20);
                }
            }

            if (!missingTile) {
                return tile;
            }

            // If no child was usable, the composed image is cached under layer 5 and the blank
            // tile is returned.
            SplashCanvas.putCached(new ImageRequest(5, zoom, tileX, tileY), tile);
            return emptyTile;

        } else {
            return emptyTile;
        }

        return tile;
    }

    /**
     * No-op for an unchanged centre. While tracking, a move is refused unless a fallback zone
     * exists there and `fitsAt` accepts the view.
     */
    public final void setCenter(long lon, long lat) {
        if (lat == centerLat && lon == centerLon) return;

        if (tracking) {

            // while tracking the view has to stay inside a zone
			Zone zone = zoneIndex.findFallbackZone(lon, lat, viewWidth, viewHeight, zoom);

			// zone not found
            if (zone == null) {
                return;
            }

            if (!zone.fitsAt(lon, lat, viewWidth, viewHeight, zoom)) {
                return;
            }
        }

        synchronized (lock) {
            centerLat = lat;
            // Mirrors the centre into AppState keys 37 and 35. The constructor reads the centre
            // from keys 1301 and 1299.
            AppState.setLong(37, centerLat);
            centerLon = lon;
            AppState.setLong(35, centerLon);
            pixelX    = MenuEntry.scale(centerLon, zoom);
            pixelY    = MenuEntry.scale(centerLat, zoom);
        }
        dirty = true;
    }

    /**
     * Ignores targets outside 3 to 17. While tracking, zooming out is allowed only if the target,
     * with 8 checked as 7, stays above the zone's `findScale`.
     */
    public final void setZoom(int zoom) {
        if (zoom == this.zoom || zoom < 3 || zoom > 17) return;

        if (tracking && zoom < this.zoom) {

            // while tracking, don't zoom out beyond the scale of the surrounding zone
            int i = zoom == 8 ? 7 : zoom;
            Zone zone = zoneIndex.findFallbackZone(centerLon, centerLat, viewWidth, viewHeight, i);
			
            if (zone == null) {
                return;
            }

            if (i <= zone.findScale(centerLon, centerLat, viewWidth, viewHeight)) {
                return;
            }
        }

        synchronized (lock) {
            zoomDirection = this.zoom > zoom ? -1 : 1;

            this.zoom = zoom;
            
            // Level 8 is skipped in the direction of travel. From 9, asking for 8 gives 7; from 7,
            // asking for 8 gives 9.
            if (this.zoom == 8) {
            	this.zoom = zoomDirection == 1 ? 9 : 7;
			}

            AppState.setInt(39, this.zoom);
            pixelX    = MenuEntry.scale(centerLon, this.zoom);
            pixelY    = MenuEntry.scale(centerLat, this.zoom);
        }
        dirty = true;
    }
	
	/**
	 * Marks the view dirty only on a real change. MapController.tick can then call this on every
	 * tick without forcing redraws.
	 */
	public final void setCrosshair(boolean showOrHide) {
		if (showCrosshair != showOrHide) {
			showCrosshair = showOrHide;
			dirty = true;
		}
	}

}
