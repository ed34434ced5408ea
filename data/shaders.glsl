// The raw file "/shaders" (ShaderManager.loadShaders, when the GL surface is created): big-endian
// int count, count int offsets, then the sources. Each "//== n" line below starts source n (the
// line itself is left out). ShaderManager pairs them: colour programs are vertex 1 with fragment
// 0, 4, 3, 5, 2 (blend modes 0, 1, 2, 4, 5); texture programs are vertex 9 (13 for paletted
// four-component textures) with a head (11 RGBA texture, 14 paletted, 15 paletted four-component,
// 16 other formats) that defines texel(), followed by the tail of the blend mode (8, 17, 12, 18,
// 10), which writes the colour. Lit models use vertex 7 and fragment 6 under the material's
// defines. Blend modes differ in the GL blend function only, so the tails are alike.
//== 0 colour fragment, blend mode 0
precision mediump float;
uniform vec4 fxColor;
varying vec4 color;
void main(){ gl_FragColor = color * fxColor; }
//== 1 colour vertex
uniform mat4 projectionMatrix;
attribute vec4 vPosition;
attribute vec4 vColor;
varying vec4 color;
void main(){ color = vColor; gl_Position = projectionMatrix * vPosition; }
//== 2 colour fragment, blend mode 5
precision mediump float;
uniform vec4 fxColor;
varying vec4 color;
void main(){ gl_FragColor = color * fxColor; }
//== 3 colour fragment, blend mode 2
precision mediump float;
uniform vec4 fxColor;
varying vec4 color;
void main(){ gl_FragColor = color * fxColor; }
//== 4 colour fragment, blend mode 1
precision mediump float;
uniform vec4 fxColor;
varying vec4 color;
void main(){ gl_FragColor = color * fxColor; }
//== 5 colour fragment, blend mode 4
precision mediump float;
uniform vec4 fxColor;
varying vec4 color;
void main(){ gl_FragColor = color * fxColor; }
//== 6 lit fragment
precision mediump float;
uniform vec4 diffuseColor;
uniform vec4 specularColor;
uniform float specularGlossiness;
uniform vec4 ambientColor;
uniform vec3 lightPos;
uniform vec3 cameraPos;
varying vec3 position;
varying vec3 normal;
#ifdef DIFFUSE_TEXTURE
uniform sampler2D diffuseSampler;
varying vec2 uv;
#endif
#ifdef LIGHTMAP_TEXTURE
uniform sampler2D lightmapSampler;
varying vec2 uv1;
#endif
#ifdef VERTEX_COLOR
varying vec4 color;
#endif
#ifdef CUBEMAP_REFLECTION
uniform samplerCube cubemapSampler;
#endif
void main(){
vec3 n = normalize(normal);
vec3 l = normalize(lightPos - position);
vec4 c = diffuseColor;
#ifdef DIFFUSE_TEXTURE
c *= texture2D(diffuseSampler, uv);
#endif
#ifdef VERTEX_COLOR
c *= color;
#endif
vec4 lit = vec4(c.rgb * (ambientColor.rgb + max(dot(n, l), 0.0)), c.a);
#ifdef LIGHTMAP_TEXTURE
lit.rgb *= texture2D(lightmapSampler, uv1).rgb;
#endif
#ifdef SPECULAR
vec3 h = normalize(l + normalize(cameraPos - position));
lit.rgb += specularColor.rgb * pow(max(dot(n, h), 0.0), specularGlossiness);
#endif
#ifdef CUBEMAP_REFLECTION
lit.rgb += textureCube(cubemapSampler, reflect(position - cameraPos, n)).rgb * specularColor.a;
#endif
#ifdef GRAYSCALE
lit.rgb = vec3(dot(lit.rgb, vec3(0.3, 0.59, 0.11)));
#endif
gl_FragColor = lit;
}
//== 7 lit vertex
uniform mat4 PVMatrix;
uniform mat4 modelMatrix;
attribute vec4 vPosition;
attribute vec4 vNormal;
varying vec3 position;
varying vec3 normal;
#ifdef DIFFUSE_TEXTURE
attribute vec2 vUV;
varying vec2 uv;
#endif
#ifdef LIGHTMAP_TEXTURE
attribute vec2 vUV1;
varying vec2 uv1;
#endif
#ifdef VERTEX_COLOR
attribute vec4 vColor;
varying vec4 color;
#endif
void main(){
vec4 posWS = modelMatrix * vPosition;
normal = normalize(mat3(modelMatrix) * vNormal.xyz);
position = posWS.xyz;
#ifdef DIFFUSE_TEXTURE
uv = vUV;
#endif
#ifdef LIGHTMAP_TEXTURE
uv1 = vUV1;
#endif
#ifdef VERTEX_COLOR
color = vColor;
#endif
gl_Position = PVMatrix * posWS;
}
//== 8 texture fragment tail, blend mode 0
void main(){ gl_FragColor = texel() * fxColor; }
//== 9 texture vertex
uniform mat4 projectionMatrix;
attribute vec4 vPosition;
attribute vec2 vUV;
varying highp vec2 uv;
void main(){ uv = vUV; gl_Position = projectionMatrix * vPosition; }
//== 10 texture fragment tail, blend mode 5
void main(){ gl_FragColor = texel() * fxColor; }
//== 11 texture fragment head, RGBA texture
precision mediump float;
uniform vec4 fxColor;
uniform sampler2D textureSampler;
varying highp vec2 uv;
vec4 texel(){ return texture2D(textureSampler, uv); }
//== 12 texture fragment tail, blend mode 2
void main(){ gl_FragColor = texel() * fxColor; }
//== 13 paletted four-component texture vertex
uniform mat4 projectionMatrix;
attribute vec4 vPosition;
attribute vec2 vUV;
varying highp vec2 uv;
void main(){ uv = vUV; gl_Position = projectionMatrix * vPosition; }
//== 14 texture fragment head, paletted
#ifdef PRECISION_HP
precision highp float;
#endif
precision mediump float;
uniform vec4 fxColor;
uniform sampler2D textureSampler;
uniform sampler2D paletteSampler;
uniform float width;
varying highp vec2 uv;
vec4 texel(){ return texture2D(paletteSampler, vec2((texture2D(textureSampler, uv).a * 255.0 + 0.5) / width, 0.5)); }
//== 15 texture fragment head, paletted four-component
#ifdef PRECISION_HP
precision highp float;
#endif
precision mediump float;
uniform vec4 fxColor;
uniform sampler2D textureSampler;
uniform sampler2D paletteSampler;
uniform float width;
varying highp vec2 uv;
vec4 texel(){ return texture2D(paletteSampler, vec2((texture2D(textureSampler, uv).r * 255.0 + 0.5) / width, 0.5)); }
//== 16 texture fragment head, other formats
precision mediump float;
uniform vec4 fxColor;
uniform sampler2D textureSampler;
varying highp vec2 uv;
vec4 texel(){ return texture2D(textureSampler, uv); }
//== 17 texture fragment tail, blend mode 1
void main(){ gl_FragColor = texel() * fxColor; }
//== 18 texture fragment tail, blend mode 4
void main(){ gl_FragColor = texel() * fxColor; }
