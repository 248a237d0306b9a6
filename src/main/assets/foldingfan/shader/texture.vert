#version 300 es
// The quad's corners and texture coordinates at the locations TextureModel binds (0 and 1).
layout(location = 0) in vec3 aPosition;
layout(location = 1) in vec2 aTexCoord;
uniform mat4 uMVPMatrix;
// The video SurfaceTexture's transform.
uniform mat4 uTransformM;
out vec2 vTexCoord;
out vec2 vVideoCoord;

void main() {
    gl_Position = uMVPMatrix * vec4(aPosition, 1.0);
    vTexCoord = aTexCoord;
    vVideoCoord = (uTransformM * vec4(aTexCoord, 0.0, 1.0)).xy;
}
