/*
 * Base for widgets that hold a name, ScriptNode children in groups, an optional Animator and an
 * anchor. render has two paths: with an owner set, it treats the owner as a RaceScene and paints a
 * sky and ground background whose position follows the view direction and pitch; with no owner, it
 * fills overlayColor or copies imageSource onto the widget's surface. Offscreen widgets draw at
 * their own origin on a lazily built alpha surface, which refresh clears before updating.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget2 {

	public TextBuffer name =TextBuffer.create();
	public ObjectBuffer groups =new ObjectBuffer(8, "Scene.groups");
	public boolean visible =true;
	public int x;
	public int offsetX, offsetY, width, height, overlayColor, backgroundColor =0x000000;
	/**draws to its own offscreen surface*/
	public boolean offscreen;
	public AppScreen owner;

	public Texture imageSource;

	public void dispose() {
		// After dispose, groups and updater are null, and addNode and getChild use groups.
		if(name!=null) { name.release(); name=null; }
		for(int i=0,ia=groups.size; i<ia; i++) {
			((ScriptNode)groups.getAt(i)).dispose(); //dispose each in tree
		}
		groups.free();
		groups = null;
		if(updater!=null) {
			updater.reset();
			updater = null;
		}
	}

	/**@param deltaTime for current frame*/
	public final void update(float deltaTime) {
		if(updater!=null) updater.update(deltaTime);
	}
	public final void render() {
		if(owner!=null) {
			//render sky
			RaceScene system = (RaceScene)owner;
			if(system.skyEnabled) {
				int skyMidY =25;
				float hfrac =.7f; //screenHeightRatio
				float cx = system.viewDir.x;
				float rad = MathUtil.asin(cx); //clock.x
				//full angle from the clock direction
				rad = (cx>0? system.viewDir.z>0? rad :3.1415927f -rad :6.2831855f +(system.viewDir.z>0? rad :-3.1415927f -rad));
				// Dividing by π maps a full turn to 0..2, and the single subtraction folds it into
				// 0..1, so the image repeats twice per turn: 5.76/π ≈ 1.83 becomes 0.83.
				float rot = rad*0.31830987f; //divide by PI
				if(rot>1f) rot-=1f;
				float locationX = system.viewPitch*3.5f;
				// Without a sky image, skyWidth stays 0, so rotX is 0 and the band height is
				// scale(120).
				int skyWidth = 0, skyHeight = GameCanvas.scale(120);
				if(system.skyDome!=null) {
					skyWidth = system.skyDome.width;
					skyHeight = system.skyDome.height;
				}
				int rotX = (int)(rot*skyWidth);
				// Pitch moves the band vertically, scaled by 3.5, the 0.7 ratio and the image
				// height, around a base of scale(25).
				int rotY = (int)(locationX*hfrac*skyHeight +GameCanvas.scale(skyMidY));
				int horizonY = rotY +system.scene3D.resourceGap;
				int scDrawX = GameCanvas.offsetOfGraphicsX, scDrawY = GameCanvas.offsetOfGraphicsY;
				Graphics g = system.canvas.g;
				int wrapWidth = system.canvas.width;
				if(system.skyDome!=null) {
					g.setColor(system.skyColor);
					g.fillRect(scDrawX, scDrawY, wrapWidth, horizonY); //area above the sky image
					//area below the sky image
					g.setColor(system.backgroundColor);
					g.fillRect(scDrawX, scDrawY +horizonY +skyHeight, wrapWidth, system.canvas.height -(horizonY +skyHeight));
					// Only the part on screen is drawn, as not every host clips drawRGB: the rows above
					// the top and the columns left of the view are skipped.
					int top = Math.max(0, -horizonY);
					if(top<skyHeight) system.skyDome.drawRegion(g, scDrawX, scDrawY+horizonY+top
							, rotX, top, Math.min(skyWidth -rotX, wrapWidth), skyHeight -top);
					// With skyWidth 400, rotX 300 and a 240-wide canvas, the first call draws
					// columns 300..399 and this one draws the remaining 140 from column 0 at
					// x+100.
					if(rotX+system.canvas.width>skyWidth && top<skyHeight) { //wrap sky
						//position to right
						system.skyDome.drawRegion(g, scDrawX +skyWidth -rotX, scDrawY+horizonY+top
								, 0, top, rotX +wrapWidth -skyWidth, skyHeight -top);
					}
				} else {
					//no sky image: solid sky, gradient band, solid ground
					int skyBottom = horizonY +skyHeight;
					int bandHeight = GameCanvas.scale(28);
					int gradTop = skyBottom -bandHeight, gradEnd = skyBottom;
					// gradEnd moves to the band's middle: the upper half blends the sky lighter,
					// and the lower half eases into the ground color.
					gradEnd = (gradTop+(gradEnd))>>1;
					//sky
					g.setColor(system.skyColor);
					g.fillRect(scDrawX, scDrawY, wrapWidth, gradTop);
					int span = gradEnd-gradTop;
					int cStart = system.skyColor;
					// The lighter end adds 0x40 to each sky channel, capped at 0xFF.
					int cEnd = ColorUtil.addColors(cStart, 0x404040);
					//gradient
					for(int y=gradTop, endY=gradEnd; y<endY; y++) {
						// The loop runs only when span is positive, so the division never sees
						// zero; the weight rises linearly from cStart toward cEnd.
						int weight = (y-gradTop)*255/span;
						int c =ColorUtil.blendColor(cEnd, cStart, weight);
						g.setColor(c);
						g.drawLine(scDrawX, scDrawY +(y) , wrapWidth +scDrawX, scDrawY +(y));
					}
					//earth
					gradTop = gradEnd;
					gradEnd = skyBottom;
					span = gradEnd -gradTop;
					for(int y=gradTop, endY=skyBottom; y<endY; y++) {
						int dY = y -gradTop;
						// The weight grows with the square of the distance: at half of a 14-row
						// span, 49*255/196 = 63.
						int weight = dY *dY*255/(span*span);
						g.setColor(ColorUtil.blendColor(system.backgroundColor, cEnd, weight));
						g.drawLine(scDrawX, scDrawY +(y), wrapWidth +scDrawX, scDrawY +(y));
					}
					g.setColor(system.backgroundColor);
					g.fillRect(scDrawX, scDrawY +(skyBottom), wrapWidth, system.canvas.height -skyBottom);
				}
			}
		} else {
			OffscreenCanvas surface = getSurface();
			Graphics g = surface.g;
			int scrX = getScreenX(), scrY = getScreenY();
			if(imageSource==null) {
				if(overlayColor!=-1) {
					g.setColor(overlayColor);
					g.fillRect(scrX, scrY, width, height);
				}
			} else {
				OffscreenCanvas img = imageSource.frame;
				// The image must match the widget's size exactly, or nothing is drawn.
				if(img.width!=width
						|| img.height!=height) {
					return;
				} else {
					OffscreenCanvas.copyPixels(surface, img, scrX, scrY
							, -1, -1, -1, -1);
				}
			}
		}
	}


	/**
	 * Offscreen widgets draw at their own surface origin.
	 */
	public final int getScreenX() { return (offscreen? 0 : GameCanvas.offsetOfGraphicsX +target.posX +offsetX); }
	/**
	 * On screen, the position is the graphics offset plus the anchor's position plus the widget
	 * offset, so target must be set.
	 */
	public final int getScreenY() { return (offscreen? 0 : GameCanvas.offsetOfGraphicsY +target.posY +offsetY); }


	public Animator updater;


	public Anchor target;
	public void addNode(String id, ScriptNode child) {
		child.script.set(id);
		groups.add(child);
	}
	public ScriptNode getChild(String id) {
		return (ScriptNode)groups.get(id);
	}


	public OffscreenCanvas surface, offscreenSurface;

	public OffscreenCanvas getSurface() {
		if(!offscreen) {
			// Turning offscreen off drops the cached surface, so turning it on again builds a new
			// one.
			if(offscreenSurface!=null) {
				offscreenSurface = null;
			}
			return surface;
		}
		if(offscreenSurface==null) {
			offscreenSurface = new OffscreenCanvas(width, height, false);
			offscreenSurface.hasAlpha = true;
			// The fill uses the same test as refresh: only widgets with neither an image nor an
			// overlay color get a background.
			if(imageSource==null
					&&overlayColor==-1) {
				Graphics og = offscreenSurface.g;
				og.setColor(backgroundColor);
				og.fillRect(0, 0, width, height);
			}
		}
		return offscreenSurface;
	}

	/**
	 * Only offscreen widgets are cleared and updated here; a paused update uses zero elapsed time.
	 */
	public final void refresh(boolean paused, float deltaTime) {
		if(!offscreen) return;
		if(imageSource==null
				&&overlayColor==-1) {
			Graphics og = getSurface().g;
			og.setColor(backgroundColor);
			og.fillRect(0, 0, width, height);
		}
		if(visible) {
			update(paused? 0f : deltaTime);
		}
	}

	public boolean equals(Object o) {
		// A String argument is compared with name, any other object by identity.
		return (o instanceof String? this.name.compareTo((String)o)==0 : this==o);
	}

}
