package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SceneRenderer extends Animator {

	public Scene scene;

	private static Font defaultFont = Sprite.fonts[0];

	private float animTime;

	public SceneRenderer(Scene scene) {
		super(0);
		this.scene = scene;
	}

	public final void reset() {
		scene = null;
		super.reset();
	}

	public final void update(float dt) {

		// For update texture animation.
		if (dt > 0) {
			super.frameCounter++;
		}
		scene.render();

		ObjectBuffer list = scene.groups;
		int count = list.size;

		// Render all visible sprites
		for (int i = 0; i < count; i++) {
			Sprite spr = (Sprite) list.getAt(i);
			if (!spr.visible) continue;

			// Draw the texture or background, the border and the text
			SceneRenderer.drawSprite(super.frameCounter, spr, scene, dt);
		}

		if (Anchor.skipOverlay) return;

		// Render all overlays.

		Anchor screen = scene.target;
		OffscreenCanvas target = scene.getSurface();
		Graphics g = target.g;

		int sx = scene.getScreenX();
		int sy = scene.getScreenY();
		int offset;
		int ax;
		int ay;

		// Draw every visible sprite as a character or an overlay icon
		if (scene.style == 0) {
			offset = scene.packedOffset;
			int ox = (offset >> 16) - 10000;
			int oy = (offset & 0xFFFF) - 10000;

			g.setFont(defaultFont);

			Texture tex;
			Sprite glyph;
			OffscreenCanvas frame;

			for (int i = 0; i < count; i++) {
				glyph = (Sprite) list.getAt(i);
				if (!glyph.visible) continue;

				char code = (char) glyph.charCode;
				int x = sx + glyph.x + ox;
				int y = sy + glyph.y + oy;

				offset = glyph.textOffset;
				x += (offset >> 16) - 10000;
				y += (offset & 0xFFFF) - 10000;

				tex = null;

				if (code == '\u0002' || code == '\u0005' || code == '\u0001' ||
					code == '\u0006' || code == '\b') {

					// Check if overlay textures are initialized first
					if (Anchor.keyImages == null) {
						continue;
					}

					if (code == '\u0002') {
						tex = Anchor.keyImages[0];
					} else if (code == '\u0001') {
						tex = Anchor.keyImages[1];
					} else if (code == '\u0005') {
						tex = Anchor.keyImages[2];
					} else if (code == '\u0006') {
						tex = Anchor.keyImages[3];
					} else if (code == '\b') {
						tex = Anchor.keyImages[4];
					}
				} else if (code <= ' ') {
					continue;
				}

				if (tex == null) {
					g.setColor(0);
					g.drawChar(code, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
					g.setColor(scene.highlightColor);
					g.drawChar(code, x, y, Graphics.TOP | Graphics.LEFT);
				} else {
					if (tex.animated && tex.lastUpdate != super.frameCounter) {
						tex.advance(dt);
						tex.lastUpdate = super.frameCounter;
					}
					frame = tex.getCurrentFrame();
					frame.draw(g, x, y);
				}
			}
			return;
		}

		// Draw cursor
		Sprite cursor = scene.label;
		if (cursor != null) {
			animTime += dt;
			if (animTime > 1e6f) {
				animTime = 0;
			}

			offset = 0;
			if (screen.focused) {
				float sin = MathUtil.sin(animTime * 8);
				if (!(sin > 0)) {
					offset = 2;
				}
			}

			ax = sx + cursor.x - offset;
			ay = sy + cursor.y - offset;
			int aw = cursor.width + offset * 2;
			int ah = cursor.height + offset * 2;

			g.setColor(0);
			g.drawRect(ax, ay, aw, ah);
			g.setColor(scene.highlightColor);
			g.drawRect(ax - 1, ay - 1, aw, ah);
		}
	}

	private static void drawSprite(int frameCounter, Sprite spr,
			Scene container, float dt) 
	{
		OffscreenCanvas target = container.getSurface();
		Graphics g = target.g;

		int x = container.getScreenX() + spr.x;
		int y = container.getScreenY() + spr.y;
		int width = spr.width;
		int height = spr.height;

		// The text is drawn at an extra offset
		int textX = x + spr.offsetX;
		int textY = y + spr.offsetY;

		// Draw the texture
		Texture tex = spr.texture;
		int fillType = spr.fillType;
		if (fillType != 0) {
			tex = spr.altTexture;
		}

		if (tex != null) {
			OffscreenCanvas frame = tex.getCurrentFrame();

			boolean isSame = (width == frame.width &&
					  height == frame.height);
			if (isSame) {
				frame.draw(g, x, y);
			} else {
				if (!container.target.allowResize) {
					SysUtil.logError("Error occur when drawing the texture \"" +
						tex.name + "\" of Sprite \"" + spr.script + 
						"\" with different size. Resized the texture to the target size first.");
				}
			}

			if (tex.animated && tex.lastUpdate != frameCounter) {
				tex.advance(dt);
				tex.lastUpdate = frameCounter;
			}

		} else {
			// Draw background
			if (fillType == 0 && spr.fillColor != -1) {
				g.setColor(spr.fillColor);
				g.fillRect(x, y, width, height);
			} else if (fillType == 1 &&
					   spr.fillColorAlt != -1) {
				g.setColor(spr.fillColorAlt);
				g.fillRect(x, y, width, height);
			}
		}

		// Draw the border
		int borderColor = (fillType == 0) ?
			spr.borderColor : spr.borderColorAlt;
		if (borderColor != -1) {
			g.setColor(borderColor);
			g.drawRect(x - 1, y - 1, width + 1, height + 1);
		}

		// Draw the text
		TextBuffer text = spr.text;
		int length = text.length;
		if (length != 0) {
			textX++;

			// Try to use image mapped font
			boolean finished = false;

			BitmapFont bitmapFont = (fillType == 0) ?
				spr.bitmapFont : spr.bitmapFontAlt;

			if (bitmapFont != null && StringUtil.isAscii(spr.text)) {
				if (spr.multiline) {
					bitmapFont.drawWrapped(g, textX, textY, width - 2, height,
						spr.text, spr.padding, spr.anchor);
				} else {
					bitmapFont.drawText(g, textX, textY, spr.text, spr.padding);
				}
				finished = true;
			}

			// Use font mode
			if (!finished) {
				Font font = Sprite.fonts[spr.fontIndex];
				g.setFont(font);

				if (spr.multiline) {
					if (spr.shadowColor != -1) {
						g.setColor(spr.shadowColor);
						TextRenderer.drawWrappedText(g,
							spr.text, font, textX + 1, textY + 1, width - 2, height,
							spr.anchor);
					}

					g.setColor((fillType == 0) ? spr.textColor : spr.textColorAlt);
					TextRenderer.drawWrappedText(g,
						spr.text, font, textX, textY, width - 2, height, spr.anchor);
				} else {
					if (spr.shadowColor != -1) {
						g.setColor(spr.shadowColor);
						TextRenderer.drawText(g, spr.text, textX + 1, textY + 1);
					}

					g.setColor((fillType == 0) ? spr.textColor : spr.textColorAlt);
					TextRenderer.drawText(g, spr.text, textX, textY);
				}
			}
		}
	}
}
