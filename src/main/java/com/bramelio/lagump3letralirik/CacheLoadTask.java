package com.bramelio.lagump3letralirik;

/**
 * A load of the audio cache a screen waits for; the screens hold one but start none yet.
 */
public class CacheLoadTask {
}
