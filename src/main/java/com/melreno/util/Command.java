/*
 * Contract for an action that can be applied and later reversed, which CommandStack runs.
 */
package com.melreno.util;

public interface Command {

	public void execute();
	public void undo();

}
