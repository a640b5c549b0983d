/*
 * Runs commands and keeps the most recent ones, up to a fixed limit, so they can be undone newest
 * first.
 */
package com.melreno.util;

import java.util.LinkedList;

public class CommandStack {

	private int limit;
	private LinkedList<Command> stack;

	public CommandStack(int limit) {
		this.limit = limit;
		stack = new LinkedList<Command>();
	}

	public void execute(Command cmd) {
		cmd.execute();
		// When the stack is full, the oldest command is dropped. With a limit of 3 and three
		// stored, a fourth command evicts the first one.
		if (stack.size() >= limit)
			stack.removeFirst();
		stack.addLast(cmd);
	}

	/**
	 * Returns the command that was undone, or null when there is nothing to undo.
	 */
	public Command undo() {
		Command cmd = null;
		if (stack.size() > 0) {
			cmd = stack.removeLast();
			cmd.undo();
		}
		return cmd;
	}

}
