/*
 * gif8: the native side of com.bradetor.libgif.GifImage. Decodes a GIF frame by frame with giflib
 * and composes each frame into a screen-sized ARGB buffer, which reaches the Bitmap through
 * Bitmap.setPixels and the int[] field colorArr. The int field ptr_decoder holds a handle into a
 * table of decoders, since a pointer does not fit an int on 64-bit machines.
 */
#include <jni.h>
#include <gif_lib.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define ERR_UNKNOWN 512
#define ERR_NON_GIF 513
#define ERR_INVALID_GIF 514
#define ERR_OUT_OF_MEM 515
#define ERR_IO 516
#define ERR_INCOMPLETE_GIF 517
#define END_OF_GIF 1

typedef struct {
	char *filename;
	GifFileType *gif;
	int width, height;
	uint32_t *canvas, *previous;
	GifPixelType *line;
	int disposal, left, top, right, bottom; /* how the last frame is disposed of, and its area */
	int delay; /* of the last frame, in 1/100 s */
} Decoder;

static Decoder **decoders;
static int decoderCount;
static pthread_mutex_t decodersLock = PTHREAD_MUTEX_INITIALIZER;

static int mapGifError(int error) {
	switch (error) {
	case D_GIF_ERR_OPEN_FAILED: case D_GIF_ERR_NOT_READABLE: case D_GIF_ERR_CLOSE_FAILED:
		return ERR_IO;
	case D_GIF_ERR_NOT_GIF_FILE:
		return ERR_NON_GIF;
	case D_GIF_ERR_READ_FAILED: case D_GIF_ERR_EOF_TOO_SOON:
		return ERR_INCOMPLETE_GIF;
	case D_GIF_ERR_NO_SCRN_DSCR: case D_GIF_ERR_NO_IMAG_DSCR: case D_GIF_ERR_NO_COLOR_MAP:
	case D_GIF_ERR_WRONG_RECORD: case D_GIF_ERR_DATA_TOO_BIG: case D_GIF_ERR_IMAGE_DEFECT:
		return ERR_INVALID_GIF;
	case D_GIF_ERR_NOT_ENOUGH_MEM:
		return ERR_OUT_OF_MEM;
	default:
		return ERR_UNKNOWN;
	}
}

static int openGif(Decoder *d) {
	int error = 0;
	d->gif = DGifOpenFileName(d->filename, &error);
	if (d->gif == NULL) return mapGifError(error);
	d->disposal = 0;
	return 0;
}

static void closeGif(Decoder *d) {
	int error;
	if (d->gif != NULL) DGifCloseFile(d->gif, &error);
	d->gif = NULL;
}

static void fillArea(Decoder *d, uint32_t *from) {
	for (int y = d->top; y < d->bottom; y++) {
		uint32_t *row = d->canvas + y * d->width;
		if (from == NULL) memset(row + d->left, 0, sizeof(uint32_t) * (d->right - d->left));
		else memcpy(row + d->left, from + y * d->width + d->left, sizeof(uint32_t) * (d->right - d->left));
	}
}

