// Stand-in for JBox2D 2.0's org.jbox2d.common.XForm: a body's position and rotation, as dyn4j
// holds them, for Shape.testPoint.
package org.jbox2d.common;

import org.dyn4j.geometry.Transform;

public class XForm {
	public final Transform transform;

	public XForm(Transform transform) {
		this.transform = transform;
	}
}
