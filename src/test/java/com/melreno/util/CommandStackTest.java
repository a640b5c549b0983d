/*
 * Checks that a CommandStack of capacity 10 keeps only the last ten commands for undo.
 */
package com.melreno.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CommandStackTest {

    @Test
    public void keepsOnlyTheLastTenCommandsToUndo() {
        final List<Integer> applied = new ArrayList<Integer>();
        CommandStack stack = new CommandStack(10);
        for (int i = 0; i < 12; i++) {
            final int n = i;
            stack.execute(new Command() {
                public void execute() { applied.add(n); }
                public void undo() { applied.remove(Integer.valueOf(n)); }
            });
        }
        for (int i = 0; i < 12; i++) {
            stack.undo();
        }
        // Twelve undos undo commands 11 down to 2, so 0 and 1 stay applied in order, and a further
        // undo on the empty stack gives null.
        assertEquals(2, applied.size());
        assertEquals(Integer.valueOf(1), applied.get(1));
        assertNull(stack.undo());
    }
}
