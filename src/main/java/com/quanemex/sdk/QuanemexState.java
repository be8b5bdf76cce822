/*
 * Login outcomes that the dialog stores in QuanemexCore, each tied to a private category that
 * fromString and the query methods test.
 */
package com.quanemex.sdk;

public enum QuanemexState {
	// Quanemex check Account State
	START_LOGIN(State.NONE), DIRECT_PLAY(State.STATE_DIRECT_PLAY), PLAY_BY_QUANEMEX(State.STATE_PLAY_JOYMOBBE), CREATE_ACCOUNT(
			State.CREATE_SERVICE_ACCOUNT), LOAD(State.CONTINUE), ERROR(State.STATE_CANNOT_ENTER);

	private final State state;

	QuanemexState(State category) {
		state = category;
	}

	/**
	 * Compares against the category name, not the constant's name, ignoring case:
	 * "state_direct_play" returns DIRECT_PLAY, while "DIRECT_PLAY" or null returns null.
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

	public boolean isDirectPlay() {
		return state == State.STATE_DIRECT_PLAY;
	}

	public boolean isPlayByQuanemex() {
		return state == State.STATE_PLAY_JOYMOBBE;
	}

	public boolean hasError() {
		return state == State.STATE_CANNOT_ENTER;
	}

	private enum State {
		NONE, STATE_DIRECT_PLAY, STATE_PLAY_JOYMOBBE, STATE_CANNOT_ENTER, CREATE_SERVICE_ACCOUNT, CONTINUE
	}
}
