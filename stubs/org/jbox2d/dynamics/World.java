// Stand-in for JBox2D 2.0's org.jbox2d.dynamics.World that hands the simulation on to dyn4j.
// Gravity is read at every step from the Vec2 the world was given, so a caller may turn it in
// place; bodies that leave the world's AABB are no longer simulated.
package org.jbox2d.dynamics;

import org.dyn4j.collision.AxisAlignedBounds;
import org.jbox2d.collision.AABB;
import org.jbox2d.common.Vec2;

public class World {
	private final org.dyn4j.world.World<org.dyn4j.dynamics.Body> world = new org.dyn4j.world.World<org.dyn4j.dynamics.Body>();
	private final Vec2 gravity;
	private Body bodyList;

	public World(AABB worldAABB, Vec2 gravity, boolean doSleep) {
		this.gravity = gravity;
		AxisAlignedBounds bounds = new AxisAlignedBounds(worldAABB.upperBound.x - worldAABB.lowerBound.x,
				worldAABB.upperBound.y - worldAABB.lowerBound.y);
		bounds.translate((worldAABB.lowerBound.x + worldAABB.upperBound.x) / 2.0,
				(worldAABB.lowerBound.y + worldAABB.upperBound.y) / 2.0);
		world.setBounds(bounds);
		world.getSettings().setAtRestDetectionEnabled(doSleep);
	}

	/** The new body heads the body list, as in JBox2D. */
	public Body createBody(BodyDef def) {
		Body b = new Body(def);
		b.next = bodyList;
		if (bodyList != null) bodyList.prev = b;
		bodyList = b;
		world.addBody(b.body);
		return b;
	}

	public void destroyBody(Body b) {
		if (b.prev != null) b.prev.next = b.next;
		else if (bodyList == b) bodyList = b.next;
		if (b.next != null) b.next.prev = b.prev;
		b.prev = null;
		b.next = null;
		world.removeBody(b.body);
	}

	public Body getBodyList() {
		return bodyList;
	}

	public void step(float dt, int iterations) {
		world.setGravity(gravity.x, gravity.y);
		world.getSettings().setVelocityConstraintSolverIterations(iterations);
		world.getSettings().setPositionConstraintSolverIterations(iterations);
		world.step(1, dt);
	}
}
