// Stand-in for Project Viewpoint: lib/sun.glsl, carrying what the mod's shader changes look for.
#define SHADOW_MAPS 4
#define FIRST_FAR_MAP 2
uniform sampler2DArrayShadow uShadows;
uniform mat4 uShadowView[SHADOW_MAPS];
uniform vec4 uShadowMaps[SHADOW_MAPS];  // squares across, reach, texel, bias
uniform vec3 uSunDir, uSunColor;
uniform float uSunStrength, uCloudShade;

float cloudShadow(vec3 pos) { return 1.0 - uCloudShade; }

float shadowTap(int c, vec3 sc) { return texture(uShadows, vec4(sc.xy, float(c), sc.z)); }

#include "lib/sun_filter.glsl"

float sunlit(vec3 pos, vec3 n, vec3 eye, bool foliage) {
  float facing = foliage ? 1.0 : dot(n, uSunDir);
  int c = 0;
  while (c < SHADOW_MAPS - 1 && distance(pos, eye) > uShadowMaps[c].y) c++;
  vec4 sc = uShadowView[c] * vec4(pos, 1.0);
  float lit = sunFilter(c, sc.xy * 0.5 + 0.5, sc.z * 0.5 + 0.5 - uShadowMaps[c].w);
  return lit * smoothstep(0.0, 0.3, facing) * cloudShadow(pos);
}
