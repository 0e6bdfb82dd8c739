precision mediump float;
uniform vec3 u_LightPos;
uniform int u_ColorCode;
varying vec3 v_Position;
varying vec3 v_Normal;
varying vec4 v_Color;

void main() {
    vec3 lightVector = normalize(u_LightPos - v_Position);
    float diffuse = max(abs(dot(normalize(v_Normal), lightVector)), 0.3);
    vec4 base = u_ColorCode == 1 ? vec4(0.2, 0.8, 0.3, 1.0) : v_Color;
    gl_FragColor = vec4(base.rgb * diffuse, base.a);
}
