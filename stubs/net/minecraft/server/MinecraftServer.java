// Stand-in for the host (Minecraft): ticks the server's level and posts the server events.
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class MinecraftServer {
  private final ServerLevel level;

  public MinecraftServer(ServerLevel level) {
    this.level = level;
  }

  public void tick() {
    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
    level.tick();
    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
  }

  /**
   * Only posts the event; Minecraft's server also saves and shuts down.
   */
  public void stop() {
    MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
  }
}
