/*
 * Stand-in for the native engine's helper library (libjnihelper) that can't be had.
 * JniHelper.getFileStat: lstat, then FileStat(type, perm); resolveSymLink: readlink.
 * Both answer null on any failure and never throw.
 */
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

JNIEXPORT jobject JNICALL
Java_com_zenrivio_utils_JniHelper_getFileStat(JNIEnv *env, jclass cls, jstring jpath)
{
	struct stat st;
	int type = 0, perm = 0, rc;
	const char *path;
	jclass fs;
	jmethodID init;
	jobject res;

	if (!jpath || !(path = (*env)->GetStringUTFChars(env, jpath, NULL)))
		goto fail;
	rc = lstat(path, &st);
	if (rc == 0) {
		if (S_ISREG(st.st_mode)) type = 1;
		else if (S_ISDIR(st.st_mode)) type = 2;
		else if (S_ISBLK(st.st_mode)) type = 3;
		else if (S_ISCHR(st.st_mode)) type = 4;
		else if (S_ISFIFO(st.st_mode)) type = 5;
		else if (S_ISLNK(st.st_mode)) type = 6;
		else if (S_ISSOCK(st.st_mode)) type = 7;
		if (access(path, R_OK) == 0) perm |= 4;
		if (access(path, W_OK) == 0) perm |= 2;
		if (access(path, X_OK) == 0) perm |= 1;
	}
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (rc != 0)
		goto fail;
	fs = (*env)->FindClass(env, "com/zenrivio/utils/FileStat");
	if (!fs || !(init = (*env)->GetMethodID(env, fs, "<init>", "(II)V")))
		goto fail;
	res = (*env)->NewObject(env, fs, init, type, perm);
	if (res)
		return res;
fail:
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	return NULL;
}

/* A relative target is joined to the link's own folder, so the answer is a usable path. */
JNIEXPORT jstring JNICALL
Java_com_zenrivio_utils_JniHelper_resolveSymLink(JNIEnv *env, jclass cls, jstring jpath)
{
	char target[PATH_MAX], out[2 * PATH_MAX];
	const char *path, *slash;
	ssize_t n;
	jstring res = NULL;

	if (!jpath || !(path = (*env)->GetStringUTFChars(env, jpath, NULL)))
		goto done;
	n = readlink(path, target, sizeof target - 1);
	if (n > 0) {
		target[n] = 0;
		slash = strrchr(path, '/');
		if (target[0] == '/' || !slash)
			snprintf(out, sizeof out, "%s", target);
		else
			snprintf(out, sizeof out, "%.*s/%s", (int)(slash - path), path, target);
		res = (*env)->NewStringUTF(env, out);
	}
	(*env)->ReleaseStringUTFChars(env, jpath, path);
done:
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		res = NULL;
	}
	return res;
}
