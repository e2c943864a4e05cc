package cn.uc.gamesdk.exception;

/** Stand-in for the game SDK's exception: a null callback listener was given. */
public class UCCallbackListenerNullException extends Exception {
}
