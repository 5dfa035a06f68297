/*
 * Runs the game's life cycle for every edition. onCreate loads the language table, trial flag, key
 * images and sound setting, and builds the race canvas and menu page through the subclass
 * factories. It then either starts a race from the command line or shows the cover. startGame
 * swaps the menu page out for the canvas, and prepareQuitRace stops and hides the canvas. quitRace
 * then releases the canvas and brings back the menu; after a finished race it first saves a score
 * into the device record store. The canvas and page fields set in onCreate are shared by all of
 * these steps.
 */
package com.dorrenix.snowrallycommon;

import com.dorrenix.minifc.miniawt.Application;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Anchor;
import unnamed.GameMenuScreen;
import unnamed.Texture;
import unnamed.SoundPlayer;
import unnamed.ObjectBuffer;
import unnamed.TextInputScene;
import unnamed.ScoreStore;
import unnamed.GuiManager;
import unnamed.AppScreen;
import unnamed.ResourceProperties;
import unnamed.SettingsSection;
import unnamed.SysUtil;
import unnamed.TextBuffer;

public abstract class GenericApp extends Application
{
	public int graphicsEngineType = 1;
	public boolean isTrial;
	public boolean isInExercise;
	public String strAvailableTrackInTrial;
	public int trackNo, vehicleNo, TRACK_NUM, VEHICLE_NUM;
	public String[] trackNames, vehicleNames;
	public String playerName;
	public float playTime;
	public String gameName;

	public AppScreen canvas;
	public GameMenuScreen page;

	//class constants
	public static final int QUIT_RACE = 0, FINISH_RACE = 1, FINISH_DEMO = 2;

	public abstract AppScreen createCanvas(GenericApp app);
	public abstract GameMenuScreen createPage(GenericApp app);

	public void onCreate()
	{
		Application.setLanguageTable("/gui/LanguageTable.txt");

		String fName = "/scenes/_rscX.properties";
		// Trial mode is on when this resource file is absent from the package.
		this.isTrial = !SysUtil.resourceExists(fName);

		TextInputScene.bkgTexture = "/gui/inputpad.gif";
		TextInputScene.buttonTexture = "/gui/btnBig.gif";
		TextInputScene.keyTexture = "/gui/btn.gif";

		String[] keys = { "/gui/btnLeft.gif", "/gui/btnUp.gif", "/gui/btnRight.gif", "/gui/btnDown.gif", "/gui/btnEnter.gif" };
		// Any key images from an earlier run are disposed before five new ones replace them.
		if(Anchor.keyImages != null)
		{
			for(int i = 0; i < 5; i++)
				Anchor.keyImages[i].dispose();
			Anchor.keyImages = null;
		}
		Anchor.keyImages = new Texture[5];
		for(int i = 0; i < 5; i++)
		{
			if(keys[i] != null)
			{
				Texture tSet = new Texture(keys[i], false);
				// Each key image is resized to the GUI's scaled size of its own pixel width and
				// height.
				int scaledWidth = GuiManager.scale(tSet.textureWidth);
				int scaledHeight = GuiManager.scale(tSet.textureHeight);
				tSet.resize(scaledWidth, scaledHeight);
				Anchor.keyImages[i] = tSet;
			}
			else Anchor.keyImages[i] = null;
		}

		ResourceProperties props = new ResourceProperties();
		
		props.load("/gui/gsetting.txt", null, false);
		// Sound effects stay on only when the stored selection index is 0, which is also the
		// default when the entry is missing.
		SoundPlayer.enabled = props.getInt("soundEffect", "selected", 0) == 0;
		props.clear();

		//init game canvas
		this.canvas = createCanvas(this);
		canvas.init();
		canvas.visible = false;

		//init menu page
		this.page = createPage(this);
		page.init();

		//check for cmd-line commands
		String commandLine;
		SettingsSection settings = new SettingsSection();
		// The command line is read as comma-separated key=value pairs. When one is present the
		// cover is never shown, and a race starts only if Action matches "race".
		if((commandLine = Application.getCommandLine()) != null)
		{
			settings.loadFromBuffer(TextBuffer.of(commandLine), ',', '=');
			TextBuffer action = TextBuffer.of(settings.getBuffer("Action"));
			TextBuffer playerName = TextBuffer.of(settings.getBuffer("PlayerName"));
			vehicleNo = settings.getInt("Vehicle", 0);
			trackNo = settings.getInt("Track", 0);
			settings.clear();

			if(action.matches("race"))
				this.startGame(trackNo, vehicleNo, playerName.toString());
			return;
		}

		//display the divider cover
		page.loadLayout("/gui/cover.txt", true);
		GuiManager.setCurrent(page);
		page.setActive(true);
	}

