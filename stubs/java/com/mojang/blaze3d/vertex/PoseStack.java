// Stand-in for Mojang's PoseStack (host class, not rebuilt): a stack of scale and translation.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> poses = new ArrayDeque<>();

    public PoseStack() { poses.push(new float[] {1, 1, 0, 0}); }

    public void m_85836_() { poses.push(poses.peek().clone()); }

    public void m_85841_(float x, float y, float z) { float[] pose = poses.peek(); pose[0] *= x; pose[1] *= y; }

    public void m_252880_(float x, float y, float z) { float[] pose = poses.peek(); pose[2] += x * pose[0]; pose[3] += y * pose[1]; }

    public void m_85849_() { poses.pop(); }

    /** Where a point of the current pose lands in the window. */
    public double[] toWindow(double x, double y) { float[] pose = poses.peek(); return new double[] {pose[2] + x * pose[0], pose[3] + y * pose[1]}; }
}
