// Stand-in for JBox2D 2.0's org.jbox2d.collision.shapes.Shape: one dyn4j fixture of a body.
package org.jbox2d.collision.shapes;

import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.geometry.Vector2;
import org.jbox2d.common.Vec2;
import org.jbox2d.common.XForm;

public class Shape {
	private final ShapeType type;
	private final BodyFixture fixture;
	private final Shape next;

	public Shape(ShapeType type, BodyFixture fixture, Shape next) {
		this.type = type;
		this.fixture = fixture;
		this.next = next;
	}

	public ShapeType getType() {
		return type;
	}

	public Shape getNext() {
		return next;
	}

	/** Whether the world point p lies in this shape when its body stands at xf. */
	public boolean testPoint(XForm xf, Vec2 p) {
		return fixture.getShape().contains(new Vector2(p.x, p.y), xf.transform);
	}
}
