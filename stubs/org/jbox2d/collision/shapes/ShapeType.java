// Stand-in for JBox2D 2.0's org.jbox2d.collision.shapes.ShapeType.
package org.jbox2d.collision.shapes;

public enum ShapeType {
	CIRCLE_SHAPE,
	POLYGON_SHAPE
}
