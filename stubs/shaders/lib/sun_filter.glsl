// Stand-in for Project Viewpoint: lib/sun_filter.glsl, carrying what the mod's shader changes look for.
uniform float uShadowPhase;  // turns the taps from frame to frame under TAA

float sunFilter(int c, vec2 uv, float z) {
  float lit = 0.0, a = 6.2831853 * uShadowPhase;
  for (int i = 0; i < 4; i++, a += 1.5707963)
    lit += shadowTap(c, vec3(uv + vec2(cos(a), sin(a)) * 1.5 * uShadowMaps[c].z, z));
  return lit * 0.25;
}
