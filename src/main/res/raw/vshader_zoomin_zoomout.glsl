// Vertex shader of RotateShader: places the element with its model-view-projection matrix
// and hands the texture coordinate on.
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
uniform mat4 uMVPMatrix;
varying vec2 vTexCoord;

void main() {
    gl_Position = uMVPMatrix * vec4(aPosition.xyz, 1.0);
    vTexCoord = aTextureCoord.xy;
}
