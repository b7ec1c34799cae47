/*
 * Stand-in for the native scan engine library (libmcseng) that can't be had.
 * Small and plain: a text signature database in XM_HOME/sdb.dat, byte-pattern search over a
 * file or a buffer, and database updates from a file or, through the SDK's own Java
 * HttpCommunicator, from an update URL.
 *
 * Data that is a zip archive is searched entry by entry as well (zlib inflates them).
 *
 * Database (text; empty lines and lines starting with '#' are skipped):
 *   ldr=1.0 / mcs=1.0 / xlm=1 / sdb=1000   version lines, one a line (sdb required, not "0")
 *   <id> <type> <purpose mask> <name> <variant> <hex pattern>   one record a line, fields
 *                                          separated by blanks (so names hold no blanks)
 * Catalog at the update URL (text): lines "version=<sdb version>" and "file=<name>", the name
 * relative to the catalog URL's folder, or a whole URL when it holds "://".
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>
#include <zlib.h>

#define J(f, ...) (*env)->f(env, __VA_ARGS__)
#define EXC() (*env)->ExceptionCheck(env)
#define PKG "com/zenrivio/engine/"
#define HTTP PKG "android/HttpCommunicator"
#define STR "Ljava/lang/String;"
#define ERR_PARAM 0x0300000B
#define ERR_IO    0x03000001
#define ERR_MEM   0x03000002
#define ERR_UPD   0x03000100 /* + minus the update status */
#define MAX_DB    (64 << 20)
#define U16(p)    ((p)[0] | (p)[1] << 8)
#define U32(p)    ((size_t)U16(p) | (size_t)U16((p) + 2) << 16)
#define CHUNK     (1 << 20)
#define S_CANCEL  1  /* MCS_UPDATE_NOTPERFORMED */
#define S_SKIP    2
#define S_JEXC    99 /* a Java exception is pending: let it go up */

typedef struct { int id, type, purpose; char name[128], variant[128]; unsigned char *pat; size_t len; } rec_t;
typedef struct { char ver[4][64]; int n; rec_t *recs; } db_t; /* ldr, mcs, xlm, sdb */
typedef struct { char home[1024]; db_t db; } lib_t;
typedef struct { unsigned char *buf; size_t len, cap, max; long total; int canceled, progress; } dl_t;

/* ---- JNI helpers (callers check EXC() after each) ---- */

static jmethodID method(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	jclass c = J(GetObjectClass, o);
	jmethodID m = J(GetMethodID, c, name, sig);

	J(DeleteLocalRef, c);
	return m;
}

static int call_int(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
	jmethodID m = method(env, o, name, sig);
	va_list ap;
	int r = 0;

	if (m) {
		va_start(ap, sig);
		r = (*env)->CallIntMethodV(env, o, m, ap);
		va_end(ap);
	}
	return r;
}

static jobject call_obj(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	jmethodID m = method(env, o, name, sig);
	return m ? J(CallObjectMethod, o, m) : NULL;
}

static jobject new_obj(JNIEnv *env, const char *cls, const char *sig, ...)
{
	jclass c = J(FindClass, cls);
	jmethodID m = c ? J(GetMethodID, c, "<init>", sig) : NULL;
	jobject o = NULL;
	va_list ap;

	if (m) {
		va_start(ap, sig);
		o = (*env)->NewObjectV(env, c, m, ap);
		va_end(ap);
	}
	J(DeleteLocalRef, c);
	return o;
}

static void throw_eng(JNIEnv *env, int code, const char *msg)
{
	jobject e;

	if (!EXC() && (e = new_obj(env, PKG "EngineException", "(I" STR ")V", code, J(NewStringUTF, msg))))
		J(Throw, e);
}

static int is_a(JNIEnv *env, jobject o, const char *cls)
{
	jclass c = o ? J(FindClass, cls) : NULL;
	int r = c && J(IsInstanceOf, o, c);

	J(DeleteLocalRef, c);
	return r;
}

/* ---- database ---- */

