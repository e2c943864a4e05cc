package cn.uc.gamesdk.open;

/** Stand-in for the game SDK's log levels. */
public enum UCLogLevel {
	DEBUG
}
