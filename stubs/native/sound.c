/*
 * Replacement for the vendor's native pairing-tone library libsound (loaded by
 * com.veltanex.AudioSound). initSound(ssid, password, outputPath) writes a 16 kHz mono 16-bit
 * PCM WAV file whose tones encode the SSID and password for the toy to hear:
 *   start tone 500 Hz (200 ms), then each byte of the SSID as two tones, high nibble first
 *   (nibble n sounds at 1000 + 200 * n Hz, 60 ms each, 20 ms of silence after each tone),
 *   a separator tone 4500 Hz, the password's bytes the same way, and an end tone 5000 Hz.
 * Nothing is written when the SSID is missing or empty or the file cannot be opened; the caller
 * then sees no file.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdint.h>
#include <string.h>

#define RATE 16000
#define TONE_MS 60
#define GAP_MS 20

static uint32_t samples_written;

static void put16(FILE *f, uint16_t v) { fputc(v & 0xff, f); fputc(v >> 8, f); }

static void put32(FILE *f, uint32_t v) { put16(f, v & 0xffff); put16(f, v >> 16); }

static void header(FILE *f, uint32_t samples) {
    fwrite("RIFF", 1, 4, f);
    put32(f, 36 + samples * 2);
    fwrite("WAVEfmt ", 1, 8, f);
    put32(f, 16);
    put16(f, 1);        /* PCM */
    put16(f, 1);        /* mono */
    put32(f, RATE);
    put32(f, RATE * 2); /* bytes per second */
    put16(f, 2);        /* block align */
    put16(f, 16);       /* bits per sample */
    fwrite("data", 1, 4, f);
    put32(f, samples * 2);
}

static void tone(FILE *f, double hz, int ms) {
    int n = RATE * ms / 1000;
    for (int i = 0; i < n; i++) {
        put16(f, (uint16_t) (int16_t) (16000.0 * sin(2.0 * M_PI * hz * i / RATE)));
    }
    for (int i = 0; i < RATE * GAP_MS / 1000; i++) {
        put16(f, 0);
    }
    samples_written += n + RATE * GAP_MS / 1000;
}

static void text(FILE *f, const char *s) {
    for (const unsigned char *p = (const unsigned char *) s; *p; p++) {
        tone(f, 1000 + 200 * (*p >> 4), TONE_MS);
        tone(f, 1000 + 200 * (*p & 0x0f), TONE_MS);
    }
}

JNIEXPORT void JNICALL Java_com_veltanex_AudioSound_initSound(JNIEnv *env, jobject self,
        jstring jssid, jstring jpassword, jstring jpath) {
    if (jssid == NULL || jpath == NULL) {
        return;
    }
    const char *ssid = (*env)->GetStringUTFChars(env, jssid, NULL);
    const char *password = jpassword == NULL ? "" : (*env)->GetStringUTFChars(env, jpassword, NULL);
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    FILE *f = ssid[0] == '\0' ? NULL : fopen(path, "wb");
    if (f != NULL) {
        samples_written = 0;
        header(f, 0);
        tone(f, 500, 200);
        text(f, ssid);
        tone(f, 4500, TONE_MS);
        text(f, password);
        tone(f, 5000, 200);
        fseek(f, 0, SEEK_SET);
        header(f, samples_written);
        fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, jssid, ssid);
    if (jpassword != NULL) {
        (*env)->ReleaseStringUTFChars(env, jpassword, password);
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}
