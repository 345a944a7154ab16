// Stand-in for JBox2D 2.0's org.jbox2d.dynamics.BodyDef: where a new body stands.
package org.jbox2d.dynamics;

import org.jbox2d.common.Vec2;

public class BodyDef {
	public Vec2 position = new Vec2();
	public float angle = 0.0f;
}
