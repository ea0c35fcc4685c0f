package com.velnemex.telestar.ui;

/**
 * Implemented by the hosting activity. Fragments check for it with instanceof at click time and do
 * nothing if the activity does not implement it.
 */
public interface ApplicationActionResponder {
	public enum ScreenType {
		HOME, NOWONTV, BUZZ, SELECTION, ALLTYPES, NEWS, TVSHOWS, EPG, CATCHUP, LIVE,
	}

	/**
	 * Display a new screen.
	 * 
	 * @param type
	 */
	public void displayScreen(ScreenType type);

	/**
	 * Display the help page.
	 */
	public void showHelp();

	/**
	 * Display the Live tv screen.
	 */
	public void showLive();

	/**
	 * Display the main menu.
	 */
	public void showMenu();

	/**
	 * Display the settings screen.
	 * 
	 * @param section
	 */
	public void showSettings(int section);

	/**
	 * Search for the given text.
	 * 
	 * @param name
	 */
	public void search(String name);

	/**
	 * Enable/disable full screen
	 * 
	 * @param fullScreen
	 */
	public void setFullScreen(boolean fullScreen);
}
