/*
 * Builds each frame from scratch with a Camera: it moves in depth, rotates about Y, and copies the
 * camera's matrix into the frame's transformation, with save and restore so no frame inherits the
 * last one's camera state.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

// Turns a view about its vertical axis through (centerX, centerY), pushed back by depthZ:
// the depth grows over the run when reverse, and shrinks otherwise.
public class Rotate3dAnimation extends Animation {
	private final float fromDegrees, toDegrees, centerX, centerY, depthZ;
	private final boolean reverse;
	private Camera camera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
			float depthZ, boolean reverse) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depthZ = depthZ;
		this.reverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		Matrix matrix = t.getMatrix();
		camera.save();
		// With depthZ 300 and reverse false, the push-back runs from 300 at time 0 to 0 at time 1;
		// with reverse true it runs from 0 to 300.
		camera.translate(0.0f, 0.0f, depthZ * (reverse ? interpolatedTime : 1.0f - interpolatedTime));
		// The angle is linear in time, so going from 0 to 90 degrees gives 45 at time 0.5.
		camera.rotateY(fromDegrees + (toDegrees - fromDegrees) * interpolatedTime);
		camera.getMatrix(matrix);
		camera.restore();
		// Moving the centre to the origin before the turn and back after it makes the rotation
		// pivot on (centerX, centerY).
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