/* Composes the next frame onto the canvas; returns 0, END_OF_GIF at the trailer, or an error. */
static int decodeFrame(Decoder *d) {
	GifFileType *gif = d->gif;
	GifRecordType type;
	int transparent = NO_TRANSPARENT_COLOR, disposal = 0, delay = 0;

	if (d->disposal == DISPOSE_BACKGROUND) fillArea(d, NULL);
	else if (d->disposal == DISPOSE_PREVIOUS) fillArea(d, d->previous);
	d->disposal = 0;

	for (;;) {
		if (DGifGetRecordType(gif, &type) == GIF_ERROR) return mapGifError(gif->Error);
		if (type == TERMINATE_RECORD_TYPE) return END_OF_GIF;
		if (type == EXTENSION_RECORD_TYPE) {
			int code;
			GifByteType *ext;
			if (DGifGetExtension(gif, &code, &ext) == GIF_ERROR) return mapGifError(gif->Error);
			if (code == GRAPHICS_EXT_FUNC_CODE && ext != NULL) {
				GraphicsControlBlock gcb;
				DGifExtensionToGCB(ext[0], ext + 1, &gcb);
				transparent = gcb.TransparentColor;
				disposal = gcb.DisposalMode;
				delay = gcb.DelayTime;
			}
			while (ext != NULL)
				if (DGifGetExtensionNext(gif, &ext) == GIF_ERROR) return mapGifError(gif->Error);
		} else if (type == IMAGE_DESC_RECORD_TYPE) {
			if (DGifGetImageDesc(gif) == GIF_ERROR) return mapGifError(gif->Error);
			GifImageDesc *desc = &gif->Image;
			ColorMapObject *map = desc->ColorMap != NULL ? desc->ColorMap : gif->SColorMap;
			if (map == NULL) return ERR_INVALID_GIF;
			if (desc->Width > gif->SWidth && (d->line = realloc(d->line, desc->Width)) == NULL)
				return ERR_OUT_OF_MEM;

			d->left = desc->Left < d->width ? desc->Left : d->width;
			d->top = desc->Top < d->height ? desc->Top : d->height;
			d->right = desc->Left + desc->Width < d->width ? desc->Left + desc->Width : d->width;
			d->bottom = desc->Top + desc->Height < d->height ? desc->Top + desc->Height : d->height;
			if (disposal == DISPOSE_PREVIOUS)
				memcpy(d->previous, d->canvas, sizeof(uint32_t) * d->width * d->height);

			static const int passStart[] = { 0, 4, 2, 1 }, passStep[] = { 8, 8, 4, 2 };
			int passes = desc->Interlace ? 4 : 1;
			for (int pass = 0; pass < passes; pass++) {
				int start = desc->Interlace ? passStart[pass] : 0, step = desc->Interlace ? passStep[pass] : 1;
				for (int row = start; row < desc->Height; row += step) {
					if (DGifGetLine(gif, d->line, desc->Width) == GIF_ERROR) return mapGifError(gif->Error);
					int y = desc->Top + row;
					if (y >= d->height) continue;
					uint32_t *out = d->canvas + y * d->width;
					for (int x = d->left; x < d->right; x++) {
						int index = d->line[x - desc->Left];
						if (index == transparent || index >= map->ColorCount) continue;
						GifColorType c = map->Colors[index];
						out[x] = 0xFF000000u | (c.Red << 16) | (c.Green << 8) | c.Blue;
					}
				}
			}
			d->disposal = disposal;
			d->delay = delay;
			return 0;
		} else {
			return ERR_INVALID_GIF;
		}
	}
}

static void freeDecoder(Decoder *d) {
	closeGif(d);
	free(d->filename);
	free(d->canvas);
	free(d->previous);
	free(d->line);
	free(d);
}

static jfieldID field(JNIEnv *env, jobject thiz, const char *name, const char *sig) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), name, sig);
}

static Decoder *getDecoder(JNIEnv *env, jobject thiz) {
	int handle = (*env)->GetIntField(env, thiz, field(env, thiz, "ptr_decoder", "I"));
	pthread_mutex_lock(&decodersLock);
	Decoder *d = handle > 0 && handle <= decoderCount ? decoders[handle - 1] : NULL;
	pthread_mutex_unlock(&decodersLock);
	return d;
}

static int addDecoder(Decoder *d) {
	int handle = 0;
	pthread_mutex_lock(&decodersLock);
	while (handle < decoderCount && decoders[handle] != NULL) handle++;
	if (handle == decoderCount) {
		Decoder **grown = realloc(decoders, sizeof(Decoder *) * (decoderCount + 16));
		if (grown != NULL) {
			memset(grown + decoderCount, 0, sizeof(Decoder *) * 16);
			decoders = grown;
			decoderCount += 16;
		}
	}
	if (handle < decoderCount) decoders[handle++] = d;
	else handle = 0;
	pthread_mutex_unlock(&decodersLock);
	return handle;
}

/* Copies the canvas into the Bitmap and sets index and duration. */
static void publish(JNIEnv *env, jobject thiz, Decoder *d, jobject bitmap, int index) {
	jobject colors = (*env)->GetObjectField(env, thiz, field(env, thiz, "colorArr", "[I"));
	(*env)->SetIntArrayRegion(env, colors, 0, d->width * d->height, (const jint *) d->canvas);
	jmethodID setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
	(*env)->CallVoidMethod(env, bitmap, setPixels, colors, 0, d->width, 0, 0, d->width, d->height);
	(*env)->SetIntField(env, thiz, field(env, thiz, "index", "I"), index);
	(*env)->SetIntField(env, thiz, field(env, thiz, "duration", "I"), d->delay * 10);
}

