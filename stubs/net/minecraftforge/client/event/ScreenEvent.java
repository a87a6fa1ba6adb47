// Stand-in for the host (Forge): events about screens.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class ScreenEvent extends Event {
  /** Posted when a screen is about to open; canceled, it does not. */
  @Cancelable
  public static class Opening extends ScreenEvent {
    private final Screen newScreen;

    public Opening(Screen newScreen) {
      this.newScreen = newScreen;
    }

    public Screen getNewScreen() {
      return newScreen;
    }
  }
}
