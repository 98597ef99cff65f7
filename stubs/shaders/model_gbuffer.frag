// Stand-in for Project Viewpoint: model_gbuffer.frag, carrying what the mod's shader changes look for.
#version 330 core
#define MATERIAL_MODEL 0.5
in vec3 vPos;
in vec3 vNormal;
in vec2 vUv;
flat in vec4 vTint;
layout(location = 0) out vec4 gAlbedo;
layout(location = 1) out vec4 gNormal;
uniform sampler2D uTexture;

void main() {
  vec4 t = texture(uTexture, vUv);
  if (t.a < 0.5) discard;
  vec3 colour = t.rgb;
  vec3 n = normalize(vNormal);
  gAlbedo = vec4(colour * vTint.rgb, MATERIAL_MODEL);
  gNormal = vec4(n * 0.5 + 0.5, 1.0);
}
