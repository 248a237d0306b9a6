#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
precision mediump float;
in vec2 vTexCoord;
in vec2 vVideoCoord;
// The decoded video (unit 0) and the start image (unit 1).
uniform samplerExternalOES uTexture;
uniform sampler2D uImageTexture;
// 1 while the view draws its start image (index 0), 0 once it draws the video (index -1).
uniform float uVideoTextureReady;
out vec4 fragColor;

void main() {
    fragColor = uVideoTextureReady > 0.5 ? texture(uImageTexture, vTexCoord) : texture(uTexture, vVideoCoord);
}
