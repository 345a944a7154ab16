// Stand-in for JBox2D 2.0's org.jbox2d.collision.shapes.CircleDef: a circle round the body's origin.
package org.jbox2d.collision.shapes;

import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Geometry;

public class CircleDef extends ShapeDef {
	public float radius = 1.0f;

	@Override
	public ShapeType getType() {
		return ShapeType.CIRCLE_SHAPE;
	}

	@Override
	public Convex createConvex() {
		return Geometry.createCircle(radius);
	}
}
