/*
 * Runs a client-side death camera. start() gives the view to an ArmorStand placed at the ragdoll's
 * eye and switches to first person, tick() moves the stand back to the eye every tick, and
 * angles() adds the ragdoll head's turn to the camera angles of each frame. onScreen() cancels a
 * DeathScreen and parks it in held, and tick() opens it through release() when the wait is over.
 * All state is static, so there is only one camera and one held screen at a time; end() undoes
 * start() and opens any held screen at once.
 */
package com.valnovik.enableragdolls.client;

import com.valnovik.enableragdolls.Config;
import com.valnovik.enableragdolls.RagdollRules;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class DeathCamera {
    /**
     * Camera ticks a held screen must wait at least, and the cap after which it opens even if the
     * ragdoll has not settled.
     */
    private static final int MIN_TICKS = 20;
    private static final int MAX_TICKS = 50;

    private DeathCamera() {
    }

    private static boolean active;
    /**
     * True only while release() is opening the held screen, so onScreen() lets that opening
     * through instead of cancelling it again.
     */
    private static boolean releasing;
    private static Ragdoll ragdoll;
    private static LivingEntity player;
    private static ArmorStand stand;
    private static CameraType savedType;
    private static Screen held;
    private static int heldTicks;
    private static int ticks;

    static boolean active() {
        return active;
    }

    static void start(Minecraft mc, Ragdoll rd, LivingEntity pl) {
        // A second start while one runs is ignored, so the first ragdoll keeps the view.
        if (active || mc.f_91073_ == null) return;
        var as = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
        as.m_146922_(pl.m_146908_());
        as.m_146926_(pl.m_146909_());
        // The same player values go through the setters and straight into these fields, so the
        // stand starts with both copies equal.
        as.f_19859_ = pl.m_146908_();
        as.f_19860_ = pl.m_146909_();
        place(as, rd.eye(1.0f));
        // These fields are likewise set to the position just placed, so they match it from the
        // start.
        as.f_19854_ = as.m_20185_();
        as.f_19855_ = as.m_20186_();
        as.f_19856_ = as.m_20189_();
        // The current CameraType is stored for end() to restore.
        savedType = mc.f_91066_.m_92176_();
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        // end() and angles() compare m_91288_() with this stand to tell whether it still has the
        // view.
        mc.m_91118_(as);
        stand = as;
        ragdoll = rd;
        player = pl;
        ticks = 0;
        active = true;
    }

    private static void place(ArmorStand as, Vec3 eye) {
        // The stand's height is the eye height minus m_20192_(), while x and z are the eye's own.
        as.m_6034_(eye.f_82479_, eye.f_82480_ - as.m_20192_(), eye.f_82481_);
    }

    static void tick(Minecraft mc) {
        if (held != null) {
            heldTicks++;
            // With a camera running, the screen waits at least 20 camera ticks, then for the
            // ragdoll to settle, but no longer than 50; a ragdoll settled at tick 8 still waits
            // until tick 20. With no camera it opens once heldTicks passes 10, on the 11th tick.
            boolean ready = active
                    ? ticks >= MIN_TICKS && (ragdoll.settled() || ticks >= MAX_TICKS)
                    : heldTicks > 10;
            if (ready) release(mc);
        }

        if (!active) return;
        // Counted after the held check, so that check sees the previous tick's count.
        ticks++;
        // The camera ends when f_91073_ is gone, f_91074_ is no longer this same player object, or
        // ClientEvents no longer reports this ragdoll.
        if (mc.f_91073_ == null || mc.f_91074_ != player || !ClientEvents.isActive(ragdoll)) {
            end(mc);
            return;
        }
        // The current position is copied here before the stand moves, so these fields always hold
        // the position from one tick earlier.
        stand.f_19854_ = stand.m_20185_();
        stand.f_19855_ = stand.m_20186_();
        stand.f_19856_ = stand.m_20189_();
        place(stand, ragdoll.eye(1.0f));
    }

    private static void release(Minecraft mc) {
        Screen screen = held;
        // Cleared first, so each held screen is opened at most once. It is dropped if there is no
        // player or the player is no longer dead or dying.
        held = null;
        if (screen == null || mc.f_91074_ == null || !mc.f_91074_.m_21224_()) return;
        // Opening the screen fires onScreen() again; releasing makes it return at once, and
        // finally clears the flag even if the open throws.
        releasing = true;
        try {
            mc.m_91152_(screen);
        } finally {
            releasing = false;
        }
    }

    private static void end(Minecraft mc) {
        // Cleared first, so angles() stops using the stand straight away.
        active = false;
        // The view goes back to the player only if the stand still has it.
        if (mc.m_91288_() == stand && mc.f_91074_ != null) {
            mc.m_91118_(mc.f_91074_);
        }
        if (savedType != null) {
            mc.f_91066_.m_92157_(savedType);
        }
        stand = null;
        ragdoll = null;
        player = null;
        // A held screen opens now rather than waiting for tick().
        if (held != null) release(mc);
    }

    static void onScreen(ScreenEvent.Opening event) {
        // Nothing is held while release() is reopening, when the death camera is off in Config,
        // for screens other than a DeathScreen, or when there is no player or RagdollRules refuses
        // it.
        if (releasing || !Config.deathCamera()) return;
        if (!(event.getNewScreen() instanceof DeathScreen)) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !RagdollRules.allows(mc.f_91074_)) return;
        // Hold the death screen back until the ragdoll has had time to fall.
        try {
            event.setCanceled(true);
        } catch (UnsupportedOperationException e) {
            return;
        }
        // Only the first death screen is kept and its wait is not restarted; later ones are still
        // cancelled and dropped.
        if (held == null) {
            held = event.getNewScreen();
            heldTicks = 0;
        }
    }

    static void angles(ViewportEvent.ComputeCameraAngles event) {
        var mc = Minecraft.m_91087_();
        if (!active || stand == null || mc.m_91288_() != stand) return;
        // Builds forward and up vectors from the event's yaw and pitch, turns both by the head
        // rotation for this partial tick, then reads yaw, pitch and roll back out.
        var delta = new Quaternionf();
        ragdoll.headDelta((float) event.getPartialTick(), delta);
        double y = Math.toRadians(event.getYaw());
        double p = Math.toRadians(event.getPitch());
        // Yaw 0 and pitch 0 give forward (0, 0, 1) and up (0, 1, 0); yaw 90 gives forward (-1, 0,
        // 0).
        var forward = new Vector3f((float) (-Math.sin(y) * Math.cos(p)), (float) (-Math.sin(p)), (float) (Math.cos(y) * Math.cos(p)));
        var up = new Vector3f((float) (-Math.sin(y) * Math.sin(p)), (float) Math.cos(p), (float) (Math.cos(y) * Math.sin(p)));
        delta.transform(forward);
        delta.transform(up);
        // Inverts the forward formula: forward (-1, 0, 0) gives atan2(1, 0), that is 90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-forward.x, forward.z));
        // After rotation, -forward.y can land a rounding step outside -1..1, where asin returns
        // NaN; the bounds passed keep it inside.
        float pitch = (float) Math.toDegrees(Math.asin(Mth.m_14036_(-forward.y, -1.0f, 1.0f)));
        double yr = Math.toRadians(yaw);
        double pr = Math.toRadians(pitch);
        // Up vector for the new yaw/pitch without roll; roll is the angle from it to the rotated up.
        var unrolledUp = new Vector3f((float) (-Math.sin(yr) * Math.sin(pr)), (float) Math.cos(pr), (float) (Math.cos(yr) * Math.sin(pr)));
        // forward is copied first because JOML's cross() writes its result into the vector it is
        // called on.
        var crossed = new Vector3f(forward).cross(unrolledUp);
        // With no head turn, forward (0, 0, 1) and unrolled up (0, 1, 0) cross to (-1, 0, 0), so
        // the sine part is 0, the cosine part is 1 and roll is 0.
        float roll = (float) Math.toDegrees(Math.atan2(crossed.dot(up), unrolledUp.dot(up)));
        event.setYaw(yaw);
        event.setPitch(pitch);
        event.setRoll(roll);
    }
}
