package cn.uc.gamesdk.exception;

/** Stand-in for the game SDK's exception: a null activity was given. */
public class UCMissActivityException extends Exception {
}
