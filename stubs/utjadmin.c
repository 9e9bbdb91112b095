/*
 * Stand-in for libutjadmin, the admin data store's client library that auth.admin.AdminImpl
 * loads. Records are kept in memory for the life of the process; nothing reaches a data store.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SUCCESS 0
#define ERROR (-1)
#define NO_CHANGE (-2)
#define J(type, name) JNIEXPORT type JNICALL Java_auth_admin_AdminImpl_##name
#define STR "Ljava/lang/String;"

/* Stored Java objects, each with an extra object (a group's hosts) and a count (a generation). */
typedef struct { int n; jobject *obj; jobject *extra; int *count; } Table;

static Table users, tokens, desktops, groups, generations;
static char *connectedPath;

static int add(JNIEnv *e, Table *t, jobject o)
{
	t->obj = realloc(t->obj, (t->n + 1) * sizeof(jobject));
	t->extra = realloc(t->extra, (t->n + 1) * sizeof(jobject));
	t->count = realloc(t->count, (t->n + 1) * sizeof(int));
	t->obj[t->n] = (*e)->NewGlobalRef(e, o);
	t->extra[t->n] = NULL;
	t->count[t->n] = 0;
	return t->n++;
}

static jboolean same(JNIEnv *e, jstring a, jobject b)
{
	jmethodID equals = (*e)->GetMethodID(e, (*e)->FindClass(e, "java/lang/String"),
		"equals", "(Ljava/lang/Object;)Z");
	return a != NULL && b != NULL && (*e)->CallBooleanMethod(e, a, equals, b);
}

static jobject field(JNIEnv *e, jobject o, const char *name, const char *sig)
{
	return (*e)->GetObjectField(e, o, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), name, sig));
}

/* Index of the first record from start on whose field (the record itself when NULL) is key. */
static int find(JNIEnv *e, Table *t, int start, const char *name, jstring key)
{
	int i;
	for (i = start; i < t->n; i++) {
		if (same(e, key, name ? field(e, t->obj[i], name, STR) : t->obj[i])) {
			return i;
		}
	}
	return -1;
}

/* Index of the first group from start on that lists member among its subassemblies. */
static int findMember(JNIEnv *e, int start, jstring member)
{
	int i, j;
	for (i = start; i < groups.n; i++) {
		jobjectArray subs = field(e, groups.obj[i], "subassemblies", "[" STR);
		for (j = 0; subs != NULL && j < (*e)->GetArrayLength(e, subs); j++) {
			if (same(e, member, (*e)->GetObjectArrayElement(e, subs, j))) {
				return i;
			}
		}
	}
	return -1;
}

static int findGid(JNIEnv *e, int start, jstring gid)
{
	return find(e, &groups, start, "gid", gid);
}

static jobjectArray array(JNIEnv *e, const char *class, int n)
{
	return (*e)->NewObjectArray(e, n, (*e)->FindClass(e, class), NULL);
}

/* The groups that next finds for key, in their order. */
static jobjectArray collect(JNIEnv *e, int (*next)(JNIEnv *, int, jstring), jstring key)
{
	int i, n = 0;
	jobjectArray found;
	for (i = next(e, 0, key); i >= 0; i = next(e, i + 1, key)) {
		n++;
	}
	found = array(e, "auth/admin/UTDtuGroup", n);
	for (n = 0, i = next(e, 0, key); i >= 0; i = next(e, i + 1, key)) {
		(*e)->SetObjectArrayElement(e, found, n++, groups.obj[i]);
	}
	return found;
}

static jobject make(JNIEnv *e, const char *class, const char *sig, ...)
{
	va_list args;
	jclass c = (*e)->FindClass(e, class);
	jobject o;
	va_start(args, sig);
	o = (*e)->NewObjectV(e, c, (*e)->GetMethodID(e, c, "<init>", sig), args);
	va_end(args);
	return o;
}

J(jboolean, openConnection)(JNIEnv *e, jobject self, jstring path)
{
	const char *p = (*e)->GetStringUTFChars(e, path, NULL);
	FILE *f = fopen(p, "r");
	if (f != NULL) {
		fclose(f);
		free(connectedPath);
		connectedPath = strdup(p);
	}
	(*e)->ReleaseStringUTFChars(e, path, p);
	return f != NULL;
}

J(void, closeConnection)(JNIEnv *e, jobject self)
{
	free(connectedPath);
	connectedPath = NULL;
}

J(jstring, getUTAdminConfigFile)(JNIEnv *e, jobject self)
{
	const char *path = getenv("UTADMIN_CONFIG_FILE");
	return path ? (*e)->NewStringUTF(e, path) : NULL;
}

