/*
 * Callback contract that receives a named event with any number of payload values.
 */
package org.cocos2dx.lua.tools;

public interface ActivityObserver {
	void excute(String event, Object... payload);
}
