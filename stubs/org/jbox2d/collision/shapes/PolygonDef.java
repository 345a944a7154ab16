// Stand-in for JBox2D 2.0's org.jbox2d.collision.shapes.PolygonDef: a convex polygon whose
// vertices, in the body's frame, are given counter-clockwise.
package org.jbox2d.collision.shapes;

import java.util.ArrayList;
import java.util.List;

import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.Vector2;
import org.jbox2d.common.Vec2;

public class PolygonDef extends ShapeDef {
	private final List<Vector2> vertices = new ArrayList<Vector2>();

	public void clearVertices() {
		vertices.clear();
	}

	public void addVertex(Vec2 v) {
		vertices.add(new Vector2(v.x, v.y));
	}

	@Override
	public ShapeType getType() {
		return ShapeType.POLYGON_SHAPE;
	}

	@Override
	public Convex createConvex() {
		return Geometry.createPolygon(vertices.toArray(new Vector2[0]));
	}
}