J(jstring, addSimpleUser2)(JNIEnv *e, jobject self, jstring userID, jstring hashedPasswd,
	jint accessLevel, jstring description, jstring phoneNumber)
{
	if (find(e, &users, 0, "userID", userID) >= 0) {
		return NULL;
	}
	add(e, &users, make(e, "auth/admin/User", "(" STR STR "I" STR STR ")V",
		userID, hashedPasswd, accessLevel, description, phoneNumber));
	return userID;
}

J(jobject, getUser)(JNIEnv *e, jobject self, jstring userID)
{
	int i = find(e, &users, 0, "userID", userID);
	return i < 0 ? NULL : users.obj[i];
}

J(jint, userExists)(JNIEnv *e, jobject self, jstring userID)
{
	return find(e, &users, 0, "userID", userID) >= 0;
}

J(jobjectArray, getUstatus)(JNIEnv *e, jobject self)
{
	jobjectArray all = array(e, "auth/admin/User", users.n);
	int i;
	for (i = 0; i < users.n; i++) {
		(*e)->SetObjectArrayElement(e, all, i, users.obj[i]);
	}
	return all;
}

J(void, userEvent)(JNIEnv *e, jobject self, jstring userId, jstring eventType, jstring comment,
	jint generation, jstring description, jlong time)
{
	jstring parts[4] = { userId, eventType, comment, description };
	const char *text[4];
	int i;
	for (i = 0; i < 4; i++) {
		text[i] = parts[i] ? (*e)->GetStringUTFChars(e, parts[i], NULL) : "null";
	}
	fprintf(stderr, "userEvent %s %s %s %d %s %lld\n", text[0], text[1], text[2],
		(int)generation, text[3], (long long)time);
	for (i = 0; i < 4; i++) {
		if (parts[i]) {
			(*e)->ReleaseStringUTFChars(e, parts[i], text[i]);
		}
	}
}

J(jint, addSimpleLogicalToken)(JNIEnv *e, jobject self, jstring tokenID, jstring description)
{
	if (find(e, &tokens, 0, "tokenID", tokenID) >= 0) {
		return NO_CHANGE;
	}
	add(e, &tokens, make(e, "auth/sdk/LogicalToken", "(" STR STR ")V", tokenID, description));
	return SUCCESS;
}

J(jobject, getLogicalToken)(JNIEnv *e, jobject self, jstring tokenID)
{
	int i = find(e, &tokens, 0, "tokenID", tokenID);
	return i < 0 ? NULL : tokens.obj[i];
}

J(jint, logicalTokenExists)(JNIEnv *e, jobject self, jstring tokenID)
{
	return find(e, &tokens, 0, "tokenID", tokenID) >= 0;
}

J(jstring, logicalTokenIDtoUserID)(JNIEnv *e, jobject self, jstring tokenID)
{
	return find(e, &tokens, 0, "tokenID", tokenID) >= 0
		&& find(e, &users, 0, "userID", tokenID) >= 0 ? tokenID : NULL;
}

/* A raw token is a stored logical token of the same ID. */
J(jobject, getRawToken)(JNIEnv *e, jobject self, jstring tokenID)
{
	return find(e, &tokens, 0, "tokenID", tokenID) < 0 ? NULL
		: make(e, "auth/sdk/RawToken", "(" STR STR ")V", tokenID, tokenID);
}

J(jint, rawTokenExists)(JNIEnv *e, jobject self, jstring tokenID)
{
	return find(e, &tokens, 0, "tokenID", tokenID) >= 0;
}

J(jstring, rawTokenIDtoLogicalTokenID)(JNIEnv *e, jobject self, jstring tokenID)
{
	return find(e, &tokens, 0, "tokenID", tokenID) >= 0 ? tokenID : NULL;
}

J(jstring, rawTokenIDtoUserID)(JNIEnv *e, jobject self, jstring tokenID)
{
	return Java_auth_admin_AdminImpl_logicalTokenIDtoUserID(e, self, tokenID);
}

J(jobjectArray, getCryptoEntByTokenID)(JNIEnv *e, jobject self, jstring tokenID)
{
	return find(e, &tokens, 0, "tokenID", tokenID) < 0 ? NULL : array(e, "java/lang/String", 0);
}

J(void, desktopEvent)(JNIEnv *e, jobject self, jstring desktopId, jstring eventType,
	jstring userId, jstring desktopVersion, jstring serverVersion, jlong time)
{
	if (desktopId != NULL && find(e, &desktops, 0, NULL, desktopId) < 0) {
		add(e, &desktops, desktopId);
	}
}

