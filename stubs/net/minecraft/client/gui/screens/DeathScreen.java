// Stand-in for the host (Minecraft): the screen shown when the local player dies.
package net.minecraft.client.gui.screens;

public class DeathScreen extends Screen {
}
