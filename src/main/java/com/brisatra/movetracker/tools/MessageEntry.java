/*
 * Holds one message from a server reply: the sender's name and the text that Main shows as a
 * toast.
 */
package com.brisatra.movetracker.tools;

/**
 * A message from the position server: who sent it and its text.
 */
public class MessageEntry {
	private String name;
	private String message;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
