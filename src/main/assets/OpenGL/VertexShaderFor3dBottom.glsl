uniform mat4 uMVPMatrix;
uniform mat4 uMVMatrix;
attribute vec4 a_Position;
attribute vec3 a_Normal;
attribute vec4 a_Color;
varying vec3 v_Position;
varying vec3 v_Normal;
varying vec4 v_Color;

void main() {
    v_Position = vec3(uMVMatrix * a_Position);
    v_Normal = normalize(vec3(uMVMatrix * vec4(a_Normal, 0.0)));
    v_Color = a_Color;
    gl_Position = uMVPMatrix * a_Position;
}
