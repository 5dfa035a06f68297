/*
 * Supplies the Canada edition's data to the shared GenericApp start-up: track and vehicle names,
 * the trial track and the score table size and order. It also builds the race and menu screens,
 * and it shows stored score values as minutes and seconds.
 */
package com.dorrenix.snowrallycanada;

import com.dorrenix.snowrallycommon.GenericApp;

import unnamed.GameMenuScreen;
import unnamed.RaceScene;
import unnamed.TextBuffer;
import unnamed.MenuPage;
import unnamed.ScoreStore;
import unnamed.GuiManager;
import unnamed.AppScreen;

public class App extends GenericApp
{
	public void onCreate()
	{
		gameName = "Snow Rally Canada";
		strAvailableTrackInTrial = "British Columbia";

		TRACK_NUM = 8;
		VEHICLE_NUM = 8;

		trackNames = new String[] { "Alberta", "British Columbia", "New Brunswick", "Newfoundland", "Nova Scotia", "Ontario", "Quebec", "Yukon" };
		vehicleNames = new String[] { "Cheetah", "Goshawk", "Oxygen", "Pyrostar", "Rocky", "Snowbird", "Stallion", "Thunder" };

		//narrow screens keep 5 score entries, wider ones 6
		int maxScoreEntries = GuiManager.screenWidth < 200 ? 5 : 6;
		ScoreStore.maxEntries = maxScoreEntries;
		ScoreStore.ascending = false;

		ScoreStore.app = this;
		// The fields set above must be in place before super.onCreate, because that call builds
		// the screens and may start a race at once.
		super.onCreate();
	}

	public AppScreen createCanvas(GenericApp app)
	{
		return new RaceScene(app);
	}

	public GameMenuScreen createPage(GenericApp app)
	{
		return new MenuPage(app);
	}

	public void formatField(String field, TextBuffer sb)
	{
		if(field.equals("score"))
		{
			// The stored value is whole seconds, so 125 gives mins 2, secs 5 and the text "02:05".
			int elapsedTime = sb.toInt();
			int mins = elapsedTime / 60;
			int secs = elapsedTime - mins * 60;
			sb.setLength(0);

			if(mins < 10) sb.append("0");
			sb.appendInt(mins); sb.append(":");

			if(secs < 10) sb.append("0");
			sb.appendInt(secs);
		}
	}
}
