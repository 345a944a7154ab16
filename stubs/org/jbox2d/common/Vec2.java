// Stand-in for JBox2D 2.0's org.jbox2d.common.Vec2 (2.0 is not served by any registry here):
// only the members the game calls. The physics itself is handed on to dyn4j.
package org.jbox2d.common;

public class Vec2 {
	public float x;
	public float y;

	public Vec2() {
	}

	public Vec2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
