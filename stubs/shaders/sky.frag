// Stand-in for Project Viewpoint: sky.frag, carrying what the mod's shader changes look for.
#version 330 core
#include "lib/sky.glsl"
#define MOON_TINT vec3(1.0, 0.96, 0.9)
#define MOON_BRIGHTNESS 0.35
in vec3 vDir;
out vec4 fragColor;
uniform mat3 uStarFrame;
uniform vec3 uSunTrue;
uniform vec3 uSkyMoon;
uniform float uMoonFace;
uniform vec3 uSunColor;
uniform float uSunStrength;

ivec2 starCell(vec3 e) {
  return ivec2(floor(e.xy * 400.0));
}
vec3 stars(vec3 e, vec3 r, float pixel, float sky) {
  float h = fract(sin(dot(vec2(starCell(e)), vec2(12.9898, 78.233))) * 43758.5453);
  return vec3(step(0.985, h) * 0.002 / (pixel * (1.0 + sky * 200.0)));
}
vec3 milkyWay(vec3 e, float sky) {
  return vec3(0.02, 0.022, 0.03) * exp(-8.0 * abs(e.z)) / (1.0 + sky * 500.0);
}
vec3 nightSky(vec3 r, float sky, float pixel) {
  vec3 e = transpose(uStarFrame) * r;
  vec3 night = stars(e, r, pixel, sky) + milkyWay(e, sky);
  return night;
}
vec3 moonDisc(vec3 r) {
  vec3 x = normalize(cross(uSkyMoon, vec3(0.0, 1.0, 0.0))), y = cross(x, uSkyMoon);
  vec2 p = vec2(dot(r, x), dot(r, y)) / 0.0045;
  if (dot(p, p) > 1.0 || dot(r, uSkyMoon) < 0.0) return vec3(0.0);
  vec3 face = p.x * x + p.y * y - sqrt(1.0 - dot(p, p)) * uSkyMoon;
  float albedo = 0.12, lit = max(dot(face, uSunTrue), 0.0), earthshine = 0.01;
  return MOON_TINT * albedo * (lit + earthshine) * uMoonFace * MOON_BRIGHTNESS;
}

void main() {
  vec3 r = normalize(vDir);
  float pixel = length(fwidth(r));
  vec3 sky = skyColor(r, uSunTrue);
  float night = smoothstep(-0.02, -0.17, uSunTrue.y);
  sky += nightSky(r, luminance(sky), pixel) * night;
  vec3 moon = moonDisc(r);
  vec3 sun = uSunColor * uSunStrength;
  float disc = smoothstep(0.99998 - pixel, 0.99998, dot(r, uSunTrue));
#if PIPELINE_CLOUDS
  vec4 cloud = clouds(r);
  sky = mix(sky, cloud.rgb, cloud.a);
  moon *= 1.0 - cloud.a;
  disc *= 1.0 - cloud.a;
#endif
  sky += moon + sun * disc;
  fragColor = vec4(sky, 1.0);
}
