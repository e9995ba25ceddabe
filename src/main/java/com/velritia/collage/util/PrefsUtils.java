/*
 * Static helpers that read, write and remove values in SharedPreferences files. They address three
 * files: the default file (defaultPrefsName), the "filter_config" file, and any file the caller
 * names. Methods either take a Context or reach the application context through App.getInstance().
 * Every write opens its own editor and ends with commit(), which writes to disk on the calling
 * thread and whose boolean result is discarded. Reads fall back to null for strings, false for
 * booleans and 0 for ints unless the caller passes a default.
 */
package com.velritia.collage.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.velritia.collage.App;

import java.util.HashMap;
import java.util.Map;

public class PrefsUtils {
	/**
	 * Name of the default preferences file behind every "Default" method and behind the
	 * Context-taking methods that take no file name.
	 */
	private static String	defaultPrefsName	= "photocollagemaker_shareprefsname";
	/**
	 * File used only by putFilterConfigBoolean and getFilterConfigBoolean.
	 */
	static String 			filterConfigPrefsName  = "filter_config";

	/**
	 * Writes into the default file through the given Context; putDefaultBoolean writes to the same
	 * file through the application context.
	 */
	public static void putBooleanInPrefs( Context ctx, String key, boolean value )
	{
		SharedPreferences prefs = ctx.getSharedPreferences( defaultPrefsName, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean( key, value );
		editor.commit();
	}

	/**
	 * Same write as putBooleanInContextPrefs, but reached without a Context.
	 */
	public static void putBooleanInNamedPrefs( String prefsName, String key, boolean value ) {
		SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean( key, value );
		editor.commit();
	}

	/**
	 * Same write as putBooleanInPrefs, for callers that hold no Context.
	 */
	public static void putDefaultBoolean( String key, boolean value ) {
		SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences( defaultPrefsName, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean( key, value );
		editor.commit();
	}

	/**
	 * Delegates to putBooleanInContextPrefs, so filter switches live apart from the default file.
	 */
	public static void putFilterConfigBoolean( Context ctx, String key, boolean value ) {
		putBooleanInContextPrefs( ctx, filterConfigPrefsName, key, value );
	}

	/**
	 * Writes an int into the default file; read it back with getDefaultIntFromContext or
	 * getDefaultIntOr.
	 */
	public static void putIntInPrefs( Context ctx, String key, int value )
	{
		SharedPreferences prefs = ctx.getSharedPreferences( defaultPrefsName, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt( key, value );
		editor.commit();
	}

	public static void putIntInNamedPrefs( Context ctx, String prefsName, String key, int value )
	{
		SharedPreferences prefs = ctx.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt( key, value );
		editor.commit();
	}

	public static void putDefaultInt( String key, int value ) {
		SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences( defaultPrefsName,
				Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt( key, value );
		editor.commit();
	}

	/**
	 * Same effect as putIntInNamedPrefs, without needing a Context.
	 */
	public static void putIntInPrefsByName( String prefsName, String key, int value )
	{
		SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences( prefsName,
				Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt( key, value );
		editor.commit();
	}

	/**
	 * Returns null when key is absent. Asking for a key stored with another type makes
	 * SharedPreferences throw ClassCastException, and the same holds for every typed getter here.
	 */
	public static String getStringFromPrefs( Context ctx, String prefsName, String key )
	{
		SharedPreferences prefs = ctx.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		String s = prefs.getString( key, null );
		return s;
	}

	public static String getDefaultString( String key ) {
		SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences( defaultPrefsName, Context.MODE_PRIVATE );
		String s = prefs.getString( key, null );
		return s;
	}

	/**
	 * Unlike getDefaultString, lets the caller choose what an absent key returns.
	 */
	public static String getDefaultStringOr( String key, String defaultvalue ) {
		SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences( defaultPrefsName, Context.MODE_PRIVATE );
		return prefs.getString( key, defaultvalue );
	}

	public static String getStringFromNamedPrefs( String prefsName, String key, String defaultvalue ) {
		SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		return prefs.getString( key, defaultvalue );
	}

	/**
	 * Returns every entry of the file, each keeping its stored type, so callers cast per key.
	 * SharedPreferences requires that the returned map not be modified.
	 */
	public static Map<String, ?> getAllFromPrefs( Context ctx, String prefsName )
	{
		SharedPreferences prefs = ctx.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		Map<String, ?> map = prefs.getAll();
		return map;
	}

	/**
	 * Uses App.getInstance() directly rather than its application context; within the app, both
	 * resolve the same named file.
	 */
	public static Map<String,?> getAllFromNamedPrefs( String prefsName ) {
		SharedPreferences prefs = App.getInstance().getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		return prefs.getAll();
	}

	/**
	 * An absent key reads as false; getBooleanFromPrefsOr lets the caller choose the fallback
	 * instead.
	 */
	public static boolean getBooleanFromPrefs( Context ctx, String prefsName, String key ) {
		SharedPreferences prefs = ctx.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		return prefs.getBoolean( key, false );
	}

	public static boolean getBooleanFromPrefsOr( Context ctx, String prefsName, String key, boolean value ) {
		SharedPreferences prefs = ctx.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		return prefs.getBoolean( key, value );
	}

	public static boolean getDefaultBooleanFromContext( Context ctx, String key, boolean defaultval ) {
		SharedPreferences prefs = ctx.getSharedPreferences( defaultPrefsName, Context.MODE_PRIVATE );
		return prefs.getBoolean( key, defaultval );
	}

	public static boolean getBooleanFromNamedPrefs( String prefsName, String key ) {
		SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		return prefs.getBoolean( key, false );
	}

	public static boolean getBooleanFromNamedPrefsOr( String prefsName, String key, boolean value ) {
		SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		return prefs.getBoolean( key, value );
	}

	public static boolean getDefaultBooleanOr( String key, boolean defaultval ) {
		SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences( defaultPrefsName, Context.MODE_PRIVATE );
		return prefs.getBoolean( key, defaultval );
	}

	/**
	 * Reads from "filter_config", with val as the result when the switch was never written.
	 */
	public static boolean getFilterConfigBoolean( Context ctx, String key, boolean val ) {
		return getBooleanFromPrefsOr( ctx, filterConfigPrefsName, key, val );
	}

	public static int getDefaultIntFromContext( Context ctx, String key, int defaultval ) {
		SharedPreferences prefs = ctx.getSharedPreferences( defaultPrefsName, Context.MODE_PRIVATE );
		return prefs.getInt( key, defaultval );
	}

	/**
	 * An absent key reads as 0, which cannot be told apart from a stored 0. getDefaultIntOr and
	 * getDefaultIntFromContext take an explicit fallback instead.
	 */
	public static int getIntFromPrefs( Context ctx, String prefsName, String key )
	{
		SharedPreferences prefs = ctx.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		int i = prefs.getInt( key, 0 );
		return i;
	}

	public static int getDefaultIntOr( String key, int defaultval ) {
		SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences( defaultPrefsName, Context.MODE_PRIVATE );
		return prefs.getInt( key, defaultval );
	}

	/**
	 * Named-file counterpart of getIntFromPrefs, with the same 0 fallback.
	 */
	public static int getIntFromNamedPrefs( String prefsName, String key ) {
		SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		int i = prefs.getInt( key, 0 );
		return i;
	}

	/**
	 * Removing a key that is not present changes nothing, but the commit still runs.
	 */
	public static void removeFromPrefs( Context ctx, String prefsName, String key )
	{
		SharedPreferences prefs = ctx.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove( key );
		editor.commit();
	}

	public static void removeFromNamedPrefs( String prefsName, String key ) {
		SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove( key );
		editor.commit();
	}

	/**
	 * Passing a null value removes the key, because SharedPreferences.Editor.putString treats null
	 * like remove.
	 */
	public static void putStringInPrefs( Context ctx, String prefsName, String key, String value )
	{
		SharedPreferences prefs = ctx.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString( key, value );
		editor.commit();
	}

	/**
	 * All entries go through one editor and a single commit, so the file is rewritten once and the
	 * values appear together. A null map throws NullPointerException before anything is written.
	 */
	public static void putAllStringsInPrefs( Context ctx, String prefsName, HashMap<String, String> keyvalues)
	{
		SharedPreferences prefs = ctx.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();

		for( Map.Entry<String,String> item: keyvalues.entrySet() ) {
			editor.putString( item.getKey(), item.getValue() );
		}
		editor.commit();
	}

	/**
	 * String counterpart of putDefaultBoolean; getDefaultString and getDefaultStringOr read it
	 * back.
	 */
	public static void putDefaultString( String key, String val ){
		SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences( defaultPrefsName, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString( key, val );
		editor.commit();
	}

	public static void putStringInNamedPrefs( String prefsName, String key, String val ){
		SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString( key, val );
		editor.commit();
	}
	/**
	 * Same single-commit batch as putAllStringsInPrefs, aimed at a named file through the
	 * application context.
	 */
	public static void putAllStringsInNamedPrefs( String prefsName, HashMap<String, String> keyvalues)
	{
		SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();

		for( Map.Entry<String,String> item: keyvalues.entrySet() ) {
			editor.putString( item.getKey(), item.getValue() );
		}
		editor.commit();
	}

	/**
	 * Same single-commit batch write, into the default file.
	 */
	public static void putAllDefaultStrings( HashMap<String, String> keyvalues)
	{
		SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences( defaultPrefsName, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();

		for( Map.Entry<String,String> item: keyvalues.entrySet() ) {
			editor.putString( item.getKey(), item.getValue() );
		}
		editor.commit();
	}

	/**
	 * General boolean writer; putFilterConfigBoolean calls it with the "filter_config" file name.
	 */
	public static void putBooleanInContextPrefs( Context ctx, String prefsName, String key, boolean value) {
		SharedPreferences prefs = ctx.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean( key, value );
		editor.commit();
	}


}
