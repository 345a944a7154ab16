// Stand-in for the GL host. Under Robolectric GLSurfaceView has no GL thread and there is no GL:
// the start and the tests call the renderer's onSurfaceCreated, onSurfaceChanged and onDrawFrame
// with this GL10, which names a fresh texture for each glGenTextures and ignores every other call.
package standin;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public final class StandInGL {
	private StandInGL() {
	}

	public static GL10 create() {
		final int[] nextName = { 1 };
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glGenTextures")) {
						int[] names = (int[]) args[1];
						for (int i = 0; i < (Integer) args[0]; i++) names[(Integer) args[2] + i] = nextName[0]++;
					}
					Class<?> type = method.getReturnType();
					// Every int call gives 0 here, unlike real GL queries.
					return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
				});
	}
}
