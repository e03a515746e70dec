/*
 * Named preference of type T: subclasses read it back in restore, and store writes it to
 * SharedPreferences. store picks the putter from the value's runtime type and supports String,
 * Boolean and Long; any other value, including null, throws IllegalStateException.
 */
package com.norvavik.dalratix.api;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.norvavik.utils.Log;

public abstract class Option<T>
{
	final String mName;
	T mValue;
	
	Option(String name, T value)
	{
		mName = name;
		mValue = value;
	}
	
	public abstract void restore(SharedPreferences prefs);
	
	/**
	 * Returns this so calls can chain, e.g. opt.setValue(true).store(prefs).
	 */
	public Option<T> setValue(T value)
	{
		mValue = value;
		return this;
	}
	
	public void store(Editor editor)
	{
		if (mValue instanceof String) editor.putString(mName, (String)mValue);
		else if (mValue instanceof Boolean) editor.putBoolean(mName, (Boolean)mValue);
		else if (mValue instanceof Long) editor.putLong(mName, (Long)mValue);
		else throw new IllegalStateException();
		Log.v("--- store: ", mName, " = ", mValue);
	}
	
	public void store(SharedPreferences prefs)
	{
		Editor e = prefs.edit();
		store(e);
		// apply saves in the background and does not wait for the write to disk.
		e.apply();
	}
	
	public T value()
	{
		return mValue;
	}
}
