// Stand-in for Project Viewpoint: vehicle_gbuffer.frag, carrying what the mod's shader changes look for.
#version 330 core
#define MATERIAL_MODEL 0.5
#define MATERIAL_PAINT 0.75
in vec3 vPos;
in vec3 vNormal;
in vec2 vUv;
layout(location = 0) out vec4 gAlbedo;
layout(location = 1) out vec4 gNormal;
uniform sampler2D uZones;      // which part of the car each texel is; alpha: a lamp
uniform sampler2D uMaterials;  // a row per material slot: colour and paint, lamp colour and how lit
uniform int uMaterial;

struct Vehicle { vec3 colour; float paint; vec4 lamp; };
Vehicle vehicle() {
  vec4 a = texelFetch(uMaterials, ivec2(0, uMaterial), 0);
  return Vehicle(a.rgb, a.a, texelFetch(uMaterials, ivec2(1, uMaterial), 0));
}

void main() {
  Vehicle v = vehicle();
  vec3 n = normalize(vNormal);
  bool lamp = v.lamp.a > 0.0 && texture(uZones, vUv).a > 0.5;
  gAlbedo = vec4(lamp ? v.lamp.rgb : v.colour, lamp ? 0.25 : v.paint > 0.5 ? MATERIAL_PAINT : MATERIAL_MODEL);
  gNormal = vec4(n * 0.5 + 0.5, 1.0);
}
