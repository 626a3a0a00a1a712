package org.cocos2dx.lua.tools;

/**
 * Callback contract; the string names the event and the varargs carry its payload.
 */
public abstract interface ActivityObserver {
	public abstract void excute(String paramString, Object... paramVarArgs) ;
}
