package cn.uc.gamesdk.open;

/** Stand-in for the game SDK's game parameters, handed to initSdk. */
public class GameParamInfo {
	private int gameId;
	private UCOrientation orientation;

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public void setOrientation(UCOrientation orientation) {
		this.orientation = orientation;
	}

	@Override
	public String toString() {
		return gameId + " " + orientation;
	}
}