static void db_init(db_t *d)
{
	memset(d, 0, sizeof *d);
	strcpy(d->ver[0], "1.0");
	strcpy(d->ver[1], "1.0");
	strcpy(d->ver[2], "0");
	strcpy(d->ver[3], "0");
}

static void db_free(db_t *d)
{
	for (int i = 0; i < d->n; i++)
		free(d->recs[i].pat);
	free(d->recs);
	db_init(d);
}

static int hexval(int c)
{
	return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 :
		c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}

static int parse_int(const char *s, int *out)
{
	char *e;

	*out = (int)strtol(s, &e, 0);
	return *s && !*e ? 0 : -1;
}

static int parse_record(char *line, rec_t *r)
{
	char *tok[7], *sp;
	int k = 0;
	size_t hl;

	memset(r, 0, sizeof *r);
	for (char *p = strtok_r(line, " \t", &sp); p && k < 7; p = strtok_r(NULL, " \t", &sp))
		tok[k++] = p;
	if (k != 6 || parse_int(tok[0], &r->id) || parse_int(tok[1], &r->type) ||
	    parse_int(tok[2], &r->purpose) || strlen(tok[3]) >= sizeof r->name ||
	    strlen(tok[4]) >= sizeof r->variant)
		return -1;
	strcpy(r->name, tok[3]);
	strcpy(r->variant, tok[4]);
	hl = strlen(tok[5]);
	if (hl == 0 || hl % 2 || !(r->pat = malloc(hl / 2)))
		return -1;
	for (r->len = 0; r->len < hl / 2; r->len++) {
		int h = hexval(tok[5][2 * r->len]), l = hexval(tok[5][2 * r->len + 1]);
		if (h < 0 || l < 0)
			return -1;
		r->pat[r->len] = (unsigned char)(h << 4 | l);
	}
	return 0;
}

/* Parses a NUL-terminated text (changed in place) into out: 0 when valid. */
static int db_parse(char *text, db_t *out)
{
	static const char *keys[4] = { "ldr", "mcs", "xlm", "sdb" };
	char *sp, *eq;

	db_init(out);
	*out->ver[3] = 0;
	for (char *line = strtok_r(text, "\n", &sp); line; line = strtok_r(NULL, "\n", &sp)) {
		size_t n;
		rec_t r, *nr;

		line += strspn(line, " \t");
		for (n = strlen(line); n && strchr("\r \t", line[n - 1]); )
			line[--n] = 0;
		if (!n || *line == '#')
			continue;
		if (*line >= '0' && *line <= '9') {
			if (parse_record(line, &r) || !(nr = realloc(out->recs, (out->n + 1) * sizeof r))) {
				free(r.pat);
				goto bad;
			}
			out->recs = nr;
			out->recs[out->n++] = r;
		} else if ((eq = strchr(line, '=')) && strlen(eq + 1) < sizeof out->ver[0]) {
			*eq = 0;
			for (int i = 0; i < 4; i++)
				if (!strcmp(line, keys[i]))
					strcpy(out->ver[i], eq + 1);
		} else
			goto bad;
	}
	if (*out->ver[3] && strcmp(out->ver[3], "0"))
		return 0;
bad:
	db_free(out);
	return -1;
}

/* Reads a whole regular file of at most MAX_DB bytes, NUL-terminated. */
static char *read_file(const char *path, size_t *len)
{
	struct stat st;
	char *buf = NULL;
	ssize_t r = 0;
	int fd = open(path, O_RDONLY);

	*len = 0;
	if (fd < 0)
		return NULL;
	if (fstat(fd, &st) == 0 && S_ISREG(st.st_mode) && st.st_size <= MAX_DB && (buf = malloc(st.st_size + 1)))
		while (*len < (size_t)st.st_size && (r = read(fd, buf + *len, st.st_size - *len)) > 0)
			*len += r;
	close(fd);
	if (buf)
		buf[*len] = 0;
	return buf;
}

/* Checks data as a database (and its version, when expect is given), writes it into XM_HOME
 * through a temporary file and rename, then makes it the loaded one. 0 or -4. */
