// Stand-in for Project Viewpoint: lib/crown_shadow.glsl, carrying what the mod's shader changes look for.
// a tree's shadow: its crown an ellipse in the sprite, the trunk solid below it
void crownShadow(sampler2D tex, vec2 uv, vec4 rect) {
  vec2 f = (uv - rect.xy) / rect.zw;
  vec2 e = (f - vec2(0.5, 0.38)) / vec2(0.5, 0.38);
  bool trunk = f.y > 0.7 && abs(f.x - 0.5) < 0.06;
  if (!trunk && (dot(e, e) > 1.0 || textureLod(tex, uv, 3.0).a < 0.08)) discard;
}
