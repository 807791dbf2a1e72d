// Fragment shader of CircleTopOnDefaultShader: the photo at its alpha, over the frame colour for the
// background pass, and multiplied by the theme's blending picture when the theme blends.
precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D Texture;
uniform sampler2D TextureBlend;
uniform float mAlpha;
uniform float mIsBG;
uniform float mTheme;
uniform vec2 resolution;

void main() {
    vec4 color = texture2D(Texture, vTexCoord);
    if (mTheme > 0.5) {
        vec4 blend = texture2D(TextureBlend, gl_FragCoord.xy / resolution);
        color.rgb = mix(color.rgb, color.rgb * blend.rgb, blend.a);
    }
    gl_FragColor = vec4(color.rgb, color.a * mAlpha);
}
