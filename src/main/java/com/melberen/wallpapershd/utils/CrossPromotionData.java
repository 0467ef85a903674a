/*
 * Serializable record of cross-promotion codes, kept free of duplicates, plus a count of
 * executions.
 */
package com.melberen.wallpapershd.utils;

import java.io.Serializable;
import java.util.Vector;

public class CrossPromotionData implements Serializable{
	private static final long serialVersionUID = -3604165766568417629L;
	private Vector<String> cpCodes;
	private int nExec; // number of the executions
	
	public CrossPromotionData(){
		this.cpCodes = new Vector<String>();
		this.nExec = 0;
	}
	
	/**
	 * Joins the codes with commas and no spaces: codes a and b give "a,b", and no codes give an
	 * empty string.
	 */
	public String getCpCodesAsString(){
		String s = new String();
		for (int i=0; i< this.cpCodes.size(); i++)
			s += (i > 0 ? ",": "") + this.cpCodes.get(i);
		return s;
	}
	
	/**
	 * Compares with equals, so adding a code that is already present changes nothing.
	 */
	public void addCpCode(String cpCode){
		// controllo
		for(int i=0; i< this.cpCodes.size(); i++)
			if (this.cpCodes.get(i).equals(cpCode))
				return;
		
		this.cpCodes.add(cpCode);
	}

	public int getnExec() {
		return nExec;
	}

	public void setnExec(int nExec) {
		this.nExec = nExec;
	}
	
	public void incnExec(){
		this.nExec++;
	}
}
