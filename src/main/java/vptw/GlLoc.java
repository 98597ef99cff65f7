/*
 * Caches uniform locations per GL program and name, calling glGetUniformLocation only on first
 * request. Results of -1 are cached too. forget clears one program's entries so they are queried
 * again.
 */
package vptw;

import java.util.HashMap;

import org.lwjgl.opengl.GL20;

final class GlLoc{
	private static final HashMap<Integer, HashMap<String, Integer>> byProgram
		= new HashMap<Integer, HashMap<String, Integer>>();

	static int loc(int program, String name){
		HashMap<String, Integer> m = byProgram.get(program);
		if(m == null){ m = new HashMap<String, Integer>(); byProgram.put(program, m); }
		Integer loc = m.get(name);
		if(loc == null){
			loc = GL20.glGetUniformLocation(program, name);
			m.put(name, loc);
		}
		return loc;
	}

	static void forget(int program){ byProgram.remove(program); }

	private GlLoc(){}
}
