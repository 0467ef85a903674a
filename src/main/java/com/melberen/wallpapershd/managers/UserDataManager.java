/*
 * Loads and saves the app's UserData as one serialized object in a private file, through a
 * singleton that must first receive a Context via getInstance(Context). The object stays in memory
 * between calls: callers read or change it through the getter and setter, then call saveToStorage
 * to persist it.
 */
package com.melberen.wallpapershd.managers;

import android.content.Context;

import com.melberen.wallpapershd.constants.Constants;
import com.melberen.wallpapershd.utils.UserData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class UserDataManager {
	private UserData userData;
	private Context context;
	
	private UserDataManager() {		
	}
	
	private static class UserDataManagerHolder {
		private static final UserDataManager INSTANCE = new UserDataManager();
	}

	public static UserDataManager getInstance(Context context){
		UserDataManager dm = UserDataManagerHolder.INSTANCE;
		dm.context = context;
		return dm;
	}
	
public static UserDataManager getInstance(){
		return UserDataManagerHolder.INSTANCE;
	}
	
	/**
	 * This method is not synchronized, unlike saveToStorage. It overwrites userData only after a
	 * complete read and cast succeed.
	 */
	public void loadFromStorage() throws IOException, ClassNotFoundException{
		FileInputStream fis;
		fis = this.context.openFileInput(Constants.FILENAME);
		try {
			ObjectInputStream ois = new ObjectInputStream(fis);
			Object obj = ois.readObject();
			ois.close();
			this.userData = (UserData)obj;
		} finally {
			fis.close();
		}
	}
	
	/**
	 * MODE_PRIVATE truncates the file, so each save replaces the previous contents. A null
	 * userData is written as null and reads back as null.
	 */
	public synchronized void saveToStorage() throws IOException{
		FileOutputStream fos;
		fos = this.context.openFileOutput(Constants.FILENAME, Context.MODE_PRIVATE);
		try {
			ObjectOutput oos = new ObjectOutputStream(fos);
			oos.writeObject(this.userData);
			oos.close();
		} finally {
			fos.close();
		}
	}
	
	public UserData getUserData() {
		return userData;
	}

	public void setUserData(UserData userData) {
		this.userData = userData;
	}
}