	public void startGame(int trackNo, int vehicleNo, String playerName)
	{
		this.playerName = playerName;

		//hide the menu page
		if(this.page != null)
		{
			page.setActive(false);
			page.visible = false;
			page.release();
		}

		//init and run the race canvas
		this.canvas.savedState = null;
		canvas.visible = true;
		GuiManager.setCurrent(canvas);
		canvas.loadRace(trackNo, vehicleNo); //set track/vehicle
		canvas.setActive(true);
	}

	public void prepareQuitRace()
	{
		// Called before quitRace: it deactivates the canvas, stops its sounds and hides it, and
		// leaves the release to quitRace.
		canvas.setActive(false);
		canvas.sounds.stopAll();
		canvas.running = false;

		canvas.visible = false;
	}
	
	public void quitRace(int reason)
	{
		// This must be read before the canvas and its vehicle are released below.
		float raceTime = canvas.vehicle.finishTime;
			
		canvas.release();
		System.gc();
		
		//show the menu page
		page.visible = true;
		GuiManager.setCurrent(this.page);
		
		//show scoreboard
		if(reason == FINISH_RACE)
		{
			int score;
			boolean isRscCanada = gameName.equals("Snow Rally Canada");

			// The Canada edition stores the race time rounded to whole seconds, so 83.6 gives 84,
			// which App shows as "01:24". Other editions score 680 divided by the time, so 40
			// seconds gives 17.
			if(isRscCanada)
				score = (int)(raceTime + 0.5f);
			else score = (int)((680.0f / raceTime) + 0.5f);

			// The score group is the name of the track at the trackNo field's index.
			String group = trackNames[trackNo];
			String extra1 = null;
			String extra2 = null;
			addScoreRecord(group, playerName, score, extra1, extra2);
			
			page.loadLayout("/gui/scoreboard.txt", true);
		}
		else//if(reason == QUIT_RACE) vehicle menu
			page.loadLayout("/gui/VehicleMenu.txt", true);
		
		page.setActive(true);
	}
	
	/**
	 * ScoreStore.removeGroupRecords is first run on the store and aRecs for this group. The new
	 * score is then added to aRecs, the list is sorted, at most ScoreStore.maxEntries entries are
	 * kept, and each kept one is written back as a new record.
	 */
	private void addScoreRecord(String group, String name, int score, String extra1, String extra2)
	{
		try 
		{
			ObjectBuffer aRecs = new ObjectBuffer(10, 50, "ScoreBoard.scores");
			RecordStore store = RecordStore.openRecordStore(ScoreStore.getStoreName(), true, RecordStore.AUTHMODE_PRIVATE, true);

			ScoreStore.removeGroupRecords(store, group, aRecs, true);
			
			// Each record is text such as
			// "group:Yukon,name:...,score:84,extra1:,extra2:,timestamp:yy-mm-dd", with a null
			// group or extra written as empty.
			TextBuffer rec = TextBuffer.of("group:");
			rec.append(group != null ? group : "");
			rec.append(",name:"); rec.append(name);
			rec.append(",score:"); rec.appendInt(score);
			rec.append(",extra1:"); rec.append(extra1 != null ? extra1 : "");
			rec.append(",extra2:"); rec.append(extra2 != null ? extra2 : "");
			
			rec.append(",timestamp:");
			Calendar cal = Calendar.getInstance(TimeZone.getDefault());
			int year = cal.get(Calendar.YEAR) % 100;
			// Calendar months start at 0, hence the +1. Each date part is padded to two digits.
			int month = 1 + cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DATE);
			TextBuffer date = TextBuffer.create();
			if(year < 10) date.append("0");
			date.append(String.valueOf(year)); date.append("-");
			if(month < 10) date.append("0");
			date.append(String.valueOf(month)); date.append("-");
			if(day < 10) date.append("0");
			date.append(String.valueOf(day));
			rec.append(date); date.release();
			aRecs.add(rec);

			ScoreStore.sortByScore(aRecs);
			int maxRecords = ScoreStore.maxEntries;
			// Entries are dropped from the end after sorting, so with 7 entries and a limit of 6
			// only index 6 is released and removed.
			for(int i = aRecs.size - 1; i >= maxRecords; i--)
			{
				TextBuffer obj = (TextBuffer)aRecs.getAt(i);
				obj.release();
				aRecs.removeAt(i);
			}
			int recordCount = aRecs.size;
			for(int i = 0; i < recordCount; i++)
			{
				TextBuffer obj = (TextBuffer)aRecs.getAt(i);
				byte[] data = obj.toBytes();
				// Only the first obj.length bytes are written, and each buffer is released once it
				// is stored.
				store.addRecord(data, 0, obj.length);
				obj.release(); obj = null;
			}
			store.closeRecordStore(); store = null;
			aRecs.free();
		}
		catch(RecordStoreException e) { e.printStackTrace(); }
	}
}
