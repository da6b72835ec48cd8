package com.quadafen.app

/**
 * One firework burst of Fireworks.kt.
 */
internal class Burst(val cx: Float, val cy: Float, val begin: Float, val span: Float, val sparks: List<Spark>)
