/*
 * Holds one rigid piece of a body: its shape, its rest pose and its simulation state, plus two
 * quaternion helpers. Both helpers use shared static scratch quaternions, so calls on any Bone
 * must not overlap across threads.
 */
package com.valnovik.enableragdolls.client;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class Bone {
  private static final Quaternionf CONJUGATE = new Quaternionf();
  private static final Quaternionf DELTA = new Quaternionf();

  final List<float[]> cubes = new ArrayList<>();
  final Vector3f boundsMin = new Vector3f();
  final Vector3f boundsMax = new Vector3f();
  final Vector3f center = new Vector3f();
  final Vector3f half = new Vector3f();
  final Vector3f anchorParent = new Vector3f();
  final Vector3f anchorSelf = new Vector3f();
  final Quaternionf restRelative = new Quaternionf();
  final Vector3f origin = new Vector3f();

  final Vector3f pos = new Vector3f();
  final Quaternionf rot = new Quaternionf();
  final Quaternionf initRot = new Quaternionf();
  final Vector3f prevPos = new Vector3f();
  final Quaternionf prevRot = new Quaternionf();
  final Vector3f drawPos = new Vector3f();
  final Quaternionf drawRot = new Quaternionf();
  final Vector3f vel = new Vector3f();
  final Vector3f angVel = new Vector3f();

  final Vector3f invInertia = new Vector3f();
  float[] fine = new float[0];
  float[] coarse = new float[0];
  float volume;
  float invMass;
  float radius;
  float limit = 1.3f;

  int piece;
  int parent = -1;
  boolean inWater;
  boolean touching;
  boolean free;

  /**
   * Applies the inverse inertia in world space: it rotates the vector into the bone's local frame
   * with the conjugate of rot, scales each axis by invInertia, then rotates it back. out may be
   * the same object as vector.
   */
  Vector3f inverseInertiaTimes(Vector3f vector, Vector3f out) {
    CONJUGATE.set(rot).conjugate();
    out.set(vector);
    CONJUGATE.transform(out);
    out.mul(invInertia);
    rot.transform(out);
    return out;
  }

  /**
   * First order quaternion step: adds half of the angle, taken as a pure quaternion, times rot,
   * then renormalizes to remove the length drift this addition causes.
   */
  void rotateBy(Vector3f angle) {
    DELTA.set(angle.x, angle.y, angle.z, 0.0f).mul(rot);
    rot.set(rot.x + 0.5f * DELTA.x, rot.y + 0.5f * DELTA.y,
        rot.z + 0.5f * DELTA.z, rot.w + 0.5f * DELTA.w).normalize();
  }
}
