// Stand-in for Project Viewpoint: far_shell.frag, carrying what the mod's shader changes look for.
#version 330 core
#include "lib/far.glsl"
#include "lib/sun.glsl"
in vec3 vPos;
in vec3 vLocal;
flat in vec2 vCellWorld;
out vec4 fragColor;
uniform sampler2D uShell;
uniform float uWet;
uniform vec3 uEye;

void main() {
  Shell s = shell(uShell, vLocal);
  vec3 n = s.normal;
  float lit = sunlit(vPos, n, uEye, s.foliage);
  vec3 color = wetGround(shade(s.albedo, s.light, n, lit), s.normal, s.foliage ? 0.0 : s.light.a, uWet);
  fragColor = vec4(fog(color, vPos), 1.0);
}
