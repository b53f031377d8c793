package ai.resourcepack.ui.framework.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ViewOptionsTest {

    @Test
    void changesLeaveTheDefaultAsItWas() {
        // Each change returns new options, so DEFAULT, shared by every caller, must stay as it
        // was.
        ViewOptions overlay = ViewOptions.DEFAULT.overlay(true).blur(4);
        assertEquals(new ViewOptions(true, 4), overlay);
        assertEquals(new ViewOptions(false, 0), ViewOptions.DEFAULT);
    }
}
