/*
 * Declares AudioManager, an empty public class with no fields or methods.
 */
package com.veldelor.audio;

public class AudioManager {}
