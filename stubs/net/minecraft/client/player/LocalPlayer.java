// Stand-in for the host (Minecraft): the client's own player; its death opens the death screen.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
  public LocalPlayer(ClientLevel level) {
    super(level);
  }

  @Override
  public void setHealth(float value) {
    boolean dies = !m_21224_() && value <= 0;
    super.setHealth(value);
    if (dies) {
      Minecraft.m_91087_().m_91152_(new DeathScreen());
    }
  }
}
