/*
 * Pairs one piece's physics body with its image id and radius; disabled starts false.
 */
package jp.bririnor.sameranma;

import org.jbox2d.dynamics.Body;

public class PIECE {

	public int imgid;
	
	public Body body;
	
	public float radius;
	
	public boolean disabled;
	
	public PIECE( int imgid, Body body, float radius ) {
		this.imgid = imgid;
		this.body = body;
		disabled = false;
		this.radius = radius;
	}
}
