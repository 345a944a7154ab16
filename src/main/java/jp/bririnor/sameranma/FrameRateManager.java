/*
 * Paces a game loop to a target frame rate. doFrame, called once per frame, sleeps away the rest
 * of the frame's time slot and returns whether this frame should be drawn. Time lost on
 * overrunning frames is carried in skipMargin and later frames shorten their sleep to repay it.
 * skiplevel and skipflag pick which frames return true. skiplevel is public and is only ever
 * lowered here. Once per second the measured frame count becomes the reported FPS and a static
 * sleep margin is nudged.
 */
package jp.bririnor.sameranma;

import java.util.concurrent.TimeUnit;

public class FrameRateManager {

	private static long ONE_SEC_TO_NANO = TimeUnit.SECONDS.toNanos(1L);
	private static long ONE_MILLI_TO_NANO = TimeUnit.MILLISECONDS.toNanos(1L);
	
	private static int SKIPLEVEL_MARGIN = 20;

	private long elapsedTime;
	private long sleepTime;
	private long startTime;
	private long oneCycle;

	// 目標FPS
	private int maxFps;
	// 平均FPS
	private float[] fpsBuffer;
	private int fpsCnt;

	private int fpsEx;
	private int fpsCntEx;

	private long skipMargin = 0;
	private int skipLvMargin = 0;

	// 描画スキップ 0=しない 1=1回に1回描画・・・
	public int skiplevel = 0;
	public int skipflag = 0;
	
	long oldFpsTime = System.nanoTime();
	
	private static long SLEEP_TIME_MARGIN = 0;

	public int getTargetFps() {
		return maxFps;
	}

	public FrameRateManager(int targetMaxFps) {
		
		maxFps = targetMaxFps;
		
		fpsEx = targetMaxFps;
		
		fpsBuffer = new float[maxFps];
		fpsCnt = 0;
		startTime = System.nanoTime();
		oldFpsTime = System.nanoTime();
		// Nanoseconds per frame, e.g. 60 fps gives 16,666,666 ns.
		oneCycle = (long) Math.floor(ONE_SEC_TO_NANO / (double) maxFps);
	}

	public void resetTime() {
		startTime = System.nanoTime();
		oldFpsTime = System.nanoTime();
		fpsCntEx = 0;
	}

	public boolean doFrame() {

		fpsCnt++;
		fpsCntEx++;

		if (maxFps <= fpsCnt) {
			fpsCnt = 0;
		}

		elapsedTime = System.nanoTime() - startTime;
		sleepTime = oneCycle - elapsedTime;
		if (sleepTime - skipMargin > 0) {
			// startTime is set to the planned wake time, so the next frame's elapsed time is
			// measured from the end of this sleep.
			startTime = System.nanoTime() + sleepTime - skipMargin;
			try {
				if (sleepTime - skipMargin - SLEEP_TIME_MARGIN > 0) {
					// Thread.sleep takes milliseconds and the integer division truncates, e.g.
					// 16,666,666 ns becomes a 16 ms sleep.
					Thread.sleep((sleepTime - skipMargin - SLEEP_TIME_MARGIN) / ONE_MILLI_TO_NANO);
				}
				skipMargin = 0;
				if (skipLvMargin < -SKIPLEVEL_MARGIN) {
					if (skiplevel > 0) {
						if (sleepTime * 2 > oneCycle) {
							skiplevel--;
							skipLvMargin = 0;
						} else {
							skipLvMargin--;
						}
					}
				} else {
					if (skiplevel > 0 || skipLvMargin > 0) {
						skipLvMargin--;
					}
				}
			} catch (InterruptedException e) {
				// 割り込まれた場合はそのまま続行
			}

		} else {
			// The overrun is added to the debt, and later frames subtract it from their sleep;
			// once more than 20 net overruns have built up and the debt exceeds a whole cycle, the
			// debt is dropped.
			skipMargin += -(sleepTime);
			skipLvMargin++;
			if (skipLvMargin > SKIPLEVEL_MARGIN) {
				if (skipMargin > oneCycle) {
					skipMargin = 0;
					skipLvMargin = 0;
				}
			}
			startTime = System.nanoTime();
		}

		skipflag++;
		// With skiplevel 2, skipflag alternates 1, 0, so every second frame draws; with 0 or 1 it
		// is always reset to 0 and every frame draws.
		if (skipflag >= skiplevel) {
			skipflag = 0;
		}

		
		long fpstime = System.nanoTime() - oldFpsTime;
		if ( fpstime > ONE_SEC_TO_NANO ) {
			fpsEx = fpsCntEx;
			if ( skiplevel > 0 && fpsEx < maxFps ) {
				// SLEEP_TIME_MARGIN is static, so this 0.5 ms adjustment per second is shared by
				// every instance.
				SLEEP_TIME_MARGIN += 500000;
			}
			if ( skiplevel == 0 && fpsEx > maxFps ) {
				SLEEP_TIME_MARGIN -= 500000;
			}
			
			fpsCntEx = 0;
			oldFpsTime = System.nanoTime();
		}

		return skipflag == 0;
	}

	public float getFps() {
		return fpsEx;
	}
}
