// Stand-in for Forge's InputEvent (host class, not rebuilt): keys, mouse buttons and the wheel.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
    public static class Key extends InputEvent {
        private final int action;

        public Key(int action) { this.action = action; }

        public int getAction() { return action; }
    }

    public static class MouseButton extends InputEvent {
        private final int action;

        MouseButton(int action) { this.action = action; }

        public int getAction() { return action; }

        public static class Post extends MouseButton {
            public Post(int action) { super(action); }
        }
    }

    /**
     * Unlike Forge's event, no scroll delta or cursor position is carried.
     */
    public static class MouseScrollingEvent extends InputEvent {
    }
}
