package cn.uc.gamesdk.open;

/** Stand-in for the game SDK's screen orientations. */
public enum UCOrientation {
	PORTRAIT
}
