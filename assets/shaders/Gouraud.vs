// Mesh vertex stage (Gouraud): places a vertex as Automatic.vs does and works out its light here,
// per vertex.
uniform mat4 PMatrix;
uniform vec3 u3fCurrSteps;
uniform vec3 u3fSunDir;
uniform vec3 lightPos;
uniform vec3 ambientColor;
uniform vec3 lightFactors;
#ifdef VERSION_2
attribute vec4 vPosition;
attribute vec4 vNormal;
uniform mat4 MVMatrix;
uniform mat3 u9fMaterial;
varying vec4 litColor;
#else
in vec4 vPosition;
in vec4 vNormal;
in mat4 IMVMatrix;
in vec4 v4fMaterial;
in vec4 v4fMatFct;
in float v1fStep;
out vec4 litColor;
#endif

vec4 mainVertex() {
#ifdef VERSION_2
	mat4 model = MVMatrix;
	vec4 color = vec4(u9fMaterial[0], u9fMaterial[1].x);
	vec4 factors = vec4(u9fMaterial[1].yz, u9fMaterial[2].xy);
#else
	mat4 model = IMVMatrix;
	vec4 color = v4fMaterial;
	vec4 factors = v4fMatFct;
#endif
	vec4 p = model * vec4(vPosition.xyz, 1.0);
	vec3 n = normalize((model * vec4(vNormal.xyz, 0.0)).xyz);
	vec3 v = normalize(lightPos - p.xyz);
	if (dot(n, v) < 0.0) n = -n;
#ifdef BY_FIXEDSUN
	vec3 l = normalize(u3fSunDir);
#else
	vec3 l = v;
#endif
	float diffuse = max(dot(n, l), 0.0);
	float specular = pow(max(dot(reflect(-l, n), v), 0.0), max(factors.w * 128.0, 1.0));
	litColor = vec4(color.rgb * (ambientColor + lightFactors.x * factors.x + lightFactors.y * factors.y * diffuse)
		+ vec3(lightFactors.z * factors.z * specular), color.a);
	vec4 clip = PMatrix * p;
#if defined(BY_STEPS) && !defined(VERSION_2)
	if (v1fStep <= u3fCurrSteps.x || v1fStep >= u3fCurrSteps.y) clip = vec4(0.0, 0.0, 2.0, 1.0);
#endif
	return clip;
}
