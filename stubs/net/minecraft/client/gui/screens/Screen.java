// Stand-in for the host (Minecraft): a screen.
package net.minecraft.client.gui.screens;

public class Screen {
}
