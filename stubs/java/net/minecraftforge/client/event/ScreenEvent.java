// Stand-in for Forge's ScreenEvent (host class, not rebuilt): a screen after its init.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Event;

public class ScreenEvent extends Event {
    private final Screen screen;

    ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }

    public static class Init extends ScreenEvent {
        Init(Screen screen) { super(screen); }

        /**
         * Only adding is offered here; Forge's Init can also remove the screen's listeners and
         * list them.
         */
        public void addListener(AbstractWidget widget) { getScreen().m_142416_(widget); }

        public static class Post extends Init {
            public Post(Screen screen) { super(screen); }
        }
    }
}
