// Stand-in for Project Viewpoint: far_tree.frag, carrying what the mod's shader changes look for.
#version 330 core
#include "lib/far.glsl"
#include "lib/sun.glsl"
in vec3 vPos;
in vec3 vNormal;
in vec2 vUv;
in float vUp;  // 0 at the crown's bottom .. 1 at its top; below 0 the trunk
out vec4 fragColor;
uniform sampler2D uTree;
uniform vec3 uEye;
uniform vec3 uDaylight;

void main() {
  vec4 t = texture(uTree, vUv);
  if (t.a < 0.5) discard;
  vec3 albedo = t.rgb;
  bool crown = vUp >= 0.0;
  float up = clamp(vUp, 0.0, 1.0);
  vec3 n = normalize(vNormal);
  float lit = sunlit(vPos, n, uEye, crown);
  vec3 color = shade(albedo, vec4(uDaylight, 1.0), n, lit);
  fragColor = vec4(fog(color, vPos), 1.0);
}
