// Stand-in for Project Viewpoint: puddle.frag, carrying what the mod's shader changes look for.
#version 330 core
#include "lib/noise.glsl"
#define WET_DARK 0.35
in vec3 vPos;
out vec4 fragColor;
uniform float uPuddles;
uniform float uWet;
uniform vec3 uDaylight;

void main() {
  float field = 0.65 * noise(vPos.xz * 0.3) + 0.35 * noise(vPos.xz * 1.1 + 3.1);
  float edge = 1.0 - 0.8 * uPuddles;
  float puddle = smoothstep(edge, edge + 0.1, field);
  float alpha = mix(WET_DARK * uWet, 0.7, puddle);
  fragColor = vec4(uDaylight * 0.4 * puddle, alpha);
}
