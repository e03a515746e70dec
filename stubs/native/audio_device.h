/*
 * Stand-in for the audio output device (the Oboe stream of a phone): a thread that pulls frames
 * from the callback at the stream's rate and drops them.
 */
#ifndef AUDIO_DEVICE_H
#define AUDIO_DEVICE_H

typedef void (*audio_callback)(float *stereo, int frames, void *user);

void audio_device_start(int rate, int framesPerBurst, audio_callback callback, void *user);
void audio_device_stop(void);

#endif
