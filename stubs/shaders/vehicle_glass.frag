// Stand-in for Project Viewpoint: vehicle_glass.frag, carrying what the mod's shader changes look for.
#version 330 core
in vec3 vPos;
in vec3 vNormal;
in vec2 vUv;
out vec4 fragColor;
uniform sampler2D uZones;      // which part of the car each texel is
uniform sampler2D uMaterials;  // a row per material slot: colour and paint, lamp colour and how lit
uniform int uMaterial;
uniform float uGlassAlpha;
uniform vec3 uEye;
uniform vec3 uDaylight;

struct Vehicle { vec3 colour; float paint; vec4 lamp; };
Vehicle vehicle() {
  vec4 a = texelFetch(uMaterials, ivec2(0, uMaterial), 0);
  return Vehicle(a.rgb, a.a, texelFetch(uMaterials, ivec2(1, uMaterial), 0));
}
// a part's key colour in uZones (10: the windshield)
vec3 zone(int i) { return vec3(i % 4, i / 4 % 4, i / 16) / 3.0; }
void translucent(vec3 colour, float alpha, float fromEye) {
  fragColor = vec4(mix(colour, uDaylight, clamp(fromEye / 300.0, 0.0, 0.6)), alpha);
}

void main() {
  Vehicle v = vehicle();
  vec3 n = normalize(vNormal);
  vec3 colour = uDaylight * (0.3 + 0.7 * pow(1.0 - abs(dot(n, normalize(uEye - vPos))), 3.0));
  translucent(mix(colour, v.lamp.rgb, v.lamp.a), uGlassAlpha, length(vPos - uEye));
}
