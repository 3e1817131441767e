package eu.dordalix.app

enum class PipMotion { Idle, Calm, Celebrate, Excited, Encourage }