static int install(lib_t *lib, const char *data, size_t len, const char *expect)
{
	char path[1100], tmp[1120], *copy = malloc(len + 1);
	db_t nd;
	size_t off = 0;
	ssize_t w = 0;
	int fd, ok;

	if (!copy)
		return -4;
	memcpy(copy, data, len);
	copy[len] = 0;
	ok = strlen(copy) == len && db_parse(copy, &nd) == 0;
	free(copy);
	if (!ok)
		return -4;
	snprintf(path, sizeof path, "%s/sdb.dat", lib->home);
	snprintf(tmp, sizeof tmp, "%s.XXXXXX", path);
	if ((expect && strcmp(expect, nd.ver[3])) || (fd = mkstemp(tmp)) < 0) {
		db_free(&nd);
		return -4;
	}
	while (off < len && (w = write(fd, data + off, len - off)) > 0)
		off += w;
	ok = off == len && fsync(fd) == 0;
	if (close(fd) != 0 || !ok || rename(tmp, path) != 0) {
		unlink(tmp);
		db_free(&nd);
		return -4;
	}
	db_free(&lib->db);
	lib->db = nd;
	return 0;
}

/* ---- atoms ---- */

/* Value of the last non-null atom with this id, or NULL. */
static jobject atom_value(JNIEnv *env, jobjectArray atoms, int id)
{
	jobject res = NULL;
	jsize n = atoms ? J(GetArrayLength, atoms) : 0;

	for (jsize i = 0; i < n; i++) {
		jobject a = J(GetObjectArrayElement, atoms, i);
		int hit = a && call_int(env, a, "getName", "()I") == id;
		if (EXC())
			return NULL;
		if (hit) {
			J(DeleteLocalRef, res);
			res = call_obj(env, a, "getValue", "()Ljava/lang/Object;");
			if (EXC())
				return NULL;
		}
		J(DeleteLocalRef, a);
	}
	return res;
}

static int atom_int(JNIEnv *env, jobjectArray atoms, int id, int def)
{
	jobject v = atom_value(env, atoms, id);
	return is_a(env, v, "java/lang/Number") ? call_int(env, v, "intValue", "()I") : def;
}

/* Copies a String into out: 0 when it is one. */
static int jstr(JNIEnv *env, jobject v, char *out, size_t n)
{
	const char *s;

	if (!is_a(env, v, "java/lang/String") || !(s = J(GetStringUTFChars, v, NULL)))
		return -1;
	snprintf(out, n, "%s", s);
	J(ReleaseStringUTFChars, v, s);
	return 0;
}

/* Looks for XM_HOME among the ConfigEnvAtoms of one array (null slots skipped). */
static int find_home(JNIEnv *env, jobjectArray atoms, char *out, size_t n)
{
	char key[16];
	jsize len = atoms ? J(GetArrayLength, atoms) : 0;

	for (jsize i = 0; i < len; i++) {
		jobject a = J(GetObjectArrayElement, atoms, i), k, v;
		if (!is_a(env, a, PKG "ConfigEnvAtom")) {
			J(DeleteLocalRef, a);
			continue;
		}
		k = call_obj(env, a, "getKey", "()" STR);
		if (EXC())
			return -1;
		v = call_obj(env, a, "getValue", "()" STR);
		if (EXC())
			return -1;
		if (!jstr(env, k, key, sizeof key) && !strcmp(key, "XM_HOME") && !jstr(env, v, out, n) && *out)
			return 0;
		J(DeleteLocalRef, a);
		J(DeleteLocalRef, k);
		J(DeleteLocalRef, v);
	}
	return -1;
}

static int mkdirs(char *path)
{
	struct stat st;

	for (char *p = path + 1; *p; p++)
		if (*p == '/') {
			*p = 0;
			mkdir(path, 0700);
			*p = '/';
		}
	mkdir(path, 0700);
	return stat(path, &st) == 0 && S_ISDIR(st.st_mode) ? 0 : -1;
}

/* ---- library and scan handles ---- */

