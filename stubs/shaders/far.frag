// Stand-in for Project Viewpoint: far.frag, carrying what the mod's shader changes look for.
#version 330 core
#include "lib/far.glsl"
#include "lib/sun.glsl"
#define SQRT6 2.4494897
in vec3 vPos;
in vec3 vNormal;
in vec2 vWorld;
in float vHeight;
flat in int vFace;
out vec4 fragColor;
uniform float uInterior;
uniform float uWet;
uniform vec3 uEye;
uniform vec3 uDaylight;

void main() {
  vec3 n = normalize(vNormal);
  vec2 world = vWorld;
  vec3 albedo = farAlbedo(world, vFace);
  float lit = sunlit(vPos, n, uEye, false);
  vec3 color = shade(albedo, uInterior > 0.5 ? vec4(uDaylight, 1.0) : farLight(world, vHeight * SQRT6, n), n, lit);
  color = wetGround(color, n, uInterior > 0.5 ? 0.0 : 1.0, uWet);
  fragColor = vec4(fog(color, vPos), 1.0);
}
