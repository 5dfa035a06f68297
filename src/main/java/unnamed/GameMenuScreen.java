/*
 * Abstract menu screen that sets up, runs and tears down several menu scenes, choosing the
 * behaviour by which scene file name appears in sceneName. initScene and leaveScene prepare or
 * save each scene: cover text, the looping intro movies and music, track and vehicle previews,
 * sound and graphics settings, and a scoreboard texture drawn from stored records. The key, frame
 * and animation callbacks then act on the same GUI children and on the track, vehicle and trial
 * fields of the shared app. The track and vehicle selection moves between scenes through the
 * properties store, which VehicleMenu reads on entry and writes on leave. Subclasses supply tick,
 * which update forwards to.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.snowrallycommon.GenericApp;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameMenuScreen extends Anchor implements KeyListener {

	/**
	 * Static, so one cover sprite is shared by every instance; followLink defers pages only while
	 * both this and cover2Sprite are non-null.
	 */
	public static Sprite cover1Sprite;
	public Sprite cover2Sprite;
	private GenericApp app;
	/**
	 * Seconds of blinking for sptUnavailable; reset on VehicleMenu entry and advanced by animate
	 * only while that sprite is visible.
	 */
	private float blinkTime;
	/**
	 * Holds the page followLink received while both cover sprites exist, instead of following it.
	 */
	public String pendingPage = null;

	public abstract void tick(float dt);

	/**
	 * Registers the new screen as current, and marks it localized when a language table has been
	 * loaded.
	 */
	public GameMenuScreen(GenericApp app) {
		this.app = app;
		current = this;
		if (Application.languageTable != null)
			localized = true;
	}

	/**
	 * Each branch tests sceneName with indexOf, so any name containing the file name matches, and
	 * the first matching branch wins; a name matching none only activates the screen, while the
	 * scoreboard branch does not call setActive here.
	 */
	@Override
	public final void initScene() {
		// The result is ignored; only the call itself is wanted here, while covers 1 and 2 are
		// kept in fields and used by followLink.
		getSprite("sptCover0");
		cover1Sprite = getSprite("sptCover1");
		cover2Sprite = getSprite("sptCover2");

		// Cover scene: fills the version label and adds a trial suffix when the app runs as a
		// trial.
		if (sceneName.indexOf("cover.txt") != -1) {
			Scene coverScene = (Scene) getChild("coverScene");

			Sprite txtVersion = (Sprite) coverScene.getChild("txtVerion");
			TextBuffer buf = txtVersion.text;
			buf.set("Version 1.1");
			if (app.isTrial)
				buf.append(" (Trial Version)");
		} else if (sceneName.indexOf("intro.txt") != -1) {
			// Intro scene: movie0 is loaded without looping and with this screen as listener, so
			// onMovieFrame can swap in the next movie when its last frame is reached.
			prepareScene();

			Scene sceneGUI = (Scene) getChild("SceneGUI");

			Sprite sptMovie = (Sprite) sceneGUI.getChild("sptMovie");

			sptMovie.texture = super.textureCache.load("/gui/movie0.gif", false);
			sptMovie.texture.resize(sptMovie.width, sptMovie.height);
			sptMovie.texture.setFrame(0);
			sptMovie.texture.setListener(this);
			sptMovie.texture.looping = false;

			SoundPlayer titleMusic = getSound("titleMusic");
			titleMusic.playLoop();
			setActive(true);
		} else if (sceneName.indexOf("VehicleMenu.txt") != -1) {
			// VehicleMenu restores the selection that leaveScene saved; Integer.parseInt throws
			// NumberFormatException if a stored value is not a number.
			blinkTime = 0;

			// The returned child is not used.
			getChild("sceneGUI");

			app.trackNo = Integer.parseInt(properties.getBuffer("trackSelected").toString());
			app.vehicleNo = Integer.parseInt(properties.getBuffer("vehicleSelected").toString());

			updateTrackPreview(app.trackNo);
			updateVehiclePreview(app.vehicleNo);

			setActive(true);
		} else if (sceneName.indexOf("PlayerMenu.txt") != -1) {
			updateTrackPreview(app.trackNo);
			updateVehiclePreview(app.vehicleNo);
			setActive(true);
		} else if (sceneName.indexOf("back.txt") != -1) {
			SoundPlayer titleMusic = getSound("titleMusic");
			titleMusic.playLoop();
			setActive(true);
		} else if (sceneName.indexOf("scoreboard.txt") != -1) {
			// The score column header defaults to a time for the rally game and to a speed
			// otherwise.
			final boolean rally = (app.gameName.equals("Snow Rally Canada"));
			Scene sceneGUI = (Scene) getChild("SceneGUI");
			final String fields[] = new String[] { "name", "score", "timestamp" };
			final String fieldRes[] = new String[] { Application.getTextFromLT("RACER", "Racer"), rally ? Application.getTextFromLT("SCORE", "Time") : Application.getTextFromLT("SCORE", "Spd(km/h)"),
					 Application.getTextFromLT("DATE", "Date")};
			// Only records whose group is the current track's name are loaded, and that name also
			// becomes the title.
			final String group = app.trackNames[app.trackNo];
			Sprite sptTitle = (Sprite) sceneGUI.getChild("sptScoreTitle");
			sptTitle.setText(group);
			Sprite sptScoreBox = (Sprite) sceneGUI.getChild("sptScoreBox");

			// overwrites content with score
			final int fgColor = 0xffffff;
			final int bgColor = 0x000000;
			final int rowColor = ColorUtil.rgb(50, 50, 50);
			final int alternate = ColorUtil.rgb(80, 80, 80);
			final int back = ColorUtil.rgb(150, 140, 160);
			final int back1 = 0;

			Sprite sptScoreEntry = sptScoreBox;
			int color = back;
			final Font font = GameCanvas.font;
			// With TAB as the width of 'A', a field of fieldWidth pixels is cut to fieldWidth /
			// TAB characters; for example 60 pixels and a width of 6 give 10 characters.
			final int TAB = font.charWidth('A'); // character width used to limit field length

			// One header row plus maxEntries score rows, plus a 2-pixel margin at top and bottom;
			// for example 10 entries with a 12-pixel font give 11 * 12 + 4 = 136.
			sptScoreEntry.height = (ScoreStore.maxEntries + 1) * font.getHeight() + 4;

			// create and initialize texture
			final int width = sptScoreEntry.width;
			final int height = sptScoreEntry.height;
			final Texture texture;
			sptScoreEntry.layer = back1;
			// A texture is created only when none exists; leaveScene disposes it on leaving the
			// scoreboard, so each visit builds a new one.
			if (sptScoreEntry.texture == null)
				sptScoreEntry.texture = new Texture(width, height, false);
			texture = sptScoreEntry.texture;
			// Text is drawn on this offscreen canvas and its pixels are copied into the texture
			// frame once drawing is done.
			final OffscreenCanvas targetTexture = new OffscreenCanvas(width, height, false);
			final Graphics gws = targetTexture.g;
			gws.setFont(font);
			targetTexture.fill(color);

			// generate lines of text and paint them directly onto the texture
			try {
				RecordStore store;

				int recNum;

				// Records of the group are collected into v and sorted by score before drawing.
				ObjectBuffer v = new ObjectBuffer(10, 50, "ScoreBoard.scores");
				store = RecordStore.openRecordStore(ScoreStore.getStoreName(), true, RecordStore.AUTHMODE_PRIVATE, true);
				ScoreStore.removeGroupRecords(store, group, v, false);
				ScoreStore.sortByScore(v);

				recNum = v.size;

				final int fw = width - 4;
				final int fh = height - 4;
				int fieldWidth, lineHeight;
				TextBuffer txt;
				final int numFields = fields.length;

					{

						int Y = 2;
						int X = 2;
						final Font gamefont = GameCanvas.font;

						lineHeight = gamefont.getHeight();
						// Each of the three columns gets an equal share of the inner width; for
						// example a width of 184 gives (184 - 4) / 3 = 60.
						fieldWidth = (width - 2 * 2) / numFields;
						int limit = fieldWidth / TAB;

						gws.setColor(bgColor);
						gws.fillRect(2, Y, fw, lineHeight);

						gws.setColor(fgColor);

						for (int j = 0; j < numFields; j++) {
							// Column j starts at 2 + j * fw / 3, so with fw = 180 the columns
							// start at 2, 62 and 122, and the timestamp column is moved left by
							// scale(2).
							X = 2 + (j * fw) / numFields - (fields[j].equals("timestamp") ? GameCanvas.scale(2) : 0);
							gws.drawString(fieldRes[j], X, Y, Graphics.LEFT | Graphics.TOP);
						}

						for (int i = 0; i < ScoreStore.maxEntries; i++) {
							X = 2;
							// Row i is drawn one line below the header, e.g. with 12-pixel lines
							// row 0 starts at y = 14.
							Y = 2 + (i + 1) * gamefont.getHeight();

							// Rows that would start at or past the inner height are not drawn.
							if (Y >= fh)
								break;

							// Odd rows use the lighter grey, so rows alternate in shade.
							color = (i & 1) == 1 ? alternate : rowColor;

							if (color != -1) {
								gws.setColor(color);
								gws.fillRect(2, Y, fw, lineHeight);
							}

							// Rows past the number of stored records stay as empty shaded bars.
							if (i < recNum) {
								gws.setColor(fgColor);
								TextBuffer values = (TextBuffer) v.getAt(i);
								for (int j = 0; j < numFields; j++) {
									X = 2 + (j * fw) / numFields - (fields[j].equals("timestamp") ? GameCanvas.scale(2) : 0);

									txt = ScoreStore.trimToField(values, fields[j], limit);

									if (ScoreStore.app != null) {
										ScoreStore.app.formatField(fields[j], txt);
									}

									gws.drawChars(txt.chars, txt.offset, txt.length, X, Y, Graphics.LEFT | Graphics.TOP);

									// Each trimmed field and each record buffer is released right
									// after it is drawn.
									txt.release();
								}
								values.release();
							}
						}
					}

				store.closeRecordStore();
				v.free();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}

			OffscreenCanvas frame = texture.frame;
			// Copies width * height pixels, with a row stride of width, into the frame's pixel
			// array starting at pixelOffset.
			targetTexture.image.getRGB(frame.pixels, frame.pixelOffset, width, 0, 0, width, height);
			targetTexture.free(false);
		} else
			setActive(true);

	}

	/**
	 * VehicleMenu writes the player name and the track and vehicle numbers back to properties and
	 * marks them dirty before finishing the leave; gsetting maps selection 0 to sound on and to
	 * engine type 1.
	 */
	@Override
	public final void leaveScene() {
		if (sceneName.indexOf("VehicleMenu.txt") != -1) {
			Scene sceneGUI = (Scene) getChild("SceneGUI");

			Sprite txtPlayerName;

			txtPlayerName = (Sprite) sceneGUI.getChild("txtPlayerName");
			properties.set("txtPlayerName", "text", txtPlayerName.text.toString());

			properties.set("trackSelected", String.valueOf(app.trackNo));
			properties.set("vehicleSelected", String.valueOf(app.vehicleNo));

			dirty = true;
			super.finishLeave();
		} else if (sceneName.indexOf("gsetting") != -1) {
			SoundPlayer.enabled = properties.getInt("soundEffect", "selected", 0) == 0;
			app.graphicsEngineType = properties.getInt("graphicsEngine", "selected", 0) == 0 ? 1 : 0;
		} else if (sceneName.indexOf("scoreboard") != -1) {
			Scene sceneGUI = (Scene) getChild("SceneGUI");
			Sprite sptScoreBox = (Sprite) sceneGUI.getChild("sptScoreBox");
			if (sptScoreBox.texture != null) {
				sptScoreBox.texture.dispose();
				sptScoreBox.texture = null;
			}
		}
	}

	/**
	 * Releases the old preview through the texture cache before loading the new one; in trial mode
	 * only the track named strAvailableTrackInTrial shows the start button, and outside trial mode
	 * both sprites keep their visibility.
	 */
	private void updateTrackPreview(int trackNo) {
		Scene sceneGUI = (Scene) getChild("SceneGUI");
		Sprite sptTrackPreview = (Sprite) sceneGUI.getChild("sptTrackPreview");
		if (sptTrackPreview.texture != null)
			super.textureCache.releaseResource(sptTrackPreview.texture);
		String name = app.trackNames[trackNo];
		Texture tex = super.textureCache.load("/scenes/" + name + ".gif", false);
		tex.resize(sptTrackPreview.width, sptTrackPreview.height);
		sptTrackPreview.texture = tex;

		Sprite txtTrackName = (Sprite) sceneGUI.getChild("txtTrackName");
		txtTrackName.setText(name);

		if (app.isTrial) {
			if (name.equals(app.strAvailableTrackInTrial)) {
				sceneGUI.getChild("sptUnavailable").visible = false;
				sceneGUI.getChild("btnStartGame").visible = true;
			} else {
				sceneGUI.getChild("sptUnavailable").visible = true;
				sceneGUI.getChild("btnStartGame").visible = false;
			}
		}
	}

	/**
	 * Same release, load and resize sequence as the track preview, for vehicle images, without any
	 * trial check.
	 */
	private void updateVehiclePreview(int vehicleNo) {
		Scene sceneGUI = (Scene) getChild("SceneGUI");
		Sprite sptVehiclePreview = (Sprite) sceneGUI.getChild("sptVehiclePreview");
		if (sptVehiclePreview.texture != null)
			super.textureCache.releaseResource(sptVehiclePreview.texture);
		String name = app.vehicleNames[vehicleNo];
		Texture tex = super.textureCache.load("/vehicle/" + name + ".gif", false);
		tex.resize(sptVehiclePreview.width, sptVehiclePreview.height);
		sptVehiclePreview.texture = tex;

		Sprite txtVehicleName = (Sprite) sceneGUI.getChild("txtVehicleName");
		txtVehicleName.setText(name);
	}

	/**
	 * On back.txt the prompt scrolls up by dt * scale(40) pixels, never less than 1 (e.g. dt =
	 * 0.016 with scale(40) = 40 gives 0.64, raised to 1), and restarts at scrollResetY once it has
	 * moved a full height above its origin.
	 */
	@Override
	public final void animate(float dt) {
		if (sceneName.indexOf("back.txt") != -1) {
			Widget2 scenePrompt = (Scene) getChild("scenePrompt");
			int delta = (int) (dt * GameCanvas.scale(40));
			if (delta < 1)
				delta = 1;
			scenePrompt.offsetY -= delta;
			if (scenePrompt.offsetY < -scenePrompt.height) {
				scenePrompt.offsetY = scrollResetY;
			}
		} else if (sceneName.indexOf("VehicleMenu.txt") != -1) {
			Scene sceneGUI = (Scene) getChild("SceneGUI");
			Sprite sptUnavailable = (Sprite) sceneGUI.getChild("sptUnavailable");
			if (sptUnavailable.visible) {
				// The fill is dark red while sin(8 * blinkTime) is above -0.2 and -1 otherwise, so
				// the red phase lasts longer than the other.
				sptUnavailable.fillColor = (MathUtil.sin(blinkTime * 8) > -.2f) ? ColorUtil.rgb(128, 0, 0) : -1;
				blinkTime += dt;
			}
		}
	}

	@Override
	public final void update(float dt) {
		tick(dt);
	}

	/**
	 * Only key 1 is handled; it acts on the script of the focused sprite.
	 */
	public final void onKeyAction(int key) {
		switch (key) {
		case 1:

			ScriptNode n = (Sprite) focusNode;

			if (n == null)
				return;
			TextBuffer script;
			script = n.script;
			if (script.indexOf("btnChangeTrack", 0) != -1) {
				// The Up button lowers the index; MathUtil.wrap turns -1 into the last track and a
				// value past the last into 0.
				app.trackNo += (script.matches("btnChangeTrackUp")) ? -1 : 1;
				app.trackNo = MathUtil.wrap(app.trackNo, 0, app.TRACK_NUM - 1);
				updateTrackPreview(app.trackNo);
			} else if (script.indexOf("btnChangeVehicle", 0) != -1) {
				app.vehicleNo += (script.matches("btnChangeVehicleUp")) ? -1 : 1;
				app.vehicleNo = MathUtil.wrap(app.vehicleNo, 0, app.VEHICLE_NUM - 1);
				updateVehiclePreview(app.vehicleNo);
			} else if (script.matches("btnStartGame")) {
				// The screen is deactivated before the game starts, and the current name text is
				// passed with the selection.
				setActive(false);
				final Sprite txtPlayerName = getSprite("txtPlayerName");
				final TextBuffer name = txtPlayerName.text;
				app.startGame(app.trackNo, app.vehicleNo, name.toString());
			} else if (script.matches("btnExit"))
				Application.exit();
		}
	}

	public final void onMovieFrame(Texture movie, int frame) {
		if (frame == movie.frameCount - 1) {
			// The character at index 10 of the texture name is read as the movie digit; for a name
			// such as "/gui/movie0.gif" that is the 0, and movies then cycle 0, 1, 2, 0.
			int movieNo = movie.name.charAt(10) - '0';

			Scene sceneGUI = (Scene) getChild("SceneGUI");

			Sprite sptMovie = (Sprite) sceneGUI.getChild("sptMovie");

			super.textureCache.releaseResource(sptMovie.texture);
			sptMovie.texture = super.textureCache.load("/gui/movie" + ((movieNo + 1) % 3) + ".gif", false);
			sptMovie.texture.resize(sptMovie.width, sptMovie.height);
			sptMovie.texture.setFrame(0);
			sptMovie.texture.setListener(this);
			sptMovie.texture.looping = false;
		}
	}

	public final void followLink(TextBuffer page) {
		// While both cover sprites exist, the page is held in pendingPage until the doors have
		// closed, and not passed to the base handler.
		if (cover1Sprite != null && cover2Sprite != null)
			pendingPage = page.toString();
		else
			super.followLink(page);
	}
}
