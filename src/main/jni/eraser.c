/*
 * Native tools of com.ixdator.android.eraser.EraserActivity: the auto eraser's flood fill and
 * the extractor's marker-based watershed. Pixels are Android ARGB ints.
 */
#include <jni.h>
#include <stdlib.h>

#define ALPHA(c) (((unsigned int)(c) >> 24) & 0xff)
#define RED(c) (((c) >> 16) & 0xff)
#define GREEN(c) (((c) >> 8) & 0xff)
#define BLUE(c) ((c) & 0xff)

/* The largest difference of the four channels of two pixels, 0..255. */
static int colorDistance(jint a, jint b)
{
	int d = abs((int)ALPHA(a) - (int)ALPHA(b));
	int c = abs(RED(a) - RED(b));
	if (c > d) d = c;
	c = abs(GREEN(a) - GREEN(b));
	if (c > d) d = c;
	c = abs(BLUE(a) - BLUE(b));
	return c > d ? c : d;
}

/*
 * Erases (sets to 0) the 4-connected area around (x, y) whose pixels are not transparent and lie
 * within the activity's autoThreshold of the seed pixel's colour.
 */
JNIEXPORT void JNICALL Java_com_ixdator_android_eraser_EraserActivity_nativeFloodFill(
		JNIEnv *env, jobject activity, jintArray colors, jint width, jint height, jint x, jint y)
{
	if (x < 0 || y < 0 || x >= width || y >= height) return;
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, activity), "autoThreshold", "D");
	if (field == NULL) return;
	double threshold = (*env)->GetDoubleField(env, activity, field);
	jint *pixels = (*env)->GetIntArrayElements(env, colors, NULL);
	int *stack = malloc(sizeof(int) * (size_t)width * (size_t)height);
	jint seed = pixels[y * width + x];
	if (stack != NULL && ALPHA(seed) != 0) {
		int top = 0;
		/* A pixel is cleared when it is pushed, so it is never pushed twice. */
		stack[top++] = y * width + x;
		pixels[y * width + x] = 0;
		while (top > 0) {
			int p = stack[--top];
			int px = p % width, py = p / width;
			int next[4] = { px > 0 ? p - 1 : -1, px < width - 1 ? p + 1 : -1,
					py > 0 ? p - width : -1, py < height - 1 ? p + width : -1 };
			for (int i = 0; i < 4; i++) {
				int n = next[i];
				if (n >= 0 && ALPHA(pixels[n]) != 0 && colorDistance(pixels[n], seed) <= threshold) {
					pixels[n] = 0;
					stack[top++] = n;
				}
			}
		}
	}
	free(stack);
	(*env)->ReleaseIntArrayElements(env, colors, pixels, 0);
}

/* A FIFO of pixel entries, one for each colour difference level of the watershed's queue. */
typedef struct {
	int *entries;
	int head, length, capacity;
} Bucket;

static int bucketPush(Bucket *bucket, int entry)
{
	if (bucket->length == bucket->capacity) {
		int capacity = bucket->capacity ? bucket->capacity * 2 : 256;
		int *entries = realloc(bucket->entries, sizeof(int) * (size_t)capacity);
		if (entries == NULL) return 0;
		bucket->entries = entries;
		bucket->capacity = capacity;
	}
	bucket->entries[bucket->length++] = entry;
	return 1;
}

/* Marker labels: 0 unmarked, 1 keep (blue), 2 remove (red). */
static int markerLabel(jint marker)
{
	if (ALPHA(marker) == 0) return 0;
	if ((marker & 0xffffff) == 0x0000ff) return 1;
	if ((marker & 0xffffff) == 0xff0000) return 2;
	return 0;
}

/* Queues the unlabelled neighbours of p with p's label, each at its colour difference to p. */
static int pushNeighbours(Bucket *buckets, const unsigned char *labels, const jint *pixels,
		int width, int height, int p, int *level)
{
	int px = p % width, py = p / width;
	int next[4] = { px > 0 ? p - 1 : -1, px < width - 1 ? p + 1 : -1,
			py > 0 ? p - width : -1, py < height - 1 ? p + width : -1 };
	for (int i = 0; i < 4; i++) {
		int n = next[i];
		if (n >= 0 && labels[n] == 0) {
			int d = colorDistance(pixels[p], pixels[n]);
			if (!bucketPush(&buckets[d], n * 4 + labels[p])) return 0;
			if (d < *level) *level = d;
		}
	}
	return 1;
}

/*
 * Gives every pixel to the keep or the remove side by flooding from the marks, always through
 * the smallest colour difference between neighbours first; pixels of the remove side become
 * transparent in data. Returns false, leaving data as it was, unless both kinds of mark exist.
 */
JNIEXPORT jboolean JNICALL Java_com_ixdator_android_eraser_EraserActivity_nativeWaterShed(
		JNIEnv *env, jobject activity, jintArray data, jintArray markerData, jint width, jint height)
{
	int count = width * height;
	jint *pixels = (*env)->GetIntArrayElements(env, data, NULL);
	jint *markers = (*env)->GetIntArrayElements(env, markerData, NULL);
	unsigned char *labels = calloc((size_t)count, 1);
	Bucket buckets[256] = { { 0 } };
	int seen[3] = { 0, 0, 0 };
	int ok = labels != NULL;
	for (int p = 0; ok && p < count; p++) {
		labels[p] = (unsigned char)markerLabel(markers[p]);
		seen[labels[p]] = 1;
	}
	ok = ok && seen[1] && seen[2];
	/* Each entry is a pixel index times 4 plus the label that reaches it. */
	int level = 0;
	for (int p = 0; ok && p < count; p++) {
		if (labels[p] != 0) ok = pushNeighbours(buckets, labels, pixels, width, height, p, &level);
	}
	while (ok && level < 256) {
		Bucket *bucket = &buckets[level];
		if (bucket->head == bucket->length) {
			bucket->head = bucket->length = 0;
			level++;
			continue;
		}
		int entry = bucket->entries[bucket->head++];
		if (labels[entry / 4] != 0) continue;
		labels[entry / 4] = (unsigned char)(entry % 4);
		ok = pushNeighbours(buckets, labels, pixels, width, height, entry / 4, &level);
	}
	if (ok) {
		for (int p = 0; p < count; p++) {
			if (labels[p] == 2) pixels[p] = 0;
		}
	}
	for (int i = 0; i < 256; i++) free(buckets[i].entries);
	free(labels);
	(*env)->ReleaseIntArrayElements(env, markerData, markers, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, data, pixels, ok ? 0 : JNI_ABORT);
	return ok ? JNI_TRUE : JNI_FALSE;
}
