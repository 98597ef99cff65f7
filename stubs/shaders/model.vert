// Stand-in for Project Viewpoint: model.vert, carrying what the mod's shader changes look for.
#version 330 core
#define RECORD 5
#define STAND 3
#define MATERIAL 4
layout(location = 0) in vec3 aPos;
layout(location = 1) in vec3 aNormal;
layout(location = 2) in vec2 aUv;
out vec3 vPos;
out vec3 vNormal;
out vec2 vUv;
flat out vec4 vTint;
uniform samplerBuffer uDraws;  // per draw: turn (3 rows), stand point, material tint
uniform mat4 uViewProj;

void main() {
  int record = gl_InstanceID * RECORD;
  mat3 turn = mat3(texelFetch(uDraws, record).xyz, texelFetch(uDraws, record + 1).xyz, texelFetch(uDraws, record + 2).xyz);
  vec4 stand = texelFetch(uDraws, record + STAND);
  vPos = stand.xyz + turn * aPos;
  vNormal = turn * aNormal;
  vUv = aUv;
  vTint = texelFetch(uDraws, record + MATERIAL);
  gl_Position = uViewProj * vec4(vPos, 1.0);
}
