/*
 * Serializable holder of per-user state that UserDataManager writes to and reads from a private
 * file: the last message code, numDown, whether a dialog is shown, and the last cross-marketing
 * code and counter.
 */
package com.melberen.wallpapershd.utils;

import java.io.Serializable;

public class UserData implements Serializable{
	/**
	 * Fixed so that files written earlier still deserialize; changing it makes loading fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -2668153755360167681L;
	private String lastMessageCode;
	private int numDown = 0;
	private boolean viewDialog;
	// CrossMarketing
	private String lastCrossMarketingCode;
	
	private int crossMarketingCounter;
	// CrossMarketing
	
	public UserData(){
		// Fresh objects show the dialog by default. Deserialized ones take the stored value,
		// because this constructor is not run for them.
		viewDialog = true;					
	}

	public void setViewDialog(boolean viewDialog) {
		this.viewDialog = viewDialog;
	}

	public int getNumDown() {
		return numDown;
	}

	public boolean getViewDialog() {
		return viewDialog;
	}

	public String getLastMessageCode() {
		return lastMessageCode;
	}

	public void setLastMessageCode(String lastMessageCode) {
		this.lastMessageCode = lastMessageCode;
	}

	public String getLastCrossMarketingCode() {
		return lastCrossMarketingCode;
	}
	
	public void setLastCrossMarketingCode(String lastCrossMarketingCode) {
		this.lastCrossMarketingCode = lastCrossMarketingCode;
	}
	
	public void setNumDown(int numDown) {
		this.numDown = numDown;
	}
	
	public int getCrossMarketingCounter() {
		return crossMarketingCounter;
	}

	public void setCrossMarketingCounter(int crossMarketingCounter) {
		this.crossMarketingCounter = crossMarketingCounter;
	}
}