JNIEXPORT jlong JNICALL Java_com_zenrivio_engine_MCSEngineBase_mcsOpenLibrary(JNIEnv *env, jclass cls,
		jobjectArray global, jobjectArray genv, jint vmajor, jint xjmajor)
{
	lib_t *lib = calloc(1, sizeof *lib);
	char path[1100], *text;
	size_t n;

	if (!lib) {
		throw_eng(env, ERR_MEM, "Out of memory");
		return 0;
	}
	if (find_home(env, global, lib->home, sizeof lib->home) && find_home(env, genv, lib->home, sizeof lib->home)) {
		free(lib);
		throw_eng(env, ERR_PARAM, "XM_HOME not given");
		return 0;
	}
	for (n = strlen(lib->home); n > 1 && lib->home[n - 1] == '/'; )
		lib->home[--n] = 0;
	if (mkdirs(lib->home)) {
		free(lib);
		throw_eng(env, ERR_IO, "Cannot create XM_HOME");
		return 0;
	}
	snprintf(path, sizeof path, "%s/sdb.dat", lib->home);
	if (!(text = read_file(path, &n)) || db_parse(text, &lib->db))
		db_init(&lib->db);
	free(text);
	return (jlong)(intptr_t)lib;
}

JNIEXPORT void JNICALL Java_com_zenrivio_engine_MCSEngineBase_mcsCloseLibrary(JNIEnv *env, jclass cls, jlong h)
{
	lib_t *lib = (lib_t *)(intptr_t)h;

	if (lib)
		db_free(&lib->db);
	free(lib);
}

