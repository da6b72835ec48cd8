/*
 * Declares the three states a feedback value can take.
 */
package com.quadafen.app

enum class Feedback { NONE, RIGHT, WRONG }
