// Stand-in for JBox2D 2.0's org.jbox2d.collision.shapes.ShapeDef: what CircleDef and PolygonDef
// share, and the dyn4j shape each one makes.
package org.jbox2d.collision.shapes;

import org.dyn4j.geometry.Convex;

public abstract class ShapeDef {
	public float friction = 0.2f;
	public float density = 0.0f;

	public abstract ShapeType getType();

	public abstract Convex createConvex();
}
