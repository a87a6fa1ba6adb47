// Stand-in for the host (Forge): posted at each stage of drawing the level.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraftforge.eventbus.api.Event;

public class RenderLevelStageEvent extends Event {
  /**
   * An enum with one value in this stub; in Forge, Stage is a class of static stage constants.
   */
  public enum Stage {
    AFTER_ENTITIES
  }

  private final Stage stage;
  private final Camera camera;
  private final PoseStack poseStack;
  private final Frustum frustum;
  private final float partialTick;

  public RenderLevelStageEvent(Stage stage, Camera camera, PoseStack poseStack, Frustum frustum, float partialTick) {
    this.stage = stage;
    this.camera = camera;
    this.poseStack = poseStack;
    this.frustum = frustum;
    this.partialTick = partialTick;
  }

  public Stage getStage() {
    return stage;
  }

  public Camera getCamera() {
    return camera;
  }

  public PoseStack getPoseStack() {
    return poseStack;
  }

  public Frustum getFrustum() {
    return frustum;
  }

  public float getPartialTick() {
    return partialTick;
  }
}
