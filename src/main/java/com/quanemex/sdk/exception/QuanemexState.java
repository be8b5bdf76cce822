/*
 * Lists the login outcomes, each tied to a private category that the query methods test and that
 * fromString matches by name.
 */
package com.quanemex.sdk.exception;

public enum QuanemexState {
	 
	START_LOGIN(State.NONE)
	,
	DIRECT_PLAY(State.STATE_DIRECT_PLAY)
	,
	PLAY_BY_QUANEMEX(State.STATE_PLAY_JOYMOBBE)
	,
	CREATE_ACCOUNT(State.CREATE_SERVICE_ACCOUNT)
	,
	LOAD(State.CONTINUE)
	,
	ERROR(State.STATE_CANNOT_ENTER)
	;
	
	private final State state;
	
	private   QuanemexState(State category) {
		state = category;
	}

	private static enum State { 
		NONE,
		STATE_DIRECT_PLAY,
		STATE_PLAY_JOYMOBBE,
		STATE_CANNOT_ENTER,
		CREATE_SERVICE_ACCOUNT,
		CONTINUE;
	}
	
	public boolean isDirectPlay() {
		return state == State.STATE_DIRECT_PLAY;
	}
	
	public boolean isPlayByQuanemex() {
		return state == State.STATE_PLAY_JOYMOBBE;
	}
	
	public boolean hasError() {
		return state == State.STATE_CANNOT_ENTER;
	}
	
    /**
     * Matches category names, not constant names, ignoring case: "continue" returns LOAD, while
     * "LOAD" and null return null.
     */
    public static QuanemexState fromString(String text) {
        if (text != null) {
          for (QuanemexState b : QuanemexState.values()) {
            if (text.equalsIgnoreCase(b.state.name())) {
              return b;
            }
          }
        }
        return null;
      }
}