static void setErr(JNIEnv *env, jobject thiz, int err) {
	(*env)->SetIntField(env, thiz, field(env, thiz, "err", "I"), err);
}

JNIEXPORT jint JNICALL Java_com_bradetor_libgif_GifImage_closeAll(JNIEnv *env, jobject thiz) {
	jfieldID ptr = field(env, thiz, "ptr_decoder", "I");
	int handle = (*env)->GetIntField(env, thiz, ptr);
	Decoder *d = NULL;
	pthread_mutex_lock(&decodersLock);
	if (handle > 0 && handle <= decoderCount) {
		d = decoders[handle - 1];
		decoders[handle - 1] = NULL;
	}
	pthread_mutex_unlock(&decodersLock);
	(*env)->SetIntField(env, thiz, ptr, 0);
	if (d != NULL) freeDecoder(d);
	return 0;
}

JNIEXPORT jobject JNICALL Java_com_bradetor_libgif_GifImage_getFirstFrame(JNIEnv *env, jobject thiz,
		jstring filename, jlong freeNativeMem) {
	Java_com_bradetor_libgif_GifImage_closeAll(env, thiz);
	Decoder *d = calloc(1, sizeof(Decoder));
	const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
	int err = ERR_OUT_OF_MEM;
	if (d != NULL && (d->filename = strdup(name)) != NULL) err = openGif(d);
	(*env)->ReleaseStringUTFChars(env, filename, name);
	if (err == 0) {
		d->width = d->gif->SWidth;
		d->height = d->gif->SHeight;
		long long pixels = (long long) d->width * d->height;
		/* canvas, previous frame, colorArr and the Bitmap */
		if (pixels <= 0) err = ERR_INVALID_GIF;
		else if (pixels * 4 * 4 > freeNativeMem) err = ERR_OUT_OF_MEM;
		else if ((d->canvas = calloc(pixels, 4)) == NULL || (d->previous = calloc(pixels, 4)) == NULL
				|| (d->line = malloc(d->width)) == NULL) err = ERR_OUT_OF_MEM;
	}
	if (err == 0) {
		err = decodeFrame(d);
		if (err == END_OF_GIF) err = ERR_INVALID_GIF;
	}
	jobject bitmap = NULL;
	if (err == 0) {
		jintArray colors = (*env)->NewIntArray(env, d->width * d->height);
		jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
		jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
		jobject argb = (*env)->GetStaticObjectField(env, configClass,
				(*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
		jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
				"(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
		if (colors != NULL) bitmap = (*env)->CallStaticObjectMethod(env, bitmapClass, create, d->width, d->height, argb);
		if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
		if (bitmap == NULL) err = ERR_OUT_OF_MEM;
		else {
			(*env)->SetObjectField(env, thiz, field(env, thiz, "colorArr", "[I"), colors);
			publish(env, thiz, d, bitmap, 0);
		}
	}
	if (err != 0) {
		if (d != NULL) freeDecoder(d);
		setErr(env, thiz, err);
		return NULL;
	}
	(*env)->SetIntField(env, thiz, field(env, thiz, "ptr_decoder", "I"), addDecoder(d));
	return bitmap;
}

JNIEXPORT jint JNICALL Java_com_bradetor_libgif_GifImage_getNextFrame(JNIEnv *env, jobject thiz, jobject bitmap) {
	Decoder *d = getDecoder(env, thiz);
	if (d == NULL) return ERR_UNKNOWN;
	int index = (*env)->GetIntField(env, thiz, field(env, thiz, "index", "I")) + 1;
	int err = d->gif != NULL ? decodeFrame(d) : END_OF_GIF;
	if (err != 0) {
		/* After the last frame, or where the file ends early, play again from frame 0. */
		closeGif(d);
		index = 0;
		memset(d->canvas, 0, sizeof(uint32_t) * d->width * d->height);
		err = openGif(d);
		if (err == 0) err = decodeFrame(d);
		if (err == END_OF_GIF) err = ERR_INVALID_GIF;
	}
	if (err != 0) {
		setErr(env, thiz, err);
		return err;
	}
	publish(env, thiz, d, bitmap, index);
	return 0;
}