/* The scan handle only points back at its library. */
JNIEXPORT jlong JNICALL Java_com_zenrivio_engine_MCSEngineBase_mcsOpenScan(JNIEnv *env, jclass cls, jlong h, jobjectArray global)
{
	lib_t **s = h ? malloc(sizeof *s) : NULL;

	if (!s) {
		throw_eng(env, h ? ERR_MEM : ERR_PARAM, "Cannot open scan");
		return 0;
	}
	*s = (lib_t *)(intptr_t)h;
	return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL Java_com_zenrivio_engine_MCSEngineBase_mcsCloseScan(JNIEnv *env, jclass cls, jlong h)
{
	free((void *)(intptr_t)h);
}

JNIEXPORT jobject JNICALL Java_com_zenrivio_engine_MCSEngineBase_mcsGetVersion(JNIEnv *env, jclass cls, jlong h, jlong hs)
{
	lib_t *lib = (lib_t *)(intptr_t)h;
	jstring v[4];

	if (!lib) {
		throw_eng(env, ERR_PARAM, "Engine not open");
		return NULL;
	}
	for (int i = 0; i < 4; i++)
		if (!(v[i] = J(NewStringUTF, lib->db.ver[i])))
			return NULL;
	return new_obj(env, PKG "MCSVersion", "(" STR STR STR STR ")V", v[0], v[1], v[2], v[3]);
}

/* ---- scanning ---- */

/* Counts each usable record's matches in b[0..n) that end past the first skip bytes (those
 * bytes were searched already, as the tail of the previous chunk). */
static void count_hits(const lib_t *lib, int purpose, const unsigned char *b, size_t n, size_t skip, int *hits)
{
	for (int i = 0; i < lib->db.n; i++) {
		const rec_t *r = &lib->db.recs[i];
		const unsigned char *p = b, *q;

		while ((r->purpose & purpose) && p < b + n && (q = memmem(p, b + n - p, r->pat, r->len))) {
			hits[i] += (size_t)(q - b) + r->len > skip;
			p = q + 1;
		}
	}
}

/* A zip archive (MmsMessage.getData packs a message into one): each stored or deflated entry
 * named in the central directory is searched as well. */
static void count_zip(const lib_t *lib, int purpose, const unsigned char *b, size_t n, int *hits)
{
	size_t e = n, cd;
	unsigned entries;

	while (e >= 22 && memcmp(b + e - 22, "PK\5\6", 4))
		e--;
	if (e < 22)
		return;
	entries = U16(b + e - 22 + 10);
	for (cd = U32(b + e - 22 + 16); entries-- && cd + 46 <= e - 22 && !memcmp(b + cd, "PK\1\2", 4);
	     cd += 46 + U16(b + cd + 28) + U16(b + cd + 30) + U16(b + cd + 32)) {
		size_t lh = U32(b + cd + 42), method = U16(b + cd + 10), csize = U32(b + cd + 20);
		size_t usize = U32(b + cd + 24), at;
		unsigned char *out;
		z_stream z = { 0 };

		if (lh + 30 > n || memcmp(b + lh, "PK\3\4", 4) ||
		    (at = lh + 30 + U16(b + lh + 26) + U16(b + lh + 28)) > n || csize > n - at)
			continue;
		if (method == 0)
			count_hits(lib, purpose, b + at, csize, 0, hits);
		if (method != 8 || usize > MAX_DB || !(out = malloc(usize + 1)))
			continue;
		z.next_in = (unsigned char *)b + at, z.avail_in = csize, z.next_out = out, z.avail_out = usize;
		if (inflateInit2(&z, -MAX_WBITS) == Z_OK) {
			if (inflate(&z, Z_FINISH) == Z_STREAM_END)
				count_hits(lib, purpose, out, z.total_out, 0, hits);
			inflateEnd(&z);
		}
		free(out);
	}
}

/* Reads the file in chunks, keeping the last (longest pattern - 1) bytes for the next one. */
static int scan_fd(const lib_t *lib, int fd, int purpose, int *hits)
{
	size_t keep = 0, have = 0, n;
	unsigned char *buf;
	ssize_t r;

	for (int i = 0; i < lib->db.n; i++)
		if (lib->db.recs[i].len - 1 > keep)
			keep = lib->db.recs[i].len - 1;
	if (!(buf = malloc(CHUNK + keep)))
		return -1;
	while ((r = read(fd, buf + have, CHUNK)) != 0) {
		if (r < 0 && errno == EINTR)
			continue;
		if (r < 0)
			break;
		count_hits(lib, purpose, buf, n = have + r, have, hits);
		have = n < keep ? n : keep;
		memmove(buf, buf + n - have, have);
	}
	free(buf);
	return r < 0 ? -1 : 0;
}

/* Scans a file (path) or a Java byte array (data); name labels the item. */
static jobject scan(JNIEnv *env, jlong h, jstring name, const char *path, jbyteArray data,
		jobjectArray atoms, jobject cb)
{
	lib_t *lib = (lib_t *)(intptr_t)h;
	int purpose, dtype, status = 0, nhit = 0, k = 0, *hits;
	jclass ic, sc, pc;
	jobjectArray infs = NULL, sigs = NULL, profs;
	jobject prof, res = NULL;

	if (!lib) {
		throw_eng(env, ERR_PARAM, "Engine not open");
		return NULL;
	}
	purpose = atom_int(env, atoms, 35, -1); /* MCS_PURPOSE_ALL when not given */
	if (EXC())
		return NULL;
	dtype = atom_int(env, atoms, 4, 0);
	if (EXC())
		return NULL;
	if (cb && call_int(env, cb, "reportScanning", "(" STR ")I", name))
		status = -1; /* aborted */
	if (EXC())
		return NULL;
	if (!(hits = calloc(lib->db.n + 1, sizeof *hits))) {
		throw_eng(env, ERR_MEM, "Out of memory");
		return NULL;
	}
	if (status == 0 && path) {
		struct stat st;
		int fd = open(path, O_RDONLY | O_NONBLOCK);
		int bad = fd < 0 || fstat(fd, &st) || !S_ISREG(st.st_mode) || scan_fd(lib, fd, purpose, hits);
		if (fd >= 0)
			close(fd);
		if (bad) {
			free(hits);
			throw_eng(env, ERR_IO, "Cannot read file");
			return NULL;
		}
	} else if (status == 0) {
		jbyte *b = J(GetByteArrayElements, data, NULL);
		if (!b)
			goto out;
		count_hits(lib, purpose, (unsigned char *)b, J(GetArrayLength, data), 0, hits);
		count_zip(lib, purpose, (unsigned char *)b, J(GetArrayLength, data), hits);
		J(ReleaseByteArrayElements, data, b, JNI_ABORT);
	}
	for (int i = 0; i < lib->db.n; i++)
		nhit += hits[i] > 0;
	if (!(ic = J(FindClass, PKG "Infection")) || !(sc = J(FindClass, PKG "Profile$SignatureProfile")) ||
	    !(pc = J(FindClass, PKG "Profile")) || !(infs = J(NewObjectArray, nhit, ic, NULL)) ||
	    !(sigs = J(NewObjectArray, nhit, sc, NULL)))
		goto out;
	for (int i = 0; i < lib->db.n; i++) {
		const rec_t *r = &lib->db.recs[i];
		jobject inf, sig, nm, vr;

		if (!hits[i])
			continue;
		if (!(nm = J(NewStringUTF, r->name)) || !(vr = J(NewStringUTF, r->variant)) ||
		    !(inf = new_obj(env, PKG "Infection", "(" STR STR STR "III)V", name, nm, vr, 1, r->type, r->purpose)) ||
		    !(sig = new_obj(env, PKG "Profile$SignatureProfile", "(II)V", r->id, hits[i])))
			goto out;
		if (cb)
			call_int(env, cb, "reportDetected", "(L" PKG "Infection;)I", inf); /* answer unused */
		if (EXC())
			goto out;
		J(SetObjectArrayElement, infs, k, inf);
		J(SetObjectArrayElement, sigs, k++, sig);
		J(DeleteLocalRef, inf);
		J(DeleteLocalRef, sig);
		J(DeleteLocalRef, nm);
		J(DeleteLocalRef, vr);
	}
	if ((prof = new_obj(env, PKG "Profile", "(" STR "III[L" PKG "Profile$SignatureProfile;)V", name, nhit, dtype,
			status, sigs)) && (profs = J(NewObjectArray, 1, pc, prof)))
		res = new_obj(env, PKG "ScanResult", "([L" PKG "Infection;[L" PKG "Profile;)V", infs, profs);
out:
	free(hits);
	return res;
}

JNIEXPORT jobject JNICALL Java_com_zenrivio_engine_MCSEngineBase_mcsScanFile(JNIEnv *env, jclass cls, jlong h, jlong hs,
		jstring jpath, jobjectArray atoms, jobject cb, jobject opts)
{
	const char *path;
	jobject res;

	if (!jpath || !(path = J(GetStringUTFChars, jpath, NULL))) {
		throw_eng(env, ERR_PARAM, "No path");
		return NULL;
	}
	res = scan(env, h, jpath, path, NULL, atoms, cb);
	J(ReleaseStringUTFChars, jpath, path);
	return res;
}

JNIEXPORT jobject JNICALL Java_com_zenrivio_engine_MCSEngineBase_mcsScanData(JNIEnv *env, jclass cls, jlong h, jlong hs,
		jbyteArray data, jobjectArray atoms, jobject cb, jobject opts)
{
	jstring name;

	if (!data) {
		throw_eng(env, ERR_PARAM, "No data");
		return NULL;
	}
	return (name = J(NewStringUTF, "")) ? scan(env, h, name, NULL, data, atoms, cb) : NULL;
}

/* ---- update ---- */

/* 1 when cb asks to cancel, -1 on a Java exception, else 0. */
static int poll_cancel(JNIEnv *env, jobject cb)
{
	int r = cb ? call_int(env, cb, "reportCancel", "()I") : 0;
	return EXC() ? -1 : r != 0;
}

static dl_t *dl_of(JNIEnv *env, jobject ctx, jobject *cb)
{
	jclass c = ctx ? J(GetObjectClass, ctx) : NULL;
	jfieldID fc, fu;

	if (!c || !(fc = J(GetFieldID, c, "ctx", "J")) ||
	    !(fu = J(GetFieldID, c, "updateCB", "L" PKG "MCSEngineBase$UpdateCB;")))
		return NULL;
	*cb = J(GetObjectField, ctx, fu);
	return (dl_t *)(intptr_t)J(GetLongField, ctx, fc);
}

/* Answers as HttpCommunicator reads them: 0 go on, 2 (RESULT_CANCELED) stop, < 0 error. */
JNIEXPORT jint JNICALL Java_com_zenrivio_engine_android_HttpCommunicator_responseCallback(JNIEnv *env, jclass cls,
		jobject ctx, jint status, jobjectArray headers)
{
	jobject cb = NULL;
	dl_t *d = dl_of(env, ctx, &cb);
	jsize n = headers ? J(GetArrayLength, headers) : 0;
	jclass hc;
	jfieldID fn, fv;
	char key[32], val[32];
	int c;

	if (!d)
		return -2;
	if ((c = poll_cancel(env, cb)))
		return c > 0 ? (d->canceled = 1, 2) : -2;
	if (status < 200 || status > 299)
		return -9;
	if (!(hc = J(FindClass, HTTP "$HeaderEntry")) || !(fn = J(GetFieldID, hc, "name", STR)) ||
	    !(fv = J(GetFieldID, hc, "value", STR)))
		return -2;
	for (jsize i = 0; i < n; i++) {
		jobject e = J(GetObjectArrayElement, headers, i), k = e ? J(GetObjectField, e, fn) : NULL;
		jobject v = e ? J(GetObjectField, e, fv) : NULL;
		if (!jstr(env, k, key, sizeof key) && !strcasecmp(key, "Content-Length") && !jstr(env, v, val, sizeof val))
			d->total = atol(val);
		J(DeleteLocalRef, e);
		J(DeleteLocalRef, k);
		J(DeleteLocalRef, v);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zenrivio_engine_android_HttpCommunicator_receivedCallback(JNIEnv *env, jclass cls,
		jobject ctx, jbyteArray buffer, jint size)
{
	jobject cb = NULL;
	dl_t *d = dl_of(env, ctx, &cb);
	int c;

	if (!d || !buffer || size < 0 || size > J(GetArrayLength, buffer) || d->len + size > d->max)
		return -2;
	if ((c = poll_cancel(env, cb)))
		return c > 0 ? (d->canceled = 1, 2) : -2;
	if (d->len + size + 1 > d->cap) {
		unsigned char *nb = realloc(d->buf, (d->len + size + 1) * 2);
		if (!nb)
			return -2;
		d->buf = nb;
		d->cap = (d->len + size + 1) * 2;
	}
	J(GetByteArrayRegion, buffer, 0, size, (jbyte *)d->buf + d->len);
	d->buf[d->len += size] = 0;
	/* (done, total, flag) as UpdateManager / UpdateTaskImpl read them */
	if (d->progress && cb)
		call_int(env, cb, "reportStatus", "(III)I", (int)d->len, d->total > 0 ? (int)d->total : 0, 0);
	return EXC() ? -2 : 0;
}

/* GET url through HttpCommunicator.get into d: 0, S_CANCEL, S_JEXC or -1. */
static int download(JNIEnv *env, const char *url, jobject cb, dl_t *d)
{
	jclass hc = J(FindClass, HTTP);
	jmethodID get = hc ? J(GetStaticMethodID, hc, "get", "(" STR "[L" HTTP "$HeaderEntry;L" HTTP "$Param;L" HTTP
			"$CallbackContext;)I") : NULL;
	jobject param, ctx;
	jstring jurl;
	int r;

	if (!get || !(param = new_obj(env, HTTP "$Param", "()V")) || !(jurl = J(NewStringUTF, url)) ||
	    !(ctx = new_obj(env, HTTP "$CallbackContext", "(JL" PKG "MCSEngineBase$UpdateCB;)V", (jlong)(intptr_t)d, cb)))
		return S_JEXC;
	if (!(d->buf = calloc(1, d->cap = 1)))
		return -1;
	r = J(CallStaticIntMethod, hc, get, jurl, NULL, param, ctx);
	return EXC() ? S_JEXC : d->canceled ? S_CANCEL : r ? -1 : 0;
}

static int update_url(JNIEnv *env, lib_t *lib, const char *url, jobject cb)
{
	dl_t cat = { .max = 65536 }, f = { .max = MAX_DB, .progress = 1 };
	char ver[64] = "", file[1024] = "", furl[4096], *sp, *slash;
	const char *host = strstr(url, "://");
	int r;

	if ((r = poll_cancel(env, cb)))
		return r > 0 ? S_CANCEL : S_JEXC;
	if ((r = download(env, url, cb, &cat)) == 0)
		for (char *l = strtok_r((char *)cat.buf, "\r\n", &sp); l; l = strtok_r(NULL, "\r\n", &sp)) {
			size_t n;
			for (n = strlen(l); n && strchr(" \t", l[n - 1]); )
				l[--n] = 0;
			if (!strncmp(l, "version=", 8))
				snprintf(ver, sizeof ver, "%s", l + 8);
			else if (!strncmp(l, "file=", 5))
				snprintf(file, sizeof file, "%s", l + 5);
		}
	free(cat.buf);
	if (r)
		return r;
	if (!*ver || !strcmp(ver, "0") || !*file)
		return -2;
	if (!strcmp(ver, lib->db.ver[3]))
		return S_SKIP;
	slash = strrchr(host ? host + 3 : url, '/');
	if (strstr(file, "://"))
		snprintf(furl, sizeof furl, "%s", file);
	else if (!slash)
		snprintf(furl, sizeof furl, "%s/%s", url, file);
	else
		snprintf(furl, sizeof furl, "%.*s%s", (int)(slash + 1 - url), url, file);
	if ((r = download(env, furl, cb, &f)) == 0 && (r = poll_cancel(env, cb)))
		r = r > 0 ? S_CANCEL : S_JEXC;
	if (r == 0 && cb) {
		call_int(env, cb, "reportStatus", "(III)I", (int)f.len, (int)f.len, 1); /* downloaded: installing */
		r = EXC() ? S_JEXC : 0;
	}
	if (r == 0)
		r = install(lib, (char *)f.buf, f.len, ver);
	free(f.buf);
	return r == -1 ? -3 : r;
}

/* Returns 0 done, 2 skipped (same version), 1 not performed (nothing asked, or cancelled).
 * The outcome goes to the atom-41 callback as UpdateProfile(1, status); a failure (-1..-4) is
 * then thrown as EngineException(0x03000100 - status). */
JNIEXPORT jint JNICALL Java_com_zenrivio_engine_MCSEngineBase_mcsScanUpdate(JNIEnv *env, jclass cls, jlong h, jlong hs,
		jobjectArray atoms, jobject cb)
{
	static const char *msgs[] = { "", "Catalog download failed", "Catalog parse failed",
		"Database download failed", "Database apply failed" };
	lib_t *lib = (lib_t *)(intptr_t)h;
	char arg[2048], *text;
	jobject pcb, prof;
	size_t len;
	int st;

	if (!lib) {
		throw_eng(env, ERR_PARAM, "Engine not open");
		return -1;
	}
	if (!(pcb = atom_value(env, atoms, 41)) && EXC())
		return 0;
	if (!jstr(env, atom_value(env, atoms, 9), arg, sizeof arg)) {
		st = (text = read_file(arg, &len)) ? install(lib, text, len, NULL) : -4;
		free(text);
	} else if (!EXC() && !jstr(env, atom_value(env, atoms, 18), arg, sizeof arg))
		st = update_url(env, lib, arg, cb);
	else
		return EXC() ? 0 : S_CANCEL;
	if (st == S_JEXC)
		return 0;
	if (is_a(env, pcb, PKG "MCSEngineBase$UpdateProfileCB") &&
	    (prof = new_obj(env, PKG "UpdateProfile", "(II)V", 1, st)))
		J(CallVoidMethod, pcb, method(env, pcb, "reportUpdateProfile", "(L" PKG "UpdateProfile;)V"), prof);
	if (EXC())
		return 0;
	if (st < 0)
		throw_eng(env, ERR_UPD - st, msgs[-st]);
	return st;
}
