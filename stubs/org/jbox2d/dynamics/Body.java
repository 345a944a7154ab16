// Stand-in for JBox2D 2.0's org.jbox2d.dynamics.Body over a dyn4j body. As in JBox2D, a body is
// static until setMassFromShapes gives it the mass of its shapes.
package org.jbox2d.dynamics;

import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.collision.shapes.ShapeDef;
import org.jbox2d.common.Vec2;
import org.jbox2d.common.XForm;

public class Body {
	final org.dyn4j.dynamics.Body body = new org.dyn4j.dynamics.Body();
	Body prev;
	Body next;
	private Shape shapeList;
	private Object userData;

	Body(BodyDef def) {
		body.getTransform().setTranslation(def.position.x, def.position.y);
		body.getTransform().setRotation(def.angle);
		body.setMass(MassType.INFINITE);
	}

	public Shape createShape(ShapeDef def) {
		BodyFixture fixture = body.addFixture(def.createConvex(), def.density, def.friction, 0.0);
		body.setMass(body.getMass().getType());
		shapeList = new Shape(def.getType(), fixture, shapeList);
		return shapeList;
	}

	public void setMassFromShapes() {
		body.setMass(MassType.NORMAL);
		body.setAtRest(false);
	}

	public Shape getShapeList() {
		return shapeList;
	}

	public Body getNext() {
		return next;
	}

	public Vec2 getPosition() {
		Transform t = body.getTransform();
		return new Vec2((float) t.getTranslationX(), (float) t.getTranslationY());
	}

	public Vec2 getWorldCenter() {
		Vector2 c = body.getWorldCenter();
		return new Vec2((float) c.x, (float) c.y);
	}

	public float getAngle() {
		return (float) body.getTransform().getRotationAngle();
	}

	/**
	 * This stub returns a copy of the transform, so changing the XForm does not move the body.
	 * JBox2D 2.0 returns the body's own XForm instead.
	 */
	public XForm getXForm() {
		return new XForm(body.getTransform().copy());
	}

	public void applyForce(Vec2 force, Vec2 point) {
		body.setAtRest(false);
		body.applyForce(new Vector2(force.x, force.y), new Vector2(point.x, point.y));
	}

	public void applyImpulse(Vec2 impulse, Vec2 point) {
		body.setAtRest(false);
		body.applyImpulse(new Vector2(impulse.x, impulse.y), new Vector2(point.x, point.y));
	}

	public void setUserData(Object data) {
		userData = data;
	}

	public Object getUserData() {
		return userData;
	}
}
