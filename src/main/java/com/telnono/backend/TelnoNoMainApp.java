package com.telnono.backend;

import android.app.Application;

import java.util.TimeZone;

import unnamed.ParseAccountManager;

public class TelnoNoMainApp extends Application{

	
	/* This is the first function that is called, during application start */
	@Override
	public void onCreate() {
		super.onCreate(); /* Always call the super class, always start with this line */
		ParseAccountManager.initParse(this);
		// Set before anything else runs, so every later date or time conversion without an
		// explicit zone uses UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

}
