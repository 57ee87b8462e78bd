package com.talnora.android.followme.DataTypes;

import java.io.Serializable;

/**
 * A position on a map, in map coordinates. Serializable because booths (which hold their corner
 * points) travel in intents.
 */
public class Point implements Serializable {
	/**
	 * Changing this makes points serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public float x;
	public float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
