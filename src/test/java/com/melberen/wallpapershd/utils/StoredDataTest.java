/*
 * Checks the stored data the start-up jobs read, using Robolectric for files and preferences. It
 * covers the last news date and its default, and a news lock file valid only for the server
 * version it was written under. It also covers the day/month/year form of news dates, and the
 * cross-promotion codes kept once each in insertion order. The user data and cross-promotion data
 * must come back unchanged after a save, a reset to null and a load.
 */
package com.melberen.wallpapershd.utils;

import static org.junit.Assert.*;


import com.melberen.wallpapershd.R;
import com.melberen.wallpapershd.Resources.News;
import com.melberen.wallpapershd.Resources.NewsAdapter;
import com.melberen.wallpapershd.constants.Constants;
import com.melberen.wallpapershd.managers.CrossPromotionDataManager;
import com.melberen.wallpapershd.managers.UserDataManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored data the start-up jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {

	@Test
	public void newsDateAndLockFile() {
		// Before anything is written, the default "0000-00-00" is returned. After a write it is
		// today's date in yyyy-MM-dd form.
		assertEquals("0000-00-00", Utility.readNewsLastDate());
		Utility.writeNewsLastDate();
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), Utility.readNewsLastDate());
		Constants.appServerVersion = "1.1";
		assertFalse(Utility.readNewsLockFile());
		// Written under version 1.1, the lock reads true. Under 1.2 it reads false, so a change of
		// server version makes the lock count as absent.
		Utility.writeNewsLockFile();
		assertTrue(Utility.readNewsLockFile());
		Constants.appServerVersion = "1.2";
		assertFalse(Utility.readNewsLockFile());
		Constants.appServerVersion = "1.1";
		Utility.deleteNewsLockFile();
		assertFalse(Utility.readNewsLockFile());
	}

	@Test
	public void newsDatesTurnIntoDayMonthYear() {
		NewsAdapter adapter = new NewsAdapter(RuntimeEnvironment.getApplication(), R.layout.news_element, new Vector<News>());
		// yyyy-MM-dd becomes dd/MM/yyyy. Both the empty string and null give an empty string.
		assertEquals("05/11/2026", adapter.date_db2human("2026-11-05"));
		assertEquals("", adapter.date_db2human(""));
		assertEquals("", adapter.date_db2human(null));
	}

	@Test
	public void crossPromotionCodesAreKeptOnceInOrder() {
		CrossPromotionData data = new CrossPromotionData();
		assertEquals("", data.getCpCodesAsString());
		data.addCpCode("CP2");
		data.addCpCode("CP1");
		// A repeated code is ignored, and codes are joined with commas in the order they were
		// first added.
		data.addCpCode("CP2");
		assertEquals("CP2,CP1", data.getCpCodesAsString());
	}

	@Test
	public void userAndPromotionDataSurviveARestart() throws Exception {
		UserDataManager users = UserDataManager.getInstance(RuntimeEnvironment.getApplication());
		UserData user = new UserData();
		// A new UserData starts with the dialog flag set.
		assertTrue(user.getViewDialog());
		user.setLastMessageCode("MSG1");
		user.setNumDown(3);
		user.setViewDialog(false);
		users.setUserData(user);
		users.saveToStorage();
		// Nulling the held data first means the values checked below can only have come from
		// loadFromStorage.
		users.setUserData(null);
		users.loadFromStorage();
		assertEquals("MSG1", users.getUserData().getLastMessageCode());
		assertEquals(3, users.getUserData().getNumDown());
		assertFalse(users.getUserData().getViewDialog());

		CrossPromotionDataManager promotions = CrossPromotionDataManager.getInstance(RuntimeEnvironment.getApplication());
		CrossPromotionData data = new CrossPromotionData();
		data.addCpCode("CP1");
		// The run counter starts at 0, so one increment stored and loaded back reads 1.
		data.incnExec();
		promotions.setCrossPromotionData(data);
		promotions.saveToStorage();
		promotions.setCrossPromotionData(null);
		promotions.loadFromStorage();
		assertEquals("CP1", promotions.getCrossPromotionData().getCpCodesAsString());
		assertEquals(1, promotions.getCrossPromotionData().getnExec());
	}
}