J(jint, desktopExists)(JNIEnv *e, jobject self, jstring desktopId)
{
	return find(e, &desktops, 0, NULL, desktopId) >= 0;
}

J(jint, addDtuGrp)(JNIEnv *e, jobject self, jstring gid, jstring parentGid, jstring dtuDigSig,
	jint objectInfo, jint type, jobjectArray subassemblies, jint numSubassemblies)
{
	jobjectArray subs = array(e, "java/lang/String", numSubassemblies);
	int i;
	if (find(e, &groups, 0, "gid", gid) >= 0) {
		return NO_CHANGE;
	}
	for (i = 0; i < numSubassemblies; i++) {
		(*e)->SetObjectArrayElement(e, subs, i, (*e)->GetObjectArrayElement(e, subassemblies, i));
	}
	add(e, &groups, make(e, "auth/admin/UTDtuGroup", "(" STR STR STR "II[" STR ")V",
		gid, parentGid, dtuDigSig, objectInfo, type, subs));
	return SUCCESS;
}

J(jobjectArray, getDtuGrpByDtuGID)(JNIEnv *e, jobject self, jstring dtuId, jstring cuId)
{
	return collect(e, findGid, dtuId);
}

J(jobjectArray, getDtuGrpByDtuCID)(JNIEnv *e, jobject self, jstring cuId, jstring dtuId)
{
	return collect(e, findMember, cuId);
}

J(jstring, getDtuGrpPrimByDtuCID)(JNIEnv *e, jobject self, jstring cuId, jstring dtuId)
{
	int i = findMember(e, 0, cuId);
	return i < 0 ? NULL : field(e, groups.obj[i], "gid", STR);
}

J(jint, delDtuGrpByDtuGID)(JNIEnv *e, jobject self, jstring dtuId, jstring cuid)
{
	int i = find(e, &groups, 0, "gid", dtuId);
	if (i < 0) {
		return ERROR;
	}
	for (groups.n--; i < groups.n; i++) {
		groups.obj[i] = groups.obj[i + 1];
		groups.extra[i] = groups.extra[i + 1];
	}
	return SUCCESS;
}

J(jint, syncGroup)(JNIEnv *e, jobject self, jstring dtuId, jobjectArray gmHosts)
{
	int i = find(e, &groups, 0, "gid", dtuId);
	if (i < 0) {
		return ERROR;
	}
	groups.extra[i] = gmHosts ? (*e)->NewGlobalRef(e, gmHosts) : NULL;
	return SUCCESS;
}

J(jobjectArray, getTrustedGMHosts)(JNIEnv *e, jobject self, jstring cuId)
{
	int i = findMember(e, 0, cuId);
	return i >= 0 && groups.extra[i] ? groups.extra[i] : array(e, "java/lang/String", 0);
}

J(jboolean, isValidGroupName)(JNIEnv *e, jobject self, jstring gName, jobjectArray existing)
{
	int i;
	if (gName == NULL || (*e)->GetStringLength(e, gName) == 0) {
		return JNI_FALSE;
	}
	for (i = 0; existing != NULL && i < (*e)->GetArrayLength(e, existing); i++) {
		if (same(e, gName, (*e)->GetObjectArrayElement(e, existing, i))) {
			return JNI_FALSE;
		}
	}
	return JNI_TRUE;
}

J(jint, incGeneration)(JNIEnv *e, jobject self, jstring id)
{
	int i = find(e, &generations, 0, NULL, id);
	if (i < 0) {
		i = add(e, &generations, id);
	}
	return ++generations.count[i];
}

J(jint, getGeneration)(JNIEnv *e, jobject self, jstring id)
{
	int i = find(e, &generations, 0, NULL, id);
	return i < 0 ? 0 : generations.count[i];
}

J(jboolean, isGenerationValid)(JNIEnv *e, jobject self, jstring id, jint generation)
{
	return Java_auth_admin_AdminImpl_getGeneration(e, self, id) == generation;
}

/* The stand-in keeps no probe order, policy or smart card config files. */
J(jstring, getProbeOrderTimestamp)(JNIEnv *e, jobject self)
{
	return NULL;
}

J(void, getPolicyAttributes)(JNIEnv *e, jobject self)
{
}

J(jobjectArray, getConfigFiles)(JNIEnv *e, jobject self)
{
	return array(e, "auth/admin/SmartCardConfigFile", 0);
}
