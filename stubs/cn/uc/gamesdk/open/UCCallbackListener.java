package cn.uc.gamesdk.open;

/** Stand-in for the game SDK's callback: a status code and its data. */
public interface UCCallbackListener<T> {
	void callback(int code, T data);
}
