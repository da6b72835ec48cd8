package com.quadafen.app

/**
 * Private to this file, so only code here can create bursts.
 */
private class Burst(val cx: Float, val cy: Float, val begin: Float, val span: Float, val sparks: List<Spark>)
