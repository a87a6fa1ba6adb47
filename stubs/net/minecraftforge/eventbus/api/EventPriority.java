// Stand-in for the host (Forge): handler order, HIGHEST first.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
  HIGHEST,
  HIGH,
  NORMAL,
  LOW,
  LOWEST
}
