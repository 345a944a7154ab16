/*
 * Checks the Box2D side of the game. Pieces settle in the bowl between the walls, a gravity sensor
 * turns the pull, and at game over the floor and pieces fall while the walls stay.
 */
package jp.bririnor.sameranma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class PhysicsTest extends GameHarness {

	/**
	 * Mean world x of all pieces, used to see them shift under a sideways pull.
	 */
	private float meanX() {
		float sum = 0;
		for (PIECE p : pieces()) sum += p.body.getPosition().x;
		return sum / pieces().size();
	}

	@Test
	public void piecesFallIntoTheBowlStayBetweenTheWallsAndRestOnTheFloor() {
		startGame();
		frames(600);
		// After 600 frames there are 48 pieces.
		assertEquals(48, pieces().size());
		for (PIECE p : pieces()) {
			Vec2 at = p.body.getPosition();
			assertTrue(Math.abs(at.x) < 7.1f);
			// Bowl floor curve: the bound is 1.9 at x 0 and 1.9+2 = 3.9 at x ±8, rising with 1-cos
			// between them.
			assertTrue(at.y > 1.9f + 2 * (1 - Math.cos(Math.PI / 2 * at.x / 8)));
		}
		// Settled pieces move less than 0.05 on average over 30 frames.
		assertTrue(movement(30) < 0.05f);
		PIECE p = pieces().get(10);
		float[] at = onScreen(p);
		touch(MotionEvent.ACTION_MOVE, at[0], at[1]);
		// Hovering over piece 10 makes it the active index.
		assertEquals(10, (int) field(renderer, "activeIndex"));
	}

	@Test
	public void withRealGravityTheSensorTurnsThePullAndThePiecesFollow() throws Exception {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
		shadowOf(sensors).addSensor(gravity);
		// Pausing and resuming lets the activity see the added gravity sensor when it resumes.
		controller.pause().resume();
		stopRenderLoop();
		startGame();
		frames(600);
		float before = meanX();
		shadowOf(activity).clickMenuItem(R.id.action_gravity);
		// A reading of (-4.9, 0, 8.5) becomes a pull of exactly (30, 0), so the pieces drift
		// toward positive x.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[] { -4.9f, 0, 8.5f }).build());
		assertEquals(30f, renderer.gravity.x, 1e-4f);
		assertEquals(0f, renderer.gravity.y, 1e-4f);
		frames(300);
		assertTrue(meanX() > before + 1);
		shadowOf(activity).clickMenuItem(R.id.action_gravity);
		// Switching the item off restores the default (0, -30).
		assertEquals(0f, renderer.gravity.x, 0f);
		assertEquals(-30f, renderer.gravity.y, 0f);
	}

	@Test
	public void atGameOverTheFloorDropsAwayWithThePiecesAndTheWallsStay() {
		startGame();
		frames(600);
		advance(61_000);
		frames(120);
		// Within 120 frames of time up the floor falls below -5, the wall body stays at y 0, and
		// every piece is below 0.
		assertTrue(((Body) field(renderer, "m_groundBody")).getPosition().y < -5);
		assertEquals(0f, ((Body) field(renderer, "m_wallBody")).getPosition().y, 0f);
		for (PIECE p : pieces()) assertTrue(p.body.getPosition().y < 0);
	}
}
