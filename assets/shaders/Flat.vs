// Mesh vertex stage: mainVertex() places a vertex of one instance and passes its world position,
// normal and material on. GL ES 3 draws instances with per-instance attributes and hides those
// outside the step window; GL ES 2 draws one instance at a time with uniforms.
uniform mat4 PMatrix;
uniform vec3 u3fCurrSteps;
#ifdef VERSION_2
attribute vec4 vPosition;
attribute vec4 vNormal;
uniform mat4 MVMatrix;
uniform mat3 u9fMaterial;
varying vec3 worldPos;
varying vec3 worldNormal;
varying vec4 matColor;
varying vec4 matFactors;
#else
in vec4 vPosition;
in vec4 vNormal;
in mat4 IMVMatrix;
in vec4 v4fMaterial;
in vec4 v4fMatFct;
in float v1fStep;
out vec3 worldPos;
out vec3 worldNormal;
out vec4 matColor;
out vec4 matFactors;
#endif

vec4 mainVertex() {
#ifdef VERSION_2
	mat4 model = MVMatrix;
	// 9 floats: colour r, g, b, a, then ambient, diffuse, specular, shininess, then the step.
	matColor = vec4(u9fMaterial[0], u9fMaterial[1].x);
	matFactors = vec4(u9fMaterial[1].yz, u9fMaterial[2].xy);
#else
	mat4 model = IMVMatrix;
	matColor = v4fMaterial;
	matFactors = v4fMatFct;
#endif
	vec4 p = model * vec4(vPosition.xyz, 1.0);
	worldPos = p.xyz;
	worldNormal = (model * vec4(vNormal.xyz, 0.0)).xyz;
	vec4 clip = PMatrix * p;
#if defined(BY_STEPS) && !defined(VERSION_2)
	// Steps outside (x, y) are put outside the clip volume.
	if (v1fStep <= u3fCurrSteps.x || v1fStep >= u3fCurrSteps.y) clip = vec4(0.0, 0.0, 2.0, 1.0);
#endif
	return clip;
}
