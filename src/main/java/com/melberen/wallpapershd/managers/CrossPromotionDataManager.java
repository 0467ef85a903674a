/*
 * Keeps one CrossPromotionData object in memory and reads or writes it as a single Java-serialized
 * object in an app-private file. The Context used for file access is stored on the shared instance
 * by getInstance(Context), so that overload must run before loadFromStorage or saveToStorage. The
 * no-argument getInstance returns the same instance with whatever context was last set.
 */
package com.melberen.wallpapershd.managers;

import android.content.Context;

import com.melberen.wallpapershd.constants.Constants;
import com.melberen.wallpapershd.utils.CrossPromotionData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class CrossPromotionDataManager {
	private CrossPromotionData crossPromotionData;
	private Context context;
	
	private CrossPromotionDataManager() {		
	}
	
	private static class CrossPromotionDataManagerHolder {
		private static final CrossPromotionDataManager INSTANCE = new CrossPromotionDataManager();
	}

	/**
	 * Each call overwrites the context seen by every holder of the singleton.
	 */
	public static CrossPromotionDataManager getInstance(Context context){
		CrossPromotionDataManager dm = CrossPromotionDataManagerHolder.INSTANCE;
		dm.context = context;
		return dm;
	}
	
public static CrossPromotionDataManager getInstance(){
		return CrossPromotionDataManagerHolder.INSTANCE;
	}
	
	/**
	 * Replaces the in-memory data with the file's object. A missing file surfaces as an
	 * IOException and leaves the previous data in place.
	 */
	public void loadFromStorage() throws IOException, ClassNotFoundException{
		FileInputStream fis;
		fis = this.context.openFileInput(Constants.FILENAMECP);
		try {
			ObjectInputStream ois = new ObjectInputStream(fis);
			Object obj = ois.readObject();
			ois.close();
			this.crossPromotionData = (CrossPromotionData)obj;
		} finally {
			fis.close();
		}
	}
	
	public synchronized void saveToStorage() throws IOException{
		FileOutputStream fos;
		fos = this.context.openFileOutput(Constants.FILENAMECP, Context.MODE_PRIVATE);
		try {
			ObjectOutput oos = new ObjectOutputStream(fos);
			oos.writeObject(this.crossPromotionData);
			oos.close();
		} finally {
			fos.close();
		}
	}
	
	public CrossPromotionData getCrossPromotionData() {
		return crossPromotionData;
	}

	public void setCrossPromotionData(CrossPromotionData crossPromotionData) {
		this.crossPromotionData = crossPromotionData;
	}
}
