// Stand-in for Project Viewpoint: light.frag, carrying what the mod's shader changes look for.
#version 330 core
#include "lib/camera.glsl"
#include "lib/gbuffer.glsl"
#include "lib/lights.glsl"
#include "lib/rain.glsl"
#include "lib/sun.glsl"
in vec2 vUv;
out vec4 fragColor;
uniform sampler2D uAlbedo, uNormal, uDepth, uLight;
uniform vec3 uEye;
uniform vec3 uSun;
uniform vec3 uDaylight;
uniform vec4 uFlashPos;   // lens, on
uniform vec4 uFlashDir;   // direction, cos of the cone's edge
uniform vec3 uFlashColor;

vec3 flashlight(vec3 pos, vec3 n) {
  vec3 d = uFlashPos.xyz - pos;
  float cone = smoothstep(uFlashDir.w, 1.0, dot(-normalize(d), uFlashDir.xyz));
  return uFlashColor * uFlashPos.w * cone * max(dot(n, normalize(d)), 0.0) / (1.0 + dot(d, d));
}

void main() {
  float depth = texture(uDepth, vUv).r;
  vec3 pos = worldPos(vUv, depth);
  vec3 n = normalize(texture(uNormal, vUv).xyz * 2.0 - 1.0);
  vec4 albedo = texture(uAlbedo, vUv);
  bool foliage = isFoliage(albedo.a);
  vec4 engine = texture(uLight, vUv);
  vec3 skyPart = uDaylight * engine.a;
  float keep = lampShadows(pos, n);
  vec4 light = vec4(skyPart + max(engine.rgb - skyPart, vec3(0.0)) * keep, engine.a);
  light.rgb = max(light.rgb, min(lamps(pos, n), light.rgb * 1.35 + 0.02)) + torches(pos, n);
  light.rgb += flashlight(pos, n);
  RainGround rain = rainGround(pos, n, light.a);
  albedo.rgb = wetAlbedo(albedo.rgb, rain.wet);
  float lit = sunlit(pos, n, uEye, foliage);
  vec3 full = albedo.rgb * (light.rgb + uDaylight * lit * light.a);
  fragColor = vec4(full, 1.0);
}
